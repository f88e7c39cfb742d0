package com.sydadex.fastfield.fieldmodels;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A lookup list with its data, from JSON
 * {"listId" (or "id"), "name", "columns": ["Col1", ...], "data": [{"Col1": "v", ...}, ...]}.
 * Each row is kept as its values in column order ("" for a missing value).
 */
public class LookupData {

    private String listId;
    private String name;
    private ArrayList<String> columns = new ArrayList<>();
    private ArrayList<ArrayList<String>> rows = new ArrayList<>();

    public LookupData(JSONObject lookupObj) {
        listId = lookupObj.optString("listId", lookupObj.optString("id"));
        name = lookupObj.optString("name");
        JSONArray cols = lookupObj.optJSONArray("columns");
        if (cols != null) {
            for (int i = 0; i < cols.length(); i++)
                columns.add(cols.optString(i));
        }
        JSONArray data = lookupObj.optJSONArray("data");
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject rowObj = data.optJSONObject(i);
                if (rowObj == null)
                    continue;
                ArrayList<String> row = new ArrayList<>();
                for (String col : columns)
                    row.add(rowObj.optString(col));
                rows.add(row);
            }
        }
    }

    public String getListId() {
        return listId;
    }

    public String getName() {
        return name;
    }

    public ArrayList<String> getColumns() {
        return columns;
    }

    public ArrayList<ArrayList<String>> getRows() {
        return rows;
    }
}
