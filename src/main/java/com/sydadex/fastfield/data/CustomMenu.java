/*
 * Holds one custom menu entry, read once from a JSON object in the constructor and exposed through
 * getters only. Missing keys do not throw: optInt gives 0 and optString gives an empty string, so
 * an entry without formId reads as 0 and one without url reads as empty.
 */
package com.sydadex.fastfield.data;

import org.json.JSONObject;

/**
 * An account's own main-menu entry, from JSON
 * {"menuIndex" (10 and up), "menuName", "menuType" ("form" or "url"), "formId", "url"}.
 */
public class CustomMenu {

    private int menuIndex;
    private String menuName;
    private String menuType;
    private int formId;
    private String url;

    public CustomMenu(JSONObject menuObj) {
        menuIndex = menuObj.optInt("menuIndex");
        menuName = menuObj.optString("menuName");
        menuType = menuObj.optString("menuType");
        formId = menuObj.optInt("formId");
        url = menuObj.optString("url");
    }

    public int getMenuIndex() {
        return menuIndex;
    }

    public String getMenuName() {
        return menuName;
    }

    public String getMenuType() {
        return menuType;
    }

    public int getFormId() {
        return formId;
    }

    public String getUrl() {
        return url;
    }
}
