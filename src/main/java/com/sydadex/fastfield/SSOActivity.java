/*
 * Runs single sign-on inside a WebView and sets the current user name in GlobalState from a
 * cookie. The page loaded is a bundled offline page, the saved "ssoUrl" preference, or the
 * app-configured URL. The WebView client watches each navigation. When it reaches the gateway base
 * URL, a fixed management address or the configured return URL, it reads the "__ff" cookie and
 * finishes once a user name is found. The result is RESULT_OK by default, RESULT_CANCELED on
 * cancel, reset or error, and RESULT_OFFLINE for work offline. State is shared through GlobalState
 * and the "loginUser" and "ssoUrl" preferences.
 */
package com.sydadex.fastfield;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

public class SSOActivity extends AppCompatActivity {

    private final static String TAG = "SSOActivity";

    /**
     * Custom result code returned when the user chooses to work offline.
     */
    public static final int RESULT_OFFLINE  = 22222;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // OK is the default, so finishing after a successful sign-on reports success; cancel,
        // reset, error and offline paths override it.
        setResult(RESULT_OK, null);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sso);

        // One-shot flag: cookies are cleared once and the flag is reset so later launches keep
        // them.
        if (GlobalState.getInstance().isClearCookies()) {
            clearCookies();
            GlobalState.getInstance().setClearCookies(false);
        }

        Button cancelSSO = findViewById(R.id.cancelSSO);
        cancelSSO.setTextColor(Color.WHITE);

        Button resetSSO = findViewById(R.id.resetSSO);
        resetSSO.setTextColor(Color.WHITE);

        // The preferences file is named after the storage directory. The stored "loginUser"
        // becomes the current user name, and whether it is blank decides if work offline is
        // offered.
        SharedPreferences prefs = getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), Context.MODE_PRIVATE);
        GlobalState.getInstance().setCurrentUserName(prefs.getString("loginUser", null));

        Button workOfflineSSO = findViewById(R.id.workofflineSSO);

        // Offline work is offered only when a user name from an earlier login is stored.
        if (!Utilities.stringIsBlank((GlobalState.getInstance().getCurrentUserName()))) {
            workOfflineSSO.setTextColor(Color.WHITE);
            workOfflineSSO.setVisibility(View.VISIBLE);
        }
        else {
            workOfflineSSO.setVisibility(View.GONE);
        }

        WebView browser = findViewById(R.id.ssoViewer);
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setSupportZoom(false);

        // Force links and redirects to open in the WebView instead of in a browser
        browser.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean result = false;

                try {
                    String returnUrl  = GlobalState.getInstance().getSsoReturnUrl();

                    Utilities.logInfo(TAG, String.format("shouldOverrideUrlLoading - url (truncated): %s...; returnURL(usually blank): %s", Utilities.subStringIfExists(url, "?", 50), returnUrl));

                    // Reaching one of these addresses means the sign-on flow has returned. The
                    // cookies stored for that URL are expected to carry the user name.
                    if (url.equals(GatekeeperApiClient.getBaseUrl()) || url.contains("https://manage.app.example/") || url.equals(returnUrl)) {
                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.setAcceptThirdPartyCookies(view, true);
                        String returnCookie = cookieManager.getCookie(url);

                        GlobalState.getInstance().setCurrentUserName(getCookieValue("__ff", returnCookie));

                        // A blank name means the cookie is not set yet, so control falls through
                        // and the page loads normally.
                        if (!Utilities.stringIsBlank((GlobalState.getInstance().getCurrentUserName()))) {
                            Utilities.logInfo(TAG, "shouldOverrideUrlLoading - currentUserName not blank. Finishing Activity, Returning true.");
                            finish();
                            return true;
                        }
                    }
                } catch (Exception ex) {
                    // Any failure while handling the navigation logs the error, clears the stored
                    // credentials and ends the activity as cancelled.
                    String errMsg = String.format("onCreate(), shouldOverrideUrlLoading() Error: %s", ex.getMessage());
                    Utilities.logException(ex, errMsg);
                    Utilities.logError(TAG, errMsg);

                    // Force a log out by clearing the username/password.
                    GlobalState.getInstance().setCurrentUserName("");
                    GlobalState.getInstance().setCurrentPassword("");

                    setResult(RESULT_CANCELED, null);
                    finish();
                }

                Utilities.logInfo(TAG, "shouldOverrideUrlLoading - Complete, returning false.");
                return result;
            }
        });

        // URL choice: with no connectivity, the bundled no-connection page; otherwise the saved
        // "ssoUrl" if it is not blank, else the app-configured URL.
        String prefsSsoUrl = prefs.getString("ssoUrl", null);
        String ssoUrl = prefsSsoUrl;
        String configuredSsoUrl = GlobalState.getInstance().getSingleSignOnUrl();
        Utilities.logInfo(TAG, String.format("onCreate - prefsSsoUrl: %s; app-configuredSsoUrl: %s", prefsSsoUrl, configuredSsoUrl));

        if (!Utilities.deviceHasConnectivity()) {
            ssoUrl = "file:///android_asset/no_connection.html";
            Utilities.logInfo(TAG, "onCreate - No Connectivity. Showing No-Connection Error.");
        } else if (Utilities.stringIsBlank(prefsSsoUrl)) {
            Utilities.logInfo(TAG, "onCreate - prefsSsoUrl empty. Using app-configured SingleSignOnUrl.");
            ssoUrl = configuredSsoUrl;
        }

        try {
            Utilities.logInfo(TAG, String.format("ssoUrl (truncated) at webView.loadUrl: %s...", Utilities.subStringIfExists(ssoUrl, "?", 50)));
            browser.loadUrl(ssoUrl);
        } catch (Exception ex) {
            String errMsg = String.format("onCreate(), webView.loadUrl(ssoUrl) Error: %s", ex.getMessage());
            Utilities.logException(ex, errMsg);
            Utilities.logError(TAG, errMsg);
        }
    }

    /**
     * Returns the text after the first '=' of the first segment that contains name, e.g. "a=1;
     * __ff=bob" gives "bob". It returns null when no segment matches or there is no cookie yet. A
     * matching segment without '=' throws.
     */
    private String getCookieValue(String name, String cookie) {
        String result = null;
        String[] cookies = cookie == null ? new String[0] : cookie.split(";");

        for(String c: cookies) {
            if (c.contains(name)) {
                result = c.split("=")[1];
                break;
            }
        }

        return result;
    }

    /**
     * Removes every WebView cookie. A failure is logged and otherwise ignored.
     */
    private void clearCookies()
    {
        try {
            CookieManager.getInstance().removeAllCookie();
        } catch (Exception ex) {
            String errMsg = String.format("clearCookies - Error: %s", ex.getMessage());
            Utilities.logException(ex, errMsg);
            Utilities.logError(TAG, errMsg);
        }
    }

    public void onCancelSSOClick(View v) {
        Utilities.logInfo(TAG, "onCancelSSOClick - Cancel SSO click");
        setResult(RESULT_CANCELED, null);
        finish();
    }

    /**
     * Reset cancels sign-on, wipes cookies and removes the saved "ssoUrl" and "loginUser". The
     * next launch therefore uses the configured URL and hides the work offline button.
     */
    public void onResetSSOClick(View v) {
        Utilities.logInfo(TAG, "onResetSSOClick - Reset SSO click");
        setResult(RESULT_CANCELED, null);

        clearCookies();

        SharedPreferences prefs = getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), Context.MODE_PRIVATE);
        String ssoUrl = prefs.getString("ssoUrl",null);
        String loginUser = prefs.getString("loginUser",null);

        if (!Utilities.stringIsBlank(ssoUrl)) {
            prefs.edit().remove("ssoUrl").apply();
        }

        if (!Utilities.stringIsBlank(loginUser)) {
            prefs.edit().remove("loginUser").apply();
        }

        finish();
    }

    /**
     * Turns on offline mode and sets the offline result right away. The activity finishes only
     * when OK is tapped in the explanation dialog.
     */
    public void onWorkofflineSSOClick(View v) {
        Utilities.logInfo(TAG, "onWorkofflineSSOClick - Work Offline SSO click");

        setResult(RESULT_OFFLINE, null);
        SettingsActivity.toggleOfflineMode(this, true, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Working Offline");
        alert.setMessage("Working offline is best used when you are in areas with limited Internet coverage. While working offline, you will not receive form/survey updates and your data will be stored locally on your device until you re-establish connectivity.");

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        alert.show();
    }

}
