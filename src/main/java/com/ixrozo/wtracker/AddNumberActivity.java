/*
 * Checks two text fields, then posts a new TrackedNumber with the stored access token and closes
 * the screen when the server accepts it. attemptSave clears old errors and validates the fields.
 * It then either moves focus to the first empty field or builds the request and enqueues it.
 * showProgress locks the form while the request runs, and both callbacks unlock it before showing
 * a toast or an alert. The callbacks run on the main thread through the executor that
 * ApiManager.getServer installs, so they may touch views directly.
 */
package com.ixrozo.wtracker;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ixrozo.wtracker.api.ApiManager;
import com.ixrozo.wtracker.model.TrackedNumber;
import com.ixrozo.wtracker.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Form that adds a number to track, with a name for it.
 */
public class AddNumberActivity extends AppCompatActivity {

    /**
     * All four views are bound once in onCreate, and showProgress switches them together.
     */
    private EditText mNameView;
    private EditText mNumberView;
    private View mSaveButton;
    private View mProgressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_number);
        setSupportActionBar(findViewById(R.id.toolbar));
        // The toolbar set on the line above is what makes getSupportActionBar non-null here.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mNameView = findViewById(R.id.add_number_name);
        mNumberView = findViewById(R.id.add_number_number);
        mProgressView = findViewById(R.id.add_number_progress);
        mSaveButton = findViewById(R.id.add_number_btn_save);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSave();
            }
        });
    }

    private void attemptSave() {
        // Errors left from a previous attempt are removed, so only the current problems show.
        mNameView.setError(null);
        mNumberView.setError(null);

        String name = mNameView.getText().toString();
        String number = mNumberView.getText().toString();

        // Each branch that sets cancel also sets focusView, so focusView is never null when cancel
        // is true.
        boolean cancel = false;
        View focusView = null;

        // Checked from the last field up, so focus ends on the first wrong one.
        if (TextUtils.isEmpty(number)) {
            mNumberView.setError(getString(R.string.add_number_number_error));
            focusView = mNumberView;
            cancel = true;
        }
        // Example: with both fields empty, both errors are set and focus ends on the name field,
        // because this check runs second.
        if (TextUtils.isEmpty(name)) {
            mNameView.setError(getString(R.string.add_number_name_error));
            focusView = mNameView;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            TrackedNumber tn = new TrackedNumber();
            tn.setName(name);
            tn.setNumber(number);
            // The form stays disabled until the answer comes, so one request runs at a time.
            showProgress(true);
            // The token is read from SharedPrefStore at the moment of the call; enqueue returns at
            // once and the answer comes later.
            ApiManager.getServer().addTrackedNumber(ApiManager.getAccessToken(this), tn).enqueue(new Callback<TrackedNumber>() {
                @Override
                public void onResponse(Call<TrackedNumber> call, Response<TrackedNumber> response) {
                    // The form is unlocked before either outcome, so the user can edit and retry
                    // after an error.
                    showProgress(false);
                    if (response.isSuccessful()) {
                        Toast.makeText(AddNumberActivity.this, getString(R.string.add_number_added), Toast.LENGTH_SHORT).show();
                        // No result is set, so the caller gets no data about the saved number.
                        finish();
                    } else {
                        // getErrorText shows the message from the APIError JSON in the error body,
                        // or a generic text.
                        Utils.showAlertDialog(AddNumberActivity.this, ApiManager.getErrorText(AddNumberActivity.this, response));
                    }
                }

                @Override
                public void onFailure(Call<TrackedNumber> call, Throwable t) {
                    showProgress(false);
                    // Retrofit calls onFailure for network errors and for bodies it cannot
                    // convert.
                    Utils.showAlertDialog(AddNumberActivity.this, getString(R.string.error_try_later));
                }
            });
        }
    }

    private void showProgress(boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mSaveButton.setEnabled(!show);
        mNameView.setEnabled(!show);
        mNumberView.setEnabled(!show);
    }
}
