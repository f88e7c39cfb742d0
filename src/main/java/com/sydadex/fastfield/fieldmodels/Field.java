/*
 * Holds one field's definition and current value, built from a JSON object whose keys the
 * constructor reads one by one with defaults. The constructor ends with readValue, which turns the
 * JSON value into the Java type the field type needs. getValue and setValue are the only way in
 * and out of the value: for a subform picker they ignore the value field and instead read or
 * rebuild subformPages, using the subform template for new pages. copy writes the field with Gson
 * and reads it back through the same constructor, so JSON keys and Java field names must stay in
 * step. getFilteredValue, getValidationErrorText and convertListValueToDataSource turn the value
 * into text, check it, or turn lookup text into list options.
 */
package com.sydadex.fastfield.fieldmodels;

import com.google.gson.GsonBuilder;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One field of a form, subform or section, with its definition and its current value. The value's
 * type follows the field type: String for text, dates (ISO 8601), barcodes, NFC and media file
 * names; Integer (no decimal places) or Double for numbers; Boolean for switches, acknowledgments
 * and rule results; Integer 1/0/-1 for three-state (yes/no/NA); ArrayList of DataSource for lists;
 * ArrayList of MultiPhoto for multi-photo; FastFieldLocation for locations. A subform picker's
 * value is the list of its pages' section lists, kept in subformPages.
 */
public class Field {

    /**
     * Tag for the error logs written by copy and getSubFormJson.
     */
    private static final String TAG = "Field";

    private String fieldKey;
    private String fieldName;
    private FieldType fieldType;
    /**
     * For a subform picker this stays unused, because getValue and setValue work on subformPages
     * instead.
     */
    private Object value;
    private String defaultValue;
    private String placeholderText;
    // Base key of a repeating-section copy, null for an original.
    private String parentFieldKey;

    private boolean required;
    private boolean hidden;
    private boolean sectionHidden;
    /**
     * Starts true so a field is enabled unless the JSON says otherwise; the JSON constructor keeps
     * that default when the key is absent.
     */
    private boolean enabled = true;
    private boolean labelHidden;
    private String bgColor;
    private String fontColor;
    private boolean hideOnReport;
    private String hideReportTypes;

    private String fieldFilterKey;
    private String filterKeyColumn;
    private String ruleScript;
    private String calculationFormula;
    private ArrayList<Trigger> triggers;
    private SummaryTrigger summaryTrigger;
    private boolean usedInRule;
    private boolean usedInCalc;
    private boolean usedInFormRule;

    private boolean isMemoryField;
    private boolean enableEvents = true;
    private int maxLength;
    private int minLength;
    private String format;
    private String displayMask;
    private boolean secure;
    private boolean noSpellCheck;
    private boolean noCapitalize;

    private int decimalPositions;
    private double minValue;
    private double maxValue;
    private boolean enableMinMaxValues;
    private String fieldPrefix;
    private String fieldSuffix;
    private boolean forceToString;

    private boolean allowTime;
    private boolean use24HourClock;
    private boolean futureOnlyDate;
    private boolean previousOnlyDate;

    private ArrayList<DataSource> dataSource;
    private boolean allowMultiSelect;
    private boolean displayInline;
    private String listId;
    private String lookupListId;
    private String nameColumn;
    private String valueColumn;
    private String scoreColumn;
    private boolean remoteData;
    private String remoteURL;
    private String remoteSearchText;
    private String remoteSearchId;
    private int columnsForPhones;
    private int columnsForTablets;
    private String lookupValue;

    private boolean allowAnnotation;
    /**
     * A Boolean object, so "not given" (null) can be told apart from false; getAllowDeviceUpload
     * reports null as false.
     */
    private Boolean allowDeviceUpload;
    private boolean cameraEnabled = true;
    private boolean photoLibraryEnabled = true;
    private String photoQuality;
    private String photoFileExt;
    private boolean showLargeImageInline;
    private boolean gpsRequired;
    private boolean allowUserDefinedLocation;
    private boolean modified;
    private int maxHeight;

    private boolean captureGeoLocation;
    private boolean captureTimeStamp;
    private FastFieldLocation location;
    private String timestamp;

