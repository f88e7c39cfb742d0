/*
 * Builds and colours the views of form fields. renderLabel and showMediaValue style live field
 * views from a Field's colours and value. getFieldView makes the read-only summary views:
 * findField looks the Field up in GlobalState's current form, or in a subform page, and
 * createValueView then picks text or, through createPhotoView, a row of thumbnails. Every media
 * file is read from the current form's media directory, so with no current form no thumbnail is
 * shown.
 */
package com.sydadex.fastfield.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.MultiPhoto;
import com.sydadex.fastfield.fieldmodels.SubForm;
import com.sydadex.fastfield.fields.DatePicker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FieldUtils {
    private static final String TAG = "FieldUtils";

    /**
     * The field name after a red "* ".
     */
    public static CharSequence createFieldLabelPrefixRequired(String fieldName) {
        // The span covers index 0 only, so the asterisk is red and the space after it keeps the
        // label's colour.
        SpannableStringBuilder label = new SpannableStringBuilder("* ");
        label.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A null name gives just the red "* ".
        label.append(fieldName == null ? "" : fieldName);
        return label;
    }

    /**
     * The label and colours that the field views written here show alike: the field name, with
     * the required prefix, hidden when the field says so, and the field's background and font
     * colours, or the defaults. Gives the font colour, for the view's other texts.
     */
    public static int renderLabel(View fieldView, TextView name, Field field) {
        if (field.getRequired())
            name.setText(createFieldLabelPrefixRequired(field.getFieldName()));
        else
            name.setText(field.getFieldName());

        // Only hides; a label that is already GONE is not made visible again here.
        if (field.getLabelHidden())
            name.setVisibility(View.GONE);

        // Blank colours fall back to the defaults; Color.parseColor throws
        // IllegalArgumentException for text that is not a colour such as "#RRGGBB".
        fieldView.setBackgroundColor(Color.parseColor(!Utilities.stringIsBlank(field.getBgColor()) ? field.getBgColor() : Utilities.defaultBackgroundColor()));
        int fontColor = Color.parseColor(!Utilities.stringIsBlank(field.getFontColor()) ? field.getFontColor() : Utilities.defaultFontColor());
        name.setTextColor(fontColor);
        return fontColor;
    }

    /**
     * A media field's value on its launcher: the thumbnail thumbName in the form's media directory
     * when there is one, else the icon, with the value's name, or the placeholder in gray.
     */
    public static void showMediaValue(Context context, ImageView launcher, int icon, TextView valueText, Field field, String thumbName) {
        Bitmap thumb = null;
        // A thumbnail is looked for only when the field has a value and a form is open.
        if (!Utilities.stringIsBlank(field.getValue()) && GlobalState.getInstance().currentForm != null) {
            String mediaDir = GlobalState.getInstance().currentForm.mediaDirectory();
            // The file is checked first; when it is absent thumb stays null and the icon branch
            // runs.
            if (new File(mediaDir, thumbName).exists())
                thumb = Utilities.loadImageByPath(mediaDir, thumbName);
        }

        if (thumb != null) {
            // the thumbnail stands for the value
            launcher.setImageBitmap(thumb);
            // Clears the tint that the icon branch sets, so a launcher that showed the icon before
            // does not tint the thumbnail.
            launcher.setColorFilter(null);
            valueText.setText(null);
            valueText.setVisibility(View.GONE);
        } else {
            launcher.setImageResource(icon);
            launcher.setColorFilter(ContextCompat.getColor(context, R.color.form_icons));
            valueText.setVisibility(View.VISIBLE);
            if (!Utilities.stringIsBlank(field.getValue())) {
                valueText.setText(String.valueOf(field.getValue()));
                // A set value takes the field's font colour, or black, while the placeholder below
                // is always gray.
                valueText.setTextColor(!Utilities.stringIsBlank(field.getFontColor()) ? Color.parseColor(field.getFontColor()) : Color.BLACK);
            } else {
                valueText.setText(field.getPlaceholderText());
                valueText.setTextColor(Color.GRAY);
            }
        }
    }

    /**
     * A read-only view of the value of a field of the current form (on page subFormInstanceNumber
     * of the subform field containingSubFormFieldKey, when given), as the summary screen shows it:
     * photo thumbnails for photo fields, text for the rest.
     */
    public static View getFieldView(Context context, FieldType fieldType, String fieldKey, String containingSubFormFieldKey,
                                    Integer subFormInstanceNumber, Object value) {
        Field field = findField(fieldKey, containingSubFormFieldKey, subFormInstanceNumber);
        // When the key is not in the form, or the found field has another type, a bare Field with
        // the given key, type and value is built. createValueView still gets the type it needs,
        // for example for a row whose key is no longer in the form.
        if (field == null || field.getFieldType() != fieldType) {
            field = new Field();
            field.setFieldKey(fieldKey);
            field.setFieldType(fieldType);
            field.setValue(value);
        }
        return createValueView(context, field, value);
    }

    private static Field findField(String fieldKey, String containingSubFormFieldKey, Integer subFormInstanceNumber) {
        Form form = GlobalState.getInstance().currentForm;
        if (form == null || fieldKey == null) {
            return null;
        }
        // Both subform arguments are needed for the page lookup; when either is null, or the page
        // lacks the key, the top-level field with that key is used.
        if (containingSubFormFieldKey != null && subFormInstanceNumber != null) {
            Field subFormField = form.getField(containingSubFormFieldKey);
            SubForm page = subFormField == null ? null : subFormField.getSubformPage(subFormInstanceNumber);
            Field field = page == null ? null : page.getFieldMap().get(fieldKey);
            if (field != null) {
                return field;
            }
        }
        return form.getField(fieldKey);
    }

    /**
     * Photo thumbnails for photo fields, otherwise the value as text.
     */
    private static View createValueView(Context context, Field field, Object value) {
        FieldType type = field.getFieldType();
        // These four types store photo names, so they are drawn as thumbnails rather than text.
        if (type == FieldType.PHOTO_PICKER || type == FieldType.INLINE_PHOTO || type == FieldType.SIGNATURE_CAPTURE
                || type == FieldType.MULTI_PHOTO_PICKER) {
            return createPhotoView(context, value);
        }
        TextView text = new TextView(context);
        text.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        if (value == null) {
            text.setText("");
        } else if (type == FieldType.DATE_PICKER) {
            text.setText(DatePicker.getDateOrTime(field));
        } else if (value instanceof Boolean) {
            text.setText((Boolean) value ? "Yes" : "No");
        } else if (value instanceof FastFieldLocation) {
            // Shown as "latitude, longitude", for example "40.7, -74.0".
            text.setText(((FastFieldLocation) value).getLatitude() + ", " + ((FastFieldLocation) value).getLongitude());
        } else if (value instanceof List) {
            text.setText(Utilities.namesText((List<?>) value));
        } else {
            text.setText(String.valueOf(value));
        }
        return text;
    }

    private static View createPhotoView(Context context, Object value) {
        ArrayList<String> names = new ArrayList<>();
        // A single name comes from single-photo fields; a list may hold MultiPhoto items, whose
        // photo name is used, or other items turned into text.
        if (value instanceof String) {
            names.add((String) value);
        } else if (value instanceof List) {
            for (Object item : (List<?>) value) {
                names.add(item instanceof MultiPhoto ? ((MultiPhoto) item).getPhoto() : String.valueOf(item));
            }
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        String mediaDirectory = GlobalState.getInstance().currentForm == null ? null
                : GlobalState.getInstance().currentForm.mediaDirectory();
        int padding = (int) Utilities.convertDpToPixel(Constants.SUMMARY_PHOTO_THUMBNAIL_PADDING);
        for (String name : names) {
            // Blank names are skipped, and so is every name when no form is open.
            if (Utilities.stringIsBlank(name) || mediaDirectory == null) {
                continue;
            }
            // The thumbnail file is tried first; when it does not load, the image is loaded under
            // its own name with the extra true argument.
            Bitmap bitmap = Utilities.loadImageByPath(mediaDirectory, Utilities.thumbnailName(name));
            if (bitmap == null) {
                bitmap = Utilities.loadImageByPath(mediaDirectory, name, true);
            }
            if (bitmap != null) {
                ImageView image = new ImageView(context);
                image.setPadding(padding, padding, padding, padding);
                image.setAdjustViewBounds(true);
                // adjustViewBounds keeps the aspect ratio while each image is capped at the
                // thumbnail save size in height.
                image.setMaxHeight(Constants.IMAGE_THUMBNAIL_SAVE_SIZE);
                image.setImageBitmap(bitmap);
                layout.addView(image);
            }
        }
        // The layout is empty when no image could be loaded.
        return layout;
    }
}
