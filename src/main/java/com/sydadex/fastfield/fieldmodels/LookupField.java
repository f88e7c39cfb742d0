package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A lookup mapping of a form. A local lookup searches the lookup list lookupListId by the search
 * fields' values and fills the display fields from the matching row's columns. A remote lookup
 * sends the remote field mappings to the server under its mapping name.
 */
public class LookupField {

    private String mappingName;
    private String lookupListId;
    private boolean remote;
    private ArrayList<LookupFieldData> searchMappings;
    private ArrayList<LookupFieldData> displayMappings;
    private ArrayList<LookupRemoteFieldData> remoteFieldMappings;

    public LookupField(JSONObject json) {
        mappingName = json.optString("mappingName");
        lookupListId = json.optString("lookupListId");
        remote = json.optBoolean("remote");
        ArrayList<LookupFieldData> search = CommonForm.objectList(json.optJSONArray("searchMappings"), LookupFieldData::new);
        searchMappings = search != null ? search : new ArrayList<LookupFieldData>();
        ArrayList<LookupFieldData> display = CommonForm.objectList(json.optJSONArray("displayMappings"), LookupFieldData::new);
        displayMappings = display != null ? display : new ArrayList<LookupFieldData>();
        remoteFieldMappings = CommonForm.objectList(json.optJSONArray("remoteFieldMappings"), LookupRemoteFieldData::new);
    }

    /**
     * True when the key is one of the lookup's search fields (remote field mappings for a remote
     * lookup). A repeating-section copy of a search field ("site_2" for "site") counts too.
     */
    public static boolean isFieldInLookup(LookupField lookup, String fieldKey) {
        if (lookup == null || fieldKey == null) {
            return false;
        }
        ArrayList<String> keys = new ArrayList<>();
        if (lookup.isRemote()) {
            if (lookup.getRemoteFieldMappings() != null) {
                for (LookupRemoteFieldData data : lookup.getRemoteFieldMappings()) {
                    keys.add(data.getFieldKey());
                }
            }
        } else {
            for (LookupFieldData data : lookup.getSearchMappings()) {
                keys.add(data.getFieldKey());
            }
        }
        for (String key : keys) {
            if (fieldKey.equals(key) || fieldKey.matches(java.util.regex.Pattern.quote(key) + "_\\d+")) {
                return true;
            }
        }
        return false;
    }

    public String getMappingName() {
        return mappingName;
    }

    public String getLookupListId() {
        return lookupListId;
    }

    public boolean isRemote() {
        return remote;
    }

    public ArrayList<LookupFieldData> getSearchMappings() {
        return searchMappings;
    }

    public ArrayList<LookupFieldData> getDisplayMappings() {
        return displayMappings;
    }

    public ArrayList<LookupRemoteFieldData> getRemoteFieldMappings() {
        return remoteFieldMappings;
    }
}
