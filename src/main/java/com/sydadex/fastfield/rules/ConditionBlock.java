package com.sydadex.fastfield.rules;

import org.json.JSONArray;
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
        conditions = conditionList(json.optJSONArray("conditions"));
        actions = actionList(json.optJSONArray("actions"));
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

    /**
     * Null stays null; non-object entries are skipped.
     */
    public static ArrayList<Condition> conditionList(JSONArray array) {
        if (array == null) {
            return null;
        }
        ArrayList<Condition> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) {
                list.add(new Condition(obj));
            }
        }
        return list;
    }

    public static ArrayList<Action> actionList(JSONArray array) {
        if (array == null) {
            return null;
        }
        ArrayList<Action> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) {
                list.add(new Action(obj));
            }
        }
        return list;
    }
}
