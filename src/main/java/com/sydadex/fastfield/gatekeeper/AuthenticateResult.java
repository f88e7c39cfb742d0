/*
 * Holds the answer to a sign-in or other server call. The constructor copies the status and JSON
 * body, then reads each known key once into a field using org.json's opt defaults, so an absent
 * key becomes 0, false or null (customMenuFile becomes ""). Nothing changes after construction,
 * and the getters return those copies. GatekeeperApiClient builds one from a send result in
 * authenticate, getAnonymousSession and retrieveLookupGlobalListDefinitions.
 */
package com.sydadex.fastfield.gatekeeper;

import org.json.JSONObject;

/**
 * A sign-in answer: the status (200, or 408 two-factor setup needed, 409 two-factor code needed,
 * 410 password expired) and the user's data from JSON {"userId", "accountId", "userName",
 * "firstName", "lastName", "sessionToken", "sessionExpiration" (UTC millis), the menu flags,
 * "defaultDateFormat", "customMenuFile", "customMenuVersion", and for 409 "hasGoogleCode",
 * "hasSms", "hasBackupCode"}. Also used for other calls as a plain code and data pair.
 */
public class AuthenticateResult {

    /**
     * The HTTP status exactly as given. It is not checked here, so a failed status can sit beside
     * a partly filled object.
     */
    private int code;
    /**
     * The raw body is kept so callers can read keys not parsed below, such as the list definitions
     * returned by retrieveLookupGlobalListDefinitions.
     */
    private JSONObject data;

    private int userId;
    private int accountId;
    private String userName;
    private String firstName;
    private String lastName;
    private String sessionToken;
    /**
     * UTC millis. A missing key gives 0, which GatekeeperApiClient.isSessionTokenValid treats as
     * already expired.
     */
    private long sessionExpiration;

    private boolean formsMenuHidden;
    private boolean libraryMenuHidden;
    private boolean inBoxMenuHidden;
    private boolean syncMenuHidden;
    private boolean submittedMenuHidden;
    private boolean kioskMenuHidden;
    private boolean switchAccountsMenuHidden;
    private boolean copyEditMenuHidden;
    private boolean editFormMenuHidden;
    private String defaultDateFormat;
    private String customMenuFile;
    private int customMenuVersion;

    private boolean hasGoogleCode;
    private boolean hasSms;
    private boolean hasBackupCode;

    public AuthenticateResult(int code, JSONObject data) {
        this.code = code;
        this.data = data;
        // With no body, every parsed field keeps its Java default (0, false or null).
        // customMenuFile is then null, not "" as when a body is present.
        if (data == null)
            return;
        userId = data.optInt("userId");
        accountId = data.optInt("accountId");
        // The null fallback makes a missing key null rather than "", and the other name and token
        // strings below do the same.
        userName = data.optString("userName", null);
        firstName = data.optString("firstName", null);
        lastName = data.optString("lastName", null);
        sessionToken = data.optString("sessionToken", null);
        sessionExpiration = data.optLong("sessionExpiration");
        formsMenuHidden = data.optBoolean("formsMenuHidden");
        libraryMenuHidden = data.optBoolean("libraryMenuHidden");
        inBoxMenuHidden = data.optBoolean("inBoxMenuHidden");
        syncMenuHidden = data.optBoolean("syncMenuHidden");
        submittedMenuHidden = data.optBoolean("submittedMenuHidden");
        kioskMenuHidden = data.optBoolean("kioskMenuHidden");
        switchAccountsMenuHidden = data.optBoolean("switchAccountsMenuHidden");
        copyEditMenuHidden = data.optBoolean("copyEditMenuHidden");
        editFormMenuHidden = data.optBoolean("editFormMenuHidden");
        defaultDateFormat = data.optString("defaultDateFormat", null);
        // Unlike the other strings, an absent key gives "" here, not null.
        customMenuFile = data.optString("customMenuFile", "");
        // 0 when the server sends no version.
        customMenuVersion = data.optInt("customMenuVersion");
        // These three are only sent with a 409 answer. For any other answer they stay false unless
        // the key is present.
        hasGoogleCode = data.optBoolean("hasGoogleCode");
        hasSms = data.optBoolean("hasSms");
        hasBackupCode = data.optBoolean("hasBackupCode");
    }

    public int getCode() {
        return code;
    }

    public JSONObject getData() {
        return data;
    }

    public int getUserId() {
        return userId;
    }

    public int getAccountId() {
        return accountId;
    }

    public String getUserName() {
        return userName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public long getSessionExpiration() {
        return sessionExpiration;
    }

    public boolean isFormsMenuHidden() {
        return formsMenuHidden;
    }

    public boolean isLibraryMenuHidden() {
        return libraryMenuHidden;
    }

    public boolean isInBoxMenuHidden() {
        return inBoxMenuHidden;
    }

    public boolean isSyncMenuHidden() {
        return syncMenuHidden;
    }

    public boolean isSubmittedMenuHidden() {
        return submittedMenuHidden;
    }

    public boolean isKioskMenuHidden() {
        return kioskMenuHidden;
    }

    public boolean isSwitchAccountsMenuHidden() {
        return switchAccountsMenuHidden;
    }

    public boolean isCopyEditMenuHidden() {
        return copyEditMenuHidden;
    }

    public boolean isEditFormMenuHidden() {
        return editFormMenuHidden;
    }

    public String getDefaultDateFormat() {
        return defaultDateFormat;
    }

    public String getCustomMenuFile() {
        return customMenuFile;
    }

    public int getCustomMenuVersion() {
        return customMenuVersion;
    }

    public boolean isHasGoogleCode() {
        return hasGoogleCode;
    }

    public boolean isHasSms() {
        return hasSms;
    }

    public boolean isHasBackupCode() {
        return hasBackupCode;
    }
}
