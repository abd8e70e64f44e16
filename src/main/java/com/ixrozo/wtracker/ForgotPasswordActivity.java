/*
 * Posts a single email to the password-reset endpoint, without a token, and shows either the
 * server's message or an error in an alert. showProgress locks the field and button for the
 * duration of the request. onAnswer is the common exit for success, HTTP error and network
 * failure. It unlocks the form before showing the dialog, so another attempt is possible.
 */
package com.ixrozo.wtracker;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.ixrozo.wtracker.api.ApiManager;
import com.ixrozo.wtracker.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Asks the server to send a password reset to the given email and shows its answer in a dialog.
 */
public class ForgotPasswordActivity extends AppCompatActivity {

    private EditText mEmailView;
    private View mSendButton;
    private View mProgressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mEmailView = findViewById(R.id.forgot_email);
        mProgressView = findViewById(R.id.forgot_progress);
        mSendButton = findViewById(R.id.forgot_send_btn);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSend();
            }
        });
    }

    private void attemptSend() {
        // The error from a previous attempt is removed before the new check.
        mEmailView.setError(null);
        String email = mEmailView.getText().toString();
        // Only emptiness is checked here; the address format is left to the server.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.login_input_email_error));
            mEmailView.requestFocus();
        } else {
            showProgress(true);
            // The form stays disabled until the answer is shown, so one request runs at a time.
            ApiManager.getServer().forgotPassword(email).enqueue(new Callback<JsonElement>() {
                @Override
                public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                    // A success body is {"status":"success","message":"..."}, and its message is shown.
                    onAnswer(response.isSuccessful()
                            ? response.body().getAsJsonObject().get("message").getAsString()
                            : ApiManager.getErrorText(ForgotPasswordActivity.this, response));
                }

                @Override
                public void onFailure(Call<JsonElement> call, Throwable t) {
                    // Reached on a network error or when the body cannot be converted to JSON.
                    onAnswer(getString(R.string.error_try_later));
                }
            });
        }
    }

    /**
     * The form is unlocked first so that the user can send again after closing the dialog.
     */
    private void onAnswer(String message) {
        showProgress(false);
        Utils.showAlertDialog(this, message);
    }

    /**
     * true shows the spinner and disables input; false hides the spinner and enables input again.
     */
    private void showProgress(boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mSendButton.setEnabled(!show);
        mEmailView.setEnabled(!show);
    }
}
