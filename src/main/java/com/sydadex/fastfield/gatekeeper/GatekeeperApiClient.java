/*
 * Every server call goes through one process-wide instance. Public methods build a path and body,
 * then go through call, getOrNull or send. Those use open to set up the connection, write the
 * JSON, and parse a JSON-object answer into a GatekeeperResult. call throws on any status of 300
 * or more, getOrNull returns null for 404 instead, and authenticate checks the status itself. The
 * session token lives in GlobalState: authenticate and getAnonymousSession store it through
 * setCredentials, and open attaches it when withSession is true, so a sign-in must come before any
 * call that needs a session. Media uploads go through MultiPartUtility instead of send.
 */
package com.sydadex.fastfield.gatekeeper;

import android.content.Context;

import com.sydadex.fastfield.fieldmodels.DataPostOverride;
import com.sydadex.fastfield.fieldmodels.FloatingUserAccount;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormDispatch;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.fieldmodels.GlobalListData;
import com.sydadex.fastfield.fieldmodels.LibraryGroup;
import com.sydadex.fastfield.fieldmodels.LookupData;
import com.sydadex.fastfield.fieldmodels.LookupField;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SubmissionUtils;
import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The client of the company's server: every call goes out as JSON over HttpURLConnection to
 * getBaseUrl(), with the X-Gatekeeper-Client header and, once signed in, the session token.
 * The token and its expiry are kept in GlobalState. Media goes up as multipart/form-data to the
 * upload URL the server hands out, and comes down from signed download URLs.
 */
public class GatekeeperApiClient {

    private static final String TAG = "GatekeeperApiClient";

    /**
     * The header that carries the session token. open sets it only when withSession is true and
     * the stored token is not blank.
     */
    private static final String SESSION_HEADER = "X-Gatekeeper-Session";
    /**
     * Milliseconds, used for both the connect timeout and the read timeout, so one call can wait
     * up to a minute to connect and again on each read.
     */
    private static final int TIMEOUT = 60000;

    /**
     * Created lazily under the class lock. It holds no session state of its own; that lives in
     * GlobalState.
     */
    private static GatekeeperApiClient instance;

    /**
     * Where an uploaded file is kept on the server; the name is sent as the bucket.
     */
    public enum UploadFileType {
        /**
         * The lower-cased name, "media", is sent as the bucket form field.
         */
        MEDIA
    }

    private GatekeeperApiClient() {
    }

    /**
     * Synchronized so two threads calling at once cannot create two instances.
     */
    public static synchronized GatekeeperApiClient getInstance() {
        if (instance == null)
            instance = new GatekeeperApiClient();
        return instance;
    }

    /**
     * The server address set in GlobalState (prodUrl), else the built-in one; always ends in "/".
     */
    public static String getBaseUrl() {
        String url = GlobalState.getInstance().getProdUrl();
        // A non-blank prodUrl from GlobalState overrides the built-in address.
        if (Utilities.stringIsBlank(url))
            url = Constants.DEV_MODE ? Constants.BASE_DEV_URL : Constants.BASE_PROD_US_URL;
        // Adds the trailing slash so callers can append paths such as "api/forms" directly. For
        // example, ".../v1" becomes ".../v1/".
        return url.endsWith("/") ? url : url + "/";
    }

    // ---- session

    public void setCredentials(String sessionToken, long sessionExpiration) {
        // Both values are stored as given. A 200 answer without a token stores null, and
        // isSessionTokenValid will then report false.
        GlobalState.getInstance().setSessionToken(sessionToken);
        GlobalState.getInstance().setSessionTokenExpireUtcMillis(sessionExpiration);
    }

    public boolean isSessionTokenValid() {
        GlobalState gs = GlobalState.getInstance();
        // Valid only when the token is non-blank and the expiry is strictly later than now. An
        // expiry of 0 therefore always fails.
        return !Utilities.stringIsBlank(gs.getSessionToken()) && gs.getSessionTokenExpireUtcMillis() > System.currentTimeMillis();
    }

