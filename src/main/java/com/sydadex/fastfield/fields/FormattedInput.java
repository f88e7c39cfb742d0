/*
 * Renders a labelled numeric entry for one Field and reports every edit to the hosting Activity's
 * FieldListener under the field's key. The constructor that takes a Field inflates the layout,
 * binds the listener, attaches a digit-mask watcher and only then seeds the text, so the initial
 * value is also masked and reported before render applies label, hint and colours. The inner
 * watcher shares mCurrentChange and mPreviousChange with this view to skip the nested callback
 * that its own text replacement triggers. The context must be an Activity implementing
 * FieldListener, or initialize throws ClassCastException.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.Utilities;

public class FormattedInput extends LinearLayout implements FieldRuleListener, FieldRefreshListener {
       
    private Context mContext;
    
    private Field mField;
    
    /* UI Elements */
    private TextView mName;
    private EditText mEntry;
    
    /* Listeners */
    private FieldListener mListener;
    
   /* Used to ensure the watcher is not being repeated */

    private String mCurrentChange;
    /**
     * Text written by the last masking pass; when it equals mCurrentChange, afterTextChanged does
     * nothing.
     */
    private String mPreviousChange;

    public FormattedInput(Context context) {
        super(context);
    }

    public FormattedInput(Context context, Field model) {
        super(context);
        this.mContext = context;
        this.mField = model;
        initialize();
        render(mField);
    }
   
    private void initialize() {
    	LayoutInflater inflater = (LayoutInflater)mContext.getSystemService
  			      (Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the layout, gets the top level layout object
        inflater.inflate(R.layout.field_formatted_input, this);
        
        // Register to receive the listener's events
  		Activity activity = (Activity) mContext;
  		try {
  			mListener = (FieldListener) activity;
  		} catch (ClassCastException e) {
  			throw new ClassCastException(activity.toString() + " must implement FieldListener");
  		}
  		
        mName = findViewById(R.id.txt_formatted_input_name);
        mEntry = findViewById(R.id.edit_formatted_input_entry);
        
        // Give the entry a generated view id
        mEntry.setId(ViewCompat.generateViewId());

        mEntry.setFocusable(true);

        mEntry.setRawInputType(InputType.TYPE_CLASS_NUMBER); 

        // Apply mask to Edit Text control
        mEntry.addTextChangedListener(new MaskedWatcher(mField.getDisplayMask()));
        
        // The stored value wins over the default, and this runs after the watcher is attached, so
        // either one is reformatted and sent to onValueChanged.
        if (!Utilities.stringIsBlank(mField.getValue())) {
            mEntry.setText(String.valueOf(mField.getValue()));
            
        } else if (!Utilities.stringIsBlank(mField.getDefaultValue())){
        	
            mEntry.setText(mField.getDefaultValue());
        }
    }
    
     public void render(Field data) {
         mField = data;
         // Display name according to parsed required property
         if (mField.getRequired()) {
             mName.setText(FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName()));
         } else {
             mName.setText(mField.getFieldName());
         }
         
         // Placeholder/Hint: fall back to the display mask when no placeholder is set
         String strHint = mField.getPlaceholderText();
         // With no placeholder, the mask itself is shown as the hint, e.g. "(###) ###-####".
         if (Utilities.stringIsBlank(mField.getPlaceholderText())) {
             strHint = mField.getDisplayMask();
         }
         mEntry.setHint(strHint);
         mEntry.setHintTextColor(Color.GRAY);
         
         // Hide label
         if (mField.getLabelHidden()) {
             mName.setVisibility(View.GONE);
         }
        
         // Additional properties
        
         // Set background color, or the default one
         if (Utilities.stringIsBlank(mField.getBgColor()) == false) {
             // Color.parseColor throws IllegalArgumentException for an unparsable colour string.
             setBackgroundColor(Color.parseColor(mField.getBgColor()));
         } else {
             setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
         }
        
         // Set font color, or the default one
         if (Utilities.stringIsBlank(mField.getFontColor()) == false) {
             mName.setTextColor(Color.parseColor(mField.getFontColor()));
             mEntry.setTextColor(Color.parseColor(mField.getFontColor()));
         } else {
             mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
             mEntry.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
         }
     }

    @Override
    public void setEnabled(Boolean enabled) {
        mEntry.setEnabled(enabled);
        mName.setEnabled(enabled);
    }
     
    @Override
    public void clearValue() {
     }
     
     /*
      * Applies the display mask to the entered digits, where '#' stands for a digit
      */
     public class MaskedWatcher implements TextWatcher {

        private final String mMask;

        public MaskedWatcher(final String mask) {
            mMask = mask;
        }

        @Override
        public void afterTextChanged(final Editable s) {
            // After s.replace below, onTextChanged records the replaced text, so the nested call
            // finds it equal to mPreviousChange and stops here instead of recursing.
            if (mPreviousChange != null && mPreviousChange.equals(mCurrentChange)) {}
            // Without a mask the text is reported as it is.
            else if (Utilities.stringIsBlank(mMask)) {
                mListener.onValueChanged(mField.getFieldKey(), s.toString());
            }
            else {
                final char[] maskChars = mMask.toCharArray();
                // Non-digits are stripped first, so literals inserted by an earlier pass are
                // dropped and then re-inserted, and digits beyond the mask's '#' count are lost.
                final char[] inputChars = s.toString().replaceAll("\\D", "").toCharArray();
                final StringBuilder builder = new StringBuilder();

                int i = 0;

                // Literals are appended only while digits remain, so trailing literals are cut
                // off. For mask "(###) ###-####" and digits 5551234: "(" then 555, ") ", 123, "-",
                // 4, then the next '#' finds no digit left, giving "(555) 123-4".
                for (char maskChar : maskChars) {
                    if (maskChar == '#') {
                        // If we've ran out of numbers, break out
                        if (i >= inputChars.length) {
                            break;
                        }
                        builder.append(inputChars[i]);
                        i++;
                        continue;
                    }
                    // If we've ran out of numbers, break out
                    if (i >= inputChars.length) {
                        break;
                    }
                    builder.append(maskChar);
                }
                final String temp = builder.toString();
                // Recorded before replace so the callback triggered by that replace can recognise
                // its own text.
                mPreviousChange = temp;
                mListener.onValueChanged(mField.getFieldKey(), temp);
                // Writes the masked text back into the EditText, which fires this watcher again.
                s.replace(0, s.length(), temp);
            }
        }

        @Override // Ignore
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            // Don't care
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            // Snapshot of the full text after each change, compared in afterTextChanged against
            // mPreviousChange.
            mCurrentChange = s.toString();
    	}

    }
}
