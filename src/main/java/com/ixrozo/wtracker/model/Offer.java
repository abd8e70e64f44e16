/*
 * Holds one offer decoded by Gson. Each field comes from the JSON key named in its SerializedName
 * and stays null when that key is absent. Expose has no effect with the default Gson that
 * ApiManager's converter uses.
 */
package com.ixrozo.wtracker.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Offer {

    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("content")
    @Expose
    private String content;
    @SerializedName("image")
    @Expose
    private String image;
    @SerializedName("url")
    @Expose
    private String url;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }

}
