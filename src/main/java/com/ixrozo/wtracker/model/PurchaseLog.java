package com.ixrozo.wtracker.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ixrozo.wtracker.utils.KeysAndStuff;

import java.util.Calendar;

public class PurchaseLog {

    @SerializedName("order_id")
    @Expose
    private String orderId;
    @SerializedName("hours")
    @Expose
    private Integer hours;
    @SerializedName("order_token")
    @Expose
    private String orderToken;
    @SerializedName("sku")
    @Expose
    private String sku;
    @SerializedName("tracked_number_id")
    @Expose
    private Integer trackedNumberId;
    @SerializedName("purchase_time")
    @Expose
    private long purchaseTime;

    public Integer getTrackedNumberId() {
        return trackedNumberId;
    }

    public void setTrackedNumberId(Integer trackedNumberId) {
        this.trackedNumberId = trackedNumberId;
    }

    public Integer getHours() {
        return hours;
    }

    public void setHours(Integer hours) {
        this.hours = hours;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderToken() {
        return orderToken;
    }

    public void setOrderToken(String orderToken) {
        this.orderToken = orderToken;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public static PurchaseLog buildAdsPurchaseLog(Integer trackedNumberId, int hours) {
        PurchaseLog adsPurchaseLog = new PurchaseLog();
        adsPurchaseLog.setTrackedNumberId(trackedNumberId);
        adsPurchaseLog.setHours(hours);
        adsPurchaseLog.setSku("Rewarded Ads");
        long now = Calendar.getInstance().getTimeInMillis() / 1000;
        adsPurchaseLog.setOrderToken(now + "");
        adsPurchaseLog.setOrderId(now + "");
        adsPurchaseLog.setPurchaseTime(now);
        return adsPurchaseLog;
    }

    public static PurchaseLog buildRatePurchaseLog(Integer trackedNumberId, int hours) {
        PurchaseLog rewardedPurchaseLog = new PurchaseLog();
        rewardedPurchaseLog.setTrackedNumberId(trackedNumberId);
        rewardedPurchaseLog.setHours(hours);
        rewardedPurchaseLog.setSku("SKU_USER_RATE");
        long now = Calendar.getInstance().getTimeInMillis() / 1000;
        rewardedPurchaseLog.setOrderToken(now + "");
        rewardedPurchaseLog.setOrderId(now + "");
        rewardedPurchaseLog.setPurchaseTime(now);
        return rewardedPurchaseLog;
    }

    public static PurchaseLog buildPromptRatePurchaseLog() {
        PurchaseLog promptRatePurchaseLog = new PurchaseLog();
        promptRatePurchaseLog.setTrackedNumberId(-1);
        promptRatePurchaseLog.setHours(KeysAndStuff.PROMPT_RATE_TO_DAYS * 24);
        promptRatePurchaseLog.setSku("SKU_PROMPT_USER_RATE");
        long now = Calendar.getInstance().getTimeInMillis() / 1000;
        promptRatePurchaseLog.setOrderToken(now + "");
        promptRatePurchaseLog.setOrderId(now + "");
        promptRatePurchaseLog.setPurchaseTime(now);
        return promptRatePurchaseLog;
    }

}
