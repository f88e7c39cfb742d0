package com.sydadex.fastfield.gatekeeper;

import android.util.Base64;

import com.sydadex.fastfield.utility.LibraryUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Sends a multipart/form-data POST: form fields and files are written as they are added, and
 * finish() ends the body and reads the answer. Basic auth and an X-API-KEY header are optional.
 */
public class MultiPartUtility {

    private static final String LINE_END = "\r\n";
    private static final int TIMEOUT = 600000;

    private final String boundary;
    private final Charset charset;
    private final HttpURLConnection conn;
    private final OutputStream out;
    private int responseCode;
    private String responseMessage;

    public MultiPartUtility(String url, String charset, boolean basicAuth, String username, String password, String apiKey) throws IOException {
        this.charset = Charset.forName(charset);
        boundary = "----" + UUID.randomUUID().toString().replace("-", "");
        conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestMethod("POST");
        conn.setChunkedStreamingMode(0);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        if (basicAuth) {
            String credentials = (username != null ? username.trim() : "") + ":" + (password != null ? password.trim() : "");
            conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(this.charset), Base64.NO_WRAP));
        }
        if (apiKey != null && apiKey.trim().length() > 0) {
            conn.setRequestProperty("X-API-KEY", apiKey);
        }
        out = conn.getOutputStream();
    }

    public void addFormField(String name, String value) throws IOException {
        write("--" + boundary + LINE_END);
        write("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END);
        write("Content-Type: text/plain; charset=" + charset.name() + LINE_END + LINE_END);
        write((value != null ? value : "") + LINE_END);
    }

    public void addFilePart(String fieldName, File file) throws IOException {
        write("--" + boundary + LINE_END);
        write("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName() + "\"" + LINE_END);
        write("Content-Type: " + LibraryUtils.getContentType(file.getName()) + LINE_END);
        write("Content-Transfer-Encoding: binary" + LINE_END + LINE_END);
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        write(LINE_END);
    }

    /**
     * Ends the body, sends it and returns the response body (the error body for a failed status),
     * or "" when there is none.
     */
    public String finish() throws IOException {
        write("--" + boundary + "--" + LINE_END);
        out.close();
        try {
            responseCode = conn.getResponseCode();
            responseMessage = conn.getResponseMessage();
            InputStream in = responseCode < 400 ? conn.getInputStream() : conn.getErrorStream();
            // a status without a readable body still answers (HttpURLConnection gives no error
            // stream for some statuses, e.g. a 401 to a streamed request)
            return GatekeeperApiClient.readText(in);
        } finally {
            conn.disconnect();
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    private void write(String text) throws IOException {
        out.write(text.getBytes(charset));
    }
}
