/*
 * Maps the four priority levels to their JSON names, which Gson reads through @SerializedName and
 * get() reads through a map filled once in the static block.
 */
package com.sydadex.fastfield.enums;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum Priority {
    @SerializedName("None") NONE("None"),
    @SerializedName("Low") LOW("Low"),
    @SerializedName("Medium") MEDIUM("Medium"),
    @SerializedName("High") HIGH("High");

    private final String priorityName;
    private static final Map<String, Priority> lookup = new HashMap<>();

    static {
        for(Priority priority : Priority.values()){
            lookup.put(priority.priorityName, priority);
        }
    }

    Priority(String priorityName) {
        this.priorityName = priorityName;
    }

    public String priorityName() {
        return priorityName;
    }

    /**
     * Case-sensitive: "High" gives HIGH, and any unlisted text or null gives null.
     */
    public static Priority get(String priorityName){
        return lookup.get(priorityName);
    }
}
