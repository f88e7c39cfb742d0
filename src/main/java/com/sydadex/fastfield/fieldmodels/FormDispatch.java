/*
 * Holds one dispatch record parsed from a server JSON object: the form's identity and version,
 * plus the dispatch's own id, title, message, due date, location, priority and project. The JSON
 * constructor fills fields with lenient opt readers, so missing keys give defaults rather than
 * errors, and only a malformed location is logged. formDef and formThumbnailFileName are never
 * read from JSON and are set only through their setters. The getters marked @Override provide the
 * FormsListItem view that FormSimple also implements.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.enums.Priority;
import com.sydadex.fastfield.model.FormsListItem;
import com.sydadex.fastfield.model.Location;
import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class FormDispatch implements FormsListItem {

    private static final String TAG = "FormDispatch";

    private int accountId;
    private int formId;
    private String updatedAt;
    private int version;
    private String formName;
    private Form formDef;
    private int dispatchId;
    private String dispatchMessage;
    private String referenceId;
    private String displayMask;
    private String dueDate;
    private Location location;
    private Priority priority;
    private String project;

    private String formThumbnailFileName;
    private String dispatchTitle;

    public FormDispatch() {
    }

    public FormDispatch(JSONObject dispatchObj) {

        // optInt and optString return default values for a missing or unconvertible entry, so even
        // an empty object builds.
        accountId = dispatchObj.optInt("accountId");
        formId = dispatchObj.optInt("formId");
        updatedAt = dispatchObj.optString("updatedAt");
        version = dispatchObj.optInt("version");
        formName = dispatchObj.optString("formName");
        // The JSON key "id" is the dispatch's id, not the form's, which comes from "formId".
        // Likewise, "name" feeds dispatchTitle while the form's name comes from "formName".
        dispatchId = dispatchObj.optInt("id");
        referenceId = dispatchObj.optString("referenceId");
        dispatchMessage = dispatchObj.optString("message");
        dispatchTitle = dispatchObj.optString("name");
        displayMask = dispatchObj.optString("displayMask");
        dueDate = dispatchObj.optString("dueDate");
        // Parsed only when the key exists; a value that is not an object makes getJSONObject
        // throw, which is logged and leaves location null.
        if (dispatchObj.has("location")) {
            try {
                location = new Location(dispatchObj.getJSONObject("location"));
            } catch (JSONException ex) {
                Utilities.logError(TAG, String.format("FormDispatch Error parsing location: %s", ex.getMessage()));
            }
        }
        // Any text that matches none of the four Priority names, such as "Urgent", leaves priority
        // null, the same as an absent key.
        if (dispatchObj.has("priority")) {
            priority = Priority.get(dispatchObj.optString("priority"));
        }
        project = dispatchObj.optString("project");
    }

    /**
     * Returns the stored int widened to a double.
     */
    public double getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public int getFormId() {
        return formId;
    }

    public void setFormId(int formId) {
        this.formId = formId;
    }

    @Override
    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public Form getFormDef() {
        return formDef;
    }

    public void setFormDef(Form formDef) {
        this.formDef = formDef;
    }

    public int getDispatchId() {
        return dispatchId;
    }

    public void setDispatchId(int dispatchId) {
        this.dispatchId = dispatchId;
    }

    public String getDispatchMessage() {
        return dispatchMessage;
    }

    public void setDispatchMessage(String dispatchMessage) {
        this.dispatchMessage = dispatchMessage;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getDisplayMask() {
        return displayMask;
    }

    public void setDisplayMask(String displayMask) {
        this.displayMask = displayMask;
    }

    @Override
    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    @Override
    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    /**
     * Always null, because the JSON constructor reads no creation time for a dispatch.
     */
    @Override
    public String getCreatedAt() {
        return null;
    }

    public String getFormThumbnailFileName() {
        return formThumbnailFileName;
    }

    public void setFormThumbnailFileName(String formThumbnailFileName) {
        this.formThumbnailFileName = formThumbnailFileName;
    }

    public String getDispatchTitle() {
        return dispatchTitle;
    }

    public void setDispatchTitle(String dispatchTitle) {
        this.dispatchTitle = dispatchTitle;
    }

}
