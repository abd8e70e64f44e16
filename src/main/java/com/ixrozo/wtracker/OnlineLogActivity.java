/*
 * Loads the online log of one tracked number and fills the screen with it. The load is a blocking
 * Retrofit call inside an AsyncTask, started in onResume and cancelled in onPause. onPostExecute
 * stores the log and calls populateView, which fills name, number, status, validity, total online
 * time and one line per session. It also enables three buttons, and onClick uses the same log to
 * add extras when it opens the notification, points or free-trial screen. HTTP errors and thrown
 * exceptions both arrive as a Response and end in an alert dialog.
 */
package com.ixrozo.wtracker;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrozo.wtracker.api.ApiManager;
import com.ixrozo.wtracker.model.APIError;
import com.ixrozo.wtracker.model.OnlineLog;
import com.ixrozo.wtracker.model.TrackedNumber;
import com.ixrozo.wtracker.utils.Utils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Status and online sessions of one tracked number, whose id comes in the "ID" extra. The log is
 * loaded on every resume, so it is current after coming back from the screens opened here.
 */
public class OnlineLogActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Non-null only while a load is running; onPostExecute and onPause clear it.
     */
    private GetOnlineLogTask mGetOnlineLogTask = null;
    /**
     * -1 when the starting intent had no such extra, and it is then sent to the server as it is.
     */
    private int trackedNumberId;
    /** The last loaded log; the buttons take their extras from it. */
    private OnlineLog log;

    private View content, loadingIndicator, notificationsBtn, pointsBtn, freeTrialBtn;
    private TextView nameTV, numberTV, statusTV, validityTV, totalTimeTV;
    private ImageView statusIcon;
    private LinearLayout sessionsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_log);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        trackedNumberId = getIntent().getIntExtra(TrackedNumber.ID, -1);

        content = findViewById(R.id.ol_content);
        loadingIndicator = findViewById(R.id.ol_loading_indicator);
        nameTV = findViewById(R.id.ol_name);
        numberTV = findViewById(R.id.ol_number);
        statusIcon = findViewById(R.id.ol_status_icon);
        statusTV = findViewById(R.id.ol_status_text);
        validityTV = findViewById(R.id.ol_validity_text);
        totalTimeTV = findViewById(R.id.ol_total_time);
        sessionsLayout = findViewById(R.id.ol_sessions);
        // Disabled in the layout until a log has loaded.
        notificationsBtn = findViewById(R.id.ol_notifications_btn);
        pointsBtn = findViewById(R.id.ol_points_btn);
        freeTrialBtn = findViewById(R.id.ol_free_trial_btn);
        notificationsBtn.setOnClickListener(this);
        pointsBtn.setOnClickListener(this);
        freeTrialBtn.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new task is made on each resume because an AsyncTask instance can be executed only
        // once.
        mGetOnlineLogTask = new GetOnlineLogTask();
        mGetOnlineLogTask.execute((Void) null);
    }

    @Override
    protected void onPause() {
        // A cancelled task skips onPostExecute, so no dialog is shown once the screen is left.
        if (mGetOnlineLogTask != null) {
            // cancel(true) also interrupts the background thread. onCancelled then runs in place
            // of onPostExecute.
            mGetOnlineLogTask.cancel(true);
            mGetOnlineLogTask = null;
        }
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Views are compared by identity, and any other view is taken as the free-trial button.
        if (v == notificationsBtn) {
            intent = new Intent(this, NotificationSettingsActivity.class);
        } else if (v == pointsBtn) {
            intent = new Intent(this, PointsActivity.class);
        } else {
            intent = new Intent(this, FreeTrialActivity.class);
        }
        // Each screen reads the extras it needs and ignores the rest.
        intent.putExtra(TrackedNumber.ID, trackedNumberId);
        // log is set here because the buttons are enabled only after a successful load.
        intent.putExtra(TrackedNumber.PHONE, log.getNumber());
        intent.putExtra(TrackedNumber.WANTS_ONLINE_NOTIFICATION, log.isWantsOnlinePushNotification());
        intent.putExtra(TrackedNumber.WANTS_OFFLINE_NOTIFICATION, log.isWantsOfflinePushNotification());
        startActivity(intent);
    }

    private void populateView() {
        nameTV.setText(log.getName());
        numberTV.setText(log.getNumber());
        statusIcon.setImageResource(log.getStatusIcon());
        statusTV.setText(log.getStatusText(this));
        // The log supplies color resource ids, which are resolved against this activity's
        // resources.
        statusTV.setTextColor(getResources().getColor(log.getStatusColor()));
        validityTV.setText(log.getValidUntilText(this));
        validityTV.setTextColor(getResources().getColor(log.getValidityColor(this)));
        long seconds = log.getTotalOnlineTime();
        // Integer division splits the seconds. Example: 5430 s gives 5430 / 3600 = 1 hour and 5430
        // % 3600 / 60 = 1830 / 60 = 30 minutes; the leftover 30 seconds are dropped.
        totalTimeTV.setText(getString(R.string.ol_total_time_format, seconds / 3600, seconds % 3600 / 60));

        // One line per session, each timing being [start, end] in seconds.
        sessionsLayout.removeAllViews();
        List<Integer[]> timings = log.getTimings();
        // A null or empty list gives one placeholder line in place of sessions.
        if (timings == null || timings.isEmpty()) {
            addSessionLine(getString(R.string.ol_no_sessions));
        } else {
            for (Integer[] timing : timings) {
                // Multiplying by 1000L makes the product a long, so values above about 2,147,483
                // seconds do not overflow int. A value of 0 shows as "", per getLocaleDateTime.
                addSessionLine(getString(R.string.ol_session_format,
                        Utils.getLocaleDateTime(this, timing[0] * 1000L),
                        Utils.getLocaleDateTime(this, timing[1] * 1000L)));
            }
        }
    }

    private void addSessionLine(String text) {
        // A plain TextView with the default style is added for each line.
        TextView tv = new TextView(this);
        tv.setText(text);
        sessionsLayout.addView(tv);
    }

    /**
     * Both outcomes come back as a Response, so onPostExecute handles a single type.
     */
    private class GetOnlineLogTask extends AsyncTask<Void, Void, Response<OnlineLog>> {

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground starts.
            loadingIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        protected Response<OnlineLog> doInBackground(Void... params) {
            // The call is built on each run, so it uses the current token and the current server
            // address.
            Call<OnlineLog> call = ApiManager.getServer().getOnlineLog(
                    ApiManager.getAccessToken(OnlineLogActivity.this), trackedNumberId);
            Response<OnlineLog> response;
            try {
                // execute blocks until the answer arrives, which is allowed because this runs off
                // the main thread.
                response = call.execute();
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception is turned into a Response by
                // APIError.generateRetrofitErrorResponse, so onPostExecute needs only one path.
                response = APIError.generateRetrofitErrorResponse(e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(final Response<OnlineLog> response) {
            // The reference is cleared so that onPause does not cancel a task that has already
            // finished.
            mGetOnlineLogTask = null;
            loadingIndicator.setVisibility(View.GONE);
            if (response.isSuccessful()) {
                log = response.body();
                populateView();
                // The content appears only after a success. A later failure leaves the previous
                // log and views in place.
                content.setVisibility(View.VISIBLE);
                notificationsBtn.setEnabled(true);
                pointsBtn.setEnabled(true);
                freeTrialBtn.setEnabled(true);
            } else {
                Utils.showAlertDialog(OnlineLogActivity.this, ApiManager.getErrorText(OnlineLogActivity.this, response));
            }
        }

        @Override
        protected void onCancelled() {
            // Only the spinner is hidden; a cancelled load shows no dialog.
            loadingIndicator.setVisibility(View.GONE);
        }
    }
}