    private boolean allowMulti;
    // The subform definition (template) and the filled pages of a subform picker.
    private SubForm subForm;
    private ArrayList<SubForm> subformPages;

    public Field() {
    }

    /**
     * Keys are read in blocks by purpose. The value comes last because readValue depends on
     * fieldType and decimalPositions already being set.
     */
    public Field(JSONObject json) {
        fieldKey = json.optString("fieldKey", "");
        fieldName = json.optString("fieldName", "");
        fieldType = FieldType.get(json.optString("fieldType"));
        // optString gives null both for a missing key and for a JSON null, while the fields read
        // with json.optString and a default get that default instead.
        defaultValue = optString(json, "defaultValue");
        // A missing key or a JSON null both become "", never null.
        placeholderText = json.isNull("placeholderText") ? "" : json.optString("placeholderText"); // views read it as text
        parentFieldKey = optString(json, "parentFieldKey");

        required = json.optBoolean("required");
        hidden = json.optBoolean("hidden");
        sectionHidden = json.optBoolean("sectionHidden");
        enabled = json.optBoolean("enabled", true);
        labelHidden = json.optBoolean("labelHidden");
        bgColor = optString(json, "bgColor");
        fontColor = optString(json, "fontColor");
        hideOnReport = json.optBoolean("hideOnReport");
        hideReportTypes = optString(json, "hideReportTypes");

        fieldFilterKey = optString(json, "fieldFilterKey");
        filterKeyColumn = optString(json, "filterKeyColumn");
        ruleScript = optString(json, "ruleScript");
        calculationFormula = optString(json, "calculationFormula");
        triggers = CommonForm.objectList(json.optJSONArray("triggers"), Trigger::new);
        JSONObject summaryJson = json.optJSONObject("summaryTrigger");
        if (summaryJson != null) {
            summaryTrigger = new SummaryTrigger(summaryJson);
        }
        usedInRule = json.optBoolean("usedInRule");
        usedInCalc = json.optBoolean("usedInCalc");
        usedInFormRule = json.optBoolean("usedInFormRule");

        isMemoryField = json.optBoolean("isMemoryField");
        enableEvents = json.optBoolean("enableEvents", true);
        maxLength = json.optInt("maxLength");
        minLength = json.optInt("minLength");
        format = optString(json, "format");
        displayMask = optString(json, "displayMask");
        secure = json.optBoolean("secure");
        noSpellCheck = json.optBoolean("noSpellCheck");
        noCapitalize = json.optBoolean("noCapitalize");

        decimalPositions = json.optInt("decimalPositions");
        // A missing bound becomes 0, so the range check only makes sense when enableMinMaxValues
        // comes with both bounds.
        minValue = json.optDouble("minValue", 0);
        maxValue = json.optDouble("maxValue", 0);
        enableMinMaxValues = json.optBoolean("enableMinMaxValues");
        fieldPrefix = optString(json, "fieldPrefix");
        fieldSuffix = optString(json, "fieldSuffix");
        forceToString = json.optBoolean("forceToString");

        allowTime = json.optBoolean("allowTime");
        use24HourClock = json.optBoolean("use24HourClock");
        futureOnlyDate = json.optBoolean("futureOnlyDate");
        previousOnlyDate = json.optBoolean("previousOnlyDate");

        dataSource = CommonForm.objectList(json.optJSONArray("dataSource"), DataSource::new);
        allowMultiSelect = json.optBoolean("allowMultiSelect");
        displayInline = json.optBoolean("displayInline");
        listId = optString(json, "listId");
        lookupListId = optString(json, "lookupListId");
        nameColumn = optString(json, "nameColumn");
        valueColumn = optString(json, "valueColumn");
        scoreColumn = optString(json, "scoreColumn");
        remoteData = json.optBoolean("remoteData");
        remoteURL = optString(json, "remoteURL");
        remoteSearchText = optString(json, "remoteSearchText");
        remoteSearchId = optString(json, "remoteSearchId");
        // Defaults of 1 column on phones and 2 on tablets when the JSON omits them.
        columnsForPhones = json.optInt("columnsForPhones", 1);
        columnsForTablets = json.optInt("columnsForTablets", 2);
        lookupValue = optString(json, "lookupValue");

        allowAnnotation = json.optBoolean("allowAnnotation");
        // Left null when the key is absent, so the getter's false default applies.
        if (json.has("allowDeviceUpload")) {
            allowDeviceUpload = json.optBoolean("allowDeviceUpload");
        }
        cameraEnabled = json.optBoolean("cameraEnabled", true);
        photoLibraryEnabled = json.optBoolean("photoLibraryEnabled", true);
        photoQuality = optString(json, "photoQuality");
        photoFileExt = optString(json, "photoFileExt");
        showLargeImageInline = json.optBoolean("showLargeImageInline");
        gpsRequired = json.optBoolean("gpsRequired");
        allowUserDefinedLocation = json.optBoolean("allowUserDefinedLocation");
        modified = json.optBoolean("modified");
        // Defaults to 100 when absent.
        maxHeight = json.optInt("maxHeight", 100);

        captureGeoLocation = json.optBoolean("captureGeoLocation");
        captureTimeStamp = json.optBoolean("captureTimeStamp");
        JSONObject locationJson = json.optJSONObject("location");
        if (locationJson != null) {
            location = new FastFieldLocation(locationJson);
        }
        timestamp = optString(json, "timestamp");

        allowMulti = json.optBoolean("allowMulti");
        JSONObject subFormJson = json.optJSONObject("subForm");
        if (subFormJson != null) {
            subForm = new SubForm(subFormJson);
            // A page knows which picker it belongs to.
            subForm.setFieldKey(fieldKey);
            subForm.setFieldName(fieldName);
        }
        subformPages = CommonForm.objectList(json.optJSONArray("subformPages"), SubForm::new);

        // opt returns null for a missing key, so readValue then returns null.
        value = readValue(json.opt("value"));
    }

