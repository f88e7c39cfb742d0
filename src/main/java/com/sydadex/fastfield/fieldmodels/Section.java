package com.sydadex.fastfield.fieldmodels;

import android.graphics.Color;
import android.view.View;

import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fields.FieldRefreshListener;
import com.sydadex.fastfield.utility.AlertColor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A section of a page or subform. A repeatable section can be copied up to maxSections times in
 * all (the original counts as one). A copy's key and field keys carry the suffix "_n" (appended),
 * where n is the original's section counter; the copy names the original in parentSectionKey and
 * sits in the same section list right after the original and the earlier copies. The links from
 * an original to its copies (repeatingSections, subSectionKeys, parent) are rebuilt from that list
 * and are not written to JSON.
 */
public class Section {

    private String sectionKey;
    private String sectionHeader;
    private ArrayList<Field> field;
    private boolean hidden;
    private boolean repeatable;
    private int maxSections;
    private int sectionCounter;
    private String appended;
    private String parentSectionKey;

    private transient ArrayList<Section> repeatingSections;
    private transient ArrayList<String> subSectionKeys = new ArrayList<>();
    private transient Section parent;

    public Section() {
        field = new ArrayList<>();
        appended = "";
    }

    public Section(JSONObject json) {
        sectionKey = json.optString("sectionKey", "");
        sectionHeader = json.optString("sectionHeader", "");
        hidden = json.optBoolean("hidden");
        repeatable = json.optBoolean("repeatable");
        maxSections = json.optInt("maxSections", 10);
        sectionCounter = json.optInt("sectionCounter", 1);
        appended = json.optString("appended", "");
        parentSectionKey = json.isNull("parentSectionKey") ? null : json.optString("parentSectionKey");
        ArrayList<Field> fields = CommonForm.objectList(json.optJSONArray("field"), Field::new);
        field = fields != null ? fields : new ArrayList<Field>();
    }

    /**
     * Parses a section list and links each copy to its original.
     */
    public static ArrayList<Section> sectionList(JSONArray array) {
        ArrayList<Section> sections = CommonForm.objectList(array, Section::new);
        if (sections == null) {
            sections = new ArrayList<>();
        }
        LinkedHashMap<String, Section> originals = new LinkedHashMap<>();
        for (Section section : sections) {
            if (section.parentSectionKey == null || section.parentSectionKey.length() == 0) {
                originals.put(section.sectionKey, section);
            }
        }
        for (Section section : sections) {
            Section original = section.parentSectionKey == null ? null : originals.get(section.parentSectionKey);
            if (original != null) {
                original.addChild(section);
            }
        }
        return sections;
    }

    /**
     * A deep copy of the original src, numbered by src's section counter: "site" with counter 2
     * gives key "site_2", and field "qty" becomes "qty_2". References inside the section (trigger
     * targets, filter keys and $key$ tokens of rules and calculations) follow the new keys. Values
     * are copied only when copyValues is set. fromOriginal tells whether the add came from the
     * original's header or from a copy's; the copy is made from src either way.
     */
    public static Section copySection(Section src, boolean copyValues, boolean fromOriginal) {
        Section copy = new Section();
        copy.sectionHeader = src.sectionHeader;
        copy.repeatable = src.repeatable;
        copy.maxSections = src.maxSections;
        copy.hidden = src.hidden;
        copy.sectionCounter = src.sectionCounter;
        copy.appended = "_" + src.sectionCounter;
        copy.sectionKey = src.sectionKey + copy.appended;
        copy.parentSectionKey = src.sectionKey;
        copy.parent = src;

        for (Field srcField : src.field) {
            Field newField = Field.copy(srcField);
            if (newField == null) {
                continue;
            }
            newField.setFieldKey(srcField.getFieldKey() + copy.appended);
            newField.setParentFieldKey(srcField.getFieldKey());
            if (!copyValues) {
                newField.setValue(null);
            }
            if (newField.getTriggers() != null) {
                for (Trigger trigger : newField.getTriggers()) {
                    ArrayList<String> targets = trigger.getTargetKeys();
                    for (int i = 0; i < targets.size(); i++) {
                        if (src.fieldInSection(targets.get(i))) {
                            targets.set(i, targets.get(i) + copy.appended);
                        }
                    }
                }
            }
            if (newField.getFieldFilterKey() != null && src.fieldInSection(newField.getFieldFilterKey())) {
                newField.setFieldFilterKey(newField.getFieldFilterKey() + copy.appended);
            }
            for (Field other : src.field) {
                String token = "$" + other.getFieldKey() + "$";
                String newToken = "$" + other.getFieldKey() + copy.appended + "$";
                if (newField.getRuleScript() != null) {
                    newField.setRuleScript(newField.getRuleScript().replace(token, newToken));
                }
                if (newField.getCalculationFormula() != null) {
                    newField.setCalculationFormula(newField.getCalculationFormula().replace(token, newToken));
                }
            }
            copy.field.add(newField);
        }
        return copy;
    }

