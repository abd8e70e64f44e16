package com.ixrozo.wtracker.model;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import retrofit2.Response;

public class APIError {

    @SerializedName("status")
    @Expose
    private Integer status;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("accessing_time")
    @Expose
    private Integer accessingTime;

    public static Response generateRetrofitErrorResponse(Exception e) {
        Response errorResponse;
        try {
            if (e.getClass().toString().equals("class java.net.UnknownHostException")) {
                // no internet connection
                errorResponse = Response.error(403,
                        ResponseBody.create(
                                MediaType.parse("application/json"),
                                getJsonInstance("Please check your internet connection")));

                return errorResponse;
            }
            errorResponse = Response.error(403,
                    ResponseBody.create(
                            MediaType.parse("application/json"),
                            getJsonInstance(e.getMessage())));

        } catch (Exception ex) {
            errorResponse = Response.error(403,
                    ResponseBody.create(
                            MediaType.parse("application/json"),
                            getJsonInstance("{}")));
        }
        return errorResponse;
    }

    public static String getJsonInstance(String text) {
        Gson gson = new Gson();
        APIError thisIns = new APIError();
        thisIns.message = text;
        return gson.toJson(thisIns);
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Integer getAccessingTime() {
        return accessingTime;
    }

    public void setAccessingTime(Integer accessingTime) {
        this.accessingTime = accessingTime;
    }

}
