package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

/**
 * A search field of a remote lookup and the value last sent for it.
 */
public class LookupRemoteFieldData {

    private String fieldKey;
    private String value;

    public LookupRemoteFieldData(JSONObject json) {
        fieldKey = json.optString("fieldKey");
        value = json.optString("value", null);
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
