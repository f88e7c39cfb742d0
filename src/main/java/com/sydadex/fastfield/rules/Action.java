package com.sydadex.fastfield.rules;

import com.sydadex.fastfield.fieldmodels.Alert;
import com.sydadex.fastfield.fieldmodels.CommonForm;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * An action of a form rule applied to field or section keys, with the alerts it raises:
 * {"action":"showelsehide","targetKeys":["approver"],"alerts":[...]}.
 */
public class Action {

    private String action;
    private ArrayList<String> targetKeys;
    private ArrayList<Alert> alerts;

    public Action(JSONObject json) {
        action = json.optString("action", "");
        targetKeys = CommonForm.stringList(json.optJSONArray("targetKeys"));
        alerts = CommonForm.objectList(json.optJSONArray("alerts"), Alert::new);
    }

    public String getAction() {
        return action;
    }

    public ArrayList<String> getTargetKeys() {
        return targetKeys;
    }

    public ArrayList<Alert> getAlerts() {
        return alerts;
    }
}
