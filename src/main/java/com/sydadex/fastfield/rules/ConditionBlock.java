package com.sydadex.fastfield.rules;

import com.sydadex.fastfield.fieldmodels.CommonForm;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A block of a form rule: its conditions are matched "all", "any" or "always", and its actions
 * run on the result: {"matchType":"all","conditions":[...],"actions":[...]}.
 */
public class ConditionBlock {

    private String matchType;
    private ArrayList<Condition> conditions;
    private ArrayList<Action> actions;

    public ConditionBlock(JSONObject json) {
        // A missing match type counts as "all"; RuleUtilities needs it non-null.
        matchType = json.optString("matchType", "all");
        conditions = CommonForm.objectList(json.optJSONArray("conditions"), Condition::new);
        actions = CommonForm.objectList(json.optJSONArray("actions"), Action::new);
    }

    public String getMatchType() {
        return matchType;
    }

    public ArrayList<Condition> getConditions() {
        return conditions;
    }

    public ArrayList<Action> getActions() {
        return actions;
    }
}
