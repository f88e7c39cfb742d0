/*
 * Holds one pairing of a field with a lookup list column, read once from JSON and only read back
 * afterwards.
 */
package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

/**
 * Pairs a field with a lookup list column: {"fieldKey":"site","columnName":"SiteCode"}.
 */
public class LookupFieldData {

    private String fieldKey;
    private String columnName;

    public LookupFieldData(JSONObject json) {
        // optString without a default gives an empty string, never null, when a key is missing.
        fieldKey = json.optString("fieldKey");
        columnName = json.optString("columnName");
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getColumnName() {
        return columnName;
    }
}
