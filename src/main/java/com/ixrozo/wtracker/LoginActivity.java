package com.ixrozo.wtracker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrozo.wtracker.api.ApiManager;
import com.ixrozo.wtracker.storage.SharedPrefStore;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Non-null while a login request is running. attemptLogin ignores new attempts during that
     * time, and back cancels the request instead of leaving.
     */
    private UserLoginTask mAuthTask = null;

    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;
    private View mProgressView;
    private Button mSignInButton;
    private View mForgotPasswordView;
    private View mSignupView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Set up the login form.
        mEmailView = findViewById(R.id.email);

        mPasswordView = findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Both the sign-in action id and IME_NULL, which the Enter key sends, submit the
                // form.
                if (id == R.id.sign_in_button || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        mSignInButton = findViewById(R.id.sign_in_button);
        mSignInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                //Hide keyboard
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                attemptLogin();
            }
        });
        mForgotPasswordView = findViewById(R.id.forgot_password);
        mForgotPasswordView.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                forgotPassword();
            }
        });

        mProgressView = findViewById(R.id.login_progress);

        // Fills in the stored email so a returning user only types the password.
        final SharedPrefStore sps = new SharedPrefStore(this);
        //Populate Email if exists
        mEmailView.setText(sps.getEmail());
    }

    private void forgotPassword(){
        Intent intent = new Intent(LoginActivity.this,ForgotPasswordActivity.class);
        startActivity(intent);
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (missing fields), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        // Blocks a second login request from starting while one is running.
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check that a password was entered.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.login_input_password_error));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check that an email address was entered.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.login_input_email_error));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {

            // Kick off a background task to
            // perform the user login attempt.
            mAuthTask = new UserLoginTask(this, email, password);
            mAuthTask.execute((Void) null);
        }
    }

    /**
     * Shows the progress UI and disables the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)

    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Visibility is set right away and again in onAnimationEnd. The view ends up in the
            // state given by show once the fade finishes.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            // The form is disabled while progress shows, so fields and the button cannot change or
            // fire during the request.
            mSignInButton.setEnabled(!show);
            mEmailView.setEnabled(!show);
            mPasswordView.setEnabled(!show);
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mSignInButton.setEnabled(!show);
            mEmailView.setEnabled(!show);
            mPasswordView.setEnabled(!show);
        }
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    private class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        private final Context c;
        private final String mEmail;
        private final String mPassword;

        UserLoginTask(Context c, String email, String password) {
            this.c = c;
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background login starts.
            showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Network login off the UI thread. ApiManager stores the token and returns true on
            // success.
            return ApiManager.loginAndSaveToken(c,mEmail,mPassword);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mAuthTask = null;

            if (success) {
                //Reset this so we know it's not yet sent
                final SharedPrefStore sps = new SharedPrefStore(LoginActivity.this);
                sps.saveHasSentDeviceToken(false);
                final Intent mainIntent = new Intent(getApplicationContext(), NumberListActivity.class);
                startActivity(mainIntent);
                // Finished so that back from the number list does not return to the login form.
                finish();
            } else {
                // The boolean result does not say which field was wrong, so both are marked.
                mEmailView.setError(getString(R.string.login_input_email_error));
                mPasswordView.setError(getString(R.string.login_input_password_error));
                showProgress(false);
                mPasswordView.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            // After cancel(true) from onBackPressed this runs instead of onPostExecute. It clears
            // the task so a new attempt can start, and it re-enables the form.
            mAuthTask = null;
            showProgress(false);
            Toast.makeText(c,getString(R.string.login_cancelled),Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        if (mAuthTask != null) { // if authentication in progress, cancel it
            mAuthTask.cancel(true);
        }else{ // else authentication not in progress, go back to the welcome page
            Intent intent = new Intent(LoginActivity.this,WelcomeActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
