/*
 * Collects login, two-factor, form library, dispatch, submission and local file operations into
 * one helper that sits between callers, the local database adapter and the remote Gatekeeper
 * client. Instance methods use the Context passed to the constructor, while static methods take
 * their own. Both kinds read and write the shared GlobalState singleton (current user and account,
 * kiosk and offline flags, the form being edited) and a SharedPreferences file named after the
 * storage directory. Sync methods fetch a remote list, key remote and local rows by id, then
 * delete, replace or download the difference and pull referenced media into cache directories.
 * Form instance methods give each submission its own directory under internal storage plus a
 * database row; copying, expiry and PDF paths are all derived from that submission id. Most
 * methods catch and log their own errors and return null, false, zero or an empty list instead of
 * throwing.
 */
package com.sydadex.fastfield.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sydadex.fastfield.LibraryDetailFragment;
import com.sydadex.fastfield.PDFReportActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.StartActivity;
import com.sydadex.fastfield.adapters.CollapsableAdapter;
import com.sydadex.fastfield.data.CustomMenu;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.data.GoogleAuthenticatorResult;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.enums.LibraryListSortChoice;
import com.sydadex.fastfield.enums.Priority;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.DeviceInfo;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormDispatch;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.fieldmodels.LibraryGroup;
import com.sydadex.fastfield.fieldmodels.LookupField;
import com.sydadex.fastfield.fieldmodels.LookupRemoteFieldData;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.gatekeeper.GatekeeperResult;
import com.sydadex.fastfield.model.MenuSortChoice;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances carry a Context that is used for the database adapter, SharedPreferences and system
 * services. The static helpers never touch that field, so they can be called without an instance.
 */
public class LibraryUtils {

	private static final String TAG = "LibraryUtils";

	/**
	 * authenticate casts this to Activity before it calls the single sign-on check. An instance
	 * that will run authenticate must therefore be built with an Activity, not with an application
	 * context.
	 */
	private Context mContext;

	/**
	 * Size threshold in bytes used by DownloadAndViewPDFTask. It compares the written file's
	 * length against this value, so a report shorter than 2000 bytes counts as a failed generation
	 * and is never opened.
	 */
	public static final int MIN_PDF_SIZE = 2000;
	
	/**
	 * authenticate compares the login result code with these three values. A result with any of
	 * them means login still needs another step, so authenticate skips caching menu flags, custom
	 * menu data and credentials for that result.
	 */
	public static int ACCOUNT_NEED_TWOFACTOR_SETUP = 408; 
	public static int ACCOUNT_NEED_TWOFACTOR = 409; 
	public static int ACCOUNT_PASSWORD_EXPIRED = 410; 
	
	/**
	 * Status codes carried by GatekeeperException. authenticate and the anonymous dispatch methods
	 * throw the first one when there is no active network at all, and the second when a network
	 * exists but reports that it is not connected.
	 */
	public static final int AUTHENTICATE_NO_CONNECTION = 1000; 
	public static final int AUTHENTICATE_LIMITED_CONNECTION = 1001; 
	public static final int AUTHENTICATE_SERVER_ERROR = 1002; 
	public static final int AUTHENTICATE_USERNAME_PASSWORD_INVALID = 1003; 
	public static final int AUTHENTICATE_OTHER = 1004;
	public static final int AUTHENTICATE_REFUSED = 1005;
	public static final int AUTHENTICATE_USER_DISABLED = 1006;
	public static final int AUTHENTICATE_ACCOUNT_INACTIVE = 1007;
	public static final int AUTHENTICATE_ACCOUNT_NEED_TWOFACTOR = 1008;
	public static final int AUTHENTICATE_ACCOUNT_TWOFACTOR_ERROR = 1009;
	public static final int AUTHENTICATE_ACCOUNT_PASSWORD_EXPIRED = 1010;
	public static final int AUTHENTICATE_ACCOUNT_NEED_TWOFACTOR_SETUP = 1011;
	public static final int AUTHENTICATE_REGION = 1020;
	
	public LibraryUtils(Context context) {
		mContext = context;
	}

	/**
	 * Reads the secure LOCATION_MODE setting. If the setting is missing, the exception is
	 * swallowed and locationMode stays 0, so the method returns false. Any non-zero mode counts as
	 * enabled.
	 */
	public static boolean isLocationEnabled(Context context) {
		int locationMode = 0;
		try {
			locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
		} catch (Settings.SettingNotFoundException e) {

		}

		return (locationMode != 0);
	}

	/**
	 * Returns null in two cases: the network is unavailable, or the client call throws, with the
	 * error only logged. Otherwise it returns the client's map for the lookup, and the request
	 * body is built by buildRemoteLookup from the field's current search values.
	 */
	public HashMap<String, String> remoteLookup(LookupField field, int accountId) {
		HashMap<String, String> fieldsFromRemoteLookup = null;
		if (Utilities.isNetworkAvailable()) {
			Utilities.logInfo(TAG, String.format("remoteLookup - Remote lookup for %s", field.getMappingName()));
			try {
				fieldsFromRemoteLookup = GatekeeperApiClient.getInstance().retrieveRemoteLookup(field, buildRemoteLookup(field), accountId);
			} catch (Exception ex) {
				Utilities.logError(TAG, String.format("remoteLookup() : error getting remote lookup: %s", ex.getMessage()));
			}
		}
		return fieldsFromRemoteLookup;
	}

	/**
	 * Builds the lookup request JSON by appending text, padded with spaces that JSON ignores.
	 * Example: mapping name "Parts" with mappings (k1, "A") and (k2, 5) gives
	 * {"mappingName":"Parts","searchMappings":[{"searchField":"k1","searchValue":"A"},{"searchField":"k2","searchValue":"5"}]}.
	 * String.valueOf turns the number 5 into the string "5". When the mappings list is null, the
	 * array is left empty.
	 */
	private static String buildRemoteLookup(LookupField field) {

		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("    \"mappingName\" : \"").append(field.getMappingName()).append("\",");
		sb.append("    \"searchMappings\" :");
		sb.append("    [");
		if (field.getRemoteFieldMappings() !=null) {
			int i = 1;
			for (LookupRemoteFieldData f : field.getRemoteFieldMappings()) {
				sb.append("        {");
				sb.append("            \"searchField\" : \"").append(f.getFieldKey()).append("\",");
				// search values are user input, so they are escaped as JSON strings
				sb.append("            \"searchValue\" : ").append(JSONObject.quote(String.valueOf(f.getValue())));
				// i starts at 1 and is compared with the list size, so every element except the
				// last gets a trailing comma. With two mappings, the first closes with "}," and
				// the second with "}", which keeps the array valid JSON.
				if (i < field.getRemoteFieldMappings().size()) {
					sb.append("        },");
				} else {
					sb.append("        }");
				}
				i++;
			}
		}
		sb.append("    ]");
		sb.append("}");

		return sb.toString();
	}

	/**
	 * Returns null when the network is unavailable or the call throws. Callers cannot tell those
	 * two cases apart from the return value.
	 */
	public AuthenticateResult retrieveLookupGlobalListDefinitions(int accountId) {
		AuthenticateResult lookupDefs = null;
		if (Utilities.isNetworkAvailable()) {
			try {
				lookupDefs = GatekeeperApiClient.getInstance().retrieveLookupGlobalListDefinitions(accountId);
			} catch (Exception ex) {
				Utilities.logError(TAG, String.format("retrieveLookupGlobalListDefinitions error for account %s, error: %s", accountId, ex.getMessage()));
			}
		}
		return lookupDefs;
	}

	/**
	 * Unlike the lookup methods, this one checks GlobalState's work-offline flag rather than
	 * network availability. It returns an empty string when that flag is set or the request fails,
	 * and callers can test for that.
	 */
	public String getRegion(String userName) {
		String retval = "";
		if (!GlobalState.getInstance().isWorkOffline()) {
			try {
				retval = GatekeeperApiClient.getInstance().getRegion(userName);
				Utilities.logInfo(TAG, String.format("getRegion - Region URL : %s",retval));
			} catch (Exception e) {
				Utilities.logError(TAG, String.format("getRegion() : Error getting region %s",e.getMessage()));
			}
		}
		return retval;
	}

	/**
	 * Issues a GET to api/tfa under the client's base URL and wraps the status code and JSON data
	 * in an AuthenticateResult. If httpGet returns null, dereferencing it throws inside the try,
	 * so that case also ends with a null return.
	 */
	public AuthenticateResult twoFactorSetting() {
		AuthenticateResult twoFactorSettingsResult = null;
		try {
			GatekeeperResult gatekeeperResult = GatekeeperApiClient.getInstance().httpGet(GatekeeperApiClient.getBaseUrl() + "api/tfa", "twoFactorSetting");
			twoFactorSettingsResult = new AuthenticateResult(gatekeeperResult.getCode(), gatekeeperResult.getData());
		} catch(Exception e) {
			Utilities.logRemote(TAG, String.format("twoFactorSetting() - Exception: %s", e.getMessage()));
		}
		return twoFactorSettingsResult;
	}

	/**
	 * The two-factor methods below share one success rule: a non-null result whose code is 201 or
	 * lower. So 200 and 201 succeed, while 400 or 500 fail. Here the code is appended to the query
	 * string as given, and an exception is logged and reported as false.
	 */
	public Boolean validateGoogleAuthenticator(String code) {
		Boolean successValidate = false;
		GatekeeperResult gatekeeperResult = null;
		try {
			gatekeeperResult = GatekeeperApiClient.getInstance().httpPostOrPut(GatekeeperApiClient.getBaseUrl() + "api/tfa/ga/validate?code=" + code, "POST", "","validateGoogleAuthenticator");
			successValidate = (gatekeeperResult != null && gatekeeperResult.getCode() <= 201);
		} catch (Exception e) {
			Utilities.logRemote(TAG, String.format("validateGoogleAuthenticator() - Exception: %s", e.getMessage()));
		}
		return successValidate;
	}

	/**
	 * Sends a DELETE to api/tfa/ga and uses the same success rule of a code of 201 or lower.
	 */
	public Boolean deleteGoogleAuthenticator() {
		Boolean successDelete = false;
		try {
			GatekeeperResult gatekeeperResult = GatekeeperApiClient.getInstance().httpDelete(GatekeeperApiClient.getBaseUrl() + "api/tfa/ga", "deleteGoogleAuthenticator");
			successDelete = (gatekeeperResult != null && gatekeeperResult.getCode() <= 201);
		} catch (Exception e) {
			Utilities.logRemote(TAG, String.format("deleteGoogleAuthenticator() - Exception: %s", e.getMessage()));
		}
		return successDelete;
	}


	/**
	 * Sends a DELETE to api/tfa/backupcodes and uses the same success rule of a code of 201 or
	 * lower. An exception is logged and reported as false.
	 */
	public Boolean deleteBackupCodes() {
		Boolean successOnDeleteTwoFactorCodesBackup = false;
		try {
			GatekeeperResult gatekeeperResult = GatekeeperApiClient.getInstance().httpDelete(GatekeeperApiClient.getBaseUrl() + "api/tfa/backupcodes", "deleteBackupCodes");
			successOnDeleteTwoFactorCodesBackup = (gatekeeperResult != null && gatekeeperResult.getCode() <= 201);
		} catch (Exception e) {
			Utilities.logRemote(TAG, String.format("deleteGoogleAuthenticator() - Exception: %s", e.getMessage()));
		}
		return successOnDeleteTwoFactorCodesBackup;
	}

	/**
	 * POSTs an empty body to api/tfa/ga. Only a response with a code of 201 or lower is turned
	 * into a GoogleAuthenticatorResult built from the response data; every other outcome returns
	 * null.
	 */
	public GoogleAuthenticatorResult getGoogleAuthenticator() {
		GoogleAuthenticatorResult googleAuthenticatorResult = null;
		try {
			GatekeeperResult gatekeeperResult = GatekeeperApiClient.getInstance().httpPostOrPut(GatekeeperApiClient.getBaseUrl() + "api/tfa/ga", "POST", "","getGoogleAuthenticator");
			if (gatekeeperResult != null && gatekeeperResult.getCode() <= 201)
				googleAuthenticatorResult = new GoogleAuthenticatorResult(gatekeeperResult.getData());
		} catch (Exception e) {
			Utilities.logRemote(TAG, String.format("getGoogleAuthenticator() - Exception = %s", e.getMessage()));
		}
		return googleAuthenticatorResult;
	}

	/**
	 * Sends a DELETE to api/tfa/sms and reports true only for a non-null result with a code of 201
	 * or lower.
	 */
	public Boolean deleteSMSAuthentication() {
		Boolean successDeleteSMSAuthentication = false;
		try {
			GatekeeperResult gatekeeperResult = GatekeeperApiClient.getInstance().httpDelete(GatekeeperApiClient.getBaseUrl() + "api/tfa/sms", "deleteSMSAuthentication");
			successDeleteSMSAuthentication = (gatekeeperResult != null && gatekeeperResult.getCode() <= 201);
		} catch (Exception e) {
			Utilities.logRemote(TAG, String.format("deleteSMSAuthentication() - Exception: %s", e.getMessage()));
		}
		return successDeleteSMSAuthentication;
	}

	/**
	 * The phone number is URL-encoded as UTF-8 before it goes into the query string. For example,
	 * "+1 555" becomes "%2B1+555", because URLEncoder turns a plus sign into %2B and a space into
	 * a plus sign.
	 */
	public Boolean validateSMSPhoneNumber(String phoneNumber){
		Boolean successValidateSMSPhoneNumber = false;
		try {
			GatekeeperResult gatekeeperResult = GatekeeperApiClient.getInstance().httpPostOrPut(GatekeeperApiClient.getBaseUrl() + "api/tfa/sms?number=" + URLEncoder.encode(phoneNumber, "UTF-8"), "POST", "", "validateSMSPhoneNumber");
			successValidateSMSPhoneNumber = (gatekeeperResult != null && gatekeeperResult.getCode() <= 201);
		} catch (Exception e) {
			Utilities.logRemote(TAG, String.format("validateSMSPhoneNumber() -  Exception: %s", e.getMessage()));
		}
		return successValidateSMSPhoneNumber;
	}

	/**
	 * POSTs the SMS code to api/tfa/sms/validate, with the code appended to the query string as
	 * given, and applies the same success rule of a code of 201 or lower.
	 */
	public Boolean validateSMSCode(String code){
		Boolean successValidateSMSCode = false;
		try {
			GatekeeperResult gatekeeperResult = GatekeeperApiClient.getInstance().httpPostOrPut(GatekeeperApiClient.getBaseUrl() + "api/tfa/sms/validate?code=" + code, "POST", "", "validateSMSCode");
			successValidateSMSCode = (gatekeeperResult != null && gatekeeperResult.getCode() <= 201);
		} catch (Exception e) {
			Utilities.logRemote(TAG, String.format("validateSMSPhoneNumber() -  Exception: %s", e.getMessage()));
		}
		return successValidateSMSCode;
	}

