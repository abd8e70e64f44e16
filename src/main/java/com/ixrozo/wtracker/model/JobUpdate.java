package com.ixrozo.wtracker.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class JobUpdate {

    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("target_app_position")
    @Expose
    private String downloadAppPosition;
    @SerializedName("stars")
    @Expose
    private String ratedStars;
    @SerializedName("review")
    @Expose
    private String submittedReview;
    @SerializedName("uninstalled_at")
    @Expose
    private Integer uninstalledAt;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDownloadAppPosition() {
        return downloadAppPosition;
    }

    public void setDownloadAppPosition(String position) {
        this.downloadAppPosition = position;
    }

    public String getSubmittedReview() {
        return submittedReview;
    }

    public void setSubmittedReview(String submittedReview) {
        this.submittedReview = submittedReview;
    }

    public String getRatedStars() {
        return ratedStars;
    }

    public void setRatedStars(String ratedStars) {
        this.ratedStars = ratedStars;
    }

    public Integer getUninstalledAt() {
        return uninstalledAt;
    }

    public void setUninstalledAt(Integer uninstalledAt) {
        this.uninstalledAt = uninstalledAt;
    }

}
