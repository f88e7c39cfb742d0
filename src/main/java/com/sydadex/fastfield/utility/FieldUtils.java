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

import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.MultiPhoto;
import com.sydadex.fastfield.fieldmodels.SubForm;
import com.sydadex.fastfield.fields.AudioPicker;
import com.sydadex.fastfield.fields.BarCodeReader;
import com.sydadex.fastfield.fields.ComputedLabel;
import com.sydadex.fastfield.fields.DatePicker;
import com.sydadex.fastfield.fields.DocumentViewer;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.FormattedInput;
import com.sydadex.fastfield.fields.ListPicker;
import com.sydadex.fastfield.fields.ListPickerInline;
import com.sydadex.fastfield.fields.LocationPicker;
import com.sydadex.fastfield.fields.MultiLineEntry;
import com.sydadex.fastfield.fields.NFCReader;
import com.sydadex.fastfield.fields.PhotoMultiPicker;
import com.sydadex.fastfield.fields.PhotoSinglePicker;
import com.sydadex.fastfield.fields.PhotoStatic;
import com.sydadex.fastfield.fields.RatingField;
import com.sydadex.fastfield.fields.RequiredAcknowledgment;
import com.sydadex.fastfield.fields.SignaturePicker;
import com.sydadex.fastfield.fields.SingleLineEntryAlpha;
import com.sydadex.fastfield.fields.SingleLineEntryNumeric;
import com.sydadex.fastfield.fields.SwitchPicker;
import com.sydadex.fastfield.fields.TextLabel;
import com.sydadex.fastfield.fields.ThreeStateField;
import com.sydadex.fastfield.fields.VideoPicker;
import com.sydadex.fastfield.fields.WebLink;
import com.sydadex.fastfield.fields.WebLinkEmbedded;

import java.util.ArrayList;
import java.util.List;

public class FieldUtils {
    private static final String TAG = "FieldUtils";

    /**
     * The field name after a red "* ".
     */
    public static CharSequence createFieldLabelPrefixRequired(String fieldName) {
        SpannableStringBuilder label = new SpannableStringBuilder("* ");
        label.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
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

        if (field.getLabelHidden())
            name.setVisibility(View.GONE);

        fieldView.setBackgroundColor(Color.parseColor(!Utilities.stringIsBlank(field.getBgColor()) ? field.getBgColor() : Utilities.defaultBackgroundColor()));
        int fontColor = Color.parseColor(!Utilities.stringIsBlank(field.getFontColor()) ? field.getFontColor() : Utilities.defaultFontColor());
        name.setTextColor(fontColor);
        return fontColor;
    }

    /**
     * A view of a field of the current form (on page subFormInstanceNumber of the subform field
     * containingSubFormFieldKey, when given). A host that listens for field changes gets the
     * field's own view class; any other host, such as the summary screen, gets a read-only view of
     * the value: photo thumbnails for photo fields, text for the rest.
     */
    public static View getFieldView(Context context, FieldType fieldType, String fieldKey, String containingSubFormFieldKey,
                                    Integer subFormInstanceNumber, Object value) {
        Field field = findField(fieldKey, containingSubFormFieldKey, subFormInstanceNumber);
        if (field == null || field.getFieldType() != fieldType) {
            field = new Field();
            field.setFieldKey(fieldKey);
            field.setFieldType(fieldType);
            field.setValue(value);
        }
        if (context instanceof FieldListener) {
            return createFieldView(context, field, containingSubFormFieldKey, subFormInstanceNumber);
        }
        return createValueView(context, field, value);
    }

    private static Field findField(String fieldKey, String containingSubFormFieldKey, Integer subFormInstanceNumber) {
        Form form = GlobalState.getInstance().currentForm;
        if (form == null || fieldKey == null) {
            return null;
        }
        if (containingSubFormFieldKey != null && subFormInstanceNumber != null) {
            Field subFormField = form.getField(containingSubFormFieldKey);
            SubForm page = subFormField == null ? null : subFormField.getSubformPage(subFormInstanceNumber);
            if (page != null && page.getFieldMap().get(fieldKey) != null) {
                return page.getFieldMap().get(fieldKey);
            }
        }
        return form.getField(fieldKey);
    }

