package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

/**
 * A global list definition, from JSON {"listId" (or "id"), "name", "path"}; path is the CSV file
 * of its values (name,value,filter,number per line).
 */
public class GlobalListData {

    private String listId;
    private String listName;
    private String path;

    public GlobalListData(JSONObject listObj) {
        listId = listObj.optString("listId", listObj.optString("id"));
        listName = listObj.optString("name");
        path = listObj.optString("path");
    }

    public String getListId() {
        return listId;
    }

    public String getListName() {
        return listName;
    }

    public String getPath() {
        return path;
    }
}
