package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

/**
 * An alert raised by a trigger or form rule: {"code":"T1","description":"Temp high",
 * "alertType":"warning"}. Equal content means the same alert, so a form keeps it once.
 */
public class Alert {

    private String code;
    private String description;
    private String alertType;

    public Alert(JSONObject json) {
        code = json.optString("code");
        description = json.optString("description");
        alertType = json.optString("alertType");
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getAlertType() {
        return alertType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Alert)) {
            return false;
        }
        Alert other = (Alert) o;
        return String.valueOf(code).equals(String.valueOf(other.code))
                && String.valueOf(description).equals(String.valueOf(other.description))
                && String.valueOf(alertType).equals(String.valueOf(other.alertType));
    }

    @Override
    public int hashCode() {
        return (code + "|" + description + "|" + alertType).hashCode();
    }
}
