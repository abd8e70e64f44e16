/*
 * Decides where the app goes after launch. It first checks Google Play Services, showing a dialog
 * if they are missing, then asks the server in a background task whether this build needs an
 * upgrade. A reply of "optional" or "must" opens UpgradeAppActivity for a result. Any other reply,
 * or a failed request, leads to continueNormalFlow. That method opens the number list when a
 * stored token is valid, tries a background auto-login when credentials are stored, and opens
 * onboarding otherwise. Every navigation waits DELAY_TO_NEXT_ACTIVITY and then finishes this
 * activity.
 */
package com.ixrozo.wtracker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixrozo.wtracker.api.ApiManager;
import com.ixrozo.wtracker.model.APIError;
import com.ixrozo.wtracker.storage.SharedPrefStore;
import com.ixrozo.wtracker.utils.Utils;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class LandingActivity extends Activity {
    /**
     * Delay in milliseconds before each goTo method starts the next screen, so 500 means half a
     * second.
     */
    private static final int DELAY_TO_NEXT_ACTIVITY = 500;
    /**
     * Holds the running auto-login task. It is set in continueNormalFlow and set back to null in
     * both onPostExecute and onCancelled.
     */
    private AutoReLoginTask mAuthTask;
    /**
     * Request code for UpgradeAppActivity. onActivityResult also compares the result code against
     * this same value, 123, to decide whether to open the store.
     */
    static final int UPGRADE_APP_ACTIVITY_CODE = 123;
    /**
     * The update-check task started in onCreate, cleared at the start of its onPostExecute.
     */
    private CheckUpdateApp mCheckUpdateApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);
        // This check only shows a dialog and does not stop the update check below, which runs in
        // every case.
        checkGooglePlayServices();
        mCheckUpdateApp = new CheckUpdateApp(this);
        // No screen is chosen until this task's onPostExecute runs on the main thread.
        mCheckUpdateApp.execute((Void) null);
    }


    public void checkGooglePlayServices(){
        GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        // Check if Google Play Services is installed on device.
        int googlePlayServicesCheck = googleApi.isGooglePlayServicesAvailable(this);
        // Any code other than SUCCESS shows a dialog: Play Services' own dialog when the error is
        // user-resolvable, otherwise a plain alert through Utils.
        switch (googlePlayServicesCheck) {
            case ConnectionResult.SUCCESS:
                // Google Play Services installed and will proceed as required

                break;
            default:
                // Show dialog warning user that Google Play Services is missing or is disabled.
                if (googleApi.isUserResolvableError(googlePlayServicesCheck)) {
                    // 12345 is the request code the dialog uses. onActivityResult here acts only
                    // on UPGRADE_APP_ACTIVITY_CODE.
                    googleApi.getErrorDialog(this,googlePlayServicesCheck,12345).show();
                } else {
                    Utils.showAlertDialog(this,getString(R.string.google_play_error));
                }
                break;
        }
    }

    /**
     * Checks stored state in a fixed order: valid token first, then stored credentials, then
     * registration. It runs after the update check when no upgrade is offered or the check fails,
     * and after the upgrade screen returns any result other than 123 or 321.
     */
    public void continueNormalFlow(){
        //Check if token was already retrieved
        final SharedPrefStore sps = new SharedPrefStore(LandingActivity.this);
        if(sps.isTokenValid()){
            sps.getAccessToken();
            goToMain();
        }else if(sps.hasCredentialsForLogin()){ // Try to auto login with the stored credentials
            // Login runs off the main thread. Its result chooses between the number list and the
            // welcome screen, never onboarding.
            mAuthTask = new AutoReLoginTask(this,sps.getEmail(),sps.getPassword());
            mAuthTask.execute((Void)null);
        }else{
            goToRegister();
        }
    }

    public void goToMain(){
        // The Handler is created on the main thread, so the runnable runs there after the delay.
        // finish() removes this screen so back does not return to it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final Intent mainIntent = new Intent(getApplicationContext(), NumberListActivity.class);
                startActivity(mainIntent);
                finish();
            }
        }, DELAY_TO_NEXT_ACTIVITY);
    }

    /**
     * Reached only when auto-login with the stored credentials fails.
     */
    public void goToWelcome(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final Intent welcomeIntent = new Intent(getApplicationContext(), WelcomeActivity.class);
                startActivity(welcomeIntent);
                finish();
            }
        }, DELAY_TO_NEXT_ACTIVITY);
    }

    /**
     * Reached when there is neither a valid token nor stored credentials.
     */
    public void goToRegister(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final Intent onboardingIntent = new Intent(getApplicationContext(), OnboardingActivity.class);
                startActivity(onboardingIntent);
                finish();
            }
        }, DELAY_TO_NEXT_ACTIVITY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the result code equals the request code, the Play Store page for this package opens,
        // where a store app is installed, and the app closes. 321 only closes. Any other result,
        // including back, continues the normal flow.
        if (requestCode == UPGRADE_APP_ACTIVITY_CODE) {
            if(resultCode == UPGRADE_APP_ACTIVITY_CODE){
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) { // no store app on the device
                    e.printStackTrace();
                }
                finish();
            }else if(resultCode == 321){
                finish();
            }else{
                continueNormalFlow();
            }
        }
    }

    /**
     * Asks the server whether an upgrade is needed. call.execute() blocks, which is why it runs in
     * doInBackground. Exceptions are turned into an error Response by APIError, so onPostExecute
     * gets a Response instead of the task failing.
     */
    private class CheckUpdateApp extends AsyncTask<Void, Void, Response<JsonElement>> {

        private final Context c;

        CheckUpdateApp(Context c) {
            this.c = c;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Response<JsonElement> doInBackground(Void... params) {
            final Call<JsonElement> call = ApiManager.getServer().upgradeApp(16);
            Response<JsonElement> response;
            try {
                response = call.execute();
            } catch (IOException e) {
                e.printStackTrace();
                response = APIError.generateRetrofitErrorResponse(e);
            } catch(Exception e) {
                e.printStackTrace();
                response = APIError.generateRetrofitErrorResponse(e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(final Response<JsonElement> response) {
            mCheckUpdateApp = null;
            // Only a successful HTTP response is read. Any error goes straight to the normal flow,
            // so a failed check does not block entry.
            if(response.isSuccessful()){
                final JsonObject apiResponse = response.body().getAsJsonObject();
                // The "message" string selects the case: "optional" or "must" opens the upgrade
                // screen with that value as extra "type", and any other value continues. For
                // example, a body with message "none" leads to continueNormalFlow.
                if (apiResponse.get("message").getAsString().equals("optional")) {
                    Intent i = new Intent(LandingActivity.this, UpgradeAppActivity.class);
                    i.putExtra("type", "optional");
                    // The outcome comes back to onActivityResult with request code 123.
                    startActivityForResult(i, UPGRADE_APP_ACTIVITY_CODE);
                } else if (apiResponse.get("message").getAsString().equals("must")) {
                    Intent i = new Intent(LandingActivity.this, UpgradeAppActivity.class);
                    i.putExtra("type", "must");
                    startActivityForResult(i, UPGRADE_APP_ACTIVITY_CODE);
                }else{
                    continueNormalFlow();
                }
            }
            else{
                continueNormalFlow();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Logs in with the stored email and password in the background. ApiManager.loginAndSaveToken
     * returns the Boolean that onPostExecute branches on.
     */
    private class AutoReLoginTask extends AsyncTask<Void, Void, Boolean> {

        private final Context c;
        private final String mEmail;
        private final String mPassword;

        AutoReLoginTask(Context c, String email, String password) {
            this.c = c;
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return ApiManager.loginAndSaveToken(c,mEmail,mPassword);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mAuthTask = null;
            // true opens the number list; false opens the welcome screen.
            if (success) {
                goToMain();
            } else {
                goToWelcome();
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the reference as onPostExecute does, so the activity holds no cancelled task.
            mAuthTask = null;
        }
    }
}
