package com.sydadex.fastfield.rules;

import com.sydadex.fastfield.fieldmodels.CommonForm;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A test of one field: {"key":"qty","evalType":"gt","values":["10"]}. The eval types are those of
 * RuleUtilities (eq, ne, lt, le, gt, ge, in, nin, one, all, none, notnull and the v-prefixed ones
 * that compare with the field named in values[0]).
 */
public class Condition {

    private String key;
    private String evalType;
    private ArrayList<String> values;

    public Condition(String key, String evalType, ArrayList<String> values) {
        this.key = key;
        this.evalType = evalType;
        this.values = values;
    }

    public Condition(JSONObject json) {
        key = json.optString("key", null);
        evalType = json.optString("evalType", null);
        values = CommonForm.stringList(json.optJSONArray("values"));
    }

    public String getKey() {
        return key;
    }

    public String getEvalType() {
        return evalType;
    }

    public ArrayList<String> getValues() {
        return values;
    }
}
