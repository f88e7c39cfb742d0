/*
 * Holds one form entry parsed from a server JSON object: identity, version, status, sub-form and
 * preview flags, thumbnail file name, and the same list attributes as FormDispatch (due date,
 * location, priority, project, creation and update times). The constructor reads every field
 * except formDef with opt readers, so missing keys give defaults, and a malformed location is the
 * only failure it logs. formDef is filled only through its setter. The getters marked @Override
 * provide the FormsListItem view.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.enums.Priority;
import com.sydadex.fastfield.model.FormsListItem;
import com.sydadex.fastfield.model.Location;
import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class FormSimple implements FormsListItem {

    private static final String TAG = "FormSimple";

    private String instanceId;
    private int accountId;
    private int formId;
    private boolean isSubForm;
    private String updatedAt;
    private int version;
    private String formName;
    private int formStatus;
    private Form formDef;
    private String formThumbnail;
    private boolean preview;
    private String displayMask;
    private String dueDate;
    private String formGuid;
    private Location location;
    private Priority priority;
    private String project;
    private String createdAt;

    public FormSimple() {
    }

    public FormSimple(JSONObject formObj) {

        instanceId = formObj.optString("instanceId");
        accountId = formObj.optInt("accountId");
        // Here the JSON "id" is this form's own id, and "name" below becomes formName.
        formId = formObj.optInt("id");
        isSubForm = formObj.optBoolean("isSubForm");
        createdAt = formObj.optString("createdAt");
        updatedAt = formObj.optString("updatedAt");
        version = formObj.optInt("version");
        formName = formObj.optString("name");
        formStatus = formObj.optInt("formStatus");
        preview = formObj.optBoolean("preview");
        // Read from the key "formThumbnailFileName" but stored and exposed as formThumbnail.
        formThumbnail = formObj.optString("formThumbnailFileName");
        displayMask = formObj.optString("displayMask");
        dueDate = formObj.optString("dueDate");
        formGuid = formObj.optString("formGuid");
        // Looked up even when the key is absent, and any text that matches none of the four
        // Priority names leaves priority null.
        priority = Priority.get(formObj.optString("priority"));
        project = formObj.optString("project");
        // Parsed only when the key exists; a value that is not an object is logged, and location
        // stays null.
        if (formObj.has("location")) {
            try {
                location = new Location(formObj.getJSONObject("location"));
            } catch (JSONException ex) {
                Utilities.logError(TAG, String.format("FormSimple - Error extracting location: %s", ex.getMessage()));
            }
        }
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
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

    public boolean getIsSubForm() {
        return isSubForm;
    }

    public void setIsSubForm(boolean isSubForm) {
        this.isSubForm = isSubForm;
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

    public int getFormStatus() {
        return formStatus;
    }

    public void setFormStatus(int formStatus) {
        this.formStatus = formStatus;
    }

    public Form getFormDef() {
        return formDef;
    }

    public void setFormDef(Form formDef) {
        this.formDef = formDef;
    }

    public String getFormThumbnail() {
        return formThumbnail;
    }

    public void setFormThumbnail(String formThumbnail) {
        this.formThumbnail = formThumbnail;
    }

    public boolean isPreview() {
        return preview;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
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

    public String getFormGuid() {
        return formGuid;
    }

    public void setFormGuid(String formGuid) {
        this.formGuid = formGuid;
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
     * Returns the "createdAt" text read by the constructor, unlike FormDispatch, whose getter
     * always returns null.
     */
    @Override
    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
}