    /**
     * Signs in. 200 stores the new session; 408, 409 and 410 come back as results for the caller
     * to act on; any other status throws with that status (401: wrong user name or password).
     */
    public AuthenticateResult authenticate(String userName, String password, String tfaCode, boolean isSingleSignOn, Context context) throws GatekeeperException {
        JSONObject body = new JSONObject();
        // A null tfaCode leaves its key out entirely, because org.json's put with a null value
        // removes the key.
        try {
            body.put("username", userName);
            body.put("password", password);
            body.put("tfaCode", tfaCode);
            body.put("singleSignOn", isSingleSignOn);
            body.put("client", clientName(context));
        } catch (JSONException e) {
            // Its status becomes 0, because the cause is not a GatekeeperException.
            throw new GatekeeperException(e);
        }
        // Sent without the session header, so a stale token never goes out with a sign-in.
        GatekeeperResult result = send(getBaseUrl() + "api/authenticate", "POST", body.toString(), "authenticate", false);
        int code = result.getCode();
        if (code == 200) {
            AuthenticateResult authenticateResult = new AuthenticateResult(code, result.getData());
            // The new token is stored before returning, so every later call made with a session
            // carries it.
            setCredentials(authenticateResult.getSessionToken(), authenticateResult.getSessionExpiration());
            Utilities.logInfo(TAG, "authenticate - signed in: " + authenticateResult.getUserName());
            return authenticateResult;
        }
        // The three LibraryUtils codes return a result without storing any session; the caller
        // must ask for the code, the setup or a new password.
        if (code == LibraryUtils.ACCOUNT_NEED_TWOFACTOR || code == LibraryUtils.ACCOUNT_NEED_TWOFACTOR_SETUP || code == LibraryUtils.ACCOUNT_PASSWORD_EXPIRED)
            return new AuthenticateResult(code, result.getData());
        // Any other status, including a redirect or a server error, throws with the server's
        // "error" text or the HTTP message.
        throw new GatekeeperException(result.getError(), code);
    }

    public String getRegion(String userName) throws GatekeeperException {
        // Gives "" when the answer has no "url", because optString without a fallback returns "".
        return call("GET", "api/region?username=" + encode(userName), null, "getRegion").optString("url");
    }

    public String retrieveSSOUrl(String ssoCode) throws GatekeeperException {
        return call("GET", "api/sso?code=" + encode(ssoCode), null, "retrieveSSOUrl").optString("ssoUrl");
    }

    /**
     * Asks the server to send the user the instructions to reset the password.
     */
    public void resetPassword(String userName) throws GatekeeperException {
        // JSONObject.quote escapes quotes and backslashes in the name, so the hand-built JSON
        // stays valid.
        call("POST", "api/resetpassword", "{\"username\":" + JSONObject.quote(userName) + "}", "resetPassword");
    }

    public ArrayList<FloatingUserAccount> getFloatingUserAccounts() throws GatekeeperException {
        ArrayList<FloatingUserAccount> accounts = new ArrayList<>();
        // items skips entries that are not objects, and a missing "accounts" array gives an empty
        // list.
        for (JSONObject obj : items(call("GET", "api/accounts", null, "getFloatingUserAccounts"), "accounts"))
            accounts.add(new FloatingUserAccount(obj));
        return accounts;
    }

    public boolean setFloatingUserAccount(FloatingUserAccount account) throws GatekeeperException {
        String body = "{\"accountId\":" + account.getAccountId() + "}";
        // false both when the server says so and when "success" is absent, as with an empty 2xx
        // body that call turns into {}.
        return call("PUT", "api/accounts/current", body, "setFloatingUserAccount").optBoolean("success");
    }

    /**
     * The account's direct-post settings, or null when it has none.
     */
    public DataPostOverride getDataPostOverride(int accountId) throws GatekeeperException {
        // Also null when a 2xx answer has no JSON-object body, since getOrNull then returns null
        // data.
        JSONObject data = getOrNull("api/accounts/" + accountId + "/datapostoverride", "getDataPostOverride");
        return data != null ? new DataPostOverride(data) : null;
    }

