/*
 * Reads one parameter object from JSON into five strings, each with a default: type "constant",
 * value empty and each score "0". No getter can return null as a result. The scores stay strings,
 * and the caller parses them.
 */
package com.sydadex.fastfield.variables;

import org.json.JSONObject;

/**
 * A function parameter: a field or variable name, or a constant. The scores are used by
 * YesNoNAScore: {"type":"field","value":"q1","yesScore":"2","noScore":"0","naScore":"1"}.
 */
public class VariableParameter {

    private String type;
    private String value;
    private String yesScore;
    private String noScore;
    private String naScore;

    public VariableParameter(JSONObject json) {
        type = json.optString("type", "constant");
        value = json.optString("value", "");
        // Each score falls back on its own, so a parameter that gives only yesScore still has "0"
        // for no and NA.
        yesScore = json.optString("yesScore", "0");
        noScore = json.optString("noScore", "0");
        naScore = json.optString("naScore", "0");
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getYesScore() {
        return yesScore;
    }

    public String getNoScore() {
        return noScore;
    }

    public String getNaScore() {
        return naScore;
    }
}
