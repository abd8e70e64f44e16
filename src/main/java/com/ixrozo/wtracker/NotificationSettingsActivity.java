/*
 * Shows two switches for one tracked number's online and offline push notifications, with the id
 * and starting values taken from Intent extras. Tapping a switch sends a background toggle request
 * to the server, naming that notification type. On success, the value the server returns sets the
 * switch and a toast reports on or off. On a non-success status or an HTTP failure, the tapped
 * switch is flipped back. At most one toggle task runs at a time, because a new tap cancels the
 * previous one.
 */
package com.ixrozo.wtracker;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Switch;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixrozo.wtracker.api.ApiManager;
import com.ixrozo.wtracker.model.APIError;
import com.ixrozo.wtracker.model.TrackedNumber;
import com.ixrozo.wtracker.utils.Utils;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class NotificationSettingsActivity extends AppCompatActivity {
    private final String TAG = "NotificationSettingsActivity";

    /**
     * The current toggle task, or null when none is running. It is cleared at the start of
     * onPostExecute.
     */
    private TogglePushNotificationTask mTogglePushNotificationTask = null;
    Switch onlinePNSwitch;
    Switch offlinePNSwitch;
    int trackedNumberId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // If the "ID" extra is missing this is -1, and that value is still sent with each toggle
        // request.
        trackedNumberId = getIntent().getIntExtra("ID",-1);
        onlinePNSwitch = findViewById(R.id.ns_online_switch);
        offlinePNSwitch = findViewById(R.id.ns_offline_switch);
        // Missing extras default to true, so both switches then start switched on.
        onlinePNSwitch.setChecked(getIntent().getBooleanExtra("WANTS_ONLINE_NOTIFICATION",true));
        offlinePNSwitch.setChecked(getIntent().getBooleanExtra("WANTS_OFFLINE_NOTIFICATION",true));

        // The Switch has already flipped its checked state when this listener runs, which is why
        // the failure paths toggle it back.
        onlinePNSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // This string becomes the notification type sent to the server and also picks
                // which switch to revert on failure.
                togglePushNotification("WANTS_ONLINE_NOTIFICATION");
            }
        });
        offlinePNSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePushNotification("WANTS_OFFLINE_NOTIFICATION");
            }
        });
    }

    public void togglePushNotification(String notificationType){
        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so only the latest
        // tap's response updates the UI. For example, tapping online and then offline quickly
        // applies only the offline response.
        if(mTogglePushNotificationTask != null){
            mTogglePushNotificationTask.cancel(true);
            mTogglePushNotificationTask = null;
        }
        mTogglePushNotificationTask = new TogglePushNotificationTask(NotificationSettingsActivity.this,trackedNumberId,notificationType);
        mTogglePushNotificationTask.execute((Void) null);
    }

    /**
     * Sends one toggle request and applies the server's answer to the matching switch. Exceptions
     * are turned into an error Response, as in the other screens.
     */
    private class TogglePushNotificationTask extends AsyncTask<Void, Void, Response<JsonElement>> {

        private final Context c;
        private int tid;
        private String nType;

        TogglePushNotificationTask(Context c, int trackedNumberId, String notificationType) {
            this.c = c;
            this.tid = trackedNumberId;
            this.nType = notificationType;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Response<JsonElement> doInBackground(Void... params) {
            // The request body is a TrackedNumber with only the id and the notification type set.
            TrackedNumber tn = new TrackedNumber();
            tn.setnId(tid);
            tn.setNotificationType(nType);
            // The access token is read through ApiManager. The call runs synchronously because
            // this is a background thread.
            final Call<JsonElement> call = ApiManager.getServer().togglePushNotifications(ApiManager.getAccessToken(NotificationSettingsActivity.this),tn);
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
            // Cleared first, so the next tap does not try to cancel a task that has already
            // finished.
            mTogglePushNotificationTask = null;
            if(response.isSuccessful()){
                final JsonObject jsonObject = response.body().getAsJsonObject();
                // On success, the key present in "data" picks the switch, and the online key is
                // checked first. For example, data with wants_offline_push_notifications false
                // unchecks the offline switch and shows the toast with the off word.
                if(jsonObject.get("status").getAsString().equals("success")){
                    JsonObject data = jsonObject.getAsJsonObject("data");
                    if(data.get("wants_online_push_notifications") != null){
                        onlinePNSwitch.setChecked(data.get("wants_online_push_notifications").getAsBoolean());
                        if(onlinePNSwitch.isChecked()){
                            // Both switches use the same format string, filled with either the on
                            // or the off word.
                            String statusTxt = String.format(c.getString(R.string.ol_notifications_toggle_switch),c.getString(R.string.ol_notifications_toggle_on));
                            Toast.makeText(c,statusTxt,Toast.LENGTH_LONG).show();
                        }else{
                            String statusTxt = String.format(c.getString(R.string.ol_notifications_toggle_switch),c.getString(R.string.ol_notifications_toggle_off));
                            Toast.makeText(c,statusTxt,Toast.LENGTH_LONG).show();
                        }
                    }else if(data.get("wants_offline_push_notifications") != null){
                        offlinePNSwitch.setChecked(data.get("wants_offline_push_notifications").getAsBoolean());
                        if(offlinePNSwitch.isChecked()){
                            String statusTxt = String.format(c.getString(R.string.ol_notifications_toggle_switch),c.getString(R.string.ol_notifications_toggle_on));
                            Toast.makeText(c,statusTxt,Toast.LENGTH_LONG).show();
                        }else{
                            String statusTxt = String.format(c.getString(R.string.ol_notifications_toggle_switch),c.getString(R.string.ol_notifications_toggle_off));
                            Toast.makeText(c,statusTxt,Toast.LENGTH_LONG).show();
                        }
                    }

                }else{
                    // When status is not "success", the body must hold a string "message", which
                    // is shown in a dialog, and the tapped switch goes back.
                    String errorMsg = jsonObject.get("message").getAsString();
                    (nType.equals("WANTS_ONLINE_NOTIFICATION") ? onlinePNSwitch : offlinePNSwitch).toggle();
                    // Errors returned in the body are shown in a dialog, while HTTP failures below
                    // use a toast.
                    Utils.showAlertDialog(NotificationSettingsActivity.this,errorMsg);
                }

            }else{
                // HTTP errors and exceptions converted in doInBackground both end here, with text
                // from ApiManager.getErrorText. The server kept its value, so the tapped switch goes
                // back.
                (nType.equals("WANTS_ONLINE_NOTIFICATION") ? onlinePNSwitch : offlinePNSwitch).toggle();
                Toast.makeText(c,ApiManager.getErrorText(c,response),Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Empty, so a request cancelled by a newer tap leaves its switch as the user set it.
         */
        @Override
        protected void onCancelled() {
        }
    }
}
