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

    public GlobalListData() {
    }

    public GlobalListData(JSONObject listObj) {
        listId = listObj.optString("listId", listObj.optString("id"));
        listName = listObj.optString("name");
        path = listObj.optString("path");
    }

    public String getListId() {
        return listId;
    }

    public void setListId(String listId) {
        this.listId = listId;
    }

    public String getListName() {
        return listName;
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
