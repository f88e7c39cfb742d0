/*
 * Holds a form definition and, once it is started, the instance values, all parsed from one JSON
 * object, and answers queries over its fields. The constructor reads this class's own keys and the
 * pages, then passes the same JSON to readCommon for the parts CommonForm declares. Most searches
 * go through allSections, which rebuilds a flat list from the pages on each call, while getSection
 * gives the editor a live view over the pages' own lists. formValuesToJSONObject runs the alert
 * triggers before it reads the alert results, and it walks subform pages recursively to build the
 * submission.
 */
package com.sydadex.fastfield.fieldmodels;

import android.app.Activity;

import com.google.gson.GsonBuilder;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A form: its definition (pages, sections, fields, rules, variables, lookups) and, once started,
 * the instance data (submission id, values, time stamps, dispatch and workflow state). The same
 * JSON shape serves the definition from the server and the saved instance.
 */
public class Form extends CommonForm {

    private static final String TAG = "Form";
    /**
     * Group 1 captures the key between two dollar signs: letters, digits, underscore or hyphen
     * only. In "#$qty$ * 2" it yields "qty", because the leading # lies outside the match. "$a b$"
     * does not match at all, because of the space.
     */
    private static final Pattern FIELD_TOKEN = Pattern.compile("\\$([A-Za-z0-9_\\-]+)\\$");

    private int formId;
    private String formName;
    private int version;
    private String formThumbnail;
    private ArrayList<Page> page;

    private String submissionId;
    private String displayMaskValue;
    private String creationTimeStamp;
    private String submissionTimeStamp;
    private boolean resubmit;
    private int dispatchId;
    private String dispatchStatus;
    /**
     * Null unless the JSON holds a "workflow" object; getFieldMap adds "stage_var" only when this
     * is set.
     */
    private Workflow workflow;
    // The definition text as the server sent it; not part of a saved instance.
    private transient String formDef;

    /**
     * The workflow a dispatched form is in: the stages passed so far and the current one, which
     * rules read as the field "stage_var".
     */
    public static class Workflow {
        private String currentStage;
        private ArrayList<String> stages;

        public Workflow(JSONObject json) {
            // isNull is true both for a missing key and for JSON null, so either case leaves
            // currentStage as Java null instead of reaching optString.
            currentStage = json.isNull("currentStage") ? null : json.optString("currentStage");
            stages = stringList(json.optJSONArray("stages"));
        }

        public String getCurrentStage() {
            return currentStage;
        }

        public ArrayList<String> getStages() {
            return stages;
        }

        public void setStages(ArrayList<String> stages) {
            this.stages = stages;
        }
    }

    public Form(JSONObject json) {
        formId = json.optInt("formId");
        // Falls back on an empty string, unlike the nullable strings below, so a form JSON with no
        // name still gives a non-null getFieldName.
        formName = json.optString("formName", "");
        version = json.optInt("version");
        // Same isNull pattern as in Workflow: an absent or JSON-null thumbnail, submission id,
        // mask value, time stamp or dispatch status stays Java null.
        formThumbnail = json.isNull("formThumbnail") ? null : json.optString("formThumbnail");
        // objectList builds one Page per array element. Its null result is replaced by an empty
        // list, so page is never null and allSections and getSection can loop over it without a
        // check.
        ArrayList<Page> pages = objectList(json.optJSONArray("page"), Page::new);
        page = pages != null ? pages : new ArrayList<Page>();
        submissionId = json.isNull("submissionId") ? null : json.optString("submissionId");
        displayMaskValue = json.isNull("displayMaskValue") ? null : json.optString("displayMaskValue");
        creationTimeStamp = json.isNull("creationTimeStamp") ? null : json.optString("creationTimeStamp");
        submissionTimeStamp = json.isNull("submissionTimeStamp") ? null : json.optString("submissionTimeStamp");
        resubmit = json.optBoolean("resubmit");
        dispatchId = json.optInt("dispatchId");
        dispatchStatus = json.isNull("dispatchStatus") ? null : json.optString("dispatchStatus");
        if (json.optJSONObject("workflow") != null) {
            workflow = new Workflow(json.optJSONObject("workflow"));
        }
        // The keys left over are handled by CommonForm.readCommon, which receives the same JSON
        // object.
        readCommon(json);
    }

