package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

/**
 * An account's direct-post settings: where form data and media go instead of the server, and how
 * to sign in there ("Basic Auth" with user name and password, or an API key).
 */
public class DataPostOverride {

    private String dataPostURLOverride;
    private String mediaPostURLOverride;
    private String dataPostSecurityMethod;
    private String dataPostUserName;
    private String dataPostPassword;
    private String dataPostAPIKey;

    public DataPostOverride(JSONObject obj) {
        dataPostURLOverride = obj.optString("dataPostURLOverride");
        mediaPostURLOverride = obj.optString("mediaPostURLOverride");
        dataPostSecurityMethod = obj.optString("dataPostSecurityMethod");
        dataPostUserName = obj.optString("dataPostUserName");
        dataPostPassword = obj.optString("dataPostPassword");
        dataPostAPIKey = obj.optString("dataPostAPIKey");
    }

    public String getDataPostURLOverride() {
        return dataPostURLOverride;
    }

    public String getMediaPostURLOverride() {
        return mediaPostURLOverride;
    }

    public String getDataPostSecurityMethod() {
        return dataPostSecurityMethod;
    }

    public String getDataPostUserName() {
        return dataPostUserName;
    }

    public String getDataPostPassword() {
        return dataPostPassword;
    }

    public String getDataPostAPIKey() {
        return dataPostAPIKey;
    }
}