    // ---- plain calls with a full URL

    public GatekeeperResult httpGet(String url, String callerTag) throws GatekeeperException {
        // No status throws here; the caller must check getCode, and getError holds the text when
        // the status is 300 or more.
        return send(url, "GET", null, callerTag, true);
    }

    public GatekeeperResult httpPostOrPut(String url, String method, String jsonBody, String callerTag) throws GatekeeperException {
        // A null body becomes "", so POST and PUT always open an output stream and send the JSON
        // Content-Type, even when empty.
        return send(url, method, jsonBody != null ? jsonBody : "", callerTag, true);
    }

    public GatekeeperResult httpDelete(String url, String callerTag) throws GatekeeperException {
        return send(url, "DELETE", null, callerTag, true);
    }

    /**
     * A GET to another host (a remote list's own URL): no session token goes with it.
     */
    public GatekeeperResult httpGetExternal(String url, String callerTag) throws GatekeeperException {
        // No session header, so the token is not sent to another host.
        return send(url, "GET", null, callerTag, false);
    }

    // ---- forms, groups and dispatches

    public ArrayList<FormSimple> formSimpleListRetrieve() throws GatekeeperException {
        return formSimpleList(call("GET", "api/forms", null, "formSimpleListRetrieve"));
    }

    /**
     * keepFormDef keeps the definition text on the Form (getFormDef) for storing it.
     */
    public Form formRetrieveById(String formId, boolean keepFormDef) throws GatekeeperException {
        // The id is URL-encoded, so ids with slashes or spaces stay within one path segment.
        return toForm(call("GET", "api/forms/" + encode(formId), null, "formRetrieveById"), keepFormDef);
    }

    public int formVersionRetrieveById(String formId) throws GatekeeperException {
        // 0 when the answer has no "version".
        return call("GET", "api/forms/" + encode(formId) + "/version", null, "formVersionRetrieveById").optInt("version");
    }

    public ArrayList<LibraryGroup> libraryGroupListRetrieve() throws GatekeeperException {
        ArrayList<LibraryGroup> groups = new ArrayList<>();
        for (JSONObject obj : items(call("GET", "api/librarygroups", null, "libraryGroupListRetrieve"), "groups"))
            groups.add(new LibraryGroup(obj));
        return groups;
    }

    public ArrayList<FormSimple> libraryGroupRetrieve(int libraryGroupId) throws GatekeeperException {
        return formSimpleList(call("GET", "api/librarygroups/" + libraryGroupId, null, "libraryGroupRetrieve"));
    }

    public ArrayList<FormDispatch> formDispatchListRetrieve() throws GatekeeperException {
        ArrayList<FormDispatch> dispatches = new ArrayList<>();
        for (JSONObject obj : items(call("GET", "api/dispatches", null, "formDispatchListRetrieve"), "dispatches"))
            dispatches.add(new FormDispatch(obj));
        return dispatches;
    }

    /**
     * The dispatched form: its definition with the dispatch's own keys (dispatchId, referenceId,
     * dispatchTitle, dueDate, ...) added.
     */
    public Form formDispatchRetrieveById(int dispatchId, boolean keepFormDef) throws GatekeeperException {
        // toForm builds the Form from the whole answer, so the dispatch keys sit beside the form
        // definition.
        return toForm(call("GET", "api/dispatches/" + dispatchId, null, "formDispatchRetrieveById"), keepFormDef);
    }

    public void updateFormDispatchStatus(int userId, int dispatchId, String status) throws GatekeeperException {
        // The status is quoted through JSONObject.quote, and the ids are plain ints, so the string
        // is valid JSON.
        String body = "{\"userId\":" + userId + ",\"status\":" + JSONObject.quote(status) + "}";
        call("PUT", "api/dispatches/" + dispatchId + "/status", body, "updateFormDispatchStatus");
    }

    /**
     * True when the server took the dispatch back; false when it was already completed.
     */
    public boolean formDispatchRecall(int dispatchId) throws GatekeeperException {
        // A missing "recalled" key also reads as false.
        return call("POST", "api/dispatches/" + dispatchId + "/recall", "", "formDispatchRecall").optBoolean("recalled");
    }

