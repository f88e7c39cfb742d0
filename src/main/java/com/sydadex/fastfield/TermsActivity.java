/*
 * Shows a terms page in a WebView, using a URL passed in the launching intent. When the accept
 * button is clicked, it records acceptance for the current user in shared preferences and opens
 * the library list. onCreate sets up the WebView so links stay inside it, and isTermsOrigin limits
 * geolocation to the terms page's own origin.
 */
package com.sydadex.fastfield;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

/**
 * The Terms and Conditions of use
 */
public class TermsActivity extends AppCompatActivity {
    /**
     * URL from the "mTermsUrl" intent extra; when it is absent, nothing is loaded and no origin
     * gets geolocation.
     */
    private String mTermsUrl;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) mTermsUrl = extras.getString("mTermsUrl");
        setContentView(R.layout.activity_terms);

        Button acceptButton = findViewById(R.id.btn_terms_accept);
        acceptButton.setTextColor(Color.WHITE);

        final WebView termsWebview = findViewById(R.id.termsViewer);
        termsWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants geolocation only to the terms page's origin and passes false for retain,
                // so the choice is not remembered.
                callback.invoke(origin, isTermsOrigin(origin), false);
            }
        });
        termsWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link opens in this same WebView instead of being handed to another app.
                view.loadUrl(url);
                return true;
            }
        });
        termsWebview.getSettings().setJavaScriptEnabled(true);
        termsWebview.getSettings().setAppCacheEnabled(true);
        termsWebview.getSettings().setDatabaseEnabled(true);
        termsWebview.getSettings().setDomStorageEnabled(true);
        if (mTermsUrl != null) {
            termsWebview.loadUrl(mTermsUrl);
        }
    }

    /**
     * Compares scheme and host case-insensitively and ports exactly. Uri.getPort returns -1 when
     * no port is written, so an origin without a port does not match one naming 443 explicitly.
     */
    private boolean isTermsOrigin(String origin) {
        if (mTermsUrl == null || origin == null) return false;
        Uri terms = Uri.parse(mTermsUrl);
        Uri requested = Uri.parse(origin);
        return terms.getScheme() != null && terms.getScheme().equalsIgnoreCase(requested.getScheme())
                && terms.getHost() != null && terms.getHost().equalsIgnoreCase(requested.getHost())
                && terms.getPort() == requested.getPort();
    }

    /**
     * Terms of use annotated in SharedPreferences
     * @param v View owning the callback
     */
    public void onTermsAcceptClick(View v) {
        Utilities.logInfo("TermsActivity", "Terms click accepted");
        SharedPreferences settings = getSharedPreferences(
                GlobalState.getInstance().getStorageDirectoryName(),
                Context.MODE_PRIVATE
        );
        // Stores acceptance per user under "<userId>_termsAccepted" (e.g. "42_termsAccepted" for
        // user 42), in the preferences file named after the storage directory; apply() writes it
        // asynchronously.
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(String.format("%s_termsAccepted",GlobalState.getInstance().getCurrentUserId()),true);
        editor.apply();

        // Opens the library list without finishing this activity, so it stays on the back stack.
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), LibraryListActivity.class);
        startActivity(intent);
    }

    /**
     * Returns true without adding items, so the options menu has no entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
