package com.sydadex.fastfield.variables;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A variable function and its parameters: {"functionType":"AddNumbers","parameters":[...]}.
 */
public class VariableFunction {

    private String functionType;
    private ArrayList<VariableParameter> parameters;

    public VariableFunction(JSONObject json) {
        functionType = json.optString("functionType", "");
        parameters = new ArrayList<>();
        JSONArray array = json.optJSONArray("parameters");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj != null) {
                    parameters.add(new VariableParameter(obj));
                }
            }
        }
    }

    public String getFunctionType() {
        return functionType;
    }

    public ArrayList<VariableParameter> getParameters() {
        return parameters;
    }
}