	/**
	 * Returns the response's "codes" field through optString, which yields an empty string when
	 * the key is absent. It returns null when the call fails, throws or returns no data.
	 */
	public String generateBackupCodes(){
		String backupcodes = null;
		try {
			GatekeeperResult gatekeeperResult = GatekeeperApiClient.getInstance().httpPostOrPut(GatekeeperApiClient.getBaseUrl() + "api/tfa/backupcodes", "POST", "", "validateSMSCode");
			if (gatekeeperResult != null && gatekeeperResult.getCode() <= 201 && gatekeeperResult.getData() != null)
				backupcodes = gatekeeperResult.getData().optString("codes");
		} catch (Exception e) {
			Utilities.logRemote(TAG, String.format("generateBackupCodes() - Exception: %s", e.getMessage()));
		}
		return backupcodes;
	}

	
	/**
	 * Has three paths. Online (work-offline not set), it needs a connected network and calls the
	 * API, and API errors propagate as GatekeeperException. Offline with single sign-on, it looks
	 * up the stored user by name alone; offline otherwise, it looks the user up by name and
	 * password. Both offline paths then restore menu flags from SharedPreferences. It returns null
	 * only when an offline lookup finds nothing or fails.
	 */
	public AuthenticateResult authenticate(String userName, String password, String tfaCode) throws GatekeeperException {

		AuthenticateResult authenticateResult;
		if (!GlobalState.getInstance().isWorkOffline()) {
			// The connectivity check comes before the API call so callers get a specific status
			// code. A null active network gives AUTHENTICATE_NO_CONNECTION; a network that exists
			// but is not connected gives AUTHENTICATE_LIMITED_CONNECTION.
			ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

			if (activeNetworkInfo == null)
				throw new GatekeeperException("No connectivity to internet", AUTHENTICATE_NO_CONNECTION);
			else if (!activeNetworkInfo.isConnected())
				throw new GatekeeperException("Limited or no connectivity to internet", AUTHENTICATE_LIMITED_CONNECTION);
			else {
				Utilities.logRemoteDebug(TAG + ":authenticate", "=== DEBUG === Using network login");
				try {
					authenticateResult = GatekeeperApiClient.getInstance().authenticate(userName, password, tfaCode, (Utilities.isSingleSignOn((Activity) mContext)), mContext);
				} catch (GatekeeperException gex) { throw gex; }

				// cache user settings and credentials unless further login steps are required
				if (authenticateResult != null && authenticateResult.getCode() != ACCOUNT_NEED_TWOFACTOR && authenticateResult.getCode() != ACCOUNT_NEED_TWOFACTOR_SETUP && authenticateResult.getCode() != ACCOUNT_PASSWORD_EXPIRED) {
					SharedPreferences settings = mContext.getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					// The custom menu file name and version stored for this account are read
					// before anything from the new result is applied. The download decision below
					// compares these earlier values with the ones from this login.
					String previousCustomMenuFile = settings.getString(authenticateResult.getAccountId() + "_customMenuFile", "");
					int previousCustomMenuVersion = settings.getInt(authenticateResult.getAccountId() + "_customMenuVersion", -1);
					int userId = authenticateResult.getUserId();
					int accountId = authenticateResult.getAccountId();
					// Menu visibility flags and the default date format are stored per user id,
					// while the custom menu file and version are stored per account id. The values
					// come straight from the server result.
					GlobalState.getInstance().setFormsMenuHidden(userId, authenticateResult.isFormsMenuHidden());
					GlobalState.getInstance().setLibraryMenuHidden(userId, authenticateResult.isLibraryMenuHidden());
					GlobalState.getInstance().setInBoxMenuHidden(userId, authenticateResult.isInBoxMenuHidden());
					GlobalState.getInstance().setSyncMenuHidden(userId, authenticateResult.isSyncMenuHidden());
					GlobalState.getInstance().setSubmittedMenuHidden(userId, authenticateResult.isSubmittedMenuHidden());
					GlobalState.getInstance().setKioskMenuHidden(userId, authenticateResult.isKioskMenuHidden());
					GlobalState.getInstance().setSwitchAccountsMenuHidden(userId, authenticateResult.isSwitchAccountsMenuHidden());
					GlobalState.getInstance().setCopyEditMenuHidden(userId, authenticateResult.isCopyEditMenuHidden());
					GlobalState.getInstance().setEditFormMenuHidden(userId, authenticateResult.isEditFormMenuHidden());
					GlobalState.getInstance().setDefaultDateFormat(userId, authenticateResult.getDefaultDateFormat());
					GlobalState.getInstance().setCustomMenuFile(accountId, authenticateResult.getCustomMenuFile());
					GlobalState.getInstance().setCustomMenuVersion(accountId, authenticateResult.getCustomMenuVersion());
					// A custom menu version of 0 clears the file name, so no custom menu applies.
					// A positive version goes to the download check below, and a negative version
					// leaves the name as it is.
					if (GlobalState.getInstance().getCustomMenuVersion() == 0)
					{
						GlobalState.getInstance().setCustomMenuFile(accountId, "");
					}
					// Within this block, loginUser is the only value written through this editor.
					// The user name comes from the server result, not from the typed value.
					editor.putString("loginUser", authenticateResult.getUserName());
					editor.apply();

					// Because && binds tighter than ||, the else-if condition is three
					// alternatives, each requiring a non-blank new file. The file is downloaded
					// when no previous file existed, when the stored version is lower than the new
					// one, or when the previous file is missing from the custom menu directory.
					// Example: previous m.json at version 3 and new version 4 means download;
					// version 4 again with the file present means skip. A blank new file sets the
					// version to -1 instead.
					if(GlobalState.getInstance().getCustomMenuVersion() > 0){
						if (Utilities.stringIsBlank(authenticateResult.getCustomMenuFile())) {
							GlobalState.getInstance().setCustomMenuVersion(accountId, -1);
						} else if (!Utilities.stringIsBlank(authenticateResult.getCustomMenuFile()) && Utilities.stringIsBlank(previousCustomMenuFile)
								|| !Utilities.stringIsBlank(authenticateResult.getCustomMenuFile()) && !Utilities.stringIsBlank(previousCustomMenuFile) && previousCustomMenuVersion < GlobalState.getInstance().getCustomMenuVersion()
								|| !Utilities.stringIsBlank(authenticateResult.getCustomMenuFile()) && !Utilities.fileExists(Utilities.customMenuStorageDirectory(), previousCustomMenuFile)) {
							// The URL lookup and the download have separate try blocks. If the
							// lookup fails, the download is still attempted with the empty URL,
							// and failures of either step are only logged, so login goes on.
							String mediaDownloadUrl = "";
							String cacheDir = Utilities.customMenuStorageDirectory();
							try {
								mediaDownloadUrl = GatekeeperApiClient.getInstance().mediaAmazonDownloadUrl(GlobalState.getInstance().getCustomMenuFile());
							} catch (GatekeeperException e) {
								Utilities.logException(e);
								Utilities.logError(TAG, "AmazonDownloadFileTask - authenticate():mediaAmazonDownloadUrl() - custom menu url: " + e.getMessage());
							}
							try {
								GatekeeperApiClient.getInstance().mediaDownloadFile(mediaDownloadUrl, cacheDir, GlobalState.getInstance().getCustomMenuFile());
							} catch (GatekeeperException e) {
								Utilities.logException(e);
								Utilities.logError(TAG, "AmazonDownloadFileTask - authenticate():mediaDownloadFile() - custom menu file: " + e.getMessage());
							}
						}
					}

					// Under single sign-on, the name the server returns replaces the typed name
					// before the user row is saved. Offline single sign-on later finds the user by
					// that stored name. Failures here are logged, and the login result is still
					// returned.
					try {
						DBAdapter db = new DBAdapter(mContext);
						String sessionUserName = userName;

						if(Utilities.isSingleSignOn((Activity) mContext)) {
							sessionUserName = authenticateResult.getUserName();
						}

						db.userPersist(authenticateResult.getUserId(), authenticateResult.getAccountId(), sessionUserName, password, authenticateResult.getFirstName(), authenticateResult.getLastName(), authenticateResult.getSessionToken(), authenticateResult.getSessionExpiration());
					} catch (Exception ex) {
						Utilities.logError(TAG, String.format("authenticate userPersist: %s", ex.getMessage()));
					}
				}
			}
		} else {
			// Offline single sign-on has no password to check, so the user is found by name alone.
			// On success, the stored session token and expiry are handed to the API client, so
			// later requests carry that session.
			if(Utilities.isSingleSignOn((Activity) mContext)) {
				Utilities.logInfo(TAG + ":authenticate", "Single Signon Offline Mode");
				authenticateResult = null;
				try {
					DBAdapter db = new DBAdapter(mContext);
					authenticateResult = db.userLoginNoPassword(userName);
					if (authenticateResult != null)
						GatekeeperApiClient.getInstance().setCredentials(authenticateResult.getSessionToken(), authenticateResult.getSessionExpiration());
				} catch (Exception ex) {
					Utilities.logError(TAG, String.format("authenticate userLoginNoPassword: %s", ex.getMessage()));
				}
			} else {
				// The offline non-single-sign-on path checks name and password against the local
				// user table. On a match it restores the stored session token into the API client,
				// the same way the single sign-on branch does.
				Utilities.logInfo(TAG + ":authenticate", "Using local db login");
				authenticateResult = null;
				try {
					DBAdapter db = new DBAdapter(mContext);
					authenticateResult = db.userLogin(userName, password);

					if (authenticateResult != null)
						GatekeeperApiClient.getInstance().setCredentials(authenticateResult.getSessionToken(), authenticateResult.getSessionExpiration());
				} catch (Exception ex) {
					Utilities.logError(TAG, String.format("authenticate userLogin: %s", ex.getMessage()));
				}
			}

			// If the local lookup found no user or threw, the method returns null here, before any
			// GlobalState value is changed.
			if (authenticateResult == null)
				return null;

			// Offline, the menu flags come from SharedPreferences keys made of the user id and a
			// suffix. For user 42, the first key read is "42_formsMenuHidden". Defaults apply when
			// a key is missing: the library, kiosk and switch-accounts menus default to hidden,
			// the others to shown, the date format to null, the custom menu file to an empty
			// string and its version to -1.
			SharedPreferences settings = mContext.getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), Context.MODE_PRIVATE);
			int userId = authenticateResult.getUserId();
			int accountId = authenticateResult.getAccountId();
			GlobalState.getInstance().setFormsMenuHidden(userId, settings.getBoolean(userId + "_formsMenuHidden", false));
			GlobalState.getInstance().setLibraryMenuHidden(userId, settings.getBoolean(userId + "_libraryMenuHidden", true));
			GlobalState.getInstance().setInBoxMenuHidden(userId, settings.getBoolean(userId + "_inBoxMenuHidden", false));
			GlobalState.getInstance().setSyncMenuHidden(userId, settings.getBoolean(userId + "_syncMenuHidden", false));
			GlobalState.getInstance().setSubmittedMenuHidden(userId, settings.getBoolean(userId + "_submittedMenuHidden", false));
			GlobalState.getInstance().setKioskMenuHidden(userId, settings.getBoolean(userId + "_kioskMenuHidden", true));
			GlobalState.getInstance().setSwitchAccountsMenuHidden(userId, settings.getBoolean(userId + "_switchAccountsMenuHidden", true));
			GlobalState.getInstance().setCopyEditMenuHidden(userId, settings.getBoolean(userId + "_copyEditMenuHidden", false));
			GlobalState.getInstance().setEditFormMenuHidden(userId, settings.getBoolean(userId + "_editFormMenuHidden", false));
			GlobalState.getInstance().setDefaultDateFormat(userId, settings.getString(userId + "_defaultDateFormat", null));
			GlobalState.getInstance().setCustomMenuFile(accountId, settings.getString(authenticateResult.getAccountId() + "_customMenuFile", ""));
			GlobalState.getInstance().setCustomMenuVersion(accountId, settings.getInt(authenticateResult.getAccountId() + "_customMenuVersion", -1));
			if (GlobalState.getInstance().getCustomMenuVersion() == 0)
			{
				GlobalState.getInstance().setCustomMenuFile(accountId, "");
			}
		}
		return authenticateResult;
	}




	/**
	 * Any exception, including a failure to open the database, returns false. A failed check
	 * therefore looks the same as a form that is not stored.
	 */
	public static Boolean formExistsInLocalDb(Context context, int formId) {
		Boolean formExists = false;
		try {	
			DBAdapter db = new DBAdapter(context);
			formExists = db.formExists(formId);
		}
		catch(Exception ex) {}
		
		return formExists;
	}

	/**
	 * Deletes the form library and dispatch rows, then removes the download cache directory. The
	 * directory removal and the log entry run even when the database step threw.
	 */
	public void clearCache() {
		try {
			DBAdapter db = new DBAdapter(mContext);
			db.formLibraryDeleteAll();
			db.formDispatchDeleteAll();
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, "clearCache: "+e.getMessage());
		}
		
		// remove the download cache directory
		File formDownloadDir = new File(Utilities.downloadCacheStorageDirectory());
		Utilities.deleteDirectory(formDownloadDir);
		Utilities.logRemote(TAG, "clearCache(): User has chosen to CLEAR CACHE");
	}
	
	/**
	 * Each list type is deleted in its own try block, so a failure on the global lists does not
	 * stop the lookup lists from being deleted. The outer catch only covers building the adapter.
	 */
	public  void deleteGlobalAndLookupLists() {
		
		Utilities.logRemote(TAG, "deleteGlobalAndLookupLists(): User has chosen to DELETE ALL GLOBAL AND LOOKUP LISTS");
		
		try {
			DBAdapter db = new DBAdapter(mContext);
			try {
				db.deleleGlobalLists();
			} catch (Exception e) {
				Utilities.logError(TAG, String.format("deleteGlobalAndLookupLists() : Error deleting Global Lists %s", e.getMessage()));
			}
			
			try {
				db.deleleLookupLists();
			} catch (Exception e) {
				Utilities.logError(TAG, String.format("deleteGlobalAndLookupLists() : Error deleting Lookup Lists %s", e.getMessage()));
			}
		} catch (Exception e) {
			Utilities.logError(TAG, "deleteGlobalAndLookupLists() : Error deleting Lists " + e.getMessage());
		}
		
		Utilities.logRemote(TAG, "deleteGlobalAndLookupLists(): User has chosen to DELETE ALL GLOBAL AND LOOKUP LISTS - Completed");
	}


	/**
	 * Removes the download cache directory, then the whole internal storage directory. That
	 * directory holds the per-submission directories and PDF report files that the other methods
	 * create.
	 */
	public static void deleteDatabase() {
		
		File formDownloadDir = new File(Utilities.downloadCacheStorageDirectory());
		Utilities.deleteDirectory(formDownloadDir);
		
		formDownloadDir = new File(Utilities.getInternalStorageDirectory());
		Utilities.deleteDirectory(formDownloadDir);
		
		Utilities.logRemote(TAG, "deleteDatabase(): Completed");
	}

	/**
	 * Downloads one media file in the background. params[0] must be the media file name and
	 * params[1] the target directory, both Strings, because they are cast directly. It returns
	 * false when the URL lookup or the download throws, and true otherwise. Callers in this class
	 * start it and never wait for the result.
	 */
	public static class AmazonDownloadFileTask extends AsyncTask<Object, String, Boolean> {
		private static final String TAG = "AmazonDownloadFileTask";
		
		@Override
		protected Boolean doInBackground(Object... params) {
			Boolean status = false; 
			 
			String mediaFile = (String)params[0];
			String cacheDirectory = (String)params[1];
			String mediaDownloadUrl = "";
			try {
				mediaDownloadUrl = GatekeeperApiClient.getInstance().mediaAmazonDownloadUrl(mediaFile);		
			} catch (GatekeeperException e) {
				Utilities.logException(e);
				Utilities.logError(TAG, String.format("doInBackground - mediaAmazonDownloadUrl: %s", e.getMessage()));
				return status;
			}
			
			if (mediaDownloadUrl != null) {
				try {
					GatekeeperApiClient.getInstance().mediaDownloadFile(mediaDownloadUrl, cacheDirectory, mediaFile);
				} catch (GatekeeperException e) {
					Utilities.logException(e);
					Utilities.logError(TAG, String.format("doInBackground - mediaDownloadFile: %s", e.getMessage()));
					return status;
				}
			}
			
			return true;
		}
	}

	/**
	 * The media file must already exist in the form's media directory; otherwise the method logs
	 * and throws. If the media post override URL is blank, the file goes through the client's
	 * upload with type MEDIA. Otherwise it is posted directly to the override URL. fileNum and
	 * numFiles only feed the log line, and the method either returns true or throws.
	 */
	public Boolean saveFormMedia(int accountId, JSONObject fileMetadata, Form form, String fileName, int fileNum, int numFiles) throws GatekeeperException {
		String mediaPostOverrideUrl = Utilities.retrieveMediaPostOverrideUrl(mContext.getApplicationContext());
		java.io.File file = new java.io.File(form.mediaDirectory(), fileName);
		if (!file.exists()) {
			Utilities.logError(TAG, String.format("saveFormMedia() : Form Media Not Found for upload: %s", file.getPath()));
			throw new GatekeeperException(String.format("Form Media Not Found for upload for file %s", file.getPath()));
		}

		if (Utilities.stringIsBlank(mediaPostOverrideUrl)) {
			GatekeeperApiClient.getInstance().mediaAmazonUploadFile(accountId, fileMetadata, form.mediaDirectory(), fileName, GatekeeperApiClient.UploadFileType.MEDIA, false);
		} else {
			SubmissionUtils.directPostFormMedia(form.mediaDirectory(), fileName, mediaPostOverrideUrl, accountId);
		}

		Utilities.logRemote(TAG, String.format("saveFormMedia() : File Upload Success %s of %s : %s", fileNum, numFiles, file.getPath()));

		return true;
	}

	/**
	 * The extension is the text after the last dot, but only when that dot comes after the last
	 * forward slash or backslash. For "files.v2/photo" the dot lies before the slash, so the
	 * extension is empty and the default "image/jpeg" is returned. "docs/Report.PDF" is lowercased
	 * to "pdf" and gives "application/pdf". Any unlisted extension also falls back to
	 * "image/jpeg".
	 */
	public static String getContentType(String url) {
			int i = url.lastIndexOf('.');
			int p = Math.max(url.lastIndexOf('/'), url.lastIndexOf('\\'));

			String extension = i > p ? url.substring(i + 1) : "";
			String contentType = "image/jpeg";
			switch (extension.toLowerCase()) {
			case "jpg":
			case "jpeg":
				contentType = "image/jpeg";
				break;
			case "png":
				contentType = "image/png"; 
				break;
			case "bmp":
				contentType = "image/bmp"; 
				break;
			case "3gp":
				contentType = "video/3gpp"; 
				break;
			case "mp4":
				contentType = "video/mp4"; 
				break;
			case "pdf":
				contentType = "application/pdf"; 
				break;
			case "xls":
			case "xla":
			case "xlt":
				contentType = "application/vnd.ms-excel"; 
				break;
			case "xlsb":
				contentType = "application/vnd.ms-excel.sheet.binary.macroEnabled.12"; 
				break;
			case "xlsx":
				contentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"; 
				break;
			case "xlsm":
				contentType = "application/vnd.ms-excel.sheet.macroEnabled.12"; 
				break;
			case "xltx":
				contentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.template"; 
				break;
			case "xltm":
				contentType = "application/vnd.ms-excel.template.macroEnabled.12"; 
				break;
			case "xlam":
				contentType = "application/vnd.ms-excel.addin.macroEnabled.12"; 
				break;	
			case "doc":
			case "dot":
				contentType = "application/msword"; 
				break;
			case "docx":
				contentType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"; 
				break;
			case "docm":
				contentType = "application/vnd.ms-word.document.macroEnabled.12";
				break;
			case "dotm":
				contentType = "application/vnd.ms-word.template.macroEnabled.12"; 
				break;
			case "dotx":
				contentType = "application/vnd.openxmlformats-officedocument.wordprocessingml.template";
				break;
			case "ppt":
			case "pps":
			case "pot":
			case "ppa":
				contentType = "application/vnd.ms-powerpoint"; 
				break;
			case "pptx":
				contentType = "application/vnd.openxmlformats-officedocument.presentationml.presentation"; 
				break;
			case "pptm":
				contentType = "application/vnd.ms-powerpoint.presentation.macroEnabled.12"; 
				break;
			case "potx":
				contentType = "application/vnd.openxmlformats-officedocument.presentationml.template"; 
				break;
			case "potm":
				contentType = "application/vnd.ms-powerpoint.template.macroEnabled.12"; 
				break;
			case "ppam":
				contentType = "application/vnd.ms-powerpoint.addin.macroEnabled.12"; 
				break;
			case "ppsx":
				contentType = "application/vnd.openxmlformats-officedocument.presentationml.slideshow"; 
				break;
			case "ppsm":
				contentType = "application/vnd.ms-powerpoint.slideshow.macroEnabled.1"; 
				break;
			}
	
		return contentType;
	}


	/**
	 * Unlike the two-factor calls, this one treats only status 200 as success, so a 201 response
	 * returns false. The registration id is placed into the JSON body by string concatenation.
	 */
	public Boolean registerPushNotificationToken(String registrationId) throws GatekeeperException {
		String apiEndpoint = GatekeeperApiClient.getBaseUrl() + "api/pushnotifications/deviceregister";
		String putData = "{ \"registrationId\" : \"" + registrationId + "\" }";
		GatekeeperResult result =  GatekeeperApiClient.getInstance().httpPostOrPut(apiEndpoint, "POST", putData, "registerPushNotificationToken");
		return (result != null && result.getCode() == 200);
	}


	/**
	 * Stamps the submission time in the default zone, converts the field values to JSON and
	 * creates the result on the server, through the data override URL when one is configured. On
	 * success it records the submission locally and increments the submission counter. When the
	 * server returns false, it logs and returns false. Any exception, including one from the
	 * server call, is wrapped in a new GatekeeperException and rethrown.
	 */
	public Boolean saveFormDataResult(JSONObject msData, Form savedForm, boolean resubmit, Activity activity, int userId, int accountId) throws GatekeeperException {
		try {
			savedForm.setSubmissionTimeStamp(new DateTime().withZone(DateTimeZone.getDefault()).toString());

			JSONObject formValuesJson = savedForm.formValuesToJSONObject(savedForm, activity);

			String mediaPostOverrideUrl = Utilities.retrieveDataPostOverrideUrl(mContext);

			if (GatekeeperApiClient.getInstance().formResultCreate(savedForm, msData, formValuesJson, mediaPostOverrideUrl, userId, accountId)) {
				Utilities.logRemote(TAG,"saveFormDataResult : formResultCreate SUCCESS");
				// The customer-submit tracking call is made only when a data override URL is set.
				// Its failure is logged and does not change the successful result.
				if (!Utilities.stringIsBlank(mediaPostOverrideUrl)) {
					try {
						GatekeeperApiClient.getInstance().trackCustomerSubmit(savedForm);
					} catch (Exception e) {
						Utilities.logError(TAG, String.format("saveFormDataResult(), trackCustomerSubmit failed: %s", e.getMessage()));
					}
				}

				// In kiosk mode each submission gets a fresh instance row through
				// createFormInstanceKiosk. Otherwise the existing row is updated to SUBMITTED
				// through saveFormInstanceToLocalDb, which does nothing in kiosk mode.
				if (GlobalState.getInstance().isKioskMode()) {
					createFormInstanceKiosk(savedForm, FormStatus.SUBMITTED);
				} else {
					GlobalState.getInstance().setSubmitted(true);
					saveFormInstanceToLocalDb(savedForm, FormStatus.SUBMITTED);
				}

				if (mContext != null) {
					SharedPreferences settings = mContext.getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), Context.MODE_PRIVATE);
					// The running total is read, incremented and written back, so a stored 9
					// becomes 10. When the key has never been written, it starts from 0.
					int totalSubmissionCount = settings.getInt("totalSubmissions", 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("totalSubmissions", totalSubmissionCount + 1);
					editor.apply();
				}

				return true;
			} else {
				Utilities.logError(TAG,"saveFormDataResult() : status from formResultCreate() is FALSE");
				return false;
			}
		}
		catch(Exception e) {
			// On a first submission that fails, the form is kept locally with SYNC status and the
			// submitted flag is cleared. On a resubmit, the existing row is left as it was. The
			// exception is rethrown in both cases.
			if(resubmit == false) {
				GlobalState.getInstance().setSubmitted(false);
				try {
					saveFormInstanceToLocalDb(savedForm, FormStatus.SYNC);
				} catch (Exception e2) {
					Utilities.logError(TAG, String.format("saveFormDataResult() : saveFormInstanceToLocalDb() failed during exception catch: %s", e2.getMessage()));
				}
				Utilities.logError(TAG, String.format("saveFormDataResult() error: %s", e.getMessage()));
			}
			throw new GatekeeperException(e);
		}
	}


	/**
	 * Removes the submission's directory first, then its database row. Each step logs its own
	 * failure, and the final log line is written whatever the outcome.
	 */
	public static void deleteFormInstance(String submissionId, Context context) {
		try {
			// delete form instance directory and contents
			File formInstanceDirectory = new File(Utilities.getInternalStorageDirectory(), submissionId);
			Utilities.deleteDirectory(formInstanceDirectory);
			
			// delete form instance from db
			try {
				DBAdapter db = new DBAdapter(context);
				db.formInstanceDelete(submissionId);
			} catch (Exception e) {
				Utilities.logError(TAG, String.format("deleteFormInstance - formInstanceId: %s %s",submissionId,e.getMessage()));
			}
		} catch (Exception e) {
			Utilities.logError(TAG, String.format("deleteFormInstance() : Error deleting form %s, %s",submissionId,e.getMessage()));
		}
		
		Utilities.logRemote(TAG,String.format("deleteFormInstance() : Deleting form %s from FormInstance Table",submissionId));
	}


	/**
	 * Uses the same path computation as the PDF download task. A form whose display mask renders
	 * differently from when the report was saved points to a different file name.
	 */
	public static void deleteFormReportPdf(Form form) {
		if (form != null) {
			String reportPath = getPdfReportFilePath(form);
			if (reportPath != null)
				Utilities.deleteFile(reportPath);
		}
	}
	
	
	public static long retrieveFormInstanceCountByStatus(Context context, FormStatus formStatus) {
		
		// Reading the submitted count first purges expired submitted forms, but only when the
		// retention setting is 0 or more and the app is not working offline. A retention of -1
		// keeps every form.
		if(formStatus == FormStatus.SUBMITTED) {
			if(GlobalState.getInstance().getDaysToKeepSubmittedForms() > -1 && !GlobalState.getInstance().isWorkOffline()) {
				deleteExpiredSubmittedForms(context);
			}
		}
		
		long totalForms = 0;
		try {
			DBAdapter db = new DBAdapter(context);
			totalForms = db.formInstanceCountByStatus(formStatus);
		} catch (Exception e) {
			Utilities.logError(TAG, String.format("retrieveFormInstanceCountByStatus: %s",e.getMessage()));
		}
        
        return totalForms;
	}


	/**
	 * A retention of 0 deletes every submitted instance. A positive N deletes those whose
	 * updatedAt lies N or more whole days in the past. Example with N = 7: updated 7 days and 3
	 * hours ago gives 7 days and is deleted; 6 days and 23 hours ago gives 6 and is kept. Expects
	 * a retention of 0 or more, which is the only case in which retrieveFormInstanceCountByStatus
	 * calls it.
	 */
	public static void deleteExpiredSubmittedForms(Context context) {
		ArrayList<FormSimple> forms = null;
		try {
			DBAdapter db = new DBAdapter(context);
			forms = db.formInstanceSimpleListByStatus(FormStatus.SUBMITTED, false);
        } catch (Exception e) {
        	Utilities.logError(TAG, String.format("deleteExpiredSubmittedForms: %s",e.getMessage()));
        }

		if(forms !=null) {
			if (forms.size() > 0) {
				for (FormSimple f : forms) {
					try {
						if (GlobalState.getInstance().getDaysToKeepSubmittedForms() == 0) {
							deleteFormInstance(f.getInstanceId(), context);
							Utilities.logRemote(TAG, String.format("deleteExpiredSubmittedForms() : Deleting Expired form %s, %s from FormInstance Table", f.getInstanceId(), f.getFormName()));
						} else {
							try {
								String updateAt = f.getUpdatedAt();
								// updatedAt must match "yyyy-MM-dd HH:mm:ss" and is parsed in the
								// default time zone. A value that fails to parse is logged, and
								// that form is kept, while the loop moves on to the rest.
								DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
								DateTime dt = dtf.parseDateTime(updateAt);
								Days d = Days.daysBetween(dt, DateTime.now());
								if (d.getDays() >= GlobalState.getInstance().getDaysToKeepSubmittedForms()) {
									deleteFormInstance(f.getInstanceId(), context);
									Utilities.logRemote(TAG, String.format("deleteExpiredSubmittedForms() : Deleting Expired form %s, %s from FormInstance Table", f.getInstanceId(), f.getFormName()));
								}
							} catch (Exception e) {
								Utilities.logError(TAG, String.format("deletedExpiredSubmittedForms() : %s", e.getMessage()));
							}
						}
					} catch (Exception e) {
						Utilities.logError(TAG, String.format("deletedExpiredSubmittedForms() :%s", e.getMessage()));
					}
				}
			}

		}
	}

	/**
	 * Refreshes the library groups from the server first (this does nothing without a network),
	 * then counts the rows in the local table. When offline, the count therefore reflects the last
	 * successful refresh.
	 */
	public static long retriveLibraryGroupCountByStatus(Context context) {
		long total = 0;
		try {
			returnLibraryGroup(context);
			try {
				DBAdapter db = new DBAdapter(context);
				total = db.libraryGroupCount();
			} catch (Exception e) {
				Utilities.logError(TAG, String.format("retriveLibraryGroupCountByStatus: %s", e.getMessage()));
			}
		} catch (Exception ex) {
			Utilities.logError(TAG, String.format("retriveLibraryGroupCountByStatus: %s", ex.getMessage()));
		}
		return total;
	}
	
	/**
	 * Returns 0 when the database call fails, which also happens when there are no dispatches at
	 * all.
	 */
	public static long retrieveFormDispatchCount(Context context) {
		long count = 0;
		
		try {	
			DBAdapter db = new DBAdapter(context);
			count = db.formDispatchCount();
			
		} catch (Exception e) {
			try {
				Utilities.logError(TAG, String.format("retrieveFormDispatchCount: %s",e.getMessage()));
			} catch (Exception ex) {
				Utilities.logException(ex);
				Utilities.logError(TAG, String.format("retrieveFormDispatchCount() %s", 
						(ex.getMessage() != null) ? ex.getMessage() : "Null Pointer"));
			}
		}
		
		return count;
	}
	
	/**
	 * Unlike the loadLocal methods, which start from an empty list, these two lookups return null
	 * when the database call fails. Callers must check for null.
	 */
	public static ArrayList<FormSimple> retrieveFormInstancesByStatus(Context context, FormStatus formStatus, Boolean instanceIdOrder) {
		
		ArrayList<FormSimple> formInstances = null;
		
		try {	
			DBAdapter db = new DBAdapter(context);
			formInstances = db.formInstanceSimpleListByStatus(formStatus, instanceIdOrder);
			
        } catch (Exception e) {
        	Utilities.logError(TAG, String.format("retrieveFormInstancesByStatus: %s",e.getMessage()));
        }
		
		return formInstances;
	}
	
	public static ArrayList<FormSimple> retrieveFormInstancesByStatus(Context context, FormStatus formStatus, Boolean instanceIdOrder, String search) {
		
		ArrayList<FormSimple> formInstances = null;
		
		try {	
			DBAdapter db = new DBAdapter(context);
			formInstances = db.formInstanceSimpleListByStatus(formStatus, instanceIdOrder, search);
			
        } catch (Exception e) {
        	Utilities.logError(TAG, String.format("retrieveFormInstancesByStatus: %s",e.getMessage()));
        }
		
		return formInstances;
	}


	/**
	 * Returns null when no instance has this id or the read fails. handleActivityNullFormState
	 * relies on that null to decide whether to finish the activity.
	 */
	public static Form retrieveFormInstanceForm(String formInstanceId, Context context) {
		Form formInstance = null;
		
		try {	
			DBAdapter db = new DBAdapter(context);
			formInstance = db.formInstanceGet(formInstanceId);
			
        } catch (Exception e) {
        	Utilities.logError(TAG, String.format("retrieveFormInstanceForm: %s",e.getMessage()));
        }
		
		return formInstance;
	}
	
	public Form retrieveLocalAnonDispatchForm(String anonDispatchToken) {
		Form formInstance = null;
		
		try {	
			DBAdapter db = new DBAdapter(mContext);
			formInstance = db.getAnonDispatchForm(anonDispatchToken);
			
        } catch (Exception e) {
        	Utilities.logError(TAG, String.format("retrieveLocalAnonDispatchForm: %s",e.getMessage()));
        }
		
		return formInstance;
	}
	
	/**
	 * Returns the stored text form of the instance. copySubmittedForm rewrites that text to give
	 * the copy a new instance id.
	 */
	public static String retrieveFormInstanceString(String formInstanceId, Context context) {
		String formInstance = null;
		
		try {	
			DBAdapter db = new DBAdapter(context);
			formInstance = db.formInstanceGetString(formInstanceId);
        } catch (Exception e) {
        	Utilities.logError(TAG, String.format("retrieveFormInstanceString: %s",e.getMessage()));
        }
		
		return formInstance;
	}

	/**
	 * This overload always assigns a new submission id.
	 */
	public static void startFormInstance(Form form, Context context) {
		startFormInstance(form, true, context);
	}

	
	/**
	 * The order matters: assign the id if asked, create the submission directory named after it,
	 * add the database row (skipped in kiosk mode), then publish the form as GlobalState's current
	 * form. When generateNewSubmissionId is false, the form must already carry the id that its
	 * directory and row should use.
	 */
	public static void startFormInstance(Form form, boolean generateNewSubmissionId, Context context) {
		
		// create and assign new form instance ID
		if(generateNewSubmissionId) {
			form.setSubmissionId(Utilities.createUniqueFormIdentifier());
		}
		
		// create directory on file system using form instance ID 
		String newFormInstanceDir = Utilities.getInternalStorageDirectory() + "/" + form.getSubmissionId();
		File dir = new File(newFormInstanceDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		// record form instance in db
		if(!GlobalState.getInstance().isKioskMode()) {
			try {	
				DBAdapter db = new DBAdapter(context);
				db.formInstanceAdd(form);
	        } catch (Exception e) {
	        	Utilities.logError(TAG, String.format("startFormInstance: %s",e.getMessage()));
	        }
		}
		
        // The current form is set even when the database insert failed, because that failure is
        // only logged.
        GlobalState.getInstance().currentForm = form;
	}


	/**
	 * Always assigns a fresh submission id, so every kiosk submission becomes its own row stored
	 * with the given status. The display mask value is set only when the rendered mask is not
	 * empty.
	 */
	public void createFormInstanceKiosk(Form form, FormStatus status) {
		// create and assign new form instance ID
		form.setSubmissionId(Utilities.createUniqueFormIdentifier());
		
		// create directory on file system using form instance ID 
		String newFormInstanceDir = Utilities.getInternalStorageDirectory() + "/" + form.getSubmissionId();
		File dir = new File(newFormInstanceDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String displayMask = form.renderFormDisplayMask();
		if (displayMask.length() > 0) {
			form.setDisplayMaskValue(displayMask);
		}

		// record form instance in db
		try {	
			DBAdapter db = new DBAdapter(mContext);
			db.formInstanceAdd(form, status);
        } catch (Exception e) {
        	Utilities.logError(TAG, String.format("createFormInstanceKiosk: %s",e.getMessage()));
        }
        GlobalState.getInstance().currentForm = form;
	}


	/**
	 * Does nothing in kiosk mode. When a row with this submission id exists, it updates the form
	 * and then sets the status. Otherwise it inserts through the one-argument formInstanceAdd,
	 * which takes no status parameter. A null form is logged.
	 */
	public void saveFormInstanceToLocalDb(Form form, FormStatus status) {
		if(!GlobalState.getInstance().isKioskMode()) {
			if(form != null){
				try {
					DBAdapter db = new DBAdapter(mContext);
					String displayMask = form.renderFormDisplayMask();
					if (!Utilities.stringIsBlank(displayMask)) {
						form.setDisplayMaskValue(displayMask);
					}
					if (db.formExists(form.getSubmissionId())) {
						db.formInstanceUpdate(form, status);
						db.changeFormInstanceStatus(status, form.getSubmissionId());
					} else {
						db.formInstanceAdd(form);
					}
				} catch (Exception ex) {
					Utilities.logError(TAG, String.format("saveFormInstanceToLocalDb: %s", ex.getMessage()));
				}
			}else{
				Utilities.logError(TAG,"saveFormInstanceToLocalDb - Form is NULL!!!");
			}
		}
	}
	
	/**
	 * Returns 0 when the request fails, so 0 means "unknown" as well as any version the server
	 * reports as 0.
	 */
	public int getFormVersionFromServer(int formId) {
		int version = 0;
		try {
            version = GatekeeperApiClient.getInstance().formVersionRetrieveById(String.valueOf(formId));
        } catch (Exception ex) {
        	Utilities.logError(TAG, "Error in getFormVersionFromServer " + ex.getMessage());
        }
		return version;
	}
	
	/**
	 * Reads the library version for the current user. It returns 0 on failure, the same sentinel
	 * as the server version lookup.
	 */
	public static int getFormVersionFromLibrary(Context context, int formId) {
		
		int formVersion = 0;
		
		try {
            DBAdapter db = new DBAdapter(context);
            formVersion = db.getFormVersionFromLibrary(formId, GlobalState.getInstance().getCurrentUserId());
        } catch (Exception ex) {
            Utilities.logError(TAG, String.format("Error in getFormVersionFromLibrary %s", ex.getMessage()));
        }
		
		return formVersion;
	}
	
	/**
	 * The lookup is scoped to GlobalState's current user id, so forms synced for another user on
	 * the same device are not returned.
	 */
	public Form retrieveLibraryForm(int formId) {
		Form form = null;
		try {
			DBAdapter db = new DBAdapter(mContext);
			form = db.formLibraryGet(formId, GlobalState.getInstance().getCurrentUserId());
		} catch (Exception e) {	
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("retrieveLibraryFrom error, formId: %s: %s", formId, e.getMessage()));
        }
		return form;
	}

	/**
	 * Keeps a submission id the dispatch already carries and creates one only when it is blank. It
	 * then moves the record from the dispatch table into the instance table: the dispatch row is
	 * deleted first, and if that throws, the instance row is not added. The form becomes
	 * GlobalState's current form in every case.
	 */
	public void startFormDispatchInstance(Form form) {

		// create and assign new form instance ID if it has not been assigned 
		if(Utilities.stringIsBlank(form.getSubmissionId())) {
			form.setSubmissionId(Utilities.createUniqueFormIdentifier());
		}
		
		// create directory on file system using form instance ID 
		String newFormInstanceDir = Utilities.getInternalStorageDirectory() + "/" + form.getSubmissionId();
		File dir = new File(newFormInstanceDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// delete from form dispatch table and add to form instance table
		try {	
			DBAdapter db = new DBAdapter(mContext);
			db.formDispatchDelete(form.getDispatchId()); 
			db.formInstanceAdd(form);
        } catch (Exception e) {
        	Utilities.logError(TAG, String.format("startFormDispatchInstance: %s",e.getMessage()));
        }
		
		
        GlobalState.getInstance().currentForm = form;
	}
	
	/**
	 * Two lookups in a row: the reference id is mapped to a dispatch id for the current user, and
	 * that id is used to load the dispatch form. Any failure is logged and returns null.
	 */
	public Form retrieveDispatchFormByReferenceId(String referenceId) {
		Form form = null;
		try {
			DBAdapter db = new DBAdapter(mContext);
			int dispatchId = db.getDispatchIdByReferenceId(referenceId, GlobalState.getInstance().getCurrentUserId());
			form = db.formDispatchGet(dispatchId);
		} catch (Exception e) {	
			Utilities.logError(TAG, String.format("retrieveDispatchFormByReferenceId: %s",e.getMessage()));
        }
		return form;
	}

	public Form retrieveDispatchForm(int dispatchId) {
		Form form = null;
		
		try {
			DBAdapter db = new DBAdapter(mContext);
			form = db.formDispatchGet(dispatchId);
		} catch (Exception e) {	
			Utilities.logError(TAG, String.format("retrieveDispatchForm: %s",e.getMessage()));
        }
		
		return form;
	}
	
	/**
	 * Needs a connected network; the connectivity exceptions are caught below and logged. After
	 * the download it assigns a submission id if blank and runs the shared setup, which downloads
	 * media and deletes an existing instance with that id. If the setup throws after the download,
	 * the downloaded form is still returned.
	 */
	public Form retrieveRemoteAnonDispatchForm(String anonDispatchToken, TaskProgressDialog progressDialog) {
		Form downloadedForm = null;
		try {
			Utilities.logRemoteDebug(TAG,"=== DEBUG === retrieveRemoteAnonDispatchForm() entry");
			ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo activeNetworkInfo = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
	        

			if (activeNetworkInfo == null) {
				throw new GatekeeperException("No connectivity to internet", AUTHENTICATE_NO_CONNECTION);
			} else if (!activeNetworkInfo.isConnected()) {
				throw new GatekeeperException("Limited or no connectivity to internet", AUTHENTICATE_LIMITED_CONNECTION);
			} else {
				downloadedForm = GatekeeperApiClient.getInstance().formAnonDispatchRetrieve(anonDispatchToken);
				if (downloadedForm != null) {
					if (Utilities.stringIsBlank(downloadedForm.getSubmissionId()))
						downloadedForm.setSubmissionId(Utilities.createUniqueFormIdentifier());
					workflowAndAnonDispatchInit(downloadedForm, progressDialog);
				}
			}
		} catch (Exception e) {	
			Utilities.logException(e);
			Utilities.logError("Library:retrieveRemoteAnonDispatchForm(), Exception", e.getMessage());
        }
		
		return downloadedForm;
	}
	
	/**
	 * Returns the anonymous session for the token. It returns null when there is no connected
	 * network or the request fails, and errors are logged.
	 */
	public AuthenticateResult authenticateAnonDispatch(String anonDispatchToken) {
		AuthenticateResult aResult = null;
		try {
			Utilities.logRemoteDebug(TAG,"=== DEBUG === AuthenticateAnonDispatch() entry");
			ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo activeNetworkInfo = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
	        

			if (activeNetworkInfo == null) {
				throw new GatekeeperException("No connectivity to internet", AUTHENTICATE_NO_CONNECTION);
			} else if (!activeNetworkInfo.isConnected()) {
				throw new GatekeeperException("Limited or no connectivity to internet", AUTHENTICATE_LIMITED_CONNECTION);
			} else {
				aResult = GatekeeperApiClient.getInstance().getAnonymousSession(anonDispatchToken);
			}
		} catch (Exception e) {	
			Utilities.logException(e);
			Utilities.logError("Library:AuthenticateAnonDispatch(), error checking if anon dispatch token valid", e.getMessage());
        }
		
		return aResult;
	}

	/**
	 * Returns the server's status text for the token. It returns null when there is no connected
	 * network or the request throws.
	 */
	public String getRemoteAnonDispatchStatus(String anonDispatchToken) {
		String dispatchStatus = null;
		try {
			Utilities.logRemoteDebug(TAG,"=== DEBUG === AuthenticateAnonDispatch() entry");
			ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();


			if (activeNetworkInfo == null) {
				throw new GatekeeperException("No connectivity to internet", AUTHENTICATE_NO_CONNECTION);
			} else if (!activeNetworkInfo.isConnected()) {
				throw new GatekeeperException("Limited or no connectivity to internet", AUTHENTICATE_LIMITED_CONNECTION);
			} else {
				dispatchStatus = GatekeeperApiClient.getInstance().getAnonDispatchStatus(anonDispatchToken);
			}
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError("Library:getRemoteAnonDispatchStatus(), error checking anon dispatch status", e.getMessage());
		}

		return dispatchStatus;
	}

	/**
	 * Returns false when the database check fails, so a failed check reads as "not in progress".
	 * The nested try only guards the logging calls themselves.
	 */
	public Boolean formDispatchInProgress(String tempId) {

		Boolean inProgress = false;
		try {
            DBAdapter db = new DBAdapter(mContext);
            inProgress = db.formDispatchInProgress(tempId);
        } catch (Exception ex) {
        	try {
				Utilities.logException(ex);
				Utilities.logError("Library:formDispatchInProgress(), error checking if dispatch is in progress", ex.getMessage());
			} catch (Exception e) {
				Utilities.logException(e);
				Utilities.logError("Library:formDispatchInProgress(), error checking if dispatch is in progress", e.getMessage());
			}
        }
		return inProgress;
	}
	
	/**
	 * The same check as formDispatchInProgress, by reference id and scoped to the current user. It
	 * also returns false on failure.
	 */
	public Boolean formDispatchInProgressRef(String referenceId) {

		Boolean inProgress = false;
		try {
            DBAdapter db = new DBAdapter(mContext);
            inProgress = db.formDispatchRefInProgress(referenceId, GlobalState.getInstance().getCurrentUserId());
        } catch (Exception ex) {
        	try {
				Utilities.logException(ex);
				Utilities.logError("Library:formDispatchInProgressRef(), error checking if dispatch referenceId is in progress", ex.getMessage());
			} catch (Exception e) {
				Utilities.logException(e);
				Utilities.logError("Library:formDispatchInProgressRef(), error checking if dispatch is in progress", e.getMessage());
			}
        }
		return inProgress;
	}
	
	/**
	 * Returns null when no form has this reference id or the read fails.
	 */
	public FormStatus getLocalFormStatusByRefId(String referenceId) {

		FormStatus formStatus = null;
		try {
            DBAdapter db = new DBAdapter(mContext);
            formStatus = db.getFormStatusByRefId(referenceId);
        } catch (Exception ex) {
        	try {
				Utilities.logException(ex);
				Utilities.logError("Library:getLocalFormStatusByRefId(), error checking local form status: ", ex.getMessage());
			} catch (Exception e) {
				Utilities.logException(e);
				Utilities.logError("Library:getLocalFormStatusByRefId(), error checking local form status: ", e.getMessage());
			}
        }
		return formStatus;
	}

	/**
	 * Returns the instance id of the in-progress dispatch for the current user. It returns null
	 * when there is none or the read fails.
	 */
	public String getFormDispatchInProgressInstanceId(String dispatchToken) {

		String instanceId = null;
		try {
            DBAdapter db = new DBAdapter(mContext);
            instanceId = db.getFormDispatchInProgressInstanceId(dispatchToken, GlobalState.getInstance().getCurrentUserId());
        } catch (Exception ex) {
        	try {
				Utilities.logException(ex);
				Utilities.logError("Library:getFormDispatchInProgressFormId(), error getting form id for dispatch in progress", ex.getMessage());
			} catch (Exception e) {
				Utilities.logException(e);
				Utilities.logError("Library:getFormDispatchInProgressFormId(), error getting form id for dispatch in progress", e.getMessage());
			}
        }
		return instanceId;
	}
	
	/**
	 * The reference-id version of the previous lookup, also scoped to the current user. It returns
	 * null when there is none or the read fails.
	 */
	public String getFormDispatchRefInProgressInstanceId(String referenceId) {

		String instanceId = null;
		try {
            DBAdapter db = new DBAdapter(mContext);
            instanceId = db.getFormDispatchRefInProgressInstanceId(referenceId, GlobalState.getInstance().getCurrentUserId());
        } catch (Exception ex) {
        	try {
				Utilities.logException(ex);
				Utilities.logError("Library:getFormDispatchRefInProgressInstanceId(), error getting form id for dispatch in progress", ex.getMessage());
			} catch (Exception e) {
				Utilities.logException(e);
				Utilities.logError("Library:getFormDispatchRefInProgressInstanceId(), error getting form id for dispatch in progress", e.getMessage());
			}
        }
		return instanceId;
	}
	

	// cancel a form dispatch
	public Boolean formDispatchRecall(int dispatchId) {
		
		// delete the in-progress dispatch locally
		try {
			// The local in-progress copy is deleted before the server is asked to recall the
			// dispatch. The local deletion stands even if the server call below fails.
			DBAdapter db = new DBAdapter(mContext);
			db.formDispatchDeleteInProgress(dispatchId);
		} catch (Exception e) {	
			Utilities.logError(TAG, String.format("formDispatchRecall: %s",e.getMessage()));
        }
		
		// recall using API
		boolean success = false;
		// A recall rejected by the server arrives as GatekeeperException; it is logged and the
		// method returns false.
		try {
			success = GatekeeperApiClient.getInstance().formDispatchRecall(dispatchId);
		} catch (GatekeeperException e) {
			Utilities.logInfo("syncAndReturnFormDispatchLibrary", e.getMessage());
		}
		return success;
	}
	
	
	/**
	 * Creates the submission directory and downloads each media file the form references into it,
	 * with progress. A file whose URL lookup fails is skipped; a failed download is logged. It
	 * then deletes any existing instance row with the same submission id, leaving the directory in
	 * place. progressDialog must be non-null whenever the form has media.
	 */
	private void workflowAndAnonDispatchInit(Form form, TaskProgressDialog progressDialog) {
		// create directory
		String newFormInstanceDir = Utilities.getInternalStorageDirectory() + "/" + form.getSubmissionId();
		File dir = new File(newFormInstanceDir);
		dir.mkdirs();
		
		ArrayList<String> mediaFiles = form.formMediaFiles();
		String mediaDownloadUrl = "";

		// download media files into the form instance directory
		if (mediaFiles != null && mediaFiles.size() > 0) {	
			int totMedia = mediaFiles.size();
			progressDialog.startCounting(totMedia,"Downloading " + totMedia + " Media Files");
			int i = 0;
			for (String mediaFile : mediaFiles) {
				// The pre-increment makes the message count from 1: with three files, the first
				// message reads "Downloading 1 of 3 Media Files".
				progressDialog.updateProgressMessage("Downloading " + (++i) + " of " + totMedia + " Media Files");
				try {
					mediaDownloadUrl = GatekeeperApiClient.getInstance().mediaAmazonDownloadUrl(mediaFile);		
				} catch (GatekeeperException e) {
					Utilities.logException(e);
					Utilities.logError("Library:workflowAndAnonDispatchInit(), mediaAmazonDownloadUrl", e.getMessage());
					continue;
				}

				try {
					GatekeeperApiClient.getInstance().mediaDownloadFile(mediaDownloadUrl, newFormInstanceDir, mediaFile);
				} catch (GatekeeperException e) {
					Utilities.logException(e);
					Utilities.logError(TAG, String.format("workflowAndAnonDispatchInit(): %s", e.getMessage()));
				}
			}
			
			progressDialog.stopCounting(progressDialog.getLastNonCountingMessage());
		}
		
		// delete submission if form instance exists 
		DBAdapter db = new DBAdapter(mContext);
		boolean formInstanceExists = false;
		try {
			formInstanceExists = db.formInstanceExists(form.getSubmissionId());	
		} catch (Exception ex) {
			try {
				Utilities.logError(TAG, String.format("workflowAndAnonDispatchInit: %s", ex.getMessage()));
			} catch (Exception e) {
				Utilities.logException(e);
				Utilities.logError("Library:workflowAndAnonDispatchInit(), delete submission issue", e.getMessage());
			}
		}

		// A missing row ends the method here. An existence check that threw leaves
		// formInstanceExists false, so it is treated the same way.
		if (! formInstanceExists)
			return;

		try {
			try {
				db.formInstanceDelete(form.getSubmissionId());
			} catch (Exception ex) {
				Utilities.logError(TAG, String.format("workflowAndAnonDispatchInit: %s", ex.getMessage()));
			}
			
			Utilities.logRemote(TAG,String.format("workflowAndAnonDispatchInit - Form dispatch caused deletion of submitted form %s, %s from FormInstance Table",form.getSubmissionId(), form.getFormName()));
		} catch (Exception ex) {
			Utilities.logException(ex);
			Utilities.logError("Library:workflowAndAnonDispatchInit(), delete submission issue", ex.getMessage());
		}
	}

	
	/**
	 * Local dispatch rows whose id is not among the remote dispatches are deleted. Remote
	 * dispatches already in progress are left out of that set, and remote ones not yet stored are
	 * downloaded. Dispatches already stored are not refreshed. Example: remote {1,2,3}, in
	 * progress {3}, local {2,4} gives toUpdate {1,2}; row 4 is deleted, 1 is downloaded, 2 is left
	 * as is and 3 is not touched.
	 */
	private void syncToLocalFormDispatchLibrary(ArrayList<FormDispatch> formDispatches, TaskProgressDialog progressDialog) {
		
		try {
			DBAdapter db = new DBAdapter(mContext);
			
			// The stored count picks the branch: a non-empty table gets the diff, an empty one
			// gets every remote dispatch not in progress. In the diff branch, one failing download
			// aborts the rest through the outer catch. The empty-table branch catches per
			// dispatch, so the others still load.
			long totalCached = db.formDispatchCount();
			ArrayList<Integer> inProgressList = db.formDispatchInProgressIds();
							
			if (totalCached > 0) {								
				LinkedHashMap<Integer,FormDispatch> toUpdate = new LinkedHashMap<Integer,FormDispatch>();
				for (FormDispatch apiForm : formDispatches) {
						if (!inProgressList.contains(apiForm.getDispatchId()))
							toUpdate.put(apiForm.getDispatchId(), apiForm);					
				}
				
				LinkedHashMap<Integer,FormDispatch> libraryForms = new LinkedHashMap<Integer,FormDispatch>();
				ArrayList<FormDispatch> libraryList = db.formDispatchList();
				for (FormDispatch f : libraryList) {
					libraryForms.put(f.getDispatchId(), f);
				}
				
				// remove any local dispatches that are not in the API list
				for (int existingId : libraryForms.keySet()) {
					if (!toUpdate.containsKey(existingId)) {
						db.formDispatchDelete(existingId);
						FormDispatch f = libraryForms.get(existingId);
						if (f != null)
							Utilities.logInfo(TAG, String.format("Dispatch Deleted: %s", f.getFormName()));
					}
				}
				
				// add any dispatches in the API list but not in the local library
				for (int apiFormId : toUpdate.keySet()) {	
					if (!libraryForms.containsKey(apiFormId)) {
						FormDispatch currentDispatchForm = toUpdate.get(apiFormId);

						if ((progressDialog != null) && (currentDispatchForm != null))
							progressDialog.updateProgressMessage(String.format("Loading dispatch form '%s' v. %s", currentDispatchForm.getFormName(), currentDispatchForm.getVersion()));
						
						Form downloadedForm = GatekeeperApiClient.getInstance().formDispatchRetrieveById(apiFormId,true);	
						if (downloadedForm != null) {
							String displayMask = downloadedForm.renderFormDisplayMask();
							if(!Utilities.stringIsBlank(displayMask))
								downloadedForm.setDisplayMaskValue(displayMask);

							// The shared setup runs only for dispatches that arrive with a
							// submission id. It downloads their media and deletes an older local
							// instance with that id.
							if(!Utilities.stringIsBlank(downloadedForm.getSubmissionId())) 
								workflowAndAnonDispatchInit(downloadedForm, progressDialog);

							// notify the server that the form is OnDevice
							try {
								// An anonymous launch reports "OnDevice" with the launch token; a
								// normal one reports it for the current user and dispatch id. A
								// failed report is logged, and the dispatch is still stored.
								if (GlobalState.getInstance().isAnonDispatchLaunch()) {
									GatekeeperApiClient.getInstance().updateFormAnonDispatchStatus(GlobalState.getInstance().getLaunchToken(), "OnDevice");
								} else {
									GatekeeperApiClient.getInstance().updateFormDispatchStatus(GlobalState.getInstance().getCurrentUserId(), downloadedForm.getDispatchId(), "OnDevice");
								}
							} catch (Exception ex) {
								Utilities.logError(TAG, ex.getMessage());
							}
							
							db.formDispatchAdd(downloadedForm);
							Utilities.logInfo(TAG, String.format("syncToLocalFormDispatchLibrary - Form Dispatch Added: %s", downloadedForm.getFormName()));
							
							if (!Utilities.stringIsBlank(downloadedForm.getFormThumbnail())) {
								// The thumbnail download runs as a background task that is not
								// waited for, so the dispatch row exists before its thumbnail is
								// cached.
								AmazonDownloadFileTask downloadThumbnail = new AmazonDownloadFileTask();
								downloadThumbnail.execute(downloadedForm.getFormThumbnail(), Utilities.downloadCacheStorageDirectory());
							}
						}
					}
				}
				
			} else {
				// no local copies of forms, add remote copies of forms to local lib 
				for (FormDispatch apiForm : formDispatches) {
					try {
						if (!inProgressList.contains(apiForm.getDispatchId())) {

							if (progressDialog != null)
								progressDialog.updateProgressMessage(String.format("Loading dispatch form '%s' v:%s", apiForm.getFormName(), apiForm.getVersion()));

							Form downloadedForm = GatekeeperApiClient.getInstance().formDispatchRetrieveById(apiForm.getDispatchId(),true);
							if(downloadedForm != null) {
								String displayMask = downloadedForm.renderFormDisplayMask();
								if(!Utilities.stringIsBlank(displayMask))
									downloadedForm.setDisplayMaskValue(displayMask);

								if(!Utilities.stringIsBlank(downloadedForm.getSubmissionId()))
									workflowAndAnonDispatchInit(downloadedForm, progressDialog);

								// notify the server that the form is OnDevice
								try {
									if (GlobalState.getInstance().isAnonDispatchLaunch()) {
										GatekeeperApiClient.getInstance().updateFormAnonDispatchStatus(GlobalState.getInstance().getLaunchToken(), "OnDevice");
									} else {
										GatekeeperApiClient.getInstance().updateFormDispatchStatus(GlobalState.getInstance().getCurrentUserId(), downloadedForm.getDispatchId(), "OnDevice");
									}
								} catch (Exception ex) {
									Utilities.logError(TAG, String.format("syncToLocalFormDispatchLibrary: %s", ex.getMessage()));
								}

								db.formDispatchAdd(downloadedForm);
								Utilities.logInfo(TAG, String.format("syncToLocalFormDispatchLibrary(), Dispatch Form Added: %s", downloadedForm.getFormName()));
							}
							else {
								Utilities.logError(TAG, String.format("syncToLocalFormDispatchLibrary(), Dispatch Form Null : %s", apiForm.getFormName()));
							}
						}
						else {
							Utilities.logInfo(TAG, String.format("syncToLocalFormDispatchLibrary(), Already In-Progress: %s", apiForm.getDispatchId()));
						}
					} catch (Exception ex) {
						Utilities.logError(TAG, String.format("syncToLocalFormDispatchLibrary(), Exception : %s", ex.getMessage()));
					}
				}
			}
		} catch (Exception ex) {
			Utilities.logError(TAG, String.format("syncToLocalFormDispatchLibrary() : %s", ex.getMessage()));
		}	
	}
	
	/**
	 * Retrieves the remote form dispatches and syncs them to the local dispatch library.
	 * @param progressDialog
	 * @return 0 on success, otherwise the status code of the failed request
	 */
	public int syncAndReturnFormDispatchLibrary(TaskProgressDialog progressDialog) {

		Utilities.logInfo(TAG, "syncAndReturnFormDispatchLibrary");
		// Without a network nothing is fetched and 0 is returned, the same value as a successful
		// sync. A GatekeeperException returns its status code instead.
		if (Utilities.isNetworkAvailable()) {
			
			try {
				// get a list of form dispatches
				GatekeeperApiClient apiClient = GatekeeperApiClient.getInstance();
				ArrayList<FormDispatch> dispatchedForms = apiClient.formDispatchListRetrieve();
				
				// update libraries
				syncToLocalFormDispatchLibrary(dispatchedForms, progressDialog);
				
			} catch (GatekeeperException e) {
				Utilities.logInfo(TAG, String.format("syncAndReturnFormDispatchLibrary: %s", e.getMessage()));
				return e.getStatusCode();
			}		
		}

		return 0;
	}
	
	/**
	 * A blank search loads every dispatch. An empty list is returned on failure, so callers can
	 * iterate without a null check.
	 */
	public ArrayList<FormDispatch> loadLocalFormDispatchLibrary(String searchText) {
		
		ArrayList<FormDispatch> forms = new ArrayList<FormDispatch>();
		try {
			DBAdapter db = new DBAdapter(mContext);
			if (!Utilities.stringIsBlank(searchText))
				forms = db.formDispatchList(searchText); 	
			else
				forms = db.formDispatchList();
			
		} catch (Exception e) {
			Utilities.logError(TAG, String.format("loadLocalFormDispatchLibrary: %s",e.getMessage()));
        }
		
		return forms;
	}
	
	/**
	 * Returns an empty list when the read fails, so a failure looks like "no dispatch in
	 * progress".
	 */
	public ArrayList<Integer> loadInProgressFormDispatchIds() {
		
		ArrayList<Integer> inProgressIds = new ArrayList<Integer>();
		
		try {
			DBAdapter db = new DBAdapter(mContext);
			inProgressIds = db.formDispatchInProgressIds();  
		} catch (Exception e) {
			Utilities.logError(TAG, String.format("loadInProgressFormDispatchIds:  %s",e.getMessage()));
        }
		
		return inProgressIds;
	}

	/**
	 * Writes only when the server returns at least one group, and only after
	 * createLibraryGroupTables reports true. The groups are tagged with the current user and
	 * account ids. It returns the failing status code, or 0 on success or when offline. Logging is
	 * suppressed while the current user id is -1.
	 */
	public static int returnLibraryGroup(Context context) {
		int httpResultCode = 0;
		ArrayList<LibraryGroup> libraryGroups;

		if (Utilities.isNetworkAvailable()) {

			try {
				GatekeeperApiClient apiClient = GatekeeperApiClient.getInstance();
				libraryGroups = apiClient.libraryGroupListRetrieve();

				if (libraryGroups != null && libraryGroups.size()>0) {
					try {
						DBAdapter db = new DBAdapter(context);
						if(db.createLibraryGroupTables()) {
							db.insertLibraryGroups(libraryGroups, GlobalState.getInstance().getCurrentUserId(), GlobalState.getInstance().getCurrentAccountId());
						}
					} catch (Exception e) {
						Utilities.logError(TAG, String.format("Error in returnLibraryGroup %s", e.getMessage()));
					}
				}

			} catch (GatekeeperException e) {

				// dont log if we are still getting set up after a login
				if (GlobalState.getInstance().getCurrentUserId() != -1)
					Utilities.logError(TAG, String.format("returnLibraryGroup() : %s", e.getMessage()));

				httpResultCode = e.getStatusCode();
			}
		}
		return httpResultCode;
	}

	/**
	 * Replaces the group's form membership, then syncs those forms into the library with
	 * deleteNotFound false. The group list is only part of the library, and passing true would
	 * delete every form outside this group.
	 */
	public int syncAndReturnLibraryGroup(int libraryGroupId, TaskProgressDialog progressDialog) {
		int httpResultCode = 0;
		ArrayList<FormSimple> formsByGroupApi;

		if (Utilities.isNetworkAvailable()) {

			try {
				GatekeeperApiClient apiClient = GatekeeperApiClient.getInstance();
				formsByGroupApi = apiClient.libraryGroupRetrieve(libraryGroupId);

				if (formsByGroupApi != null) {
					insertLibraryGroupForms(libraryGroupId, formsByGroupApi);
					syncToLocalFormLibrary(formsByGroupApi, false, progressDialog);
				}

			} catch (GatekeeperException e) {

				// dont log if we are still getting setup after a login
				if (GlobalState.getInstance().getCurrentUserId() != -1)
					Utilities.logError(TAG, String.format("syncAndReturnLibraryGroup() : %s", e.getMessage()));

				httpResultCode = e.getStatusCode();
			}
		}
		return httpResultCode;
	}

	/**
	 * Delete then insert replaces the group's membership. A null or empty list leaves the existing
	 * membership untouched, so an empty group cannot be cleared this way.
	 */
	public void insertLibraryGroupForms(int libraryGroupId, ArrayList<FormSimple> forms) {
		if (forms != null && forms.size()>0) {
			try {
				DBAdapter db = new DBAdapter(mContext);
				db.deleteLibraryGroupForms(libraryGroupId);
				db.insertLibraryGroupForms(forms, libraryGroupId);

			} catch (Exception e) {
				Utilities.logError(TAG, String.format("Error in insertLibraryGroupForms %s", e.getMessage()));
			}
		}
	}

	/**
	 * Fetches the full form list and syncs it with deleteNotFound true through the private
	 * wrapper. Local forms missing from the server are deleted. It returns 0 on success or when
	 * offline, and the failing status code otherwise.
	 */
	public int syncAndReturnFormLibrary(TaskProgressDialog progressDialog) {
		int httpResultCode = 0;
		ArrayList<FormSimple> formSimpleList;
		
		if (Utilities.isNetworkAvailable()) {
			
			try {	
				GatekeeperApiClient apiClient = GatekeeperApiClient.getInstance();
				formSimpleList = apiClient.formSimpleListRetrieve();

				syncToLocalFormLibrary(progressDialog, formSimpleList);
				
			} catch (GatekeeperException e) {
				// dont log if we are still getting setup after a login
				if (GlobalState.getInstance().getCurrentUserId() != -1) {
					Utilities.logError(TAG, String.format("syncAndReturnFormLibrary() : %s", e.getMessage()));
				}
				httpResultCode = e.getStatusCode();
			}
		}
		return httpResultCode;
	}
	
	/**
	 * Returns false when the database call throws as well as when it reports no change.
	 */
	public Boolean changeFormInstanceStatus(FormStatus formStatus, String formInstanceId) {
		
		Boolean success = false;
		try {
            DBAdapter db = new DBAdapter(mContext);
            success = db.changeFormInstanceStatus(formStatus, formInstanceId);
            
        } catch (Exception ex) {
        	Utilities.logError(TAG, String.format("Error in changeFormInstanceStatus: %s", ex.getMessage()));
        }
        
        return success;
	}
	
	/**
	 * The search text is trimmed before the query, so "  pump " searches for "pump". Blank text
	 * loads the whole library.
	 */
	public ArrayList<FormSimple> loadLocalFormLibrary(String search) {
		
		ArrayList<FormSimple> forms = new ArrayList<FormSimple>();
		try {
			DBAdapter db = new DBAdapter(mContext);
			if (!Utilities.stringIsBlank(search)) {
				forms = db.formLibrarySimpleList(search.trim()); 	
			} else {
				forms = db.formLibrarySimpleList();
			}
		} catch (Exception e) {
			Utilities.logError(TAG, String.format("Error in loadLocalFormLibrary: %s",e.getMessage()));
        }
		
		return forms;
	}

	public ArrayList<FormSimple> loadLocalLibraryGroupForms(int groupId) {

		ArrayList<FormSimple> forms = new ArrayList<FormSimple>();
		try {
			DBAdapter db = new DBAdapter(mContext);
			forms = db.formLibrarySimpleList(groupId);

		} catch (Exception e) {
			Utilities.logError(TAG, String.format("loadLocalLibraryGroupForms() : %s",e.getMessage()));
		}

		return forms;
	}

	public ArrayList<LibraryGroup> loadLocalLibraryGroup() {

		ArrayList<LibraryGroup> groups = new ArrayList<LibraryGroup>();
		try {
			DBAdapter db = new DBAdapter(mContext);
			groups = db.libraryGroupList();

		} catch (Exception e) {
			Utilities.logError(TAG, String.format("loadLocalLibraryGroup() : %s",e.getMessage()));
		}

		return groups;
	}

	/**
	 * Full-library sync: always passes deleteNotFound as true.
	 */
	private void syncToLocalFormLibrary(TaskProgressDialog progressDialog, ArrayList<FormSimple> formSimpleList) {
		syncToLocalFormLibrary(formSimpleList, true, progressDialog);
	}

	/**
	 * The cache directory depends on the field type: document viewers go to the download cache,
	 * inline photos to the inline photo cache, and any other type leaves the directory empty. The
	 * field's default value is the media file name. When the URL lookup fails, the download is
	 * still tried with the empty URL and its failure is logged.
	 */
	public void downloadMedia(Field field){
		String cacheDir = "";
		if (field.getFieldType().equals(FieldType.DOCUMENT_VIEWER)) {
			cacheDir = Utilities.downloadCacheStorageDirectory();
		} else if (field.getFieldType().equals(FieldType.INLINE_PHOTO)) {
			cacheDir = Utilities.inlinePhotosCacheStorageDirectory();
		}
		String mediaDownloadUrl = "";
		try {
			mediaDownloadUrl = GatekeeperApiClient.getInstance().mediaAmazonDownloadUrl(field.getDefaultValue());
		} catch (GatekeeperException e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("downloadMedia, mediaAmazonDownloadUrl: %s", e.getMessage()));
		}

		try {
			GatekeeperApiClient.getInstance().mediaDownloadFile(mediaDownloadUrl, cacheDir, field.getDefaultValue());
		} catch (GatekeeperException e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("downloadMedia, mediaDownloadFile: %s", e.getMessage()));
		}
	}
	
	/**
	 * Phase one walks the local forms: a form absent remotely is deleted if deleteNotFound is set,
	 * and a form whose version differs is fetched and replaced. Phase two downloads the remote
	 * forms not stored locally. Example: local {10 v2, 11 v1}, remote {10 v3, 12 v1},
	 * deleteNotFound true: 11 is deleted, 10 is replaced by v3 and 12 is added. progressDialog is
	 * used without a null check, and an exception stops the remaining forms.
	 */
	private void syncToLocalFormLibrary(ArrayList<FormSimple> apiFormsList, boolean deleteNotFound, TaskProgressDialog progressDialog) {
		try {
			DBAdapter db = new DBAdapter(mContext);

			LinkedHashMap<Integer,FormSimple> formsInRemoteMap = new LinkedHashMap<Integer,FormSimple>();
			for (FormSimple f : apiFormsList) {
				formsInRemoteMap.put(f.getFormId(), f);
			}

			ArrayList<FormSimple> formSimpleList = db.formLibrarySimpleList();

			LinkedHashMap<Integer,FormSimple> formsInLocalMap = new LinkedHashMap<Integer,FormSimple>();
			for (FormSimple fs : formSimpleList) {
				formsInLocalMap.put(fs.getFormId(), fs);
			}

			for (int formId : formsInLocalMap.keySet()) {
				if (!formsInRemoteMap.containsKey(formId)) {
					if(deleteNotFound) {
						db.formLibraryDelete(formId);
						Utilities.logInfo(TAG,String.format("syncToLocalFormLibrary, Form Deleted: %s", formsInLocalMap.get(formId).getFormName()));
					}
				} else {
					FormSimple remoteForm = formsInRemoteMap.get(formId);
					FormSimple localForm = formsInLocalMap.get(formId);
					// The versions are compared with !=, so a lower remote version also replaces
					// the local copy.
					if (localForm.getVersion() != remoteForm.getVersion()) {
						// replace the local form with the newer remote version
						Form updatedForm = GatekeeperApiClient.getInstance().formRetrieveById(String.valueOf(remoteForm.getFormId()), true);
						db.formLibraryDelete(localForm.getFormId());
						db.formLibraryAdd(updatedForm);
						updatedForm.setFormDef(null);
						Utilities.logInfo(TAG, String.format("syncToLocalFormLibrary - From Updated: %s", updatedForm.getFormName()));
					}
				}
			}

			// Progress counts every remote form and advances once for each, including forms
			// already stored locally, so the bar reaches its total even when nothing is
			// downloaded.
			progressDialog.startCounting(formsInRemoteMap.size(), String.format("Syncing %s Forms...",formsInRemoteMap.size()));
			for (int remoteFormId : formsInRemoteMap.keySet()) {
				if (!formsInLocalMap.containsKey(remoteFormId)) {
					Form form = GatekeeperApiClient.getInstance().formRetrieveById(String.valueOf(remoteFormId), true);
					db.formLibraryAdd(form);

					// A plain substring test on the definition text decides whether the form needs
					// parsing for offline media. It matches only the exact text
					// fieldType":"DocumentViewer or fieldType":"InlinePhoto, with no whitespace
					// around the colon.
					if(form.getFormDef().contains("fieldType\":\"DocumentViewer") || form.getFormDef().contains("fieldType\":\"InlinePhoto")) {
						try {
							Form tmpForm = new Form(new JSONObject(form.getFormDef()));
							ArrayList<Field> fields = tmpForm.preLoadFields();
							if (fields != null) {
								int i = 1;
								for (Field f : fields) {
									// i counts only the files actually downloaded, while the total
									// is all preloaded fields. With four fields of which the first
									// three are cached, the message reads "Loading 1 of 4".
									if (!Utilities.isCached(f.getDefaultValue(), f.getFieldType())) {
										progressDialog.updateProgressMessage(String.format("Loading %s of %s Offline Media Files...", i, fields.size()));
										downloadMedia(f);
										i++;
									}
								}
								progressDialog.updateProgressMessage(String.format("Syncing %s Forms...",formsInRemoteMap.size()));
							}
						} catch (Exception e) {
							Utilities.logError(TAG, String.format("syncToLocalFormLibrary() error downloading media: %s", e.getMessage()));
						}
					}

					if (!Utilities.stringIsBlank(form.getFormThumbnail())) {
						AmazonDownloadFileTask downloadThumbnail = new AmazonDownloadFileTask();
						downloadThumbnail.execute(form.getFormThumbnail(), Utilities.downloadCacheStorageDirectory());
					}
					// The definition is cleared only after formLibraryAdd and the media scan, both
					// of which read it.
					form.setFormDef(null);
				}
				progressDialog.incrementProgressBy(1);
			}
		} catch (Exception e) {
			Utilities.logError(TAG, String.format("syncToLocalFormLibrary() : %s", e.getMessage()));
		} finally {
			progressDialog.stopCounting(progressDialog.getLastNonCountingMessage());
		}
	}

	/**
	 * The alias list always has four slots, in the order name, filter key, score and value. A
	 * blank column becomes null, so the later slots keep their positions. Example: only name
	 * "Title" and value "Code" set gives ["Title", null, null, "Code"]. It returns null when the
	 * field is null, has no lookup list id, or the read fails.
	 */
	public ArrayList<DataSource> getLookupListDataSources(Field field) {
		ArrayList<DataSource> dataSources = null;
		if(field != null && !Utilities.stringIsBlank(field.getLookupListId())) {
			DBAdapter db;
			try {
				db = new DBAdapter(mContext);
				ArrayList<String> aliases = new ArrayList<>();
				if(!Utilities.stringIsBlank(field.getNameColumn())) {
					aliases.add(field.getNameColumn());
				} else {
					aliases.add(null);
				}
				if(!Utilities.stringIsBlank(field.getFilterKeyColumn())) {
					aliases.add(field.getFilterKeyColumn());
				} else {
					aliases.add(null);
				}
				if(!Utilities.stringIsBlank(field.getScoreColumn())) {
					aliases.add(field.getScoreColumn());
				} else {
					aliases.add(null);
				}
				if(!Utilities.stringIsBlank(field.getValueColumn())) {
					aliases.add(field.getValueColumn());
				} else {
					aliases.add(null);
				}

				dataSources = db.getLookupListValues(field.getLookupListId(), aliases);
			} catch (Exception e) {
				Utilities.logError(TAG, String.format("getLookupListDataSources() : %s", e.getMessage()));
			}
		}
		return dataSources;
	}

	/**
	 * Reads the global list values by id and returns null on failure. Callers must check for null.
	 */
	public ArrayList<DataSource> getDataSources(String listId) {
		ArrayList<DataSource> dataSources = null;
		try {
			DBAdapter db = new DBAdapter(mContext);
			dataSources = db.getGlobalListValues(listId);
		} catch (Exception e) {
			Utilities.logError(TAG, String.format("GlobalLists, getDataSources(), listId = %s : %s", listId, e.getMessage()));
		}
		return dataSources;
	}

	/**
	 * Uses & when the URL already has a query and ? otherwise. Example: "api/list?x=1" with search
	 * "a b" and no id becomes "api/list?x=1&search=a%20b", because Uri.encode writes a space as
	 * %20. On 200 it reads the "dataSource" array and skips entries that are not objects. Any
	 * other code throws with the result's error.
	 */
	public ArrayList<DataSource> getDataSourceRemote(String apiUrl, String searchText, String searchId, String callerTag) throws GatekeeperException {
		ArrayList<DataSource> dataSources = new ArrayList<>();
		// the search text and id go to the list's URL as query parameters
		apiUrl += (apiUrl.contains("?") ? "&" : "?") + "search=" + Uri.encode(searchText) + (searchId != null ? "&searchId=" + Uri.encode(searchId) : "");
		GatekeeperResult result = GatekeeperApiClient.getInstance().httpGetExternal(apiUrl, "getDataSourceRemote()");
		if(result.getCode() == 200) {
			JSONObject json = result.getData();
			JSONArray ar = json.optJSONArray("dataSource");
			if (ar != null) {
				for(int i = 0, len = ar.length(); i < len; i++) {
					JSONObject d = ar.optJSONObject(i);
					if (d != null)
						dataSources.add(new DataSource(d));
				}
			}
		} else {
			throw new GatekeeperException(result.getError());
		}
		return dataSources;
	}

	/**
	 * Keeps the entries whose filter value equals the filter, ignoring case, in a new list. The
	 * input list is not changed. Entries with a null filter value are dropped, and a null filter
	 * yields an empty list.
	 */
	public static ArrayList<DataSource> filterList(ArrayList<DataSource> list, String filter) {
		ArrayList<DataSource> tmp = new ArrayList<>();
		for(DataSource d : list) {
			if(d.getFilterValue()!= null && d.getFilterValue().equalsIgnoreCase(filter))
				tmp.add(d);
		}
		return tmp;
	}

	/**
	 * Downloads a list file through a media download URL and reads it as UTF-8 comma-separated
	 * lines. Each line becomes one DataSource: column 0 is the name, 1 the value, 2 the filter and
	 * 3 the number, and any further columns are ignored. It returns null when the download cannot
	 * be opened. A read error returns the rows parsed so far.
	 */
	public ArrayList<DataSource> loadFile(String fileName) {

		InputStream input;
		BufferedReader reader = null;
		ArrayList<DataSource> data = null;

		try {
			String host = GatekeeperApiClient.getInstance().mediaAmazonDownloadUrlJSON(fileName);
			URL url = new URL(host);
			URLConnection connection = url.openConnection();
			connection.connect();

			// download the file
			input = new BufferedInputStream(url.openStream());
		} catch (Exception ex) {
			Utilities.logError(TAG, String.format("loadFile() : Error Downloading Global List File data %s %s", fileName, ex.getMessage()));
			return null;
		}

		try {
			reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));

			data = new ArrayList<>();
			String line;
			while (( line = reader.readLine()) != null) {
				// split drops trailing empty strings, so "A,B,," yields only two columns. Missing
				// columns leave those setters uncalled rather than setting empty values.
				String[] fields = line.split(",");
				DataSource field = new DataSource();
				int i = 0;
				for (String column : fields) {
						// The entity codes are decoded only after the split on ",", so an encoded
						// comma becomes a literal comma inside one column. Example: "Red&#44;
						// dark,R1,paint,3.5" gives name "Red, dark", value "R1", filter "paint"
						// and number 3.5.
						column = column.replace("&#44;", ",");
						column = column.replace("&#148;", "\"");
						column = column.replace("&#146;", "'");
						column = column.replace("&#39;", "'");
						column = column.replace("&#9;", "\t");
						column = column.replace("&#92;", "\\");
						column = column.replace("&#10;", "\n");
						column = column.replace("&#13;", "\r");


					switch (i) {
						case 0:
							field.setName(column);
							break;
						case 1:
							field.setValue(column);
							break;
						case 2:
							field.setFilterValue(column);
							break;
						case 3:
							try {
								double numValue = Double.parseDouble(column);
								field.setNumberValue(numValue);
							} catch (Exception ex) {
								// A fourth column that is not a number, such as "n/a", sets the
								// number value to 0.0 instead of failing the line.
								field.setNumberValue(0.0);
							}
							break;
						default:
							break;
					}
					i++;
				}
				data.add(field);
			}
		} catch (Exception ex) {
			Utilities.logError(TAG, String.format("loadFile() : Exception loading Global List file %s %s", fileName, ex.getMessage()));
		} finally {
			try {
				input.close();
				if (reader != null)
					reader.close();
			} catch (Exception ex) {
				Utilities.logError(TAG, ex.getMessage());
			}
		}

		return data;
	}

	/**
	 * True only for an existing path that is not a directory.
	 */
	public boolean isErrorFile(String filenameParam) {

		File f = new File(filenameParam);
		boolean exists = (f.exists() && !f.isDirectory());

		return exists;
	}

	/**
	 * Parses the first line as an integer, subtracts 2 and clamps at 0. A stored 5 gives 3, a
	 * stored 1 gives 0, and a missing or unparsable file gives 0. createErrorFile stores the raw
	 * count that this adjusts.
	 */
	public int getErrorFileCount(String filenameParam) {

		int count = 0;
		try {
			try (BufferedReader br = new BufferedReader(new FileReader(filenameParam))) {
				count = Integer.parseInt(br.readLine());
			}
		} catch (Exception ex) {
			Utilities.logError(TAG, String.format("getErrorFileCount - filename: %s, error: %s", filenameParam, ex.getMessage()));
		}

		if (count > 0) {
			count = count - 2;
			if (count < 0)
				count = 0;
		}

		return count;
	}

	/**
	 * Creates the file if needed, then overwrites it (append is false) with the count as decimal
	 * text and no newline, which is the format getErrorFileCount reads back. The parent directory
	 * must already exist.
	 */
	public void createErrorFile(int count, String filenameParam) {
		try {

			File f = new File(filenameParam);
			if(!f.exists() && !f.isDirectory()) {

				//File isnt there, create
				f.createNewFile();
			}

			if(f.exists()) {

				try {
					try (BufferedWriter bw = new BufferedWriter(new FileWriter(f, false))) {
						bw.write(Integer.toString(count));
						bw.flush();
					}
				} catch (Exception ex) {
					Utilities.logException(ex);
					Utilities.logError(TAG, ex.getMessage());
				}

			}

		} catch(Exception ex){
			Utilities.logError(TAG, String.format("createErrorFile: %s",ex.getMessage()));
		}
	}

	/**
	 * Directories are left alone, and the boolean result of delete is not checked.
	 */
	public void deleteErrorFile(String filenameParam) {
		File f = new File(filenameParam);
		if(f.exists() && !f.isDirectory()) {
			try {
				f.delete();
			} catch(Exception ex){
				Utilities.logError(TAG, String.format("deleteErrorFile: %s",ex.getMessage()));
			}
		}
	}

	/**
	 * Bytes are converted to megabytes by integer division by 1048576 (2 to the 20th). For
	 * example, 5,000,000,000 bytes gives 4768 MB. The disk figures are set only when positive. The
	 * memory figures come from the Java runtime heap, not device RAM. An exception partway leaves
	 * the later fields at their defaults.
	 */
	public static DeviceInfo getDeviceInfo(Activity activity) {
		DeviceInfo deviceInfo = new DeviceInfo();
		try {
			deviceInfo.setAppName(activity.getString(R.string.app_name));
			String packageName = activity.getPackageName();
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
			deviceInfo.setAppVersion(packageInfo.versionName);
			deviceInfo.setDevice(Build.DEVICE);
			deviceInfo.setSdkInt(Build.VERSION.SDK_INT);
			deviceInfo.setRelease(Build.VERSION.RELEASE);
			deviceInfo.setIncremental(Build.VERSION.INCREMENTAL);
			deviceInfo.setBrand(Build.BRAND);
			deviceInfo.setManufacturer(Build.MANUFACTURER);
			deviceInfo.setModel(Build.MODEL);
			deviceInfo.setProduct(Build.PRODUCT);
			long freeDiskBytes = Utilities.getInternalStorageDirectoryRoot().getUsableSpace();
			if (freeDiskBytes > 0)
				deviceInfo.setFreeDiskMb(freeDiskBytes / 1048576); // bytes to MB
			long totalDiskBytes = Utilities.getInternalStorageDirectoryRoot().getTotalSpace();
			if (totalDiskBytes > 0)
				deviceInfo.setTotalDiskMb(totalDiskBytes / 1048576);
			final Runtime rt = Runtime.getRuntime();
			deviceInfo.setTotalMemoryMb(rt.totalMemory() / 1048576);
			deviceInfo.setFreeMemoryMb(rt.freeMemory() / 1048576);
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, "getDeviceInfo: " + e.getMessage());
		}
		return deviceInfo;
	}

	/**
	 * mkdir creates only the last directory, so the parent of folderName must exist. An existing
	 * file is deleted and recreated, so the data always replaces the old contents.
	 */
	public static void writeToFile(String data, String folderName, String fileName) {
		try {
			if(!new File(folderName).exists()) {
				new File(folderName).mkdir();
			}
			File f = new File(folderName + "/" +fileName);
			if(!f.exists() && !f.isDirectory()) {
				//File isnt there, create
				f.createNewFile();
			} else if (f.exists()) {
				f.delete();
				f.createNewFile();
			}
			if(f.exists()) {

				try (BufferedWriter bw = new BufferedWriter(new FileWriter(f, false))) {
					bw.write(data);
					bw.flush();
				} catch (Exception ex) {
					Utilities.logException(ex);
					Utilities.logError(TAG, ex.getMessage());
				}

			}

		} catch(Exception ex){
			Utilities.logError(TAG, ex.getMessage());
		}
	}

	/**
	 * The visibility test overwrites hitRect and returns false only when no part of the view is
	 * visible. The scroll is posted to the current thread's looper, so this must run on a thread
	 * that has one, such as the UI thread. The target is the view's bottom edge in its parent's
	 * coordinates.
	 */
	public static void scrollToView(final ScrollView scrollViewParent, final View view) {

		Rect hitRect = new Rect();
		view.requestFocus();
		scrollViewParent.getHitRect(hitRect);
		// scroll only when the view is not visible inside the scroll view
		if (!view.getLocalVisibleRect(hitRect)) {
			Handler handler = new Handler();
			handler.post(new Runnable() { public void run() {
				scrollViewParent.smoothScrollTo(0, view.getBottom());
			}});

		}
	}

	/**
	 * Copies a submitted form into a new in-progress instance. The stored JSON text has its
	 * instance id rewritten. Media files, apart from markers, JSON files and signatures, are
	 * copied only when copyMedia is set. The new Form is built from the rewritten text, and
	 * workflow stages are cleared. startFormInstance then runs without a new id, so the row and
	 * directory use the id already written into the copy.
	 */
	public static void copySubmittedForm(FormSimple sourceForm, Boolean copyMedia, TaskProgressDialog progressDialog, Context context) {
		if (sourceForm != null) {
			try {

				progressDialog.updateProgressMessage("Copying Submitted to New Form...");

				Form copyFromForm = retrieveFormInstanceForm(sourceForm.getInstanceId(), context);
				String copyFromString = retrieveFormInstanceString(sourceForm.getInstanceId(), context);

				// reset form instance id
				String oldInstanceId = sourceForm.getInstanceId();
				String newInstanceId = Utilities.createUniqueFormIdentifier();
				// String.replace substitutes every literal occurrence of the old id in the text,
				// so embedded media names that contain it point to the renamed copies made below.
				String copyToString = copyFromString.replace(oldInstanceId, newInstanceId);

				// create directory on file system using form instance ID
				String oldFormInstanceDir = Utilities.getInternalStorageDirectory() + "/" + oldInstanceId;
				String newFormInstanceDir = Utilities.getInternalStorageDirectory() + "/" + newInstanceId;
				File dir = new File(newFormInstanceDir);
				dir.mkdirs();

				// copy old form to new one under new instance ID
				File oldFileDir = new File(oldFormInstanceDir);
				File[] files = oldFileDir.listFiles();
				if (files != null) {

					// copy media files, signatures are never copied
					try {
						if (copyMedia) {
							ArrayList<String> signatureMediaFiles = copyFromForm.formSignatureMediaFiles();
							for (File file : files) {
								// Signature files are excluded here, and the matching signature
								// references are cleared from the copied form below, so the copy
								// starts unsigned. File names get the same id substitution as the
								// JSON text.
								if (!file.getName().endsWith(".marker") && !file.getName().endsWith(".json") && !signatureMediaFiles.contains(file.getName())) {
									progressDialog.updateProgressMessage("Copying Data File " + file.getName() + "...");
									String newFileName = file.getName().replace(oldInstanceId, newInstanceId);
									File newFile = new File(newFormInstanceDir, newFileName);
									newFile.createNewFile();
									Utilities.copyFile(file, newFile);
								}
							}
						}
					} catch (Exception ex) {
						Utilities.logException(ex);
						Utilities.logError(TAG, String.format("copySubmittedForm - copying files%s", ex.getMessage()));
					}
				}

				try {
					// create copyTo form
					GlobalState.getInstance().currentForm = new Form(new JSONObject(copyToString));
					// With media copied, only the signature references are cleared; without media,
					// every media reference is cleared, because none of the files were copied.
					if (copyMedia) {
						GlobalState.getInstance().currentForm.clearSignatureFormMediaFiles();
					} else {
						GlobalState.getInstance().currentForm.clearFormMediaFiles();
					}
					if (GlobalState.getInstance().currentForm.getWorkflow() != null && GlobalState.getInstance().currentForm.getWorkflow().getStages() != null) {
						GlobalState.getInstance().currentForm.getWorkflow().setStages(null);
					}
				} catch (Exception ex) {
					Utilities.logException(ex);
					Utilities.logError(TAG, String.format("copySubmittedForm - creating new form from JSON: %s", ex.getMessage()));
				}

				startFormInstance(GlobalState.getInstance().currentForm, false, context);

			} catch (Exception e) {
				Utilities.logException(e);
				Utilities.logError(TAG, String.format("copySubmittedForm - error copying form: %s", e.getMessage()));
			}
		}
	}

	/**
	 * When the ActivityManager cannot be obtained, the MemoryInfo is returned with its default
	 * field values.
	 */
	public ActivityManager.MemoryInfo getAvailableMemory() {
		ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Activity.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		if (activityManager != null)
			activityManager.getMemoryInfo(mi);
		return mi;
	}

	/**
	 * The default file name is the submission id. With a display reference mask, it becomes the
	 * rendered mask with "/" replaced by "_", then "_" and the first 8 characters of the id.
	 * Example: mask "Site A/42" and id "abcdef1234" give "Site A_42_abcdef12.pdf". A null form
	 * returns null.
	 */
	public static String getPdfReportFilePath(Form form) {
		if (form != null) {
			String fileName = form.getSubmissionId();

			if (!Utilities.stringIsBlank(form.getDisplayReferenceMask())) {
				String fileNameSuffix = form.renderFormDisplayMask().replaceAll("/", "_");
				String shortId = fileName.substring(0, Math.min(fileName.length(), 8)); // submissionId
				fileName = fileNameSuffix + "_" + shortId;
			}
			return Utilities.getInternalStorageDirectory() + String.format("/%s.pdf", fileName);
		} else {
			return null;
		}
	}

	/**
	 * Returns the computed report path only when that file exists, and null otherwise, including
	 * for a null form.
	 */
	public static String getPdfReportFilePathIfExists(Form form) {
		String path = null;
		String filePath = getPdfReportFilePath(form);
		File file = (filePath != null) ? new File(filePath) : null;
		if (file != null && file.exists()) {
			path = file.getPath();
		}
		return path;
	}

	/**
	 * Reads "currentFormInstanceId" from the saved state and, for a live activity, reloads that
	 * instance into GlobalState, replacing whatever form is there. When finishIfFormIsNull is set,
	 * the activity finishes with RESULT_GLOBAL_STATE_INVALID in three cases: the reload leaves no
	 * form, the reload throws, or there was no id to restore.
	 */
	public static void handleActivityNullFormState(Activity activity, Bundle savedInstanceState, boolean finishIfFormIsNull) {
		String formInstanceId = (savedInstanceState != null) ? savedInstanceState.getString("currentFormInstanceId") : null;
		if (!Utilities.stringIsBlank(formInstanceId) && activity != null && !activity.isFinishing()) {
			try {
				// form instance id exists, known to exist on device, restore form via global state
				GlobalState gs = GlobalState.getInstance();
				Utilities.logInfo(TAG, String.format("Restoring global state from activity: %s; SubmissionId: %s; MillisSinceStateRefresh: %s",
						activity.getLocalClassName(), formInstanceId, gs.getMillisSinceRefresh()));
				gs.currentForm = retrieveFormInstanceForm(formInstanceId, activity);

				// finish activity if form is still null
				if (gs.currentForm == null && finishIfFormIsNull && !activity.isFinishing()) {
					Utilities.logInfo(TAG, String.format("handleActivityNullFormState - After restore attempt. Form still null, finishing activity: %s",
							activity.getLocalClassName()));
					activity.setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
					activity.finish();
				}
			} catch (Exception ex) {
				Utilities.logError(TAG, String.format("Error during handleActivityNullFormState: %s; MillisSinceStateRefresh: %s", ex.getMessage(), GlobalState.getInstance().getMillisSinceRefresh()));
				if (finishIfFormIsNull && !activity.isFinishing()) {
					activity.setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
					activity.finish();
				}
			}
		} else {
			// nothing to restore to global state
			Utilities.logInfo(TAG, String.format("reloadFormState - formInstanceId: %s; activity null?: %s; MillisSinceStateRefresh: %s",
					formInstanceId, (activity == null), GlobalState.getInstance().getMillisSinceRefresh()));
			if (finishIfFormIsNull && activity != null && !activity.isFinishing()) {
				activity.setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
				activity.finish();
			}
		}
	}

	/**
	 * Reads the menu file from the custom menu directory and builds one CustomMenu per object in
	 * its "customMenus" array, skipping entries that are not objects. Any read or parse error is
	 * logged and returns the empty list.
	 */
	public static ArrayList<CustomMenu> loadCustomMenus(String customMenuFileName) {

		ArrayList<CustomMenu> customMenus = new ArrayList<>();
		JSONObject jsonCustomMenus = null;

		try {
			String jsonString = Utilities.readFileString(Utilities.customMenuStorageDirectory() + "/" + customMenuFileName);
			jsonCustomMenus = new JSONObject(jsonString);
			if(jsonCustomMenus.optJSONArray("customMenus") != null) {
				JSONArray cMenusJsonArray = jsonCustomMenus.optJSONArray("customMenus");
				if(cMenusJsonArray != null) {
					int len = cMenusJsonArray.length();
					for (int i = 0; i < len; i++) {
						JSONObject cmJson = cMenusJsonArray.optJSONObject(i);
						if (cmJson != null) {
							CustomMenu customMenu = new CustomMenu(cmJson);
							customMenus.add(customMenu);
						}
					}
				}
			}
		} catch (Exception ex) {
			Utilities.logException(ex, "Custom menu file: " + customMenuFileName);
			Utilities.logError(TAG, String.format("loadCustomMenus; customMenuFile: %s; Error: %s", customMenuFileName, ex.getMessage()));
		}

		return customMenus;
	}

	/**
	 * Parses a JSON object of string pairs into a map. The anonymous TypeToken subclass keeps the
	 * generic type for Gson at runtime. Blank input returns null, and malformed JSON makes Gson
	 * throw, which this method does not catch.
	 */
	public static HashMap<String, String> unpackDeepLinkOpenFormFields(String fields) {
		HashMap<String, String> retval = null;
		if(!Utilities.stringIsBlank(fields)) {
			Gson gson = new Gson();
			Type type = new TypeToken<HashMap<String, String>>(){}.getType();
			retval = gson.fromJson(fields, type);
		}
		return retval;
	}

	/**
	 * Returns a resolved color value for LOW, MEDIUM or HIGH. Any other priority gets the resolved
	 * "none" color from the default branch.
	 */
	public static int getPriorityColor(Context context, Priority priority) {
		int priorityIndicatorColor = R.color.formListPriorityNoneIcon;
		switch (priority) {
			case LOW:
				priorityIndicatorColor = (context.getResources().getColor(R.color.formListPriorityLowIcon));
				break;
			case MEDIUM:
				priorityIndicatorColor = (context.getResources().getColor(R.color.formListPriorityMediumIcon));
				break;
			case HIGH:
				priorityIndicatorColor = (context.getResources().getColor(R.color.formListPriorityHighIcon));
				break;
			default:
				priorityIndicatorColor = (context.getResources().getColor(R.color.formListPriorityNoneIcon));
				break;
		}
		return priorityIndicatorColor;
	}

	/**
	 * Returns the cached bitmap when present. On a miss it starts a background download and
	 * returns null at once, so only a later call can find the downloaded image.
	 */
	public static Bitmap getFormThumbnailImage(String thumbnailFileName) {
		Bitmap imgBitmap = null;
		try {
			imgBitmap = Utilities.loadImageByPath(Utilities.downloadCacheStorageDirectory(), thumbnailFileName, true);
			if(imgBitmap == null) {
				AmazonDownloadFileTask downloadThumbnail = new AmazonDownloadFileTask();
				downloadThumbnail.execute(thumbnailFileName, Utilities.downloadCacheStorageDirectory());
			}
		} catch (Exception ex) {
			Utilities.logError(TAG, String.format("getFormThumbnailImage, name: %s, error: %s", thumbnailFileName, ex.getMessage()));
		}

		return imgBitmap;
	}

	public static void toggleListExpandContract(LibraryDetailFragment fragment, ListAdapter listAdapter, MenuItem expandCollapseItem) {
		// switches the list between expanded and collapsed views
		// icon and text on action bar change to match possible future user action

		// null checks for adapter, fragment, list
		if (fragment == null || fragment.getListAdapter() == null || listAdapter == null) {
			return;
		}

		// switch bool 'compactView' to opposite value
		// then handle change based on that value
		// update adapter
		((CollapsableAdapter) listAdapter).setCompactView(!((CollapsableAdapter) listAdapter).isCompactView());
		((BaseAdapter) listAdapter).notifyDataSetChanged();

		// After the flip, compact view shows the expand icon and title, and full view shows the
		// collapse icon and title. The adapter must be both a CollapsableAdapter and a BaseAdapter
		// for the casts above to work.
		if (((CollapsableAdapter) listAdapter).isCompactView()) {
			// expand icon to be shown
			expandCollapseItem.setIcon(ResourcesCompat.getDrawable(fragment.getResources(), R.drawable.arrow_expand_vertical, null));
			expandCollapseItem.setTitle(R.string.expand);
		} else {
			// collapse icon to be shown
			expandCollapseItem.setIcon(ResourcesCompat.getDrawable(fragment.getResources(), R.drawable.arrow_collapse_vertical, null));
			expandCollapseItem.setTitle(R.string.collapse);
		}
	}

	/**
	 * For a live activity, shows a dialog that cannot be dismissed by going back. Its OK button
	 * opens StartActivity with the extra type "logout" and finishes the activity. With no usable
	 * activity, StartActivity is started from GlobalState's application context instead.
	 */
	public static void handleSessionTimeout(final Activity activity) {
		if (activity != null && !activity.isFinishing()) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
			alertDialog.setCancelable(false);
			alertDialog.setTitle("Your Session Has Timed Out");
			alertDialog.setMessage("Your session has timed out. Please login again to continue working on your forms.\n\nThis is normal if you're switching from offline to online mode after an extended period of time.\n\nIf this issue continues unexpectedly and your username is not being used on multiple devices at the same time, please contact support.\nRef: LDF1");
			alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (!activity.isFinishing()) {
						Intent intent = new Intent();
						intent.putExtra("type", "logout");
						intent.setClass(activity, StartActivity.class);
						activity.startActivity(intent);
						activity.finish();
					}
				}
			});
			alertDialog.show();
		} else {
			Intent intent = new Intent();
			intent.putExtra("type", "logout");
			intent.setClass(GlobalState.getInstance().applicationContext, StartActivity.class);
			GlobalState.getInstance().applicationContext.startActivity(intent);
		}
	}


	/**
	 * Stores the sort choice per user and per menu. The enum name goes under
	 * "<userId>_menu<Name>SortEnumKey" and the direction under the matching IsAscendingKey. For
	 * user 7 and the inbox, the keys are "7_menuInboxSortEnumKey" and
	 * "7_menuInboxSortIsAscendingKey". An unknown menu id writes nothing.
	 */
	public static void setMenuSortChoice(Context context, int menuItem, int sortChoiceId, boolean isAscending) {
		GlobalState gs = GlobalState.getInstance();

		SharedPreferences settings = context.getSharedPreferences(gs.getStorageDirectoryName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		int userId = gs.getCurrentUserId();

		switch (menuItem) {
			case Constants.MENU_INBOX: {	// LibraryListSortChoice menuInboxSortEnumKey
				editor.putString(userId + "_menuInboxSortEnumKey", gs.getLibraryListSortEnumValue(sortChoiceId).toString());
				editor.putBoolean(userId + "_menuInboxSortIsAscendingKey", isAscending);
				editor.apply();
				return;
			}
			case Constants.MENU_LIBRARIES: {	// LibraryListSortChoice menuLibrariesSortEnumKey
				editor.putString(userId + "_menuLibrariesSortEnumKey", gs.getLibraryListSortEnumValue(sortChoiceId).toString());
				editor.putBoolean(userId + "_menuLibrariesSortIsAscendingKey", isAscending);
				editor.apply();
				return;
			}
			case Constants.MENU_ALL_FORMS: {	// LibraryListSortChoice menuFormsSortEnumKey
				editor.putString(userId + "_menuFormsSortEnumKey", gs.getLibraryListSortEnumValue(sortChoiceId).toString());
				editor.putBoolean(userId + "_menuFormsSortIsAscendingKey", isAscending);
				editor.apply();
				return;
			}
			case Constants.MENU_IN_PROGRESS: {	// LibraryListSortChoice menuInProgressSortEnumKey
				editor.putString(userId + "_menuInProgressSortEnumKey", gs.getLibraryListSortEnumValue(sortChoiceId).toString());
				editor.putBoolean(userId + "_menuInProgressSortIsAscendingKey", isAscending);
				editor.apply();
				return;
			}
			case Constants.MENU_SYNC: {	// LibraryListSortChoice menuSyncSortEnumKey
				editor.putString(userId + "_menuSyncSortEnumKey", gs.getLibraryListSortEnumValue(sortChoiceId).toString());
				editor.putBoolean(userId + "_menuSyncSortIsAscendingKey", isAscending);
				editor.apply();
				return;
			}
			case Constants.MENU_SUBMITTED: {	// LibraryListSortChoice menuSubmittedSortEnumKey
				editor.putString(userId + "_menuSubmittedSortEnumKey", gs.getLibraryListSortEnumValue(sortChoiceId).toString());
				editor.putBoolean(userId + "_menuSubmittedSortIsAscendingKey", isAscending);
				editor.apply();
				return;
			}
			case Constants.MENU_KIOSK: {	// LibraryListSortChoice menuKioskSortEnumKey
				editor.putString(userId + "_menuKioskSortEnumKey", gs.getLibraryListSortEnumValue(sortChoiceId).toString());
				editor.putBoolean(userId + "_menuKioskSortIsAscendingKey", isAscending);
				editor.apply();
				return;
			}
			default:
				return;
		}
	}


	/**
	 * Reads back what setMenuSortChoice stored. A missing key means NAME, ascending. The stored
	 * text must be an enum constant name, as setMenuSortChoice writes it, because valueOf rejects
	 * anything else. An unknown menu id returns MenuSortChoice(0, true).
	 */
	public static MenuSortChoice getMenuSortChoice(Context context, int menuItem) {
		// returns the radio button id and boolean sort order for radio buttons added programatically to sort submenu
		GlobalState gs = GlobalState.getInstance();

		int userId = gs.getCurrentUserId();
		SharedPreferences settings = context.getSharedPreferences(gs.getStorageDirectoryName(), Context.MODE_PRIVATE);

		switch (menuItem) {
			case Constants.MENU_INBOX: {	// LibraryListSortChoice menuInboxSortEnumKey
				// the 'default' value is only used if the enumKey is not found. will likely not be needed.
				int sortChoiceId = gs.getLibraryListSortResourceId(LibraryListSortChoice.valueOf(settings.getString(userId + "_menuInboxSortEnumKey", LibraryListSortChoice.NAME.toString())));
				boolean isAscending = settings.getBoolean(userId + "_menuInboxSortIsAscendingKey", true);
				return new MenuSortChoice(sortChoiceId, isAscending);
			}
			case Constants.MENU_LIBRARIES: {	// LibraryListSortChoice menuLibrariesSortEnumKey
				// the 'default' value is only used if the enumKey is not found. will likely not be needed.
				int sortChoiceId = gs.getLibraryListSortResourceId(LibraryListSortChoice.valueOf(settings.getString(userId + "_menuLibrariesSortEnumKey", LibraryListSortChoice.NAME.toString())));
				boolean isAscending = settings.getBoolean(userId + "_menuLibrariesSortIsAscendingKey", true);
				return new MenuSortChoice(sortChoiceId, isAscending);
			}
			case Constants.MENU_ALL_FORMS: {	// LibraryListSortChoice menuFormsSortEnumKey
				// the 'default' value is only used if the enumKey is not found. will likely not be needed.
				int sortChoiceId = gs.getLibraryListSortResourceId(LibraryListSortChoice.valueOf(settings.getString(userId + "_menuFormsSortEnumKey", LibraryListSortChoice.NAME.toString())));
				boolean isAscending = settings.getBoolean(userId + "_menuFormsSortIsAscendingKey", true);
				return new MenuSortChoice(sortChoiceId, isAscending);
			}
			case Constants.MENU_IN_PROGRESS: {	// LibraryListSortChoice menuInProgressSortEnumKey
				// the 'default' value is only used if the enumKey is not found. will likely not be needed.
				int sortChoiceId = gs.getLibraryListSortResourceId(LibraryListSortChoice.valueOf(settings.getString(userId + "_menuInProgressSortEnumKey", LibraryListSortChoice.NAME.toString())));
				boolean isAscending = settings.getBoolean(userId + "_menuInProgressSortIsAscendingKey", true);
				return new MenuSortChoice(sortChoiceId, isAscending);
			}
			case Constants.MENU_SYNC: {	// LibraryListSortChoice menuSyncSortEnumKey
				// the 'default' value is only used if the enumKey is not found. will likely not be needed.
				int sortChoiceId = gs.getLibraryListSortResourceId(LibraryListSortChoice.valueOf(settings.getString(userId + "_menuSyncSortEnumKey", LibraryListSortChoice.NAME.toString())));
				boolean isAscending = settings.getBoolean(userId + "_menuSyncSortIsAscendingKey", true);
				return new MenuSortChoice(sortChoiceId, isAscending);
			}
			case Constants.MENU_SUBMITTED: {	// LibraryListSortChoice menuSubmittedSortEnumKey
				// the 'default' value is only used if the enumKey is not found. will likely not be needed.
				int sortChoiceId = gs.getLibraryListSortResourceId(LibraryListSortChoice.valueOf(settings.getString(userId + "_menuSubmittedSortEnumKey", LibraryListSortChoice.NAME.toString())));
				boolean isAscending = settings.getBoolean(userId + "_menuSubmittedSortIsAscendingKey", true);
				return new MenuSortChoice(sortChoiceId, isAscending);
			}
			case Constants.MENU_KIOSK: {	// LibraryListSortChoice menuKioskSortEnumKey
				// the 'default' value is only used if the enumKey is not found. will likely not be needed.
				int sortChoiceId = gs.getLibraryListSortResourceId(LibraryListSortChoice.valueOf(settings.getString(userId + "_menuKioskSortEnumKey", LibraryListSortChoice.NAME.toString())));
				boolean isAscending = settings.getBoolean(userId + "_menuKioskSortIsAscendingKey", true);
				return new MenuSortChoice(sortChoiceId, isAscending);
			}
		}
		return new MenuSortChoice(0, true);
	}



	/**
	 * Fetches a generated PDF for a form, writes it to the path from getPdfReportFilePath and
	 * opens PDFReportActivity with that path in the "pdfFilePath" extra. The task holds the
	 * activity only weakly, so a closed activity is not kept in memory while the download runs.
	 */
	public static class DownloadAndViewPDFTask extends AsyncTask<Object, String, String> {
		private String mMediaPath = null;
		private boolean isPdfGenerated = false;
		private String pdfFilePath = null;
		private TaskProgressDialog progressDialog;
		private WeakReference<Activity> callingActivity;

		public DownloadAndViewPDFTask(Activity activity, TaskProgressDialog dialog) {
			progressDialog = dialog;
			callingActivity = new WeakReference<>(activity);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (callingActivity.get() != null && !callingActivity.get().isFinishing())
				progressDialog.showProgress("Downloading PDF Report...");
		}


		@Override
		protected String doInBackground(Object... params) {

			Form form = (Form)params[0];
			// fileSize stays 0 when the server returns no stream, which then falls below
			// MIN_PDF_SIZE and yields a null result.
			int fileSize = 0;
			isPdfGenerated = false;
			InputStream iStream;

			try {
				iStream = GatekeeperApiClient.getInstance().generatePDF(form.getSubmissionId());
				if(iStream != null) {
					mMediaPath = getPdfReportFilePath(form);

					File f = new File(mMediaPath);
					// An existing report at the same path is deleted first, so the written file
					// contains only the new download.
					if(f.exists()) {
						f.delete();
						f = new File(mMediaPath);
					}

					// copyFile closes the stream, also when the write fails
					Utilities.copyFile(iStream, f);
					// The file length is narrowed to int before the minimum-size check.
					fileSize = (int) f.length();
				}
			} catch (GatekeeperException ex) {
				Utilities.logError(TAG, "downloadPDFTask() " + ex.getMessage());
				return null;
			} catch (Exception e) {
				Utilities.logException(e);
				Utilities.logError(TAG, "downloadPDFTask() " + e.getMessage());
				return null;
			}

			// a PDF smaller than the minimum size is treated as a failed generation
			if (fileSize < MIN_PDF_SIZE) {
				return null;
			} else {
				isPdfGenerated = true;
				pdfFilePath = mMediaPath;
				return pdfFilePath;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// The progress dialog is hidden only while the activity is alive and not destroyed.
			// The report activity opens only when the background step passed the size check.
			if (callingActivity.get() != null && !callingActivity.get().isFinishing() && !callingActivity.get().isDestroyed())
				progressDialog.hideProgress();

			super.onPostExecute(result);
			if (isPdfGenerated && callingActivity.get() != null) {
				Bundle extras = new Bundle();
				extras.putString("pdfFilePath", pdfFilePath);
				Intent intent = new Intent(callingActivity.get().getApplicationContext(), PDFReportActivity.class);
				intent.putExtras(extras);
				callingActivity.get().startActivity(intent);
			}
		}

		@Override
		protected void onCancelled() {
			// AsyncTask does not call onPostExecute after a cancel, so the progress dialog is
			// hidden here instead.
			if (callingActivity.get() != null && !callingActivity.get().isFinishing())
				progressDialog.hideProgress();
			super.onCancelled();
		}
	}
	
}
