package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts a field on the summary screen when its value meets the condition (a Condition eval type
 * such as "eq"), with the values of the include fields:
 * {"condition":"eq","values":["Fail"],"includeFields":["fail_notes"]}.
 */
public class SummaryTrigger {

    private String condition;
    private ArrayList<String> values;
    private List<String> includeFields;

    public SummaryTrigger(JSONObject json) {
        condition = json.optString("condition", "eq");
        values = CommonForm.stringList(json.optJSONArray("values"));
        includeFields = CommonForm.stringList(json.optJSONArray("includeFields"));
    }

    public String getCondition() {
        return condition;
    }

    public ArrayList<String> getValues() {
        return values;
    }

    public List<String> getIncludeFields() {
        return includeFields;
    }
}
