/*
 * Maps each form field kind to the exact text name that stands for it in JSON. Gson reads and
 * writes the constants through their @SerializedName values, while get() serves code that holds
 * the name as a plain string. The static block fills a name-to-constant map once, when the class
 * is initialized, and get() only reads it afterwards. Each constant's constructor argument equals
 * its annotation text, so both routes accept the same names.
 */
package com.sydadex.fastfield.enums;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum FieldType {
    @SerializedName("AudioPicker") AUDIO_PICKER("AudioPicker"),
    @SerializedName("BarCodeReader") BARCODE_READER("BarCodeReader"),
    @SerializedName("ComputedLabel") COMPUTED_LABEL("ComputedLabel"),
    @SerializedName("DatePicker") DATE_PICKER("DatePicker"),
    @SerializedName("DocumentViewer") DOCUMENT_VIEWER("DocumentViewer"),
    @SerializedName("FormattedInput") FORMATTED_INPUT("FormattedInput"),
    @SerializedName("GlobalListPicker") GLOBAL_LIST_PICKER("GlobalListPicker"),
    @SerializedName("InlinePhoto") INLINE_PHOTO("InlinePhoto"),
    @SerializedName("ListPicker") LIST_PICKER("ListPicker"),
    @SerializedName("LocationPicker") LOCATION_PICKER("LocationPicker"),
    @SerializedName("LookupListPicker") LOOKUP_LIST_PICKER("LookupListPicker"),
    @SerializedName("MultiLineEntry") MULTI_LINE_ENTRY("MultiLineEntry"),
    @SerializedName("MultiPhotoPicker") MULTI_PHOTO_PICKER("MultiPhotoPicker"),
    @SerializedName("NFCReader") NFC_READER("NFCReader"),
    @SerializedName("PhotoPicker") PHOTO_PICKER("PhotoPicker"),
    @SerializedName("RatingSelector") RATING_SELECTOR("RatingSelector"),
    @SerializedName("RequiredAcknowledgment") REQUIRED_ACKNOWLEDGMENT("RequiredAcknowledgment"),
    @SerializedName("SignatureCapture") SIGNATURE_CAPTURE("SignatureCapture"),
    @SerializedName("SingleLineEntryAlpha") SINGLE_LINE_ENTRY_ALPHA("SingleLineEntryAlpha"),
    @SerializedName("SingleLineEntryNumeric") SINGLE_LINE_ENTRY_NUMERIC("SingleLineEntryNumeric"),
    @SerializedName("SubFormPicker") SUB_FORM_PICKER("SubFormPicker"),
    @SerializedName("SwitchPicker") SWITCH_PICKER("SwitchPicker"),
    @SerializedName("TextLabel") TEXT_LABEL("TextLabel"),
    @SerializedName("ThreeState") THREE_STATE("ThreeState"),
    @SerializedName("Variable") VARIABLE("Variable"),
    @SerializedName("VideoPicker") VIDEO_PICKER("VideoPicker"),
    @SerializedName("WebLink") WEB_LINK("WebLink");

    private final String fieldTypeName;
    /**
     * Declared before the static block because static initializers run in textual order; placed
     * after it, the map would still be null when the loop calls put.
     */
    private static final Map<String, FieldType> lookup = new HashMap<>();

    static {
        // Loads all 27 constants; a repeated name would let a later constant overwrite an earlier
        // one, but every name here is distinct.
        for(FieldType type : FieldType.values()){
            lookup.put(type.fieldTypeName(), type);
        }
    }

    FieldType(String fieldTypeName) {
        this.fieldTypeName = fieldTypeName;
    }

    public String fieldTypeName() {
        return fieldTypeName;
    }

    /**
     * Exact, case-sensitive match: "DatePicker" gives DATE_PICKER, while "datepicker" or null
     * gives null, so callers must handle null.
     */
    public static FieldType get(String fieldTypeName){
        return lookup.get(fieldTypeName);
    }
}
