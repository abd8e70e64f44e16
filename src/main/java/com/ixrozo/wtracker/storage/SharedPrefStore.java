/*
 * Wraps one private SharedPreferences file with typed getters and setters for login credentials,
 * the access token and its expiry, device-token flags, UI timers and counters, and a JSON map of
 * purchase logs. Every method reopens the file through the stored Context, and every write uses
 * commit(), which writes synchronously; its success result is not checked. The access-token
 * methods also mirror the token into the static ApiManager.ACCESS_TOKEN so other code can read it
 * without this store. Token expiry is held in epoch milliseconds, while the rate-prompt time is
 * held in epoch seconds.
 */
package com.ixrozo.wtracker.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixrozo.wtracker.api.ApiManager;
import com.ixrozo.wtracker.billingutil.Purchase;
import com.ixrozo.wtracker.model.PurchaseLog;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class SharedPrefStore {

    /**
     * Every key below names a stored entry; changing a key string makes values saved under the old
     * text unreachable.
     */
    private static final String PREF_STORE_NAME = "tracker_pref_store";

    private static final String ACCESS_TOKEN_VALIDITY_PERIOD_PREF = "access_token_validity_period_pref";

    private static final String ACCESS_TOKEN_PREF = "access_token_pref";

    private static final String EMAIL_PREF = "email_pref";

    private static final String PASSWORD_PREF = "password_pref";

    private static final String DEVICE_TOKEN_PREF = "device_token_pref";

    private static final String HAS_SENT_DEVICE_TOKEN_PREF = "has_sent_device_token_pref";

    private static final String HAS_SENT_DEVICE_INFO_PREF = "has_sent_device_info_pref";

    private static final String BACKUP_UUID = "backup_uuid";

    private static final String LAST_ANNOUCEMENT_ID_PREF = "last_announcement_id_pref";

    private static final String IS_FIRST_LAUNCH_PREF = "is_first_launch_pref";

    private static final String NEXT_RATE_PROMPT_SHOW_PREF = "next_rate_prompt_show_pref";

    private static final String FREE_TRIAL_VIDEO_SEEN_PREF = "free_trial_video_limit_pref";

    private static final String NEARBY_ORDER_ID_QUEUE = "nearby_order_id_queue_pref";

    private static final String PURCHASE_LOGS_PREF = "purchase_logs_pref";

    private static final String PURCHASES_PREF= "purchases_pref";

    private static final String LAST_INTER_AD_SHOWN_PREF = "last_interstitial_ad_shown_pref";

    /**
     * Used for every preference lookup, so the store stays tied to this Context for its whole
     * lifetime.
     */
    Context context;

    public SharedPrefStore(Context context) {
        this.context = context;
    }

    /**
     * The saved expiry is in epoch milliseconds; the default 0, and the 0 written by logout or
     * clearAllCredentials, make any current time count as expired. The token is valid only while
     * now is strictly before the expiry.
     */
    public boolean isTokenValid() {
        // Check for valid token here
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_STORE_NAME, Context.MODE_PRIVATE);

        Long validUntil = sharedPref.getLong(ACCESS_TOKEN_VALIDITY_PERIOD_PREF, 0);
        if(Calendar.getInstance().getTimeInMillis() >= validUntil) {
            return false;
        }
        return true;
    }

    public void saveTokenValidityPeriod(long validityPeriod) {
        // validity period is in seconds; treat the token as valid for 75% of it
        Calendar c = Calendar.getInstance();
        // Example: validityPeriod=3600 gives 2700.0, truncated to 2700 s, plus 2,700,000 ms on the
        // current time; an odd period such as 3601 gives 2700.75, truncated to 2700.
        Long expiryTime = c.getTimeInMillis() + (Double.valueOf(validityPeriod*0.75).longValue()*1000);
        Date date = new Date(expiryTime);

        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_STORE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(ACCESS_TOKEN_VALIDITY_PERIOD_PREF, date.getTime());
        editor.commit();
    }

    public String getAccessToken() {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_STORE_NAME, Context.MODE_PRIVATE);
        // Each read overwrites the static copy, with null when no token has been saved.
        ApiManager.ACCESS_TOKEN = sharedPref.getString(ACCESS_TOKEN_PREF, null);
        return ApiManager.ACCESS_TOKEN;
    }

    public void saveAccessToken(String token) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_STORE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(ACCESS_TOKEN_PREF, token);
        editor.commit();
        // The static copy is set after the commit, so it matches what was just written to disk.
        ApiManager.ACCESS_TOKEN = token;
    }

    public String getEmail() {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_STORE_NAME, Context.MODE_PRIVATE);
        return sharedPref.getString(EMAIL_PREF, null);
    }

    public void saveEmail(String email) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_STORE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(EMAIL_PREF, email);
        editor.commit();
    }

    public String getPassword() {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_STORE_NAME, Context.MODE_PRIVATE);
        return sharedPref.getString(PASSWORD_PREF, null);
    }

    public void savePassword(String password) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_STORE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PASSWORD_PREF, password);
        editor.commit();
    }

    /**
     * Only null counts as missing; empty strings still count as stored credentials.
     */
    public boolean hasCredentialsForLogin() {
        return (getEmail() != null && getPassword() != null );
    }

    public void clearAllCredentials() {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_STORE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(ACCESS_TOKEN_VALIDITY_PERIOD_PREF, 0);
        // Putting null for a string key removes the entry, so the getters fall back to their null
        // defaults.
        editor.putString(ACCESS_TOKEN_PREF, null);
        editor.putString(EMAIL_PREF, null);
        editor.putString(PASSWORD_PREF, null);
        editor.commit();
    }

    public void logout() {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_STORE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Unlike clearAllCredentials, this keeps the saved email while removing the token, its
        // expiry and the password, so hasCredentialsForLogin becomes false.
        editor.putLong(ACCESS_TOKEN_VALIDITY_PERIOD_PREF, 0);
        editor.putString(ACCESS_TOKEN_PREF, null);
        editor.putString(PASSWORD_PREF, null);
        editor.commit();
    }



    /**
     * Defaults to false until saveHasSentDeviceToken stores a value.
     */
    public Boolean getHasSentDeviceToken() {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_STORE_NAME, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(HAS_SENT_DEVICE_TOKEN_PREF, false);
    }

    public void saveHasSentDeviceInfo(boolean hasSentDeviceInfo) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_STORE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(HAS_SENT_DEVICE_INFO_PREF, hasSentDeviceInfo);
        editor.commit();
    }


    public String getDeviceToken() {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_STORE_NAME, Context.MODE_PRIVATE);
        return sharedPref.getString(DEVICE_TOKEN_PREF, null);
    }

    public void saveDeviceToken(String deviceToken) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_STORE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(DEVICE_TOKEN_PREF, deviceToken);
        editor.commit();
    }

    public long getLastInterAdShown() {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_STORE_NAME, Context.MODE_PRIVATE);
        return sharedPref.getLong(LAST_INTER_AD_SHOWN_PREF, 0l);
    }

    public void setLastInterAdShown(long currentTimeMillis) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_STORE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(LAST_INTER_AD_SHOWN_PREF, currentTimeMillis);
        editor.commit();
    }

    public Boolean getHasSentDeviceInfo() {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_STORE_NAME, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(HAS_SENT_DEVICE_INFO_PREF, false);
    }

    public void saveHasSentDeviceToken(boolean hasSentDeviceToken) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_STORE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(HAS_SENT_DEVICE_TOKEN_PREF, hasSentDeviceToken);
        editor.commit();
    }


    public String getBackupUuid() {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_STORE_NAME, Context.MODE_PRIVATE);
        return sharedPref.getString(BACKUP_UUID, null);
    }

    public void saveBackupUuid(String uuId) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_STORE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(BACKUP_UUID, uuId);
        editor.commit();
    }


    public int getLastAnnoucementId() {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_STORE_NAME, Context.MODE_PRIVATE);
        // Defaults to 0 when no announcement id has been saved.
        return sharedPref.getInt(LAST_ANNOUCEMENT_ID_PREF, 0);
    }

    public void setLastAnnoucementId(Integer lastId) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_STORE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(LAST_ANNOUCEMENT_ID_PREF, lastId);
        editor.commit();
    }


    public Boolean isFirstLaunch() {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_STORE_NAME, Context.MODE_PRIVATE);
        // Defaults to true, so a fresh install reads as a first launch until setHasFirstLaunched
        // writes false.
        return sharedPref.getBoolean(IS_FIRST_LAUNCH_PREF, true);
    }

    public void setHasFirstLaunched() {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_STORE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(IS_FIRST_LAUNCH_PREF, false);
        editor.commit();
    }


    /**
     * Compares epoch seconds with the next allowed show time; the default 0 lets the prompt show
     * until setPermaHideRatePrompt stores a time, and equality still hides it.
     */
    public boolean showRatePrompt() {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_STORE_NAME, Context.MODE_PRIVATE);
        long showTime = sharedPref.getLong(NEXT_RATE_PROMPT_SHOW_PREF, 0);

        long currentTime = Calendar.getInstance().getTimeInMillis()/1000;
        if(currentTime > showTime) {
            return true;
        }

        return false;
    }

    public void setPermaHideRatePrompt(boolean permaHide) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_STORE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        Calendar c = Calendar.getInstance();


        // permaHide pushes the next show 365 days (31,536,000 s) ahead, otherwise 3 days (259,200
        // s); both products fit in an int before being added to the long.
        if(permaHide) {
            editor.putLong(NEXT_RATE_PROMPT_SHOW_PREF,  c.getTimeInMillis()/1000 + 86400*365);
        } else {
            editor.putLong(NEXT_RATE_PROMPT_SHOW_PREF,  c.getTimeInMillis()/1000 + 86400*3);
        }
        editor.commit();
    }


    public int getFreeTrialVideoSeen() {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_STORE_NAME, Context.MODE_PRIVATE);
        return sharedPref.getInt(FREE_TRIAL_VIDEO_SEEN_PREF, 0);
    }

    public void updateFreeTrialVideoSeen() {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_STORE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Reads the current count, starting from 0, and stores it plus one.
        editor.putInt(FREE_TRIAL_VIDEO_SEEN_PREF, getFreeTrialVideoSeen()+1);
        editor.commit();
    }


    /**
     * Maps each known SKU to its length in hours, days times 24: 7 to 168, 14 to 336, 30 to 720;
     * any other SKU gives 0. A null SKU throws NullPointerException from the String switch.
     */
    public static int convertSKUToHours(String currentPurchase) {
        switch (currentPurchase) {
            case "7d_time":
                return 168;
            case "14d_time":
                return 336;
            case "30d_time":
                return 720;
            default:
                return 0;
        }
    }

    /**
     * Copies the purchase fields into a PurchaseLog, deriving hours from the SKU, then stores it
     * through the overload below keyed by order id.
     */
    public void pushPurchaseLog(Purchase purchase, Integer trackNumberId) {
        PurchaseLog purchaseLog = new PurchaseLog();
        purchaseLog.setTrackedNumberId(trackNumberId);
        purchaseLog.setSku(purchase.getSku());
        purchaseLog.setHours(convertSKUToHours(purchase.getSku()));
        purchaseLog.setOrderId(purchase.getOrderId());
        purchaseLog.setOrderToken(purchase.getToken());
        purchaseLog.setPurchaseTime(purchase.getPurchaseTime());

        pushPurchaseLog(purchaseLog);
    }

    /**
     * Loads the whole map, puts the log under its order id so a repeat of the same order replaces
     * the earlier entry, and rewrites the whole map as one JSON string.
     */
    public void pushPurchaseLog(PurchaseLog purchaseLog) {

        HashMap<String, PurchaseLog> purchaseLogHashMap = getPurchaseLogs();
        purchaseLogHashMap.put(purchaseLog.getOrderId(), purchaseLog);
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_STORE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        Gson gson = new Gson();
        editor.putString(PURCHASE_LOGS_PREF, gson.toJson(purchaseLogHashMap));
        editor.commit();
    }

    public void deletePurchaseLog(String orderId) {
        HashMap<String, PurchaseLog> purchaseLogHashMap = getPurchaseLogs();
        // Removing an order id that is not present leaves the map unchanged, but the map is still
        // rewritten.
        purchaseLogHashMap.remove(orderId);


        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_STORE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        Gson gson = new Gson();
        editor.putString(PURCHASE_LOGS_PREF, gson.toJson(purchaseLogHashMap));
        editor.commit();

    }

    public HashMap<String, PurchaseLog> getPurchaseLogs() {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_STORE_NAME, Context.MODE_PRIVATE);

        String jsonString = sharedPref.getString(PURCHASE_LOGS_PREF, null);

        // A missing or empty entry yields a fresh empty map, so callers can add to the result
        // directly.
        if(jsonString == null || jsonString.isEmpty()) {
            return new HashMap<String, PurchaseLog>();
        } else {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass carries the generic map type, so Gson builds
            // PurchaseLog values rather than untyped maps.
            Type mapType = new TypeToken<HashMap<String, PurchaseLog>>(){}.getType();
            HashMap<String, PurchaseLog> purchaseLogHashMap = gson.fromJson(jsonString, mapType);
            // The logged count treats a null parse result as 0.
            Log.e("Utils", "Gson converted purchase logs, count = " + (purchaseLogHashMap == null ? 0 : purchaseLogHashMap.size()));
            return purchaseLogHashMap;
        }
    }

}
