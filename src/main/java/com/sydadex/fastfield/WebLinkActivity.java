package com.sydadex.fastfield;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.utility.Utilities;

import org.owasp.encoder.Encode;

public class WebLinkActivity extends AppCompatActivity {

    private String mUrl;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make sure all is good as the user taps Close
        setResult(RESULT_OK, null);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mUrl = bundle.getString("url");
        }

        // requestWindowFeature must run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_weblink);

        Button btnCloseWebLink = findViewById(R.id.closeWebLink);
        btnCloseWebLink.setTextColor(Color.WHITE);

        WebView webViewer = findViewById(R.id.weblinkViewer);
        progressDialog = new ProgressDialog(WebLinkActivity.this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();

        // If we have no URL to display, show no Web Link
        if (Utilities.stringIsBlank(mUrl)) {
            webViewer.loadData("<head><style type='text/css'>body{margin:auto auto;text-align:center;vertical-align: middle;} </style></head><body>(Error: A Web Link is Missing or Invalid)</body>", "text/html", "utf-8");
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
        // If we are not connected, show no web link available.
        else if (!Utilities.isNetworkAvailable()) {
            webViewer.loadData("<head><style type='text/css'>body{margin:auto auto;text-align:center;vertical-align: middle;} </style></head><body>(Error Displaying Web Link: Not Connected)</body>", "text/html", "utf-8");
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        // Copy Protocol to the Link
        else {

            if (!mUrl.matches("(?i)[a-z][a-z0-9+.-]*://.*")) {
                mUrl = "http://" + mUrl;
            }

            // If the content is an image, load it correctly
            if (Utilities.isImage(mUrl)) {
                // The URL is encoded for an HTML attribute before it goes between the src quotes,
                // so a quote inside it cannot end the attribute.
                String embeddedImage = "<html><body><img src=\"" + Encode.forHtmlAttribute(mUrl) + "\" width=\"100%\"/></body></html>";
                webViewer.loadData(embeddedImage, "text/html", null);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

            }
            // Load the web, ask the user before a page gets the location and display the requested website
            else {
                webViewer.setWebChromeClient(new WebChromeClient() {
                    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                        new AlertDialog.Builder(WebLinkActivity.this)
                                .setCancelable(false)
                                .setTitle("Location Request")
                                .setMessage(origin + " wants to use your device location.")
                                .setPositiveButton("Allow", (dialog, which) -> callback.invoke(origin, true, false))
                                .setNegativeButton("Deny", (dialog, which) -> callback.invoke(origin, false, false))
                                .show();
                    }
                });

                // Show the loading modal until the page has been freshly loaded
                webViewer.setWebViewClient(new WebViewClient() {
                    // Loading the URL here and returning true keeps every link and redirect inside
                    // this WebView rather than handing it to another app.
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Open the requested url in this view rather than redirecting
                        view.loadUrl(url);
                        // then it is not handled by default action
                        return true;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // onPageFinished can run more than once, for example across redirects, so
                        // the dialog is dismissed only if it is still showing.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
                webViewer.getSettings().setJavaScriptEnabled(true);
                webViewer.getSettings().setAppCacheEnabled(true);

                webViewer.getSettings().setDatabaseEnabled(true);

                webViewer.getSettings().setDomStorageEnabled(true);

                webViewer.loadUrl(mUrl);
            }
        }

    }

    public void onCloseWebLinkClick(View v) {
        Utilities.logInfo("onCloseWebLinkClick", "Close WebLink Full Screen");
        // Replaces the RESULT_OK set in onCreate, so the caller can tell a tap on Close from
        // leaving another way.
        setResult(RESULT_CANCELED, null);
        finish();
    }
}
