/*
 * Profile answer decoded by Gson; email stays null if the JSON has no "email" key.
 */
package com.ixrozo.wtracker.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class User {

    @SerializedName("email")
    @Expose
    private String email;

    public String getEmail() {
        return email;
    }

}