    // ---- dispatches opened by an anonymous link token

    public AuthenticateResult getAnonymousSession(String anonToken) throws GatekeeperException {
        // The status is set to 200 because call has already thrown for any status of 300 or more.
        // The anonymous token then replaces whatever session was stored.
        AuthenticateResult result = new AuthenticateResult(200, call("POST", "api/anondispatch/" + encode(anonToken) + "/session", "", "getAnonymousSession"));
        setCredentials(result.getSessionToken(), result.getSessionExpiration());
        return result;
    }

    public Form formAnonDispatchRetrieve(String anonToken) throws GatekeeperException {
        // The definition text is always kept for a link-opened dispatch.
        return toForm(call("GET", "api/anondispatch/" + encode(anonToken), null, "formAnonDispatchRetrieve"), true);
    }

    public String getAnonDispatchStatus(String anonToken) throws GatekeeperException {
        return call("GET", "api/anondispatch/" + encode(anonToken) + "/status", null, "getAnonDispatchStatus").optString("status");
    }

    public void updateFormAnonDispatchStatus(String anonToken, String status) throws GatekeeperException {
        // The status is JSON-quoted, and the token is URL-encoded into the path.
        call("PUT", "api/anondispatch/" + encode(anonToken) + "/status", "{\"status\":" + JSONObject.quote(status) + "}", "updateFormAnonDispatchStatus");
    }

    // ---- lists and lookups

    /**
     * {"globalLists":[{"listId"}], "lookupLists":[{"listId"}]} of the account, with the status.
     */
    public AuthenticateResult retrieveLookupGlobalListDefinitions(int accountId) throws GatekeeperException {
        // Uses send directly, so an error status comes back in the result rather than as an
        // exception; the caller must read getCode.
        GatekeeperResult result = send(getBaseUrl() + "api/lists?accountId=" + accountId, "GET", null, "retrieveLookupGlobalListDefinitions", true);
        return new AuthenticateResult(result.getCode(), result.getData());
    }

    public GlobalListData retrieveGlobalListById(String listId) throws GatekeeperException {
        JSONObject data = getOrNull("api/globallists/" + encode(listId), "retrieveGlobalListById");
        // Null means the server answered 404, or a 2xx answer had no JSON-object body.
        return data != null ? new GlobalListData(data) : null;
    }

    public GlobalListData retrieveAnonymousGlobalListById(String listId) throws GatekeeperException {
        JSONObject data = getOrNull("api/anondispatch/globallists/" + encode(listId), "retrieveAnonymousGlobalListById");
        return data != null ? new GlobalListData(data) : null;
    }

    public LookupData retrieveLookupListDefinitionById(String listId) throws GatekeeperException {
        // The same null rules as the list lookups above apply here.
        JSONObject data = getOrNull("api/lookuplists/" + encode(listId), "retrieveLookupListDefinitionById");
        return data != null ? new LookupData(data) : null;
    }

