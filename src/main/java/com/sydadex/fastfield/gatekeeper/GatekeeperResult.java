package com.sydadex.fastfield.gatekeeper;

import org.json.JSONObject;

/**
 * The answer to one server call: HTTP status, the server's error text, and the JSON body (null
 * when the body is empty or not a JSON object).
 */
public class GatekeeperResult {

    private int code;
    private String error;
    private JSONObject data;

    public GatekeeperResult(int code, String error, JSONObject data) {
        this.code = code;
        this.error = error;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getError() {
        return error;
    }

    public JSONObject getData() {
        return data;
    }
}
