package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

/**
 * An account the user can switch to, from JSON
 * {"accountId", "accountName", "hasDataPostUrlOverride", "hasMediaPostUrlOverride"}.
 */
public class FloatingUserAccount {

    private int accountId;
    private String accountName;
    private boolean hasDataPostUrlOverride;
    private boolean hasMediaPostUrlOverride;

    public FloatingUserAccount() {
    }

    public FloatingUserAccount(JSONObject obj) {
        accountId = obj.optInt("accountId");
        accountName = obj.optString("accountName");
        hasDataPostUrlOverride = obj.optBoolean("hasDataPostUrlOverride");
        hasMediaPostUrlOverride = obj.optBoolean("hasMediaPostUrlOverride");
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public boolean isHasDataPostUrlOverride() {
        return hasDataPostUrlOverride;
    }

    public void setHasDataPostUrlOverride(boolean hasDataPostUrlOverride) {
        this.hasDataPostUrlOverride = hasDataPostUrlOverride;
    }

    public boolean isHasMediaPostUrlOverride() {
        return hasMediaPostUrlOverride;
    }

    public void setHasMediaPostUrlOverride(boolean hasMediaPostUrlOverride) {
        this.hasMediaPostUrlOverride = hasMediaPostUrlOverride;
    }
}
