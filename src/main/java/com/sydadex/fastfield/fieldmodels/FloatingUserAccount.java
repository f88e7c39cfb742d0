/*
 * Holds one account the user can switch to, read from a JSON object and exposed through read-only
 * getters; the two flags say whether the account has its own data and media post addresses.
 */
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

    /**
     * Each opt call falls back when a key is missing or its value can't be converted: accountId
     * becomes 0, accountName an empty string and both flags false.
     */
    public FloatingUserAccount(JSONObject obj) {
        accountId = obj.optInt("accountId");
        accountName = obj.optString("accountName");
        hasDataPostUrlOverride = obj.optBoolean("hasDataPostUrlOverride");
        hasMediaPostUrlOverride = obj.optBoolean("hasMediaPostUrlOverride");
    }

    public int getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public boolean isHasDataPostUrlOverride() {
        return hasDataPostUrlOverride;
    }

    public boolean isHasMediaPostUrlOverride() {
        return hasMediaPostUrlOverride;
    }
}
