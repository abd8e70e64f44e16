/*
 * Shows the user's point balance, lets them earn points through a Tapjoy offerwall or rewarded
 * video, and lets them spend points on redeemables for the phone number passed in the intent.
 * onCreate starts two background fetches, one for the balance and one for the redeemable list,
 * builds the placement listeners and preloads the offerwall, and also the video when it is
 * enabled. Each placement has three flags (show, ready, loading) shared by the button handlers and
 * the listener callbacks. A tap shows loaded content, asks for content to show once loading ends,
 * or starts a new request. Redeem buttons and a finished video both lead back to a fresh balance
 * shown in pointsTV.
 */
package com.ixrozo.wtracker;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;
import com.tapjoy.TapjoyLog;
import com.ixrozo.wtracker.api.ApiManager;
import com.ixrozo.wtracker.model.APIError;
import com.ixrozo.wtracker.model.TjRedeemables;
import com.ixrozo.wtracker.utils.KeysAndStuff;
import com.ixrozo.wtracker.utils.Utils;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class PointsActivity extends AppCompatActivity implements TJPlacementVideoListener{

    private final String TAG = "PointsActivity";

    /**
     * Each reference is set when its task starts and set back to null in its onPostExecute, so
     * onDestroy only cancels tasks that have not yet delivered a result.
     */
    private GetTjPointsTask mGetTjPointsTask = null;
    private RedeemTjPointsTask mRedeemTjPointsTask = null;
    private GetTjRedeemablesTask mGetTjRedeemablesTask = null;

    TextView pointsTV;
    Button earnChallengeBtn;
    Button earnVideoBtn;
    LinearLayout redeemablesSection;
    TextView phoneTV;

    /**
     * Stays null until onCreateOptionsMenu runs, which is why
     * setMenuBarRefreshIndicatorAndVisibility checks it first.
     */
    Menu menu;

    // Tapjoy stuff
    private TJPlacement offerwallPlacement;
    private TJPlacementListener offerwallPlacementListener;
    private TJPlacement rewardedVideoPlacement;
    private TJPlacementListener rewardedVideoPlacementListener;
    /**
     * showOfferwall means the user tapped and content should appear as soon as it loads;
     * offerwallReady means content is loaded but not yet shown; offerwallLoading means a request
     * is in flight. The click handler reads them and the offerwall listener callbacks update them.
     */
    boolean showOfferwall = false;
    boolean offerwallReady = false;
    boolean offerwallLoading = false;
    /**
     * Same three roles as the offerwall flags, for the rewarded video placement and its listener.
     */
    boolean showRVideo = false;
    boolean rVideoReady = false;
    boolean rVideoLoading = false;

    /**
     * Both are created in onVideoComplete and stay null until a video finishes; onStop uses them
     * to drop a refresh that has not run yet.
     */
    Handler delayedGetPointsHandler;
    Runnable delayedGetPointsRunnable;

    /**
     * Falls back to -1 when the intent has no "ID" extra; the value is sent as the target id when
     * a redeemable is chosen.
     */
    int trackedNumberId; // received via intent
    String trackedNumberPhone; // received via intent

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_points);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Get intent
        trackedNumberId = getIntent().getIntExtra("ID", -1);
        // getString returns "-" when the extras bundle has no "PHONE" key, matching the default
        // used in onRestoreInstanceState.
        trackedNumberPhone = getIntent().getExtras().getString("PHONE", "-");

        // Set views
        pointsTV = findViewById(R.id.pa_points_tv);
        earnChallengeBtn = findViewById(R.id.pa_earn_by_challenge_btn);
        earnVideoBtn = findViewById(R.id.pa_earn_by_video_btn);
        redeemablesSection = findViewById(R.id.pa_redeemables_section);
        phoneTV = findViewById(R.id.pa_phone_tv);

        phoneTV.setText(String.format(getString(R.string.p_redeem_target), trackedNumberPhone));

        // Get points
        getPoints();

        // Get a list of redeemables (points, hours, sku)
        mGetTjRedeemablesTask = new GetTjRedeemablesTask();
        // Runs alongside the balance fetch started just above; its onPostExecute fills
        // redeemablesSection with one button per entry.
        mGetTjRedeemablesTask.execute((Void) null);

        // Prepare the onclick behavior for button
        // Earn by completing offers button
        createTjListeners();
        // The placement listeners are built on the line before, so they exist before any request
        // below uses them. Example: if the user taps while the preload from the end of onCreate is
        // still loading, the middle branch only sets showOfferwall, and onContentReady then shows
        // the content instead of sending a second request.
        earnChallengeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(PointsActivity.this, getString(R.string.progress_dialog_loading), Toast.LENGTH_LONG).show();

                // Loaded content is shown once. Clearing offerwallReady means the next tap, with
                // loading also false, sends a new request instead of showing the same content
                // again.
                if (offerwallReady) {
                    offerwallPlacement.showContent();
                    offerwallReady = false;
                } else if (offerwallLoading){
                    // if loading, just "wait" for the ready signal
                    showOfferwall = true;
                } else {
                    showOfferwall = true; // auto display offerwall
                    getOfferwallPlacement();
                }
            }
        });

        // The video button and its preload exist only when this constant equals "show". Otherwise
        // the button is hidden and no video placement is ever requested.
        if (KeysAndStuff.SHOW_TJ_REWARDED_VID.equals("show")) {
            earnVideoBtn.setVisibility(View.VISIBLE);
            // Earn by watching videos button
            earnVideoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(PointsActivity.this, getString(R.string.progress_dialog_loading), Toast.LENGTH_LONG).show();
                    if (rVideoReady) {
                        rewardedVideoPlacement.showContent();
                        rVideoReady = false;
                    } else if (rVideoLoading) {
                        // if loading, just "wait" for the ready signal
                        showRVideo = true;
                    } else {
                        showRVideo = true;
                        getRewardedVideoPlacement();
                    }
                }
            });
            // Preloads the video so that a later tap can find rVideoReady set and show it at once.
            getRewardedVideoPlacement();
        } else {
            earnVideoBtn.setVisibility(View.GONE);
        }

        // Preload the offerwall
        getOfferwallPlacement();
    }

    /**
     * Stores the tracked id and phone so that onRestoreInstanceState can put them back when the
     * activity is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("ID", trackedNumberId);
        savedInstanceState.putString("PHONE", trackedNumberPhone);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onRestoreInstanceState runs after onCreate, so these values replace what onCreate read
        // from the intent. The defaults match the intent defaults.
        trackedNumberId = savedInstanceState.getInt("ID", -1);
        trackedNumberPhone = savedInstanceState.getString("PHONE", "-");
    }

    /**
     * Removes a pending delayed refresh so getPoints does not run after the screen has stopped.
     * Any exception from the removal is ignored.
     */
    @Override
    public void onStop(){
        super.onStop();
        try {
            if (delayedGetPointsHandler != null && delayedGetPointsRunnable != null) {
                delayedGetPointsHandler.removeCallbacks(delayedGetPointsRunnable);
            }
        } catch (Exception e){
            // ignore
        }
    }

    @Override
    public void onDestroy(){
        // A task that ends after this would show its dialog on a finished screen. cancel(false)
        // lets a request already sent finish, and only its result is dropped.
        if (mGetTjPointsTask != null) {
            mGetTjPointsTask.cancel(false);
        }
        if (mRedeemTjPointsTask != null) {
            mRedeemTjPointsTask.cancel(false);
        }
        if (mGetTjRedeemablesTask != null) {
            mGetTjRedeemablesTask.cancel(false);
        }
        super.onDestroy();
    }

    /**
     * GetTjPointsTask calls this with (true, true) before its request and with (false, true) after
     * it. A spinner action view therefore replaces the refresh icon while the balance loads, and
     * the item stays visible in both states.
     */
    public void setMenuBarRefreshIndicatorAndVisibility(boolean showRefreshIndicator, boolean isVisible) {
        // The menu may not be created yet
        if (menu != null) {
            Log.e("", "setMenuBarRefreshIndicatorAndVisibility");
            MenuItem item = menu.findItem(R.id.menu_refresh);
            if (showRefreshIndicator) {
                item.setActionView(R.layout.actionbar_indeterminate_progress);
            } else {
                item.setActionView(null);
            }
            item.setVisible(isVisible);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Keeps the menu so that the refresh item can later be found and switched to a spinner.
        this.menu = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_refresh_only, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            // Refresh only reloads the balance; the redeemable list is loaded once, in onCreate.
            case R.id.menu_refresh:
                getPoints();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Posts the dialog to the UI thread, so the listener callbacks below can raise alerts from
     * whichever thread calls them.
     */
    private void showAlertOnUIThread(final String errorMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.showAlertDialog(PointsActivity.this, errorMsg);
            }
        });
    }

    /**
     * The string resource is resolved inside the runnable, on the UI thread, just before the
     * dialog is shown.
     */
    private void showAlertOnUIThread(final int errorId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.showAlertDialog(PointsActivity.this, PointsActivity.this.getString(errorId));
            }
        });
    }

    // Setup tapjoy listener for playing offerwallPlacement and rewarded video
    private void createTjListeners(){
        // When a request succeeds and content is available, onRequestSuccess does nothing and the
        // work happens in onContentReady. Every path that ends a request clears offerwallLoading,
        // so the next tap is never left waiting on a request that has already finished.
        offerwallPlacementListener = new TJPlacementListener() {
            @Override
            public void onRequestSuccess(TJPlacement placement) {
                //Note that getName() corresponds to the Placement name field in the dashboard
                Log.d(TAG, "onRequestSuccess for placement " + placement.getName());
                // The request succeeded, but there is nothing to show, so the user gets an alert
                // instead of content, and the next tap requests again.
                if (!placement.isContentAvailable()) {
                    Log.d(TAG, "No Offerwall content available");
                    showOfferwall = false;
                    offerwallLoading = false;
                    showAlertOnUIThread(R.string.add_time_tj_placement_challenge_no_content);
                }
            }

            @Override
            public void onRequestFailure(TJPlacement placement, TJError error) {
                // The user gets no alert here. All three flags are cleared, so a pending show is
                // dropped and the next tap sends a new request.
                Log.d(TAG, "Offerwall error: " + error.message);
                // in this case, stop the content display if already true
                showOfferwall = false;
                offerwallLoading = false;
                offerwallReady = false;
            }

            @Override
            public void onContentReady(TJPlacement placement) {
                TapjoyLog.i(TAG, "onContentReady for placement " + placement.getName());
                Log.d(TAG, "Offerwall request success");
                // In the else branch the content is kept until the next tap, which shows it
                // through the offerwallReady branch of the click handler.
                if (showOfferwall) { // show right away if the user already asked for it
                    showOfferwall = false;
                    offerwallLoading = false;
                    offerwallReady = false;
                    placement.showContent();
                } else {
                    offerwallReady = true;
                    offerwallLoading = false;
                }
            }

            @Override
            public void onContentShow(TJPlacement placement) {
                Log.d(TAG, "onContentShow for placement " + placement.getName());

                // Once content is on screen, nothing is pending or loading for this placement.
                offerwallLoading = false;
                showOfferwall = false;
                offerwallLoading = false;
            }

            @Override
            public void onContentDismiss(TJPlacement placement) {
                Log.d(TAG, "onContentDismiss for placement " + placement.getName());

                // Clears the same flags as onContentShow. offerwallReady is already false on both
                // paths that show content.
                offerwallLoading = false;
                showOfferwall = false;
                offerwallLoading = false;
            }

            @Override
            public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
                // not using this purchase system
            }

            @Override
            public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
                // not using this reward system
            }

            @Override
            public void onClick(TJPlacement placement) {
                TapjoyLog.i(TAG, "onClick for placement " + placement.getName());
            }
        };

        // Same flow as the offerwall listener, using the rVideo flags and its own no-content
        // message.
        rewardedVideoPlacementListener = new TJPlacementListener() {
            @Override
            public void onRequestSuccess(TJPlacement placement) {
                //Note that getName() corresponds to the Placement name field in the dashboard
                Log.d(TAG, "onRequestSuccess for placement " + placement.getName());

                // The request succeeded but there is no video to show. The user is told, and the
                // next tap requests again.
                if (!placement.isContentAvailable()) {
                    Log.d(TAG, "No rewarded video content available");
                    showRVideo = false;
                    rVideoLoading = false;
                    showAlertOnUIThread(R.string.add_time_tj_placement_video_no_content);
                }
            }

            @Override
            public void onRequestFailure(TJPlacement placement, TJError error) {
                // The failure is only logged. A pending show is dropped and the next tap starts a
                // fresh request.
                Log.d(TAG, "Rewarded video error: " + error.message);

                // in this case, stop the content display if already true
                showRVideo = false;
                rVideoLoading = false;
                rVideoReady = false;
            }

            @Override
            public void onContentReady(TJPlacement placement) {
                TapjoyLog.i(TAG, "onContentReady for placement " + placement.getName());
                Log.d(TAG, "Rewarded video request success");

                // In the else branch the video is kept loaded until the next tap on earnVideoBtn.
                if (showRVideo) { // show right away if the user already asked for it
                    showRVideo = false;
                    rVideoLoading = false;
                    rVideoReady = false;
                    placement.showContent();
                } else {
                    rVideoReady = true;
                    rVideoLoading = false;
                }
            }

            @Override
            public void onContentShow(TJPlacement placement) {
                Log.d(TAG, "onContentShow for placement " + placement.getName());

                // Once the video is on screen, nothing is pending or loading for this placement.
                rVideoLoading = false;
                showRVideo = false;
                rVideoLoading = false;
            }

            @Override
            public void onContentDismiss(TJPlacement placement) {
                Log.d(TAG, "onContentDismiss for placement " + placement.getName());

                // Dismissal leaves the video flags cleared, so the next tap starts a new request.
                rVideoLoading = false;
                showRVideo = false;
                rVideoLoading = false;
            }

            @Override
            public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
                // not using this purchase system
            }

            @Override
            public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
                // not using this reward system
            }

            @Override
            public void onClick(TJPlacement placement) {
                TapjoyLog.i(TAG, "onClick for placement " + placement.getName());
            }
        };
    }

    // Request a content for offerwallPlacement
    private void getOfferwallPlacement(){
        // Each call fetches a placement object again and replaces offerwallPlacement.
        // offerwallLoading is set before requestContent, so a tap during the request waits for
        // onContentReady instead of sending another request.
        Tapjoy.setActivity(this);
        offerwallPlacement = Tapjoy.getPlacement("OfferwallPlacement", offerwallPlacementListener);
        // The activity is the video listener for both placements, so onVideoComplete refreshes the
        // balance after either one plays a video.
        offerwallPlacement.setVideoListener(this);
        offerwallLoading = true;
        offerwallPlacement.requestContent();
    }

    // Request a content for rewardedVideoPlacement
    private void getRewardedVideoPlacement(){
        Tapjoy.setActivity(this);
        // Same sequence as getOfferwallPlacement, for the placement named "RVideoPlacement".
        rewardedVideoPlacement = Tapjoy.getPlacement("RVideoPlacement", rewardedVideoPlacementListener);
        rewardedVideoPlacement.setVideoListener(this);
        rVideoLoading = true;
        rewardedVideoPlacement.requestContent();
    }

    /**
     * Each call starts a new task and overwrites mGetTjPointsTask. Several refreshes can therefore
     * run at once, and onDestroy cancels only the latest one.
     */
    public void getPoints() {
        mGetTjPointsTask = new GetTjPointsTask();
        mGetTjPointsTask.execute((Void) null);
    }

    /**
     * Clears the section first, so a repeated call replaces the buttons instead of adding to them.
     * The button text fills the format with points, then hours. For example, an entry worth 100
     * points and 2 hours passes "100" and "2".
     */
    public void populateRedeemables(List<TjRedeemables> redeemableList){
        redeemablesSection.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < redeemableList.size(); i++){
            // Declared final so that each click listener keeps its own entry's sku.
            final TjRedeemables tj = redeemableList.get(i);
            Button button = (Button) inflater.inflate(R.layout.tj_redeemable_btn, redeemablesSection, false);
            button.setText(String.format(getString(R.string.p_redeem_btn), tj.getPoints()+"", tj.getHours()+""));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the tracked id from the intent or the restored state together with
                    // this button's sku. A new task replaces the field on every tap.
                    mRedeemTjPointsTask = new RedeemTjPointsTask(trackedNumberId, tj.getSku());
                    mRedeemTjPointsTask.execute((Void) null);
                }
            });
            redeemablesSection.addView(button);
        }
    }

    // tapjoy rewarded video listeners
    @Override
    public void onVideoStart(TJPlacement placement){
        // The log messages are this listener's only visible effect for video start and video
        // error.
        Log.d(TAG, "Video has started has started for: " + placement.getName());
    }

    // tapjoy rewarded video listeners
    @Override
    public void onVideoError(TJPlacement placement, String error){
        Log.d(TAG, "Video error: " + error + " for " + placement.getName());
    }

    // tapjoy rewarded video listeners
    @Override
    public void onVideoComplete(TJPlacement placement){
        // Completion only schedules a refresh. The balance shown comes from the server's answer to
        // getPoints.
        Log.d(TAG, "Video has completed for: " + placement.getName());

        // Refresh the points shortly after the video completes
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The handler is created inside runOnUiThread, so it posts to the main thread.
                // getPoints runs 2000 ms later. A second completion replaces both fields, and
                // onStop can then remove only the latest runnable.
                delayedGetPointsHandler = new Handler();
                delayedGetPointsRunnable = new Runnable() {
                    @Override
                    public void run() {
                        getPoints();
                    }
                };
                delayedGetPointsHandler.postDelayed(delayedGetPointsRunnable, 2000);
            }
        });
    }

    /**
     * Loads the list of redeemables for the current access token. No progress is shown and
     * cancelling has no effect of its own.
     */
    private class GetTjRedeemablesTask extends AsyncTask<Void, Void, Response<List<TjRedeemables>>> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Response<List<TjRedeemables>> doInBackground(Void... params) {
            Call<List<TjRedeemables>> call = ApiManager.getServer().getTjRedeemables(ApiManager.getAccessToken(PointsActivity.this));
            Response<List<TjRedeemables>> response = null;

            try {
                // execute() runs the call on this background thread. Network failures and other
                // exceptions are both turned into an error Response by APIError, so onPostExecute
                // gets a Response and not an exception.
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
        protected void onPostExecute(final Response<List<TjRedeemables>> response) {
            mGetTjRedeemablesTask = null;

            // On success the body goes straight to populateRedeemables. On failure the same server
            // error text is shown both as a toast and as a dialog.
            if (response.isSuccessful()) {
                List<TjRedeemables> redeemableList = response.body();
                populateRedeemables(redeemableList);
            } else {
                String errorMessage = ApiManager.getErrorText(PointsActivity.this, response);
                Toast.makeText(PointsActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                Utils.showAlertDialog(PointsActivity.this, errorMessage);
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Loads the point balance. onPreExecute swaps the refresh icon for a spinner and shows a
     * "refreshing" toast until onPostExecute swaps it back.
     */
    private class GetTjPointsTask extends AsyncTask<Void, Void, Response<JsonElement>> {

        @Override
        protected void onPreExecute() {
            setMenuBarRefreshIndicatorAndVisibility(true, true);
            Toast.makeText(PointsActivity.this, getString(R.string.text_refreshing), Toast.LENGTH_LONG).show();
        }

        @Override
        protected Response<JsonElement> doInBackground(Void... params) {
            Call<JsonElement> call = ApiManager.getServer().getTjPoints(ApiManager.getAccessToken(PointsActivity.this));
            Response<JsonElement> response = null;

            try {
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
        protected void onPostExecute(final Response<JsonElement> response) {
            mGetTjPointsTask = null;

            if (response.isSuccessful()) {
                // An HTTP success can still carry an application error in "status". For example,
                // {"status":"success","data":{"points":40}} sets pointsTV to "40". Any other
                // status shows the body's "message" in a dialog.
                JsonObject jsonObject = response.body().getAsJsonObject();
                String status = jsonObject.get("status").getAsString();
                if (status.equals("success")) {
                    int points = jsonObject.get("data").getAsJsonObject().get("points").getAsInt();
                    pointsTV.setText(points+"");
                } else {
                    String errorMessage = jsonObject.get("message").getAsString();
                    Utils.showAlertDialog(PointsActivity.this, errorMessage);
                }
            } else {
                String errorMessage = ApiManager.getErrorText(PointsActivity.this, response);
                Toast.makeText(PointsActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                Utils.showAlertDialog(PointsActivity.this, errorMessage);
            }
            // Runs on every path, so the spinner is replaced by the refresh icon whether or not
            // the request succeeded.
            setMenuBarRefreshIndicatorAndVisibility(false, true);
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Spends points on one redeemable for one tracked number. The id and sku are fixed when the
     * button is tapped.
     */
    private class RedeemTjPointsTask extends AsyncTask<Void, Void, Response<JsonElement>> {

        int tnid;
        String sku;

        RedeemTjPointsTask(int tnid, String sku){
            this.tnid = tnid;
            this.sku = sku;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Response<JsonElement> doInBackground(Void... params) {
            // The tracked number id is sent as its decimal string, for example 7 is sent as "7".
            Call<JsonElement> call = ApiManager.getServer().redeemTjPoints(ApiManager.getAccessToken(PointsActivity.this), ""+tnid, sku);
            Response<JsonElement> response = null;

            try {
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
        protected void onPostExecute(final Response<JsonElement> response) {
            mRedeemTjPointsTask = null;

            if (response.isSuccessful()) {
                JsonObject jsonObject = response.body().getAsJsonObject();
                String status = jsonObject.get("status").getAsString();
                // The success body carries the balance left after redeeming. The balance is shown
                // before the success dialog appears.
                if (status.equals("success")) {
                    int points = jsonObject.get("data").getAsJsonObject().get("points").getAsInt();
                    pointsTV.setText(points+"");
                    Utils.showAlertDialog(PointsActivity.this, getString(R.string.p_redeem_success));
                } else {
                    String errorMessage = jsonObject.get("message").getAsString();
                    Utils.showAlertDialog(PointsActivity.this, errorMessage);
                }
            } else {
                String errorMessage = ApiManager.getErrorText(PointsActivity.this, response);
                Toast.makeText(PointsActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                Utils.showAlertDialog(PointsActivity.this, errorMessage);
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
}
