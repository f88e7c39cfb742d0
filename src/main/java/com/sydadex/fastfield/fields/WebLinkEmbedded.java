/*
 * Shows a field's web link inline in a WebView, with a button that opens the same link full screen
 * in WebLinkActivity. The link comes from WebLink.getUrl, so a set value takes precedence over the
 * default value. Every render redraws the label and calls loadLink, which reloads only when the
 * link or network availability has changed since the last load, as tracked in mShownLink. A filter
 * change writes the filtered value into the field and then takes the same render path.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.WebLinkActivity;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.Utilities;

import org.owasp.encoder.Encode;

/**
 * Field that shows its web link inline, in a WebView as high as the field's maxHeight (dp), with
 * a button that opens it full screen in WebLinkActivity.
 */
public class WebLinkEmbedded extends LinearLayout implements FieldRefreshListener, FieldRefreshFilterListener, FieldRuleListener {

    private static final String TAG = "WebLinkEmbedded";
    /**
     * Wrapper page for the inline error messages; %s takes the message text, which is shown
     * centred.
     */
    private static final String ERROR_PAGE = "<head><style type='text/css'>body{margin:auto auto;text-align:center;vertical-align: middle;} </style></head><body>%s</body>";

    private Context mContext;
    private TextView mName;
    private WebView mWebView;
    private Button mFullScreen;
    private Field mField;
    // link and connectivity last loaded, so a re-render for colours does not reload the page
    private String mShownLink;

    public WebLinkEmbedded(Context context, Field field) {
        super(context);
        mContext = context;
        mField = field;
        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.field_web_link_embedded, this);
        mName = findViewById(R.id.txt_web_link_embedded_name);
        mFullScreen = findViewById(R.id.webLinkEmbeddedFullScreen);

        mWebView = findViewById(R.id.webLinkEmbeddedViewer);
        // A zero or negative maxHeight keeps the layout's own height; otherwise maxHeight in dp is
        // converted to pixels by Utilities.convertDpToPixel.
        if (mField.getMaxHeight() > 0) {
            ViewGroup.LayoutParams params = mWebView.getLayoutParams();
            params.height = (int) Utilities.convertDpToPixel(mField.getMaxHeight());
            mWebView.setLayoutParams(params);
        }
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // links followed inside the field
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loading the url here keeps navigation inside this WebView
                // instead of handing the link to another app.
                view.loadUrl(url);
                return true;
            }
        });

        mFullScreen.setOnClickListener(view -> {
            Intent intent = new Intent(mContext, WebLinkActivity.class);
            // The link is read at tap time, so the full screen page uses the field's current value
            // even if it changed after the last render.
            intent.putExtra("url", WebLink.getUrl(mField));
            ((Activity) mContext).startActivityForResult(intent, Constants.FIELD_WEBLINK_REQUEST_CODE);
        });
    }

    private void loadLink() {
        String url = WebLink.getUrl(mField);
        boolean online = Utilities.isNetworkAvailable();
        // The key combines both inputs: link "a" while online gives "a|true", and going offline
        // gives "a|false", which differs and forces a reload. A null link gives "null|true" or
        // "null|false".
        String key = url + "|" + online;
        if (key.equals(mShownLink))
            return;
        mShownLink = key;

        // A missing link shows the error page and loads nothing from the network.
        if (url == null) {
            mWebView.loadData(String.format(ERROR_PAGE, "(Error: A Web Link is Missing or Invalid)"), "text/html", "utf-8");
        } else if (!online) {
            mWebView.loadData(String.format(ERROR_PAGE, "(Error Displaying Web Link: Not Connected)"), "text/html", "utf-8");
        } else {
            String lower = url.toLowerCase();
            if (!lower.startsWith("http://") && !lower.startsWith("https://"))
                url = "http://" + url;

            // Image links are wrapped in an img tag scaled to the view's width. The url is encoded
            // for an HTML attribute so that characters such as quotes stay inside the src value.
            if (Utilities.isImage(url)) {
                String embeddedImage = "<html><body><img src=\"" + Encode.forHtmlAttribute(url) + "\" width=\"100%\"/></body></html>";
                mWebView.loadData(embeddedImage, "text/html", null);
            } else {
                Utilities.logInfo(TAG, "loading " + url);
                mWebView.loadUrl(url);
            }
        }
    }

    @Override
    public void render(Field field) {
        mField = field;

        // label and colours
        FieldUtils.renderLabel(this, mName, mField);

        loadLink();
    }

    /**
     * The filter field changed: its filtered value (or null) becomes the link.
     */
    @Override
    public void render(Field field, String filterValue) {
        // A null field keeps the current one. The filtered value, even null, then overwrites the
        // value, and a null value makes getUrl fall back to the default value.
        if (field != null)
            mField = field;
        mField.setValue(filterValue);
        render(mField);
    }

    @Override
    public void clearValue() { }

    @Override
    public void setEnabled(Boolean enabled) {
        // Only the full screen button and the label are switched; the WebView keeps its enabled
        // state.
        mFullScreen.setEnabled(enabled);
        mName.setEnabled(enabled);
    }
}