    /**
     * The field view for the field type, as SubFormActivity builds them.
     */
    private static View createFieldView(Context context, Field field, String parentFieldKey, Integer subFormInstanceNumber) {
        switch (field.getFieldType()) {
            case TEXT_LABEL: return new TextLabel(context, field);
            case WEB_LINK: return field.getMaxHeight() == 100 ? new WebLink(context, field) : new WebLinkEmbedded(context, field);
            case SWITCH_PICKER: return new SwitchPicker(context, field);
            case REQUIRED_ACKNOWLEDGMENT: return new RequiredAcknowledgment(context, field);
            case VARIABLE: return new com.sydadex.fastfield.fields.Variable(context, field);
            case SINGLE_LINE_ENTRY_ALPHA: return new SingleLineEntryAlpha(context, field);
            case BARCODE_READER: return new BarCodeReader(context, field);
            case NFC_READER: return new NFCReader(context, field);
            case SINGLE_LINE_ENTRY_NUMERIC: return new SingleLineEntryNumeric(context, field);
            case MULTI_LINE_ENTRY: return new MultiLineEntry(context, field);
            case LIST_PICKER:
            case GLOBAL_LIST_PICKER:
            case LOOKUP_LIST_PICKER: {
                Field filterField = Utilities.stringIsBlank(field.getFieldFilterKey()) ? null
                        : findField(field.getFieldFilterKey(), parentFieldKey, subFormInstanceNumber);
                String filterValue = filterField == null ? null : filterField.getFilteredValue();
                return field.getDisplayInline() ? new ListPickerInline(context, field, filterValue)
                        : new ListPicker(context, field, filterValue, parentFieldKey);
            }
            case DATE_PICKER: return new DatePicker(context, field);
            case MULTI_PHOTO_PICKER: return new PhotoMultiPicker(context, field, parentFieldKey);
            case PHOTO_PICKER: return field.getShowLargeImageInline() ? new PhotoStatic(context, field, parentFieldKey)
                    : new PhotoSinglePicker(context, field, parentFieldKey);
            case INLINE_PHOTO: return new PhotoStatic(context, field, parentFieldKey);
            case VIDEO_PICKER: return new VideoPicker(context, field, parentFieldKey);
            case LOCATION_PICKER: return new LocationPicker(context, field, parentFieldKey);
            case AUDIO_PICKER: return new AudioPicker(context, field, parentFieldKey);
            case DOCUMENT_VIEWER: return new DocumentViewer(context, field);
            case SIGNATURE_CAPTURE: return new SignaturePicker(context, field, parentFieldKey);
            case RATING_SELECTOR: return new RatingField(context, field);
            case THREE_STATE: return new ThreeStateField(context, field);
            case COMPUTED_LABEL: return new ComputedLabel(context, field);
            case FORMATTED_INPUT: return new FormattedInput(context, field);
            default:
                Utilities.logInfo(TAG, "getFieldView - no view for fieldType: " + field.getFieldType());
                return null;
        }
    }

    /**
     * Photo thumbnails for photo fields, otherwise the value as text.
     */
    private static View createValueView(Context context, Field field, Object value) {
        FieldType type = field.getFieldType();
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
            text.setText(((FastFieldLocation) value).getLatitude() + ", " + ((FastFieldLocation) value).getLongitude());
        } else if (value instanceof List) {
            ArrayList<String> items = new ArrayList<>();
            for (Object item : (List<?>) value) {
                items.add(item instanceof DataSource ? ((DataSource) item).getName() : String.valueOf(item));
            }
            text.setText(Utilities.commaDelimitedList(items));
        } else {
            text.setText(String.valueOf(value));
        }
        return text;
    }

    private static View createPhotoView(Context context, Object value) {
        ArrayList<String> names = new ArrayList<>();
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
            if (Utilities.stringIsBlank(name) || mediaDirectory == null) {
                continue;
            }
            Bitmap bitmap = Utilities.loadImageByPath(mediaDirectory, "thumb_" + name.replaceAll("(?i)\\.png$|(?i)\\.jpeg$", ".jpg"));
            if (bitmap == null) {
                bitmap = Utilities.loadImageByPath(mediaDirectory, name, true);
            }
            if (bitmap != null) {
                ImageView image = new ImageView(context);
                image.setPadding(padding, padding, padding, padding);
                image.setAdjustViewBounds(true);
                image.setMaxHeight(Constants.IMAGE_THUMBNAIL_SAVE_SIZE);
                image.setImageBitmap(bitmap);
                layout.addView(image);
            }
        }
        return layout;
    }
}
