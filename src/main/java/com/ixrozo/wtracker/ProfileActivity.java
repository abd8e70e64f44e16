/*
 * Loads the signed-in user's profile from the API in a background task when the screen is created,
 * and shows the email address from it. While the request runs, the content is hidden and a loading
 * indicator is shown. When it finishes, the indicator is hidden and the content is shown again,
 * whether or not the request succeeded. A failure shows the server error text as a toast.
 */
package com.ixrozo.wtracker;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrozo.wtracker.api.ApiManager;
import com.ixrozo.wtracker.model.APIError;
import com.ixrozo.wtracker.model.User;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class ProfileActivity extends AppCompatActivity {

    private GetProfileTask mGetProfileTask = null;

    // View
    private View profileContent;
    private View loadingIndicator;
    private TextView emailTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        profileContent = findViewById(R.id.profile_content);
        loadingIndicator = findViewById(R.id.loading_indicator);
        emailTV = findViewById(R.id.profile_email_tv);

        if (mGetProfileTask != null) {
            mGetProfileTask.cancel(true);
            mGetProfileTask = null;
        }

        // The task is started in every onCreate, so each time the activity is recreated the
        // profile is requested again.
        mGetProfileTask = new GetProfileTask(this);
        mGetProfileTask.execute((Void) null);
    }

    private void populateView(User user){
        emailTV.setText(user.getEmail());
    }

    /**
     * Keeps the Context it was given so that the error toast in onPostExecute can use it.
     */
    private class GetProfileTask extends AsyncTask<Void, Void, Response<User>> {

        private final Context context;

        GetProfileTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            profileContent.setVisibility(View.GONE);
            loadingIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        protected Response<User> doInBackground(Void... params) {
            Call<User> call = ApiManager.getServer().getProfile(ApiManager.getAccessToken(ProfileActivity.this));
            Response<User> response = null;

            try {
                // A thrown exception is turned into an error Response by APIError, so
                // onPostExecute always takes either the success branch or the error branch.
                response = call.execute();
            } catch (IOException e) { // No connection, server down, etc
                e.printStackTrace();
                response = APIError.generateRetrofitErrorResponse(e);
            } catch (Exception e) { // No connection already handled. This is for serialization error, etc
                e.printStackTrace();
                response = APIError.generateRetrofitErrorResponse(e);
            }

            return response;
        }

        @Override
        protected void onPostExecute(final Response<User> response) {
            // Cleared as soon as the result arrives, so the field refers only to a request still
            // in progress.
            mGetProfileTask = null;

            if (response.isSuccessful()) {
                User profile = response.body();
                populateView(profile);
            } else {
                Toast.makeText(context, ApiManager.getErrorText(context, response), Toast.LENGTH_LONG).show();
            }

            // Content is shown again even after a failure. In that case the email field keeps
            // whatever text it had before.
            loadingIndicator.setVisibility(View.GONE);
            profileContent.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
