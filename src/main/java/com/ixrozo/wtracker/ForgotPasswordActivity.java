package com.ixrozo.wtracker;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.ixrozo.wtracker.api.ApiManager;
import com.ixrozo.wtracker.model.APIError;
import com.ixrozo.wtracker.utils.Utils;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Asks the server to send a password reset to the given email and shows its answer in a dialog.
 */
public class ForgotPasswordActivity extends AppCompatActivity {

    private ForgotPasswordTask mForgotPasswordTask = null;
    private EditText mEmailView;
    private View mSendButton;
    private View mProgressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mEmailView = (EditText) findViewById(R.id.forgot_email);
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
        // One request at a time.
        if (mForgotPasswordTask != null) {
            return;
        }
        mEmailView.setError(null);
        String email = mEmailView.getText().toString();
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.login_input_email_error));
            mEmailView.requestFocus();
        } else {
            mForgotPasswordTask = new ForgotPasswordTask(email);
            mForgotPasswordTask.execute((Void) null);
        }
    }

    private void showProgress(boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mSendButton.setEnabled(!show);
        mEmailView.setEnabled(!show);
    }

    private class ForgotPasswordTask extends AsyncTask<Void, Void, Response<JsonElement>> {

        private final String mEmail;

        ForgotPasswordTask(String email) {
            mEmail = email;
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        @Override
        protected Response<JsonElement> doInBackground(Void... params) {
            final Call<JsonElement> call = ApiManager.getServer().forgotPassword(mEmail);
            Response<JsonElement> response;
            try {
                response = call.execute();
            } catch (IOException e) {
                e.printStackTrace();
                response = APIError.generateRetrofitErrorResponse(e);
            } catch (Exception e) {
                e.printStackTrace();
                response = APIError.generateRetrofitErrorResponse(e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(final Response<JsonElement> response) {
            mForgotPasswordTask = null;
            showProgress(false);
            // A success body is {"status":"success","message":"..."}, and its message is shown.
            if (response.isSuccessful()) {
                Utils.showAlertDialog(ForgotPasswordActivity.this,
                        response.body().getAsJsonObject().get("message").getAsString());
            } else {
                Utils.showAlertDialog(ForgotPasswordActivity.this,
                        ApiManager.getErrorText(ForgotPasswordActivity.this, response));
            }
        }
    }
}
