package com.sydadex.fastfield.data;

import org.json.JSONObject;

/**
 * The answer to an authenticator-app set-up request, from JSON {"secretKey", "qrCodeUrl"}: the key
 * to type into the app, or the otpauth URL for its QR code.
 */
public class GoogleAuthenticatorResult {

    private String secretKey;
    private String qrCodeUrl;

    public GoogleAuthenticatorResult(JSONObject data) {
        if (data != null) {
            secretKey = data.optString("secretKey");
            qrCodeUrl = data.optString("qrCodeUrl");
        }
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getQrCodeUrl() {
        return qrCodeUrl;
    }
}
