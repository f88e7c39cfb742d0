/*
 * Posts form submissions straight to a configured endpoint: form data as a JSON body over
 * HttpURLConnection, and media files as multipart uploads through MultiPartUtility. Credentials
 * and the API key come from GlobalState. When the security method is "Basic Auth" and no user name
 * is cached, refreshDirectPostDataState first fetches the form's DataPostOverride through
 * GatekeeperApiClient and writes its user name, password and key into GlobalState. Both public
 * methods return true or throw GatekeeperException, which carries the HTTP status when one was
 * received.
 */
package com.sydadex.fastfield.utility;

import android.util.Base64;

import com.sydadex.fastfield.fieldmodels.DataPostOverride;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.gatekeeper.MultiPartUtility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class SubmissionUtils {

    /**
     * 600000 ms is ten minutes. It is used for both the connect and read timeouts of the JSON post
     * only.
     */
    private static int TIMEOUT = 600000;

    /**
     * Returns true or throws. A GatekeeperException from the try keeps its HTTP status; any other
     * exception reaches callers as a GatekeeperException built only from its message.
     */
    public static boolean directPostFormData(String jsonBody, String url, int formsListItemId) throws GatekeeperException {

        // Basic Auth is chosen by a case-insensitive match on the stored security method, and a
        // null method means no Basic Auth.
        boolean basicAuth = GlobalState.getInstance().getDataPostSecurityMethod() != null
                && GlobalState.getInstance().getDataPostSecurityMethod().equalsIgnoreCase("Basic Auth");

        String dataPostAPIKey = GlobalState.getInstance().getDataPostAPIKey();

        HttpURLConnection conn = null;

        try {

            conn = (HttpURLConnection) new URL(url).openConnection();

            if(basicAuth) {

                // The refresh replaces all three credential fields, so the API key is read again
                // afterwards. Its IllegalStateException is wrapped by the catch below into a
                // GatekeeperException without a status.
                if(Utilities.stringIsBlank(GlobalState.getInstance().getDataPostUserName())) {
                    refreshDirectPostDataState(formsListItemId, "Basic Auth");
                    dataPostAPIKey = GlobalState.getInstance().getDataPostAPIKey();
                }

                String userCredentials = GlobalState.getInstance().getDataPostUserName().trim() + ":" + GlobalState.getInstance().getDataPostPassword().trim();
                // The header is "Basic " plus Base64 of trimmed "user:password"; "ann:pw" gives
                // "Basic YW5uOnB3". NO_WRAP keeps the value on one line, since a line break would
                // corrupt the header.
                String basicAuthValue = "Basic " + Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
                conn.setRequestProperty("Authorization", basicAuthValue);
                // The client header is sent only with Basic Auth.
                conn.setRequestProperty("X-Gatekeeper-Client", "android-" + Utilities.getVersionCode(GlobalState.getInstance().applicationContext) + "-" + Utilities.getVersionName(GlobalState.getInstance().applicationContext));
            }
            conn.setRequestProperty("Content-Type", "application/json");

            // The API key header is added in either auth mode whenever a key is present.
            if(!Utilities.stringIsBlank(dataPostAPIKey)) {
                conn.setRequestProperty("X-API-KEY", dataPostAPIKey);
            }

            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setReadTimeout(TIMEOUT);
            conn.setConnectTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // The body is written before getResponseCode, which sends the request. getOutputStream
            // already opens the connection, so the later connect() has no further effect.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(jsonBody);
            writer.flush();
            writer.close();
            os.close();
            conn.connect();

            int status = conn.getResponseCode();

            // anything outside 200-399 is treated as an error
            if (status < 200 || status >= 400) {
                // Includes the server's error body in the message when one can be read. Otherwise
                // a shorter message is used; both keep the status.
                String errorResponse = getErrorResponse(conn);
                if(Utilities.stringIsBlank(errorResponse)) {
                    throw new GatekeeperException("Invalid Response from direct post server at: " + url, status);
                }
                throw new GatekeeperException("Error Response from direct post server at: " + url + " content: " + errorResponse, status);
            }

        } catch (Exception e) {
            if (e instanceof GatekeeperException) throw (GatekeeperException) e;
            throw new GatekeeperException("Direct post failed while calling: " + url + " Exception: " + e.getMessage());
        } finally {
            // Runs on success and on every throw, so the connection is released either way.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return true;
    }

    /**
     * A missing file or a blank URL throws before any credential refresh or network call.
     */
    public static boolean directPostFormMedia(String mediaPath, String filename, String url, int formsListItemId) throws GatekeeperException {

        File mediaInputFile = new File(mediaPath, filename);

        if (!mediaInputFile.exists() || Utilities.stringIsBlank(url)) {
            Utilities.logError("SubmissionUtils", "directPostFormMedia(), file does not exist or direct post media URL is missing. File: " + filename + "; URL: " + url);
            throw new GatekeeperException("SubmissionUtils, directPostFormMedia(), file not created. File: " + filename + "; URL: " + url);
        }

        boolean basicAuth = GlobalState.getInstance().getDataPostSecurityMethod() != null
                && GlobalState.getInstance().getDataPostSecurityMethod().equalsIgnoreCase("Basic Auth");

        // Runs for Basic Auth when no user name is cached, and throws unless the form's override
        // method is Basic Auth.
        if(basicAuth && Utilities.stringIsBlank(GlobalState.getInstance().getDataPostUserName())) {
            refreshDirectPostDataState(formsListItemId, "Basic Auth");
        }

        // Read after the possible refresh so the refreshed values go into the upload.
        String dataPostAPIKey = GlobalState.getInstance().getDataPostAPIKey();
        String username = GlobalState.getInstance().getDataPostUserName();
        String password = GlobalState.getInstance().getDataPostPassword();

        String contentType = LibraryUtils.getContentType(filename);

        try {

            MultiPartUtility multiPart = new MultiPartUtility(url, "UTF-8", basicAuth, username, password, dataPostAPIKey);
            // The content type is derived from the filename and sent as a form field named
            // "Content-Type", not as a request header.
            multiPart.addFormField("Content-Type", contentType);

            multiPart.addFilePart("file", mediaInputFile);

            String response = multiPart.finish();

            // Unlike the JSON post, the status is checked only when finish() returned non-null,
            // and any 3xx counts as failure.
            if (response != null && multiPart.getResponseCode() >= 300) {
                Utilities.logError("SubmissionUtils", "directPostFormMedia() : StatusCode = " + multiPart.getResponseCode() + ", Reason = " + multiPart.getResponseMessage() + ". Media Upload Failed ");
                throw new GatekeeperException("HTTP Error  directPostFormMedia() - HttpResponseException - Media Upload Failed , Reason = " + multiPart.getResponseMessage(), multiPart.getResponseCode());
            }

        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("SubmissionUtils", "directPostFormMedia() : Error uploading file : " + filename + ", Exception : " + ex.getMessage());
            if (ex instanceof GatekeeperException) throw (GatekeeperException) ex;
            throw new GatekeeperException("HTTP Error - directPostFormMedia() : Error uploading file : " + filename + ", Exception : " + ex.getMessage());
        }

        return true;
    }

    /**
     * Throws IllegalStateException when no override is returned or when its security method does
     * not match (case-insensitive), e.g. "Expected 'Basic Auth' but found Auth Type: None".
     * Otherwise it overwrites the user name, password and API key in GlobalState with the
     * override's values.
     */
    private static void refreshDirectPostDataState(int formsListItemId, String dataPostSecurityMethod) throws GatekeeperException {

        DataPostOverride dataPostOverride = GatekeeperApiClient.getInstance().getDataPostOverride(formsListItemId);

        if((dataPostOverride == null) || !dataPostSecurityMethod.equalsIgnoreCase(dataPostOverride.getDataPostSecurityMethod())) {
            String reason = dataPostOverride == null ? "Null directPostData during refresh." : "Expected '" + dataPostSecurityMethod + "' but found Auth Type: " + dataPostOverride.getDataPostSecurityMethod();
            throw new IllegalStateException("DirectPostData is invalid; " + reason);
        }

        GlobalState globalState = GlobalState.getInstance();
        globalState.setDataPostUserName(dataPostOverride.getDataPostUserName());
        globalState.setDataPostPassword(dataPostOverride.getDataPostPassword());
        globalState.setDataPostAPIKey(dataPostOverride.getDataPostAPIKey());
    }

    /**
     * The "\A" delimiter makes the Scanner return the whole stream as one token. The result is
     * empty when there is no body, when getErrorStream returns null (the Scanner constructor then
     * throws and the catch absorbs it), or when reading fails.
     */
    private static String getErrorResponse(HttpURLConnection conn) {
        String ret = "";
        try (InputStream is = conn.getErrorStream();
             Scanner scanner = new Scanner(is)) {
            scanner.useDelimiter("\\A");
            if (scanner.hasNext()) {
                ret = scanner.next();
            }
        } catch (Exception ex) {
            // no readable error body; fall back to an empty response
        }
        return ret;
    }
}
