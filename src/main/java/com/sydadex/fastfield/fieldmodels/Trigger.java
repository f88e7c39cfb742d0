package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A field trigger: when the field's value meets the condition (equals, notequals, containsany,
 * containsall, notcontains) against the values, the action runs on the target keys, otherwise the
 * else-action. The action "addalert" raises actionAlerts instead.
 */
public class Trigger {

    private String condition;
    private ArrayList<String> values;
    private String action;
    private String elseAction;
    private ArrayList<String> targetKeys;
    private List<Alert> actionAlerts;

    public Trigger(JSONObject json) {
        condition = json.optString("condition", "equals");
        values = CommonForm.stringList(json.optJSONArray("values"));
        action = json.optString("action", "");
        elseAction = json.optString("elseAction", null);
        targetKeys = CommonForm.stringList(json.optJSONArray("targetKeys"));
        if (targetKeys == null) {
            targetKeys = new ArrayList<>();
        }
        actionAlerts = CommonForm.objectList(json.optJSONArray("actionAlerts"), Alert::new);
        if (actionAlerts == null) {
            actionAlerts = new ArrayList<>();
        }
    }

    public String getCondition() {
        return condition;
    }

    public ArrayList<String> getValues() {
        return values;
    }

    public String getAction() {
        return action;
    }

    public String getElseAction() {
        return elseAction;
    }

    public ArrayList<String> getTargetKeys() {
        return targetKeys;
    }

    public List<Alert> getActionAlerts() {
        return actionAlerts;
    }
}