    @Override
    protected ArrayList<Section> allSections() {
        // A new list on each call, so a caller can add to it without changing the pages;
        // addWithCopies receives each page's section list in page order.
        ArrayList<Section> all = new ArrayList<>();
        for (Page p : page) {
            addWithCopies(all, p.getSection());
        }
        return all;
    }

    /**
     * The sections of all pages as one list, for the form editor. It reads and writes the pages'
     * own lists: add(i, s) puts s in the page of the section before i (so a repeat copy lands
     * after its original), remove(i) takes it from its page.
     */
    @Override
    public List<Section> getSection() {
        // A view, not a copy: an index is mapped to a page by subtracting the sizes of the earlier
        // pages. With pages of 2 and 3 sections, size() is 5, and get(3) skips the first page (3
        // is not below 2), leaves index 1 and returns the second page's section 1. It reads
        // p.getSection() directly rather than through addWithCopies. set is not overridden, so
        // AbstractList rejects it.
        return new AbstractList<Section>() {
            @Override
            public Section get(int index) {
                for (Page p : page) {
                    if (index < p.getSection().size()) {
                        return p.getSection().get(index);
                    }
                    index -= p.getSection().size();
                }
                // Reached when the index is at or past the total size, or when there are no pages.
                throw new IndexOutOfBoundsException();
            }

            @Override
            public int size() {
                int size = 0;
                for (Page p : page) {
                    size += p.getSection().size();
                }
                return size;
            }

            @Override
            public void add(int index, Section section) {
                for (Page p : page) {
                    // Using <= lets an index equal to a page's size append at the end of that page
                    // instead of the start of the next. With sizes 2 and 3, add(2, s) makes s the
                    // first page's third section, add(5, s) appends to the last page and add(6, s)
                    // throws.
                    if (index <= p.getSection().size()) {
                        p.getSection().add(index, section);
                        return;
                    }
                    index -= p.getSection().size();
                }
                throw new IndexOutOfBoundsException();
            }

            @Override
            public Section remove(int index) {
                for (Page p : page) {
                    if (index < p.getSection().size()) {
                        return p.getSection().remove(index);
                    }
                    index -= p.getSection().size();
                }
                throw new IndexOutOfBoundsException();
            }
        };
    }

    @Override
    public String getFieldName() {
        return formName;
    }

    /**
     * Adds the field "stage_var" holding the workflow's current stage.
     */
    @Override
    public LinkedHashMap<String, Field> getFieldMap() {
        LinkedHashMap<String, Field> map = super.getFieldMap();
        // Only the map that super returns is changed. An existing "stage_var" entry is kept as it
        // is, and without a workflow nothing is added.
        if (workflow != null && !map.containsKey("stage_var")) {
            Field stage = valueField("stage_var", "StageVariable", null);
            stage.setValue(workflow.getCurrentStage());
            map.put("stage_var", stage);
        }
        return map;
    }

