package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.WebLinkActivity;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.Utilities;

/**
 * Field shown as a link; a tap opens the page full screen in WebLinkActivity. The link is the
 * value (which a filter field may set) or else the default value.
 */
public class WebLink extends LinearLayout implements FieldRefreshListener, FieldRefreshFilterListener, FieldRuleListener {

    private Context mContext;
    private TextView mName;
    private TextView mLink;
    private ImageButton mLauncher;
    private Field mField;

    public WebLink(Context context, Field field) {
        super(context);
        mContext = context;
        mField = field;
        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.field_web_link, this);
        mName = findViewById(R.id.txt_web_link_name);
        mLink = findViewById(R.id.webLinkValue);
        mLink.setId(ViewCompat.generateViewId());
        mLink.setFocusable(true);
        mLink.setPaintFlags(mLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        mLauncher = findViewById(R.id.webLinkLauncher);
        mLauncher.setFocusable(true);
        mLauncher.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));

        mLink.setOnClickListener(view -> openLink());
        mLauncher.setOnClickListener(view -> openLink());
    }

    /**
     * The value when set, else the default value; null when neither is set.
     */
    static String getUrl(Field field) {
        if (!Utilities.stringIsBlank(field.getValue()))
            return String.valueOf(field.getValue()).trim();
        if (!Utilities.stringIsBlank(field.getDefaultValue()))
            return field.getDefaultValue().trim();
        return null;
    }

    private void openLink() {
        // WebLinkActivity shows an error page itself when the url is missing.
        Intent intent = new Intent(mContext, WebLinkActivity.class);
        intent.putExtra("url", getUrl(mField));
        ((Activity) mContext).startActivityForResult(intent, Constants.FIELD_WEBLINK_REQUEST_CODE);
    }

    @Override
    public void render(Field field) {
        mField = field;

        // label and colours
        FieldUtils.renderLabel(this, mName, mField);

        // link, or placeholder in gray
        String url = getUrl(mField);
        if (url != null) {
            mLink.setText(url);
            if (!Utilities.stringIsBlank(mField.getFontColor()))
                mLink.setTextColor(Color.parseColor(mField.getFontColor()));
            else
                mLink.setTextColor(Color.BLUE);
        } else {
            mLink.setText(mField.getPlaceholderText());
            mLink.setTextColor(Color.GRAY);
        }
    }

    /**
     * The filter field changed: its filtered value (or null) becomes the link.
     */
    @Override
    public void render(Field field, String filterValue) {
        if (field != null)
            mField = field;
        mField.setValue(filterValue);
        render(mField);
    }

    @Override
    public void clearValue() { }

    @Override
    public void setEnabled(Boolean enabled) {
        mLink.setEnabled(enabled);
        mLauncher.setEnabled(enabled);
        mName.setEnabled(enabled);
    }
}
