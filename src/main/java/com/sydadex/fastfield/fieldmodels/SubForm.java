package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.enums.FieldType;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A subform: the definition held by a subform picker field, and each page (item) filled in from
 * it. It has sections only, plus its own rules, variables and lookups.
 */
public class SubForm extends CommonForm {

    private int formId;
    private String formName;
    // The subform picker field this subform belongs to.
    private String fieldKey;
    private String fieldName;
    private ArrayList<Section> section;

    public SubForm(JSONObject json) {
        formId = json.optInt("formId");
        formName = json.optString("formName", "");
        fieldKey = json.optString("fieldKey", null);
        fieldName = json.optString("fieldName", null);
        section = Section.sectionList(json.optJSONArray("section"));
        readCommon(json);
    }

    @Override
    protected ArrayList<Section> allSections() {
        ArrayList<Section> all = new ArrayList<>();
        addWithCopies(all, section);
        return all;
    }

    /**
     * Clears the photo, signature, audio and video values of a copied page.
     */
    public static void fixMediaFields(SubForm subForm) {
        for (Section s : subForm.allSections()) {
            for (Field field : s.getField()) {
                FieldType type = field.getFieldType();
                if (type == FieldType.PHOTO_PICKER || type == FieldType.MULTI_PHOTO_PICKER
                        || type == FieldType.SIGNATURE_CAPTURE || type == FieldType.AUDIO_PICKER
                        || type == FieldType.VIDEO_PICKER) {
                    field.setValue(null);
                }
            }
        }
    }

    public int getFormId() {
        return formId;
    }

    public String getFormName() {
        return formName;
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

    public ArrayList<Section> getSection() {
        return section;
    }

    public void setSection(ArrayList<Section> section) {
        this.section = section;
    }
}
