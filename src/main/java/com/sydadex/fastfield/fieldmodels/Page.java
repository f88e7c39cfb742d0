package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A page of a form: its name and its sections, repeating copies included.
 */
public class Page {

    private String pageName;
    private ArrayList<Section> section;

    public Page(JSONObject json) {
        pageName = json.optString("pageName", "");
        section = Section.sectionList(json.optJSONArray("section"));
    }

    public String getPageName() {
        return pageName;
    }

    public ArrayList<Section> getSection() {
        return section;
    }
}
