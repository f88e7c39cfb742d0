/*
 * Holds one library's id and name, parsed from JSON or set through setters, plus the list of its
 * forms, which both constructors leave null until setForms is called.
 */
package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A library (group of forms), from JSON {"id", "name"}. Its forms are loaded when it is expanded.
 */
public class LibraryGroup {

    private int libraryId;
    private String name;
    private ArrayList<FormSimple> forms;

    public LibraryGroup() {
    }

    /**
     * optInt and optString give 0 and an empty string when "id" or "name" is missing.
     */
    public LibraryGroup(JSONObject groupObj) {
        libraryId = groupObj.optInt("id");
        name = groupObj.optString("name");
    }

    public int getLibraryId() {
        return libraryId;
    }

    public void setLibraryId(int libraryId) {
        this.libraryId = libraryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<FormSimple> getForms() {
        return forms;
    }

    public void setForms(ArrayList<FormSimple> forms) {
        this.forms = forms;
    }
}
