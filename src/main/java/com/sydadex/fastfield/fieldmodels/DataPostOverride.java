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

    public DataPostOverride() {
    }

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

    public void setDataPostURLOverride(String dataPostURLOverride) {
        this.dataPostURLOverride = dataPostURLOverride;
    }

    public String getMediaPostURLOverride() {
        return mediaPostURLOverride;
    }

    public void setMediaPostURLOverride(String mediaPostURLOverride) {
        this.mediaPostURLOverride = mediaPostURLOverride;
    }

    public String getDataPostSecurityMethod() {
        return dataPostSecurityMethod;
    }

    public void setDataPostSecurityMethod(String dataPostSecurityMethod) {
        this.dataPostSecurityMethod = dataPostSecurityMethod;
    }

    public String getDataPostUserName() {
        return dataPostUserName;
    }

    public void setDataPostUserName(String dataPostUserName) {
        this.dataPostUserName = dataPostUserName;
    }

    public String getDataPostPassword() {
        return dataPostPassword;
    }

    public void setDataPostPassword(String dataPostPassword) {
        this.dataPostPassword = dataPostPassword;
    }

    public String getDataPostAPIKey() {
        return dataPostAPIKey;
    }

    public void setDataPostAPIKey(String dataPostAPIKey) {
        this.dataPostAPIKey = dataPostAPIKey;
    }
}
