/*
 * Holds one tracked phone entry as Gson fills it from JSON through the @Expose and @SerializedName
 * fields, plus helpers that turn its stored times into display state. The time fields are compared
 * against the clock in whole seconds and are multiplied by 1000 before Utils.getLocaleDateTime
 * formats them, so these helpers treat them as epoch seconds. getStatus decides online (1) or
 * offline (0), and the icon, colour and text helpers all branch on it. isExpiring and
 * getValidUntilText read validUntil against the current second.
 */
package com.ixrozo.wtracker.model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ixrozo.wtracker.R;
import com.ixrozo.wtracker.utils.Utils;

public class TrackedNumber {

    public static final String PHONE = "PHONE";

    public static final String ID = "ID";


    public static final String WANTS_ONLINE_NOTIFICATION = "WANTS_ONLINE_NOTIFICATION";


    public static final String WANTS_OFFLINE_NOTIFICATION = "WANTS_OFFLINE_NOTIFICATION";

    /**
     * Boxed Integer, so it stays null when the JSON has no "id" value.
     */
    @Expose
    @SerializedName("id")
    private Integer nId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("number")
    private String number;

    /**
     * Epoch seconds; zero means no session recorded, which getStatus and getStatusText check for
     * before using it.
     */
    @Expose
    @SerializedName("last_online_start_time")
    private long lastOnlineStartTime;

    @Expose
    @SerializedName("last_online_end_time")
    private long lastOnlineEndTime;

    /**
     * Epoch seconds; zero or negative is treated as already expired by the validity helpers below.
     */
    @Expose
    @SerializedName("valid_until")
    private long validUntil;

    @Expose
    @SerializedName("hours")
    private long hours;

    @Expose
    @SerializedName("wants_push_notification")
    private boolean wantsPushNotification;

    @Expose
    @SerializedName("wants_online_push_notification")
    private boolean wantsOnlinePushNotification;

    @Expose
    @SerializedName("wants_offline_push_notification")
    private boolean wantsOfflinePushNotification;

    @Expose
    @SerializedName("notification_type")
    private String notificationType;

    @Expose
    @SerializedName("notify_tracking_has_started")
    private long notifyTrackingHasStarted;


    public Integer getnId() {
        return nId;
    }

    public void setnId(Integer nId) {
        this.nId = nId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getLastOnlineStartTime() {
        return lastOnlineStartTime;
    }

    public void setLastOnlineStartTime(long lastOnlineStartTime) {
        this.lastOnlineStartTime = lastOnlineStartTime;
    }

    public long getLastOnlineEndTime() {
        return lastOnlineEndTime;
    }

    public void setLastOnlineEndTime(long lastOnlineEndTime) {
        this.lastOnlineEndTime = lastOnlineEndTime;
    }

    public long getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(long validUntil) {
        this.validUntil = validUntil;
    }

    public long getHours() {
        return hours;
    }

    public void setHours(long hours) {
        this.hours = hours;
    }

    public boolean isWantsPushNotification() {
        return wantsPushNotification;
    }

    public boolean isWantsOnlinePushNotification() {
        return wantsOnlinePushNotification;
    }

    public void setWantsOnlinePushNotification(boolean wantsOnlinePushNotification) {
        this.wantsOnlinePushNotification = wantsOnlinePushNotification;
    }

    public boolean isWantsOfflinePushNotification() {
        return wantsOfflinePushNotification;
    }

    public void setWantsOfflinePushNotification(boolean wantsOfflinePushNotification) {
        this.wantsOfflinePushNotification = wantsOfflinePushNotification;
    }

    public void setWantsPushNotification(boolean wantsPushNotification) {
        this.wantsPushNotification = wantsPushNotification;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }


    public long getNotifyTrackingHasStarted() {
        return notifyTrackingHasStarted;
    }

    public void setNotifyTrackingHasStarted(long notifyTrackingHasStarted) {
        this.notifyTrackingHasStarted = notifyTrackingHasStarted;
    }

    @Override
    public String toString() {
        return "Tracked Number " + number;
    }

    /**
     * Returns 1 while the current second is before lastOnlineEndTime, or when start and end are
     * equal and non-zero, a state the code treats as a session that has not ended. Example:
     * start=end=1000, now=5000 gives 1; start=1000, end=2000, now=5000 gives 0; start=end=0 gives
     * 0.
     */
    public int getStatus() {
        long currentTime = System.currentTimeMillis()/1000;
        if (currentTime < this.lastOnlineEndTime || (this.lastOnlineStartTime != 0 && this.lastOnlineStartTime == this.lastOnlineEndTime) ) {
            return 1;
        } else {
            return 0;
        }
    }

    public int getStatusIcon() {
        if (getStatus() == 1) {
            return R.drawable.circle_green;
        } else {
            return R.drawable.circle_gray;
        }
    }

    public int getStatusColor() {
        // Any status other than 1 or 0 falls through to the gray return after the switch.
        switch (getStatus()) {
            case 1:
                return R.color.green;
            case 0:
                return R.color.gray;
        }

        return R.color.gray;
    }

    /**
     * Both string resources take one format argument, the formatted start time. The offline text
     * needs both times non-zero, so an entry that was never seen online shows "-".
     */
    public String getStatusText(Context context) {
        if(getStatus() == 1) {
            return context.getString(R.string.tn_status_text_online, Utils.getLocaleDateTime(context, this.getLastOnlineStartTime()*1000));
        }else if(this.lastOnlineStartTime != 0 && this.lastOnlineEndTime != 0) {
            return context.getString(R.string.tn_status_text_offline, Utils.getLocaleDateTime(context, this.getLastOnlineStartTime()*1000));
        } else {
            return "-";
        }
    }

    /**
     * True when validUntil is unset (zero or negative) or 48 hours (172,800 s) or less remain,
     * which includes times already past. Example: now=1,000,000 and validUntil=1,100,000 leaves
     * 100,000 s, so true; validUntil=1,200,000 leaves 200,000 s, so false.
     */
    public boolean isExpiring() {
        if(this.validUntil <= 0 || (this.validUntil - (System.currentTimeMillis()/1000) <= 48*3600)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The strict greater-than means validUntil equal to the current second still reads as expiring
     * rather than expired; a negative value is always below the clock and so reads as expired.
     */
    public String getValidUntilText(Context context) {
        if((System.currentTimeMillis()/1000) > this.validUntil || this.validUntil == 0 ) {
            return context.getString(R.string.tn_validity_expired);
        } else {
            return context.getString(R.string.tn_validity_expiring, Utils.getLocaleDateTime(context, this.getValidUntil()*1000));
        }
    }


}
