package com.ixrozo.wtracker.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixrozo.wtracker.R;
import com.ixrozo.wtracker.model.APIError;
import com.ixrozo.wtracker.storage.SharedPrefStore;

import java.util.concurrent.Executor;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Entry point to the backend: the Retrofit service, the access token and error texts.
 */
public class ApiManager {

    /**
     * The backend's address, a setting: the system property wtracker.server.url overrides it.
     */
    public static String SERVER_URL = System.getProperty("wtracker.server.url", "http://localhost:8080/");

    /** Set by SharedPrefStore whenever the token is saved or read. */
    public static String ACCESS_TOKEN;

    private static ApiInterface server;
    private static String serverUrl;

    public static synchronized ApiInterface getServer() {
        if (server == null || !SERVER_URL.equals(serverUrl)) {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            server = new Retrofit.Builder()
                    .baseUrl(SERVER_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    // Callbacks of enqueued calls run on the main thread.
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            mainHandler.post(command);
                        }
                    })
                    .build()
                    .create(ApiInterface.class);
            serverUrl = SERVER_URL;
        }
        return server;
    }

    /** The stored token, which SharedPrefStore also copies into ACCESS_TOKEN. */
    public static String getAccessToken(Context context) {
        return new SharedPrefStore(context).getAccessToken();
    }

    /**
     * The message of the APIError JSON that an error response carries, or a generic text.
     */
    public static String getErrorText(Context context, Response response) {
        try {
            APIError error = new Gson().fromJson(response.errorBody().string(), APIError.class);
            if (error != null && error.getMessage() != null && error.getMessage().length() > 0) {
                return error.getMessage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return context.getString(R.string.error_try_later);
    }

    /**
     * Logs in synchronously, so it must run off the main thread. On success the token, its
     * validity period and the credentials are stored.
     */
    public static boolean loginAndSaveToken(Context context, String email, String password) {
        try {
            Response<JsonElement> response = getServer().login(email, password).execute();
            if (!response.isSuccessful()) {
                return false;
            }
            JsonObject body = response.body().getAsJsonObject();
            SharedPrefStore sps = new SharedPrefStore(context);
            sps.saveAccessToken(body.get("access_token").getAsString());
            sps.saveTokenValidityPeriod(body.get("expires_in").getAsLong());
            sps.saveEmail(email);
            sps.savePassword(password);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