    /**
     * Sends the remote lookup request; the server answers {fieldKey: value} for the fields to fill.
     */
    public HashMap<String, String> retrieveRemoteLookup(LookupField field, String requestJson, int accountId) throws GatekeeperException {
        // requestJson is sent exactly as built by the caller.
        JSONObject data = call("POST", "api/lookups/remote?accountId=" + accountId, requestJson, "retrieveRemoteLookup");
        HashMap<String, String> values = new HashMap<>();
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Every value is turned into a string; a nested object or array becomes its JSON text.
            values.put(key, data.optString(key));
        }
        // field is used only for this log line.
        Utilities.logInfo(TAG, String.format("retrieveRemoteLookup - %s: %s values", field.getMappingName(), values.size()));
        return values;
    }

    // ---- media

    /**
     * One upload authorisation for a sync run: {"url", "policy", "expiration"}.
     */
    public JSONObject mediaAmazonUploadAuthParamsAll() throws GatekeeperException {
        // The caller holds on to this object and passes it to each mediaAmazonUploadFile and to
        // formResultCreate in the same run.
        return call("GET", "api/media/uploadparams", null, "mediaAmazonUploadAuthParamsAll");
    }

    /**
     * Uploads mediaDir/fileName under its file name; deleteAfterUpload removes the local file once
     * the server has it.
     */
    public void mediaAmazonUploadFile(int accountId, JSONObject authParams, String mediaDir, String fileName, UploadFileType type, boolean deleteAfterUpload) throws GatekeeperException {
        File file = new File(mediaDir, fileName);
        int code;
        String response;
        try {
            // A missing "url" or "policy" in authParams throws JSONException, and that is turned
            // into the message-only exception below.
            MultiPartUtility multiPart = new MultiPartUtility(authParams.getString("url"), "UTF-8", false, null, null, null);
            // The file's own name is the key it is stored under on the server.
            multiPart.addFormField("key", fileName);
            multiPart.addFormField("bucket", type.name().toLowerCase());
            multiPart.addFormField("accountId", String.valueOf(accountId));
            multiPart.addFormField("policy", authParams.getString("policy"));
            multiPart.addFilePart("file", file);
            // finish sends the request and returns the response text, which is logged and put into
            // the exception on failure.
            response = multiPart.finish();
            code = multiPart.getResponseCode();
        } catch (IOException | JSONException e) {
            // Carries no status, so getStatusCode gives 0 for a network or parameter failure.
            throw new GatekeeperException(String.format("mediaAmazonUploadFile - %s: %s", fileName, e.getMessage()));
        }
        // Any status of 300 or more counts as a failed upload.
        if (code >= 300) {
            Utilities.logError(TAG, String.format("mediaAmazonUploadFile - %s: %s %s", fileName, code, response));
            throw new GatekeeperException("Media Upload Failed for " + fileName + ": " + response, code);
        }
        // Reached only after a status below 300, so a failed upload leaves the local file in
        // place.
        if (deleteAfterUpload)
            file.delete();
    }

    /**
     * A signed URL for a media file; the URL itself needs no session.
     */
    public String mediaAmazonDownloadUrl(String mediaKey) throws GatekeeperException {
        // null, not "", when the answer has no "url", because of the explicit fallback.
        return call("GET", "api/media/downloadurl?bucket=media&key=" + encode(mediaKey), null, "mediaAmazonDownloadUrl").optString("url", null);
    }

    /**
     * A signed URL for a global list's CSV file.
     */
    public String mediaAmazonDownloadUrlJSON(String fileName) throws GatekeeperException {
        // The same call as the media one, but against the "lists" bucket.
        return call("GET", "api/media/downloadurl?bucket=lists&key=" + encode(fileName), null, "mediaAmazonDownloadUrlJSON").optString("url", null);
    }

    public void mediaDownloadFile(String url, String targetDir, String fileName) throws GatekeeperException {
        // Throws before opening any connection, which is how a null from the download-URL calls
        // ends up here.
        if (Utilities.stringIsBlank(url))
            throw new GatekeeperException("No download URL for " + fileName);
        HttpURLConnection conn = null;
        try {
            // Opened without a session, because the signed URL carries its own authorisation.
            conn = open(url, "GET", false);
            int code = conn.getResponseCode();
            if (code != 200)
                throw new GatekeeperException(String.format("Download of %s failed: %s", fileName, conn.getResponseMessage()), code);
            try (InputStream in = conn.getInputStream()) {
                // The stream is closed by the try-with-resources block whether or not the copy
                // succeeds.
                Utilities.copy(in, new File(targetDir, fileName));
            }
        } catch (IOException e) {
            throw new GatekeeperException(String.format("mediaDownloadFile - %s: %s", fileName, e.getMessage()));
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    // ---- submissions

    /**
     * Posts the form's values. With a data-post override URL they go there instead
     * (SubmissionUtils.directPostFormData). True when the result was taken.
     */
    public boolean formResultCreate(Form form, JSONObject authParams, JSONObject formValuesJson, String dataPostOverrideUrl, int userId, int accountId) throws GatekeeperException {
        if (!Utilities.stringIsBlank(dataPostOverrideUrl))
            return SubmissionUtils.directPostFormData(formValuesJson.toString(), dataPostOverrideUrl, accountId);
        try {
            // The values are re-parsed into a copy, so adding the ids here does not change the
            // caller's object.
            JSONObject body = new JSONObject(formValuesJson.toString());
            body.put("userId", userId);
            body.put("accountId", accountId);
            // links the media uploaded under this authorisation to the result
            if (authParams != null)
                body.put("mediaPolicy", authParams.optString("policy"));
            // A status of 300 or more throws out of call, so this method only ever returns true on
            // this path.
            call("POST", "api/formresults", body.toString(), "formResultCreate");
        } catch (JSONException e) {
            throw new GatekeeperException(e);
        }
        Utilities.logInfo(TAG, String.format("formResultCreate - %s submitted: %s", form.getFormName(), form.getSubmissionId()));
        return true;
    }

    /**
     * Tells the server about a result that went to the account's own URL.
     */
    public void trackCustomerSubmit(Form form) throws GatekeeperException {
        JSONObject body = new JSONObject();
        // The three ids tie the tracking entry to the result that was already sent elsewhere.
        try {
            body.put("formId", form.getFormId());
            body.put("formName", form.getFormName());
            body.put("submissionId", form.getSubmissionId());
        } catch (JSONException e) {
            throw new GatekeeperException(e);
        }
        call("POST", "api/formresults/track", body.toString(), "trackCustomerSubmit");
    }

    /**
     * The PDF report of a submitted result, as a stream the caller reads and closes.
     */
    public InputStream generatePDF(String submissionId) throws GatekeeperException {
        try {
            // Sent with the session, because the report belongs to the signed-in account.
            HttpURLConnection conn = open(getBaseUrl() + "api/formresults/" + encode(submissionId) + "/pdf", "GET", true);
            int code = conn.getResponseCode();
            if (code != 200) {
                conn.disconnect();
                // This is thrown inside the try but is not an IOException, so it keeps its status
                // instead of becoming AUTHENTICATE_SERVER_ERROR.
                throw new GatekeeperException("PDF report not available for " + submissionId, code);
            }
            // The connection is left open for reading; closing the stream is up to the caller.
            return conn.getInputStream();
        } catch (IOException e) {
            // Network failures get LibraryUtils.AUTHENTICATE_SERVER_ERROR as their status.
            throw new GatekeeperException("generatePDF - " + e.getMessage(), LibraryUtils.AUTHENTICATE_SERVER_ERROR);
        }
    }

    // ---- helpers

    private static String clientName(Context context) {
        // For example, version code 57 with name "3.2" gives "android-57-3.2".
        return "android-" + Utilities.getVersionCode(context) + "-" + Utilities.getVersionName(context);
    }

    private static String encode(String value) {
        try {
            // A null value becomes "", so a null user name sends "username=". Spaces become "+".
            return URLEncoder.encode(value != null ? value : "", "UTF-8");
        } catch (IOException e) {
            // URLEncoder.encode only throws for an unknown charset, and UTF-8 is always present,
            // so this is wrapped as unchecked.
            throw new IllegalStateException(e);
        }
    }

    private HttpURLConnection open(String url, String method, boolean withSession) throws IOException {
        // openConnection does not connect yet, so every header below is set before the first write
        // or read.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestMethod(method);
        conn.setUseCaches(false);
        conn.setRequestProperty("Accept", "application/json");
        // Sent on every request, including external GETs and signed download URLs.
        conn.setRequestProperty("X-Gatekeeper-Client", clientName(GlobalState.getInstance().applicationContext));
        String token = GlobalState.getInstance().getSessionToken();
        if (withSession && !Utilities.stringIsBlank(token))
            conn.setRequestProperty(SESSION_HEADER, token);
        return conn;
    }

    /**
     * One request; any HTTP status comes back as a result, only a failed connection throws.
     */
    private GatekeeperResult send(String url, String method, String body, String callerTag, boolean withSession) throws GatekeeperException {
        HttpURLConnection conn = null;
        try {
            conn = open(url, method, withSession);
            // A null body sends nothing, while "" still opens the output stream with the JSON
            // content type.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            // Statuses below 400 read the normal stream and 400 or more read the error stream. The
            // error stream can be null, in which case readText gives "".
            String text = readText(code < 400 ? conn.getInputStream() : conn.getErrorStream());
            // Only a body starting with "{" is parsed; an array or plain text gives null data.
            // Text that starts with "{" but is malformed throws a JSONException, which is reported
            // below as a server error.
            JSONObject data = text.trim().startsWith("{") ? new JSONObject(text) : null;
            String error = null;
            if (code >= 300) {
                // The server's own "error" text is preferred, with the HTTP reason phrase as a
                // fallback. Below 300 the error stays null.
                error = data != null ? data.optString("error", conn.getResponseMessage()) : conn.getResponseMessage();
                Utilities.logError(TAG, String.format("%s - %s %s: %s %s", callerTag, method, url, code, error));
            }
            return new GatekeeperResult(code, error, data);
        } catch (IOException | JSONException e) {
            // Network and parse failures get LibraryUtils.AUTHENTICATE_SERVER_ERROR, which is how
            // callers tell them apart from a real HTTP status.
            throw new GatekeeperException(String.format("%s - %s %s: %s", callerTag, method, url, e.getMessage()), LibraryUtils.AUTHENTICATE_SERVER_ERROR);
        } finally {
            // Safe to disconnect here because the body has already been read in full.
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * A call on the server by path: the JSON answer, or a GatekeeperException with the status.
     */
    private JSONObject call(String method, String path, String body, String callerTag) throws GatekeeperException {
        GatekeeperResult result = send(getBaseUrl() + path, method, body, callerTag, true);
        // Redirects count as failures, just like 4xx and 5xx statuses.
        if (result.getCode() >= 300)
            throw new GatekeeperException(result.getError(), result.getCode());
        // An empty JSONObject, not null, so callers can use opt methods directly. For example, a
        // 204 gives {} and optBoolean("success") returns false.
        return result.getData() != null ? result.getData() : new JSONObject();
    }

    /**
     * A GET whose 404 means "there is none": null instead of an exception.
     */
    private JSONObject getOrNull(String path, String callerTag) throws GatekeeperException {
        GatekeeperResult result = send(getBaseUrl() + path, "GET", null, callerTag, true);
        // Returns null only for 404; every other status of 300 or more still throws.
        if (result.getCode() == 404)
            return null;
        if (result.getCode() >= 300)
            throw new GatekeeperException(result.getError(), result.getCode());
        // Can still be null when a 2xx answer has no JSON-object body.
        return result.getData();
    }

    /**
     * An answer's body as text, and closed; "" when there is none.
     */
    static String readText(InputStream in) throws IOException {
        // getErrorStream returns null when there is no error body.
        if (in == null)
            return "";
        // try-with-resources closes the stream even if reading it fails.
        try (InputStream body = in) {
            return Utilities.readStream(body);
        }
    }

    private static ArrayList<JSONObject> items(JSONObject data, String key) {
        ArrayList<JSONObject> items = new ArrayList<>();
        // null when the key is missing or does not hold an array, and the loop condition below
        // turns that into an empty list.
        JSONArray array = data.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            // Entries that are not objects are skipped. For example, [{...}, 5, null] yields one
            // item.
            if (array.optJSONObject(i) != null)
                items.add(array.optJSONObject(i));
        }
        return items;
    }

    private static ArrayList<FormSimple> formSimpleList(JSONObject data) {
        ArrayList<FormSimple> forms = new ArrayList<>();
        for (JSONObject obj : items(data, "forms"))
            forms.add(new FormSimple(obj));
        return forms;
    }

    private static Form toForm(JSONObject json, boolean keepFormDef) {
        Form form = new Form(json);
        // Keeps the whole answer text, including any dispatch keys, not just the form part.
        if (keepFormDef)
            form.setFormDef(json.toString());
        return form;
    }
}
