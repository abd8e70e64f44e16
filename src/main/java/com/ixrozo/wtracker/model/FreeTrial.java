package com.ixrozo.wtracker.model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ixrozo.wtracker.R;
import com.ixrozo.wtracker.utils.Utils;

public class FreeTrial {

    public static final String QUEUE = "in_queue";
    public static final String VIDEO_LIMIT = "video_limit";
    public static final String UNAVAILABLE = "unavailable";
    public static final String ACTIVE = "active";
    public static final String CLAIMED = "claimed";
    public static final String AVAILABLE = "available";

    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("start_time")
    @Expose
    private long startTime;
    @SerializedName("trial_period")
    @Expose
    private Integer trialPeriodDays;
    @SerializedName("video_limit")
    @Expose
    private Integer videoLimit;
    @SerializedName("min_rating")
    @Expose
    private Integer minRating;
    @SerializedName("user_rated")
    @Expose
    private boolean userRated;

    public String getStartTimeText(Context context) {
        String startTimeText = Utils.getLocaleDateTime(context, startTime * 1000);
        if (startTimeText != null && startTimeText.length() > 0) {
            return startTimeText;
        }
        return context.getString(R.string.ft_time_unknown);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public Integer getTrialPeriodDays() {
        return trialPeriodDays;
    }

    public void setTrialPeriodDays(Integer trialPeriodDays) {
        this.trialPeriodDays = trialPeriodDays;
    }

    public Integer getVideoLimit() {
        return videoLimit;
    }

    public void setVideoLimit(Integer videoLimit) {
        this.videoLimit = videoLimit;
    }

    public Integer getMinRating() {
        return minRating;
    }

    public void setMinRating(Integer minRating) {
        this.minRating = minRating;
    }

    public boolean isUserRated() {
        return userRated;
    }

    public void setUserRated(boolean userRated) {
        this.userRated = userRated;
    }
}
