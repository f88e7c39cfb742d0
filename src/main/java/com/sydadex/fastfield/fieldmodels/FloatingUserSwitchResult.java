package com.sydadex.fastfield.fieldmodels;

/**
 * The outcome of an account switch, with the new account's direct-post settings when it has any.
 */
public class FloatingUserSwitchResult {

    private boolean success;
    private DataPostOverride dataPostOverride;

    public FloatingUserSwitchResult() {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public DataPostOverride getDataPostOverride() {
        return dataPostOverride;
    }

    public void setDataPostOverride(DataPostOverride dataPostOverride) {
        this.dataPostOverride = dataPostOverride;
    }
}