    /**
     * Rebuilds the value's Java type from its JSON form by field type.
     */
    private Object readValue(Object json) {
        // A missing value, a JSON null, or a field type that could not be resolved all give no
        // value.
        if (json == null || json == JSONObject.NULL || fieldType == null) {
            return null;
        }
        switch (fieldType) {
            case SINGLE_LINE_ENTRY_NUMERIC:
                if (json instanceof Number) {
                    Number number = (Number) json;
                    // A whole number stays an Integer only when the field has no decimal places.
                    // With decimalPositions 0, 5 gives Integer 5 and 5.5 gives Double 5.5; with
                    // decimalPositions 2, 5 gives Double 5.0. A non-number such as "12" is kept as
                    // its text.
                    if (decimalPositions > 0 || number.doubleValue() != Math.rint(number.doubleValue())) {
                        return number.doubleValue();
                    }
                    return number.intValue();
                }
                return json.toString();
            case LIST_PICKER:
            case GLOBAL_LIST_PICKER:
            case LOOKUP_LIST_PICKER:
                if (json instanceof JSONArray) {
                    JSONArray array = (JSONArray) json;
                    // The first element decides the shape: objects give DataSource options and
                    // anything else, including an empty array, goes through stringList.
                    if (array.length() > 0 && array.opt(0) instanceof JSONObject) {
                        return CommonForm.objectList(array, DataSource::new);
                    }
                    return CommonForm.stringList(array);
                }
                return null;
            case MULTI_PHOTO_PICKER:
                if (json instanceof JSONArray) {
                    JSONArray array = (JSONArray) json;
                    ArrayList<MultiPhoto> photos = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        // Entries may be mixed; a plain entry becomes a MultiPhoto with that text
                        // as the photo and an empty comment.
                        if (array.opt(i) instanceof JSONObject) {
                            photos.add(new MultiPhoto(array.optJSONObject(i)));
                        } else {
                            MultiPhoto photo = new MultiPhoto();
                            photo.setPhoto(array.optString(i));
                            photo.setComment("");
                            photos.add(photo);
                        }
                    }
                    return photos;
                }
                return null;
            case PHOTO_PICKER:
                if (json instanceof JSONArray) {
                    // A photo picker's value is either a list of strings or a single string.
                    return CommonForm.stringList((JSONArray) json);
                }
                return json.toString();
            case LOCATION_PICKER:
                if (json instanceof JSONObject) {
                    return new FastFieldLocation((JSONObject) json);
                }
                return null;
            case SWITCH_PICKER:
            case REQUIRED_ACKNOWLEDGMENT:
                if (json instanceof Boolean) {
                    return json;
                }
                // Text is parsed with Boolean.parseBoolean, so "true" in any case gives true and
                // every other string gives false.
                return Boolean.parseBoolean(json.toString());
            case THREE_STATE:
                if (json instanceof Number) {
                    // A number is truncated to an int, so 1.0 gives 1 and -1 stays -1; text is
                    // kept as is.
                    return ((Number) json).intValue();
                }
                return json.toString();
            case SUB_FORM_PICKER:
                // The value lives in subformPages.
                return null;
            default:
                if (json instanceof Number) {
                    Number number = (Number) json;
                    // Integer and Long become int, any other Number a double. Booleans and strings
                    // are kept, and any other JSON (object or array) is stored as its JSON text.
                    if (number instanceof Integer || number instanceof Long) {
                        return number.intValue();
                    }
                    return number.doubleValue();
                }
                if (json instanceof Boolean || json instanceof String) {
                    return json;
                }
                return json.toString();
        }
    }

    /**
     * JSONObject.isNull is true for a missing key as well as a JSON null, so both give null.
     */
    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * A deep copy of the field, through its JSON.
     */
    public static Field copy(Field field) {
        try {
            // serializeSpecialFloatingPointValues lets NaN and infinite doubles be written instead
            // of making Gson fail. Gson leaves out null fields by default, so they come back with
            // the constructor's defaults. The value goes back through readValue, so it must have a
            // JSON form that readValue maps to the same type.
            String json = new GsonBuilder().serializeSpecialFloatingPointValues().create().toJson(field);
            return new Field(new JSONObject(json));
        } catch (Exception ex) {
            // Any failure is logged and gives null, so callers must handle a null copy.
            Utilities.logException(ex);
            Utilities.logError(TAG, "copy() : " + ex.getMessage());
            return null;
        }
    }

    /**
     * Turns a lookup result into list options: the comma-separated values are matched against
     * the field's options (by value, then name; within the filter when one is given). A value with
     * no option becomes a new option with that name and value. Blank gives an empty list.
     */
    public static ArrayList<DataSource> convertListValueToDataSource(Field field, String value, String filter) {
        ArrayList<DataSource> result = new ArrayList<>();
        if (value == null || value.trim().length() == 0) {
            return result;
        }
        // Only a multi-select field splits on commas: "a, b" gives "a" and "b" after trimming. A
        // single-select value is kept whole, commas included.
        String[] parts = field.getAllowMultiSelect() ? value.split(",") : new String[]{value};
        for (String part : parts) {
            String val = part.trim();
            DataSource found = null;
            if (field.getDataSource() != null) {
                for (DataSource ds : field.getDataSource()) {
                    // A null or empty filter matches every option; otherwise the option's filter
                    // value must equal it, ignoring case.
                    boolean inFilter = filter == null || filter.length() == 0 || filter.equalsIgnoreCase(ds.getFilterValue());
                    // The first option in list order whose value or name equals the text, ignoring
                    // case, wins; value and name are checked on the same option.
                    if (inFilter && (val.equalsIgnoreCase(ds.getValue()) || val.equalsIgnoreCase(ds.getName()))) {
                        found = ds;
                        break;
                    }
                }
            }
            if (found == null) {
                // The made-up option carries the given filter, which may be null.
                found = new DataSource();
                found.setName(val);
                found.setValue(val);
                found.setFilterValue(filter);
            }
            result.add(found);
        }
        return result;
    }

    /**
     * The value as text, never null: the first option's value for lists, "lat, lon" for a
     * location, the stored ISO text for dates, "" when there is no value.
     */
    public String getFilteredValue() {
        // Going through getValue means a subform picker yields its list of section lists here.
        Object val = getValue();
        if (val == null) {
            return "";
        }
        if (val instanceof List) {
            List<?> list = (List<?>) val;
            // An empty list or a null first element gives "".
            if (list.isEmpty() || list.get(0) == null) {
                return "";
            }
            Object first = list.get(0);
            if (first instanceof DataSource) {
                String v = ((DataSource) first).getValue();
                return v == null ? "" : v;
            }
            if (first instanceof MultiPhoto) {
                // String.valueOf turns a missing photo name into "null".
                return String.valueOf(((MultiPhoto) first).getPhoto());
            }
            // String lists give their first entry; any other list gives its size, so a subform
            // picker with 3 pages gives "3".
            return first instanceof String ? (String) first : String.valueOf(list.size());
        }
        if (val instanceof FastFieldLocation) {
            // A location at latitude 45.5 and longitude -93.25 gives "45.5, -93.25".
            return ((FastFieldLocation) val).getLatitude() + ", " + ((FastFieldLocation) val).getLongitude();
        }
        // Anything else uses its own text, such as "5" for Integer 5 or "true" for a switch.
        return String.valueOf(val);
    }

    /**
     * True when nothing has been entered: null, blank text, an empty list, an unchecked
     * acknowledgment.
     */
    private boolean valueIsBlank() {
        Object val = getValue();
        if (val == null) {
            return true;
        }
        if (val instanceof String) {
            return ((String) val).trim().length() == 0;
        }
        if (val instanceof List) {
            return ((List<?>) val).isEmpty();
        }
        // Only an unchecked acknowledgment counts as blank; a false switch or a three-state -1 is
        // a real answer.
        if (fieldType == FieldType.REQUIRED_ACKNOWLEDGMENT && val instanceof Boolean) {
            return !((Boolean) val);
        }
        return false;
    }

    public boolean valueIsValid() {
        return getValidationErrorText() == null;
    }

    /**
     * Null when the value is valid. Checks required, the minimum text length, and the numeric
     * range when it is enabled.
     */
    public String getValidationErrorText() {
        // The message names the field by its name, or by its key when the name is null or empty.
        String name = fieldName == null || fieldName.length() == 0 ? fieldKey : fieldName;
        if (valueIsBlank()) {
            // A blank optional field is valid, and a blank value skips the length and range
            // checks.
            return required ? String.format("%s is required.", name) : null;
        }
        Object val = getValue();
        // The minimum length applies only to single-line alpha and multi-line text. With minLength
        // 3, "ab" gives "Name must be at least 3 characters."
        if (val instanceof String && minLength > 0 && ((String) val).length() < minLength
                && (fieldType == FieldType.SINGLE_LINE_ENTRY_ALPHA || fieldType == FieldType.MULTI_LINE_ENTRY)) {
            return String.format("%s must be at least %s characters.", name, minLength);
        }
        if (fieldType == FieldType.SINGLE_LINE_ENTRY_NUMERIC && enableMinMaxValues) {
            double number = Form.getSingleLineValue(this);
            // Both bounds are inclusive. With min 1 and max 10, a value of 0 gives "Qty must be
            // between 1.0 and 10.0.", since %s prints the doubles with their decimals.
            if (number < minValue || number > maxValue) {
                return String.format("%s must be between %s and %s.", name, minValue, maxValue);
            }
        }
        return null;
    }

    public boolean hasTriggers() {
        return triggers != null && triggers.size() > 0;
    }

    public Object getValue() {
        // Each call builds a new outer list, one entry per page in page order, and gives null when
        // there are no pages.
        if (fieldType == FieldType.SUB_FORM_PICKER) {
            if (subformPages == null || subformPages.isEmpty()) {
                return null;
            }
            ArrayList<ArrayList<Section>> items = new ArrayList<>();
            for (SubForm page : subformPages) {
                items.add(page.getSection());
            }
            return items;
        }
        return value;
    }

    /**
     * For a subform picker the value is a list of section lists, one per page; it replaces the
     * pages' sections, adding pages from the template or dropping pages as needed.
     */
    @SuppressWarnings("unchecked")
    public void setValue(Object value) {
        // A null clears all pages, while a value that is not a List is ignored without error.
        if (fieldType == FieldType.SUB_FORM_PICKER) {
            if (value == null) {
                subformPages = null;
            } else if (value instanceof List) {
                List<?> items = (List<?>) value;
                if (subformPages == null) {
                    subformPages = new ArrayList<>();
                }
                for (int i = 0; i < items.size(); i++) {
                    // Each element must be an ArrayList of Section, or the cast throws
                    // ClassCastException.
                    ArrayList<Section> sections = (ArrayList<Section>) items.get(i);
                    if (i >= subformPages.size()) {
                        // Pages are matched by index. With 2 pages and a value of 3 lists, a third
                        // page is made from the template and all three get their sections; with a
                        // value of 1 list, the first page is set and the rest are removed from the
                        // end.
                        subformPages.add(new SubForm(getSubFormJson()));
                    }
                    subformPages.get(i).setSection(sections);
                }
                while (subformPages.size() > items.size()) {
                    subformPages.remove(subformPages.size() - 1);
                }
            }
            return;
        }
        this.value = value;
    }

    /**
     * The subform definition as JSON, for making a new page.
     */
    public JSONObject getSubFormJson() {
        // Gives an empty JSON object when there is no template or it cannot be written, so callers
        // never get null.
        try {
            if (subForm != null) {
                return new JSONObject(new GsonBuilder().serializeSpecialFloatingPointValues().create().toJson(subForm));
            }
        } catch (Exception ex) {
            Utilities.logError(TAG, "getSubFormJson() : " + ex.getMessage());
        }
        return new JSONObject();
    }

    /**
     * Null when the index is out of range, -1 included.
     */
    public SubForm getSubformPage(int index) {
        // Also null when there are no pages yet.
        if (subformPages == null || index < 0 || index >= subformPages.size()) {
            return null;
        }
        return subformPages.get(index);
    }

    public void addSubformPage(SubForm page) {
        // The page list is created on first use, so adding works even when the JSON had no pages.
        if (subformPages == null) {
            subformPages = new ArrayList<>();
        }
        subformPages.add(page);
    }

    public ArrayList<SubForm> getSubformPages() {
        return subformPages;
    }

    public void setSubformPages(ArrayList<SubForm> subformPages) {
        this.subformPages = subformPages;
    }

    public SubForm getSubForm() {
        return subForm;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getPlaceholderText() {
        return placeholderText;
    }

    public void setPlaceholderText(String placeholderText) {
        this.placeholderText = placeholderText;
    }

    public String getParentFieldKey() {
        return parentFieldKey;
    }

    public void setParentFieldKey(String parentFieldKey) {
        this.parentFieldKey = parentFieldKey;
    }

    public boolean getRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean getHidden() {
        return hidden;
    }

    /**
     * Reads the same flag as getHidden.
     */
    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isSectionHidden() {
        return sectionHidden;
    }

    public void setSectionHidden(boolean sectionHidden) {
        this.sectionHidden = sectionHidden;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getLabelHidden() {
        return labelHidden;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public boolean isHideOnReport() {
        return hideOnReport;
    }

    public void setHideOnReport(boolean hideOnReport) {
        this.hideOnReport = hideOnReport;
    }

    public void setHideReportTypes(String hideReportTypes) {
        this.hideReportTypes = hideReportTypes;
    }

    public String getFieldFilterKey() {
        return fieldFilterKey;
    }

    public void setFieldFilterKey(String fieldFilterKey) {
        this.fieldFilterKey = fieldFilterKey;
    }

    public String getFilterKeyColumn() {
        return filterKeyColumn;
    }

    public void setFilterKeyColumn(String filterKeyColumn) {
        this.filterKeyColumn = filterKeyColumn;
    }

    public String getRuleScript() {
        return ruleScript;
    }

    public void setRuleScript(String ruleScript) {
        this.ruleScript = ruleScript;
    }

    public String getCalculationFormula() {
        return calculationFormula;
    }

    public void setCalculationFormula(String calculationFormula) {
        this.calculationFormula = calculationFormula;
    }

    public ArrayList<Trigger> getTriggers() {
        return triggers;
    }

    public SummaryTrigger getSummaryTrigger() {
        return summaryTrigger;
    }

    public void setUsedInRule(boolean usedInRule) {
        this.usedInRule = usedInRule;
    }

    public void setUsedInCalc(boolean usedInCalc) {
        this.usedInCalc = usedInCalc;
    }

    public boolean isUsedInFormRule() {
        return usedInFormRule;
    }

    public void setUsedInFormRule(boolean usedInFormRule) {
        this.usedInFormRule = usedInFormRule;
    }

    public boolean getIsMemoryField() {
        return isMemoryField;
    }

    public boolean isEnableEvents() {
        return enableEvents;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getMinLength() {
        return minLength;
    }

    public String getFormat() {
        return format;
    }

    public String getDisplayMask() {
        return displayMask;
    }

    public boolean getSecure() {
        return secure;
    }

    public boolean getNoSpellCheck() {
        return noSpellCheck;
    }

    public boolean getNoCapitalize() {
        return noCapitalize;
    }

    public int getDecimalPositions() {
        return decimalPositions;
    }

    public double getMinValue() {
        return minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public boolean getEnableMinMaxValues() {
        return enableMinMaxValues;
    }

    public String getFieldPrefix() {
        return fieldPrefix;
    }

    public String getFieldSuffix() {
        return fieldSuffix;
    }

    public boolean getForceToString() {
        return forceToString;
    }

    public boolean getAllowTime() {
        return allowTime;
    }

    public boolean isUse24HourClock() {
        return use24HourClock;
    }

    public boolean getFutureOnlyDate() {
        return futureOnlyDate;
    }

    public boolean getPreviousOnlyDate() {
        return previousOnlyDate;
    }

    public ArrayList<DataSource> getDataSource() {
        return dataSource;
    }

    public void setDataSource(ArrayList<DataSource> dataSource) {
        this.dataSource = dataSource;
    }

    public boolean getAllowMultiSelect() {
        return allowMultiSelect;
    }

    public boolean getDisplayInline() {
        return displayInline;
    }

    public String getListId() {
        return listId;
    }

    public String getLookupListId() {
        return lookupListId;
    }

    public String getNameColumn() {
        return nameColumn;
    }

    public String getValueColumn() {
        return valueColumn;
    }

    public String getScoreColumn() {
        return scoreColumn;
    }

    public boolean isRemoteData() {
        return remoteData;
    }

    public String getRemoteURL() {
        return remoteURL;
    }

    public String getRemoteSearchText() {
        return remoteSearchText;
    }

    public void setRemoteSearchText(String remoteSearchText) {
        this.remoteSearchText = remoteSearchText;
    }

    public String getRemoteSearchId() {
        return remoteSearchId;
    }

    public int getColumnsForPhones() {
        return columnsForPhones;
    }

    public int getColumnsForTablets() {
        return columnsForTablets;
    }

    public String getLookupValue() {
        return lookupValue;
    }

    public void setLookupValue(String lookupValue) {
        this.lookupValue = lookupValue;
    }

    public boolean getAllowAnnotation() {
        return allowAnnotation;
    }

    public Boolean getAllowDeviceUpload() {
        // An absent setting counts as false.
        return allowDeviceUpload == null ? Boolean.FALSE : allowDeviceUpload;
    }

    public boolean getCameraEnabled() {
        return cameraEnabled;
    }

    public boolean getPhotoLibraryEnabled() {
        return photoLibraryEnabled;
    }

    /**
     * Defaults to "jpgmed".
     */
    public String getPhotoQuality() {
        // A null or empty quality gives "jpgmed".
        return photoQuality == null || photoQuality.length() == 0 ? "jpgmed" : photoQuality;
    }

    /**
     * Follows the photo quality when not set: ".png" for PNG quality, ".jpg" otherwise.
     */
    public String getPhotoFileExt() {
        if (photoFileExt == null || photoFileExt.length() == 0) {
            // The prefix test ignores case, so a quality of "PNG" gives ".png" and the default
            // "jpgmed" gives ".jpg".
            return getPhotoQuality().toLowerCase().startsWith("png") ? ".png" : ".jpg";
        }
        return photoFileExt;
    }

    public boolean getShowLargeImageInline() {
        return showLargeImageInline;
    }

    public boolean getGpsRequired() {
        return gpsRequired;
    }

    public boolean getAllowUserDefinedLocation() {
        return allowUserDefinedLocation;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public boolean isCaptureGeoLocation() {
        return captureGeoLocation;
    }

    public boolean isCaptureTimeStamp() {
        return captureTimeStamp;
    }

    public FastFieldLocation getLocation() {
        return location;
    }

    public void setLocation(FastFieldLocation location) {
        this.location = location;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public boolean getAllowMulti() {
        return allowMulti;
    }
}
