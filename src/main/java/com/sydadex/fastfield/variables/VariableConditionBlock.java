package com.sydadex.fastfield.variables;

import com.sydadex.fastfield.fieldmodels.CommonForm;
import com.sydadex.fastfield.rules.Condition;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A block of a variable: when its conditions match (or always), its function gives the value:
 * {"matchType":"any","conditions":[...],"conditionFunction":{...}}.
 */
public class VariableConditionBlock {

    private String matchType;
    private ArrayList<Condition> conditions;
    private VariableFunction conditionFunction;

    public VariableConditionBlock(JSONObject json) {
        matchType = json.optString("matchType", "all");
        // Never null: the block's conditions are iterated.
        conditions = CommonForm.objectList(json.optJSONArray("conditions"), Condition::new);
        if (conditions == null) {
            conditions = new ArrayList<>();
        }
        JSONObject function = json.optJSONObject("conditionFunction");
        if (function != null) {
            conditionFunction = new VariableFunction(function);
        }
    }

    public String getMatchType() {
        return matchType;
    }

    public ArrayList<Condition> getConditions() {
        return conditions;
    }

    public VariableFunction getConditionFunction() {
        return conditionFunction;
    }
}
