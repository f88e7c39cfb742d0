package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.variables.VariableConditionBlock;
import com.sydadex.fastfield.variables.VariableFunction;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A form variable of data type numeric, date, alphanumeric or boolean. The initial function gives
 * its first value; the first matching condition block's function gives the final one. The value
 * is kept in a VARIABLE field of the same name in the form's field map.
 */
public class Variable {

    private String name;
    private String dataType;
    private VariableFunction initialFunction;
    private ArrayList<VariableConditionBlock> conditionBlocks;
    private transient boolean executed;

    public Variable(JSONObject json) {
        name = json.optString("name");
        dataType = json.optString("dataType", "alphanumeric");
        JSONObject function = json.optJSONObject("initialFunction");
        if (function != null) {
            initialFunction = new VariableFunction(function);
        }
        ArrayList<VariableConditionBlock> blocks = CommonForm.objectList(json.optJSONArray("conditionBlocks"),
                VariableConditionBlock::new);
        conditionBlocks = blocks != null ? blocks : new ArrayList<VariableConditionBlock>();
    }

    public String getName() {
        return name;
    }

    public String getDataType() {
        return dataType;
    }

    public VariableFunction getInitialFunction() {
        return initialFunction;
    }

    public ArrayList<VariableConditionBlock> getConditionBlocks() {
        return conditionBlocks;
    }

    public boolean isExecuted() {
        return executed;
    }

    public void setExecuted(boolean executed) {
        this.executed = executed;
    }
}
