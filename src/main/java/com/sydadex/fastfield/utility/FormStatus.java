package com.sydadex.fastfield.utility;

/**
 * Life-cycle status of a form instance. The code is the value kept in the database.
 */
public enum FormStatus {
    IN_PROGRESS(1),
    SYNC(2),
    SUBMITTED(3);

    private final int code;

    FormStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns null for an unknown code.
     */
    public static FormStatus fromCode(int code) {
        for (FormStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return null;
    }
}
