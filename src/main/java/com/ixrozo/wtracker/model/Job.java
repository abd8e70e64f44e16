package com.ixrozo.wtracker.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ixrozo.wtracker.R;

public class Job {

    public static final String STATUS_SEMI_COMPLETE = "Semi-Complete";

    @SerializedName("id")
    @Expose
    private Integer jid;
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("price")
    @Expose
    private Integer price;
    @SerializedName("paid_on")
    @Expose
    private Integer paidOn;
    @SerializedName("active_at")
    @Expose
    private Integer activeAt;
    @SerializedName("expire_at")
    @Expose
    private Integer expireAt;
    @SerializedName("target_app_name")
    @Expose
    private String targetAppName;
    @SerializedName("target_app_url")
    @Expose
    private String targetAppUrl;
    @SerializedName("target_app_icon")
    @Expose
    private String targetAppIcon;
    @SerializedName("target_app_package")
    @Expose
    private String targetAppPackage;
    @SerializedName("download_job")
    @Expose
    private boolean downloadJob;
    @SerializedName("rate_job")
    @Expose
    private boolean rateJob;
    @SerializedName("review_job")
    @Expose
    private boolean reviewJob;
    @SerializedName("positive_review_upvote_job")
    @Expose
    private boolean pruJob;
    @SerializedName("retention_job")
    @Expose
    private boolean retentionJob;
    @SerializedName("session_job")
    @Expose
    private boolean sessionJob;
    @SerializedName("assigned_review_keyword")
    @Expose
    private String reviewKeyword;

    // status flags
    @SerializedName("download_job_status")
    @Expose
    private boolean hasDownloaded;
    @SerializedName("rate_job_status")
    @Expose
    private boolean hasRated;
    @SerializedName("review_job_status")
    @Expose
    private boolean hasReviewed;
    @SerializedName("positive_review_upvote_job_status")
    @Expose
    private boolean hasPRU;
    @SerializedName("download_job_at")
    @Expose
    private Integer downloadedAt;

    // data for current job
    @SerializedName("assigned_keyword")
    @Expose
    private String downloadKeyword;
    @SerializedName("app_position_for_keyword")
    @Expose
    private Integer downloadPosition;
    @SerializedName("assigned_stars")
    @Expose
    private Integer requiredRating;
    @SerializedName("stars")
    @Expose
    private Integer ratedRating;
    @SerializedName("review")
    @Expose
    private String review;
    @SerializedName("assigned_retention")
    @Expose
    private Integer retentionDays;

    public Integer getJid() {
        return jid;
    }

    public void setJid(Integer jid) {
        this.jid = jid;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getActiveAt() {
        return activeAt;
    }

    public void setActiveAt(Integer activeAt) {
        this.activeAt = activeAt;
    }

    public Integer getPrice() {
        return price;
    }

    public void setPrice(Integer price) {
        this.price = price;
    }

    public Integer getExpireAt() {
        return expireAt;
    }

    public void setExpireAt(Integer expireAt) {
        this.expireAt = expireAt;
    }

    public Integer getPaidOn() {
        return paidOn;
    }

    public void setPaidOn(Integer paidOn) {
        this.paidOn = paidOn;
    }

    public String getTargetAppName() {
        return targetAppName;
    }

    public void setTargetAppName(String targetAppName) {
        this.targetAppName = targetAppName;
    }

    public String getTargetAppUrl() {
        return targetAppUrl;
    }

    public void setTargetAppUrl(String targetAppUrl) {
        this.targetAppUrl = targetAppUrl;
    }

    public String getTargetAppIcon() {
        return targetAppIcon;
    }

    public void setTargetAppIcon(String targetAppIcon) {
        this.targetAppIcon = targetAppIcon;
    }

    public String getTargetAppPackage() {
        return targetAppPackage;
    }

    public void setTargetAppPackage(String targetAppPackage) {
        this.targetAppPackage = targetAppPackage;
    }

    public boolean isDownloadJob() {
        return downloadJob;
    }

    public void setDownloadJob(boolean downloadJob) {
        this.downloadJob = downloadJob;
    }

    public boolean isRateJob() {
        return rateJob;
    }

    public void setRateJob(boolean rateJob) {
        this.rateJob = rateJob;
    }

    public boolean isReviewJob() {
        return reviewJob;
    }

    public void setReviewJob(boolean reviewJob) {
        this.reviewJob = reviewJob;
    }

    public boolean isPruJob() {
        return pruJob;
    }

    public void setPruJob(boolean pruJob) {
        this.pruJob = pruJob;
    }

    public boolean isRetentionJob() {
        return retentionJob;
    }

    public void setRetentionJob(boolean retentionJob) {
        this.retentionJob = retentionJob;
    }

    public boolean isSessionJob() {
        return sessionJob;
    }

    public void setSessionJob(boolean sessionJob) {
        this.sessionJob = sessionJob;
    }

    public boolean isHasDownloaded() {
        return hasDownloaded;
    }

    public void setHasDownloaded(boolean hasDownloaded) {
        this.hasDownloaded = hasDownloaded;
    }

    public boolean isHasRated() {
        return hasRated;
    }

    public void setHasRated(boolean hasRated) {
        this.hasRated = hasRated;
    }

    public boolean isHasReviewed() {
        return hasReviewed;
    }

    public void setHasReviewed(boolean hasReviewed) {
        this.hasReviewed = hasReviewed;
    }

    public boolean isHasPRU() {
        return hasPRU;
    }

    public void setHasPRU(boolean hasPRU) {
        this.hasPRU = hasPRU;
    }

    public Integer getDownloadedAt() {
        return downloadedAt;
    }

    public void setDownloadedAt(Integer downloadedAt) {
        this.downloadedAt = downloadedAt;
    }

    public String getDownloadKeyword() {
        return downloadKeyword;
    }

    public void setDownloadKeyword(String downloadKeyword) {
        this.downloadKeyword = downloadKeyword;
    }

    public Integer getDownloadPosition() {
        return downloadPosition;
    }

    public void setDownloadPosition(Integer downloadPosition) {
        this.downloadPosition = downloadPosition;
    }

    public Integer getRequiredRating() {
        return requiredRating;
    }

    public void setRequiredRating(Integer requiredRating) {
        this.requiredRating = requiredRating;
    }

    public Integer getRatedRating() {
        return ratedRating;
    }

    public void setRatedRating(Integer ratedRating) {
        this.ratedRating = ratedRating;
    }

    public String getReviewKeyword() {
        return reviewKeyword;
    }

    public void setReviewKeyword(String reviewKeyword) {
        this.reviewKeyword = reviewKeyword;
    }

    public String getReview() {
        return review;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public Integer getRetentionDays() {
        return retentionDays;
    }

    public void setRetentionDays(Integer retentionDays) {
        this.retentionDays = retentionDays;
    }

    @Override
    public String toString() {
        return "Job ID " + jid;
    }


    public int getStatusColor() {
        switch (this.getStatus()) {
            case "Active":
                return R.color.lightBlue;
            case "In Progress":
                return R.color.lightBlue;
            case "Semi-Complete":
                return R.color.yellow;
            case "Completed":
                return R.color.green;
            case "Bad Complete":
                return R.color.yellow;
            case "Missed":
                return R.color.red;
            case "Failed":
                return R.color.red;

            // for handling other status
            default:
                return R.color.lightBlue;
        }
    }
}
