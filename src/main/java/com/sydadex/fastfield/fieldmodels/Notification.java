/*
 * Copies four entries of a push message's data map into fields once, when the object is built, and
 * hands them back unchanged.
 */
package com.sydadex.fastfield.fieldmodels;

import java.util.Map;

/**
 * A push message's data: keys "messageType" ("Dispatch"), "userName", "dispatchId" and
 * "dispatchRecipientId". Missing keys give null.
 */
public class Notification {

    private String messageType;
    private String userName;
    private String dispatchId;
    private String dispatchRecipientId;

    /**
     * Reads each key with Map.get, so data must not be null; a key that is absent leaves its field
     * null rather than failing.
     */
    public Notification(Map<String, String> data) {
        messageType = data.get("messageType");
        userName = data.get("userName");
        dispatchId = data.get("dispatchId");
        dispatchRecipientId = data.get("dispatchRecipientId");
    }

    public String getMessageType() {
        return messageType;
    }

    public String getUserName() {
        return userName;
    }

    public String getDispatchId() {
        return dispatchId;
    }

    public String getDispatchRecipientId() {
        return dispatchRecipientId;
    }
}