    /**
     * Case-insensitive search of all pages, copies included. Null when not found.
     */
    public Field getField(String fieldKey) {
        // A null key matches nothing instead of failing on trim.
        if (fieldKey == null) {
            return null;
        }
        for (Section section : allSections()) {
            for (Field field : section.getField()) {
                // Both sides are trimmed and compared ignoring case, so " Qty " finds "qty". When
                // keys repeat, such as in a section and its copy, the first match in allSections
                // order wins.
                if (field.getFieldKey().trim().equalsIgnoreCase(fieldKey.trim())) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * A field of the subform page being edited (GlobalState's current subform index) of the
     * subform picker parentFieldKey. Null when there is no such page or field.
     */
    public Field getSubFormField(String parentFieldKey, String fieldKey) {
        Field parent = getField(parentFieldKey);
        if (parent == null || fieldKey == null) {
            return null;
        }
        // The page comes from GlobalState's current subform index, so the result depends on which
        // subform page is being edited; when getSubformPage gives null, the search ends with null.
        SubForm subForm = parent.getSubformPage(GlobalState.getInstance().getCurrentSubformIndex());
        if (subForm != null) {
            for (Section section : subForm.allSections()) {
                for (Field field : section.getField()) {
                    if (field.getFieldKey().trim().equalsIgnoreCase(fieldKey.trim())) {
                        return field;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Keys referenced as $key$ or #$key$ in the field's rule script, in order, once each.
     */
    public static ArrayList<String> getFieldsConnectedToRule(Field field) {
        return tokens(field.getRuleScript());
    }

    /**
     * Keys referenced as $key$ or #$key$ in the field's calculation formula.
     */
    public static ArrayList<String> getFieldsConnectedToCalculatedField(Field field) {
        return tokens(field.getCalculationFormula());
    }

    private static ArrayList<String> tokens(String script) {
        ArrayList<String> keys = new ArrayList<>();
        if (script != null) {
            // A null script gives an empty list. find() walks the matches left to right, so keys
            // keep the order in which they first appear: "$a$ + $b$ * $a$" gives [a, b].
            Matcher matcher = FIELD_TOKEN.matcher(script);
            while (matcher.find()) {
                String key = matcher.group(1);
                // contains is case-sensitive, so "$Qty$" and "$qty$" are both kept, while
                // "subFormInstanceItemNumber" in any letter case is dropped.
                if (!keys.contains(key) && !key.equalsIgnoreCase("subFormInstanceItemNumber")) {
                    keys.add(key);
                }
            }
        }
        return keys;
    }

    /**
     * The field's value as a number: 0 when blank or not numeric.
     */
    public static double getSingleLineValue(Field field) {
        // A Number converts directly. A String is trimmed and parsed, so " 12.5 " gives 12.5 and
        // "1e3" gives 1000.0, while "abc" or "" throws NumberFormatException and gives 0. A null
        // value or any other type, such as a list, also gives 0.
        Object value = field.getValue();
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException ex) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * The directory of this instance's media: internal storage / submission id.
     */
    public String mediaDirectory() {
        return Utilities.getInternalStorageDirectory() + "/" + submissionId;
    }

    private static boolean isMediaType(FieldType type) {
        // Seven types count as media, and a null type gives false; formMediaFiles and
        // clearFormMediaFiles share this test.
        return type == FieldType.PHOTO_PICKER || type == FieldType.MULTI_PHOTO_PICKER
                || type == FieldType.SIGNATURE_CAPTURE || type == FieldType.AUDIO_PICKER
                || type == FieldType.VIDEO_PICKER || type == FieldType.DOCUMENT_VIEWER
                || type == FieldType.INLINE_PHOTO;
    }

    /**
     * Every field of the form and of its subform pages.
     */
    private ArrayList<Field> allFields() {
        ArrayList<Field> fields = new ArrayList<>();
        for (Section section : allSections()) {
            for (Field field : section.getField()) {
                fields.add(field);
                // Subform pages are opened one level deep. The picker itself is listed first, then
                // every field of its pages; a picker found inside a page is listed, but its own
                // pages are not opened.
                if (field.getFieldType() == FieldType.SUB_FORM_PICKER && field.getSubformPages() != null) {
                    for (SubForm subForm : field.getSubformPages()) {
                        for (Section s : subForm.allSections()) {
                            fields.addAll(s.getField());
                        }
                    }
                }
            }
        }
        return fields;
    }

    /**
     * The media file names the form's values name (photos, signatures, audio, video, documents,
     * inline photos), subform pages included.
     */
    public ArrayList<String> formMediaFiles() {
        ArrayList<String> files = new ArrayList<>();
        for (Field field : allFields()) {
            if (isMediaType(field.getFieldType())) {
                // Names come only from the value, not from the field type's default; duplicates
                // are kept.
                addMediaNames(files, field.getValue());
            }
        }
        return files;
    }

    /**
     * Signature files and their thumbnails.
     */
    public ArrayList<String> formSignatureMediaFiles() {
        ArrayList<String> files = new ArrayList<>();
        for (Field field : allFields()) {
            // Unlike addMediaNames, this does not trim, so a name made only of spaces still
            // counts. Each value adds two names, e.g. "sig1.png" and "thumb_sig1.png".
            if (field.getFieldType() == FieldType.SIGNATURE_CAPTURE && field.getValue() instanceof String
                    && ((String) field.getValue()).length() > 0) {
                files.add((String) field.getValue());
                files.add("thumb_" + field.getValue());
            }
        }
        return files;
    }

    private static void addMediaNames(ArrayList<String> files, Object value) {
        // Recursive, so lists are flattened at any depth and a MultiPhoto adds only its photo
        // name. A list holding a MultiPhoto whose photo is "a.jpg", the string "b.jpg" and the
        // number 7 adds "a.jpg" and "b.jpg" and skips 7.
        if (value instanceof String && ((String) value).trim().length() > 0) {
            files.add((String) value);
        } else if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item instanceof MultiPhoto) {
                    addMediaNames(files, ((MultiPhoto) item).getPhoto());
                } else {
                    addMediaNames(files, item);
                }
            }
        }
    }

    public void clearFormMediaFiles() {
        // Walks the same fields and the same type test as formMediaFiles, so afterwards that
        // method finds no names.
        for (Field field : allFields()) {
            if (isMediaType(field.getFieldType())) {
                field.setValue(null);
            }
        }
    }

    public void clearSignatureFormMediaFiles() {
        for (Field field : allFields()) {
            if (field.getFieldType() == FieldType.SIGNATURE_CAPTURE) {
                field.setValue(null);
            }
        }
    }

    /**
     * DocumentViewer and InlinePhoto fields whose default value is a media file to download,
     * subform definitions included.
     */
    public ArrayList<Field> preLoadFields() {
        ArrayList<Field> fields = new ArrayList<>();
        for (Section section : allSections()) {
            for (Field field : section.getField()) {
                // The field itself is always a candidate. When it has a subform definition
                // (getSubForm, not the filled subformPages), every field of that definition is
                // checked too. A default made only of spaces does not count.
                ArrayList<Field> candidates = new ArrayList<>();
                candidates.add(field);
                if (field.getSubForm() != null) {
                    for (Section s : field.getSubForm().allSections()) {
                        candidates.addAll(s.getField());
                    }
                }
                for (Field f : candidates) {
                    if ((f.getFieldType() == FieldType.DOCUMENT_VIEWER || f.getFieldType() == FieldType.INLINE_PHOTO)
                            && f.getDefaultValue() != null && f.getDefaultValue().trim().length() > 0) {
                        fields.add(f);
                    }
                }
            }
        }
        return fields;
    }

    /**
     * The submission sent to the server: the form's identity and time stamps, the device, the
     * alerts of the rules and alert triggers, and "data" with each field's value by key (lists as
     * their values, a subform as one object per page). "hideOnReport" lists the keys that rules
     * hid from the report.
     */
    public JSONObject formValuesToJSONObject(Form form, Activity activity) throws JSONException {
        JSONObject json = new JSONObject();
        // Values are read from the form argument rather than from this object. JSONObject.put with
        // a null value removes the key, so a null submission id, display mask or time stamp is
        // left out.
        json.put("formId", form.formId);
        json.put("formName", form.formName);
        json.put("version", form.version);
        json.put("submissionId", form.submissionId);
        json.put("displayMask", form.renderFormDisplayMask());
        json.put("creationTimeStamp", form.creationTimeStamp);
        json.put("submissionTimeStamp", form.submissionTimeStamp);
        json.put("resubmit", form.resubmit);
        // A dispatch id of 0, the default when the JSON had none, is not sent.
        if (form.dispatchId > 0) {
            json.put("dispatchId", form.dispatchId);
        }
        if (activity != null) {
            // Device info goes through Gson to JSON text and is parsed back into a JSONObject;
            // with a null activity the key is absent.
            json.put("deviceInfo", new JSONObject(new GsonBuilder().create().toJson(LibraryUtils.getDeviceInfo(activity))));
        }
        // Alert triggers run first, with a new empty list, so getAlertResults is read after them;
        // a null alert array is sent as an empty one.
        RuleUtilities.performAllAlertTriggers(form, new ArrayList<Alert>());
        JSONArray alerts = RuleUtilities.generateAlertJson(form.getAlertResults());
        json.put("alerts", alerts != null ? alerts : new JSONArray());
        JSONArray hidden = new JSONArray();
        // sectionValues fills hidden while it walks the fields, subform pages included, so every
        // hidden key ends up in one flat array.
        json.put("data", sectionValues(form.allSections(), hidden));
        json.put("hideOnReport", hidden);
        return json;
    }

    private static JSONObject sectionValues(List<Section> sections, JSONArray hidden) throws JSONException {
        JSONObject data = new JSONObject();
        for (Section section : sections) {
            for (Field field : section.getField()) {
                // A field with no type is left out of both "data" and "hideOnReport".
                if (field.getFieldType() == null) {
                    continue;
                }
                if (field.isHideOnReport()) {
                    hidden.put(field.getFieldKey());
                }
                // A subform picker always gives an array, empty when it has no pages, holding one
                // nested data object per page built by this same method; the same key on two pages
                // therefore does not collide.
                if (field.getFieldType() == FieldType.SUB_FORM_PICKER) {
                    JSONArray pages = new JSONArray();
                    if (field.getSubformPages() != null) {
                        for (SubForm subForm : field.getSubformPages()) {
                            pages.put(sectionValues(subForm.allSections(), hidden));
                        }
                    }
                    data.put(field.getFieldKey(), pages);
                } else if (field.getValue() != null) {
                    data.put(field.getFieldKey(), jsonValue(field.getValue()));
                }
            }
        }
        return data;
    }

    private static Object jsonValue(Object value) throws JSONException {
        // A list becomes an array item by item: a DataSource gives its value, a MultiPhoto gives
        // an object with "photo" and "comment", and any other item goes in unchanged.
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                if (item instanceof DataSource) {
                    array.put(((DataSource) item).getValue());
                } else if (item instanceof MultiPhoto) {
                    JSONObject photo = new JSONObject();
                    photo.put("photo", ((MultiPhoto) item).getPhoto());
                    photo.put("comment", ((MultiPhoto) item).getComment());
                    array.put(photo);
                } else {
                    array.put(item);
                }
            }
            return array;
        }
        // A location is serialized by Gson and parsed back, so its keys are the names Gson gives
        // its fields; any other value is returned for put unchanged.
        if (value instanceof FastFieldLocation) {
            return new JSONObject(new GsonBuilder().create().toJson(value));
        }
        return value;
    }

    public int getFormId() {
        return formId;
    }

    public String getFormName() {
        return formName;
    }

    public int getVersion() {
        return version;
    }

    public String getFormThumbnail() {
        return formThumbnail;
    }

    /**
     * The live list, not a copy, so changes to it show in allSections and getSection.
     */
    public ArrayList<Page> getPage() {
        return page;
    }

    public String getSubmissionId() {
        return submissionId;
    }

    public void setSubmissionId(String submissionId) {
        this.submissionId = submissionId;
    }

    /**
     * The display (reference) mask template, e.g. "Order $qty$".
     */
    public String getDisplayReferenceMask() {
        return displayMask;
    }

    /**
     * The stored value from the saved JSON or from the setter; formValuesToJSONObject sends
     * renderFormDisplayMask() instead of this field.
     */
    public String getDisplayMaskValue() {
        return displayMaskValue;
    }

    public void setDisplayMaskValue(String displayMaskValue) {
        this.displayMaskValue = displayMaskValue;
    }

    public String getCreationTimeStamp() {
        return creationTimeStamp;
    }

    public void setCreationTimeStamp(String creationTimeStamp) {
        this.creationTimeStamp = creationTimeStamp;
    }

    public void setSubmissionTimeStamp(String submissionTimeStamp) {
        this.submissionTimeStamp = submissionTimeStamp;
    }

    public void setResubmit(boolean resubmit) {
        this.resubmit = resubmit;
    }

    public int getDispatchId() {
        return dispatchId;
    }

    public void setDispatchId(int dispatchId) {
        this.dispatchId = dispatchId;
    }

    public String getDispatchStatus() {
        return dispatchStatus;
    }

    public void setDispatchStatus(String dispatchStatus) {
        this.dispatchStatus = dispatchStatus;
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    public String getFormDef() {
        return formDef;
    }

    public void setFormDef(String formDef) {
        this.formDef = formDef;
    }
}
