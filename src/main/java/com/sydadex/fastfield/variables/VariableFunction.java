/*
 * Turns one function object from JSON into a function type name and a list of VariableParameter
 * objects, one built from each element of "parameters". A missing type becomes an empty string.
 */
package com.sydadex.fastfield.variables;

import com.sydadex.fastfield.fieldmodels.CommonForm;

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
        ArrayList<VariableParameter> list = CommonForm.objectList(json.optJSONArray("parameters"), VariableParameter::new);
        // When objectList gives null, an empty list is used instead, so getParameters never
        // returns null and callers can loop without a check.
        parameters = list != null ? list : new ArrayList<VariableParameter>();
    }

    public String getFunctionType() {
        return functionType;
    }

    public ArrayList<VariableParameter> getParameters() {
        return parameters;
    }
}
