package com.ixrozo.wtracker.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TjRedeemables {

    @SerializedName("sku")
    @Expose
    private String sku;
    @SerializedName("hours")
    @Expose
    private Integer hours;
    @SerializedName("points")
    @Expose
    private Integer points;

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public Integer getHours() {
        return hours;
    }

    public void setHours(Integer hours) {
        this.hours = hours;
    }

    public Integer getPoints() {
        return points;
    }

    public void setPoints(Integer points) {
        this.points = points;
    }

}