    /**
     * Adds a copy to this original's copies and their keys.
     */
    public void addChild(Section child) {
        if (repeatingSections == null) {
            repeatingSections = new ArrayList<>();
        }
        repeatingSections.add(child);
        subSectionKeys.add(child.getSectionKey());
        child.parent = this;
    }

    /**
     * Index of a copy among this section's copies, -1 when it is not one.
     */
    public int getPosition(String key) {
        if (repeatingSections != null) {
            for (int i = 0; i < repeatingSections.size(); i++) {
                if (repeatingSections.get(i).getSectionKey().equals(key)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Replaces a field with the same key, or appends it.
     */
    public void addField(Field newField) {
        for (int i = 0; i < field.size(); i++) {
            if (field.get(i).getFieldKey().equals(newField.getFieldKey())) {
                field.set(i, newField);
                return;
            }
        }
        field.add(newField);
    }

    /**
     * True for a field of this section by its own key or, in a copy, by its base key.
     */
    public boolean fieldInSection(String key) {
        if (key == null) {
            return false;
        }
        for (Field f : field) {
            if (key.equalsIgnoreCase(f.getFieldKey()) || key.equalsIgnoreCase(f.getParentFieldKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The fields that get a view: all but subform pickers and variables without a default value.
     */
    public List<Field> getVisualFields() {
        List<Field> visual = new ArrayList<>();
        for (Field f : field) {
            if (f.getFieldType() == FieldType.SUB_FORM_PICKER) {
                continue;
            }
            if (f.getFieldType() == FieldType.VARIABLE
                    && (f.getDefaultValue() == null || f.getDefaultValue().trim().length() == 0)) {
                continue;
            }
            visual.add(f);
        }
        return visual;
    }

    /**
     * Colours the section's fields (model and shown views) and its header view. NONE restores the
     * default colours.
     */
    public void setColor(AlertColor color, LinkedHashMap<String, View> formFieldViews) {
        for (Field f : field) {
            f.setBgColor(color.getBgColor());
            f.setFontColor(color.getFontColor());
            View view = formFieldViews != null ? formFieldViews.get(f.getFieldKey()) : null;
            if (view instanceof FieldRefreshListener) {
                ((FieldRefreshListener) view).render(f);
            }
        }
        View header = formFieldViews != null ? formFieldViews.get(sectionKey) : null;
        if (header != null) {
            header.setBackgroundColor(color.getBgColor().length() == 0 ? Color.TRANSPARENT : Color.parseColor(color.getBgColor()));
        }
    }

    public void incrementSectionCount() {
        sectionCounter++;
    }

    public ArrayList<Field> getField() {
        return field;
    }

    public String getSectionKey() {
        return sectionKey;
    }

    public void setSectionKey(String sectionKey) {
        this.sectionKey = sectionKey;
    }

    public String getSectionHeader() {
        return sectionHeader;
    }

    public void setSectionHeader(String sectionHeader) {
        this.sectionHeader = sectionHeader;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isRepeatable() {
        return repeatable;
    }

    public int getMaxSections() {
        return maxSections;
    }

    public int getSectionCounter() {
        return sectionCounter;
    }

    public void setSectionCounter(int sectionCounter) {
        this.sectionCounter = sectionCounter;
    }

    public String getAppended() {
        return appended;
    }

    public String getParentSectionKey() {
        return parentSectionKey;
    }

    public Section getParent() {
        return parent;
    }

    public ArrayList<Section> getRepeatingSections() {
        return repeatingSections;
    }

    public void setRepeatingSections(ArrayList<Section> repeatingSections) {
        this.repeatingSections = repeatingSections;
    }

    public ArrayList<String> getSubSectionKeys() {
        return subSectionKeys;
    }
}
