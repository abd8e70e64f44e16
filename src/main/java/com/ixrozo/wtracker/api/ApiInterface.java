/*
 * Declares the backend endpoints as Retrofit methods. ApiManager.getServer builds their
 * implementation, and callers either enqueue the returned Call or execute it on a background
 * thread. Gson converts answers into model classes, or leaves them as JsonElement where callers
 * pick fields out by hand. Path values go into the URL and Query values are appended to it. Field
 * values are sent as a form body, and Body objects are serialized to JSON.
 */
package com.ixrozo.wtracker.api;

import com.google.gson.JsonElement;
import com.ixrozo.wtracker.model.FreeTrial;
import com.ixrozo.wtracker.model.OnlineLog;
import com.ixrozo.wtracker.model.Offer;
import com.ixrozo.wtracker.model.TjRedeemables;
import com.ixrozo.wtracker.model.TrackedNumber;
import com.ixrozo.wtracker.model.User;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The backend's HTTP API. Calls that need a signed-in user carry the access token in the
 * Authorization header.
 */
public interface ApiInterface {

    /** Answers {"access_token": "...", "expires_in": seconds}. */
    @FormUrlEncoded
    @POST("api/login")
    Call<JsonElement> login(@Field("email") String email, @Field("password") String password);

    /** Answers {"status": "success", "message": "..."}. */
    @FormUrlEncoded
    @POST("api/forgot_password")
    Call<JsonElement> forgotPassword(@Field("email") String email);

    /** Answers {"message": "optional" | "must" | anything else}. */
    @GET("api/upgrade_app")
    Call<JsonElement> upgradeApp(@Query("version_code") int versionCode);

    /**
     * The token is sent exactly as passed; nothing is added to it here.
     */
    @GET("api/profile")
    Call<User> getProfile(@Header("Authorization") String token);

    /**
     * Paged list; page and page_size go in the query string.
     */
    @GET("api/tracked_numbers")
    Call<List<TrackedNumber>> getTrackedNumbers(@Header("Authorization") String token, @Query("page") int page, @Query("page_size") int pageSize);

    /**
     * The TrackedNumber is serialized to JSON as the request body, and the answer is decoded into
     * a TrackedNumber.
     */
    @POST("api/tracked_numbers")
    Call<TrackedNumber> addTrackedNumber(@Header("Authorization") String token, @Body TrackedNumber trackedNumber);

    /**
     * The id is placed in the URL path.
     */
    @GET("api/tracked_numbers/{id}/online_log")
    Call<OnlineLog> getOnlineLog(@Header("Authorization") String token, @Path("id") int trackedNumberId);

    @POST("api/tracked_numbers/push_notifications")
    Call<JsonElement> togglePushNotifications(@Header("Authorization") String token, @Body TrackedNumber trackedNumber);

    @GET("api/free_trial/{id}")
    Call<FreeTrial> getFreeTrialConfig(@Header("Authorization") String token, @Path("id") int trackedNumberId);

    /**
     * A POST with no body; the id in the path is the only input.
     */
    @POST("api/free_trial/{id}/claim")
    Call<FreeTrial> claimFreeTrial(@Header("Authorization") String token, @Path("id") int trackedNumberId);

    @POST("api/free_trial/{id}/video_jump")
    Call<JsonElement> freeTrialVideoJumpQueue(@Header("Authorization") String token, @Path("id") int trackedNumberId);

    @GET("api/free_trial/offers")
    Call<List<Offer>> freeTrialOffers(@Header("Authorization") String token);

    @POST("api/user_rated")
    Call<JsonElement> userRated(@Header("Authorization") String token);

    @GET("api/tj/points")
    Call<JsonElement> getTjPoints(@Header("Authorization") String token);

    /**
     * Form-encoded; here the tracked number id is a String field, unlike the int path ids above.
     */
    @FormUrlEncoded
    @POST("api/tj/redeem")
    Call<JsonElement> redeemTjPoints(@Header("Authorization") String token, @Field("tracked_number_id") String trackedNumberId, @Field("sku") String sku);

    @GET("api/tj/redeemables")
    Call<List<TjRedeemables>> getTjRedeemables(@Header("Authorization") String token);
}
