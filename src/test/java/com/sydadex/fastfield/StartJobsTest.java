/*
 * Robolectric tests that drive the app's sign-in and account flows from the launcher through to
 * the main screen and back, checking dialogs, started screens, stored preferences, the GlobalState
 * singleton and what StandInServer recorded. Each test starts screens through the inherited
 * helpers, then steps through them with the static helpers here: started intents are drained with
 * startedIntents and turned into live activities with build. The helpers read whichever dialog
 * Robolectric saw last, so a test must act on one dialog before the next appears. Several tests
 * stop StandInServer, change the prod URL or remove network info part-way through, and restore
 * them before the steps that need them.
 */
package com.sydadex.fastfield;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.sydadex.fastfield.data.LibraryMenuItem;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.utility.CrashTest;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.views.AlertNotificationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start and account jobs (S2-S12 of JOBS.md), from the launcher.
 */
public class StartJobsTest extends AppTestSupport {

    /**
     * The newest dialog Robolectric recorded, whether or not it is still showing.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the text of the platform message view, so it suits AlertDialogs built with a message
     * and not custom layouts.
     */
    private static String message(Dialog dialog) {
        return String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    /**
     * Acts on the newest dialog, which must be an AlertDialog. Idling the main looper afterwards
     * runs whatever the click posted, so the next assertion sees its effect.
     */
    private static void press(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * False for a hidden dialog or for one that is not an AlertDialog, so a waitFor on it keeps
     * waiting until the matching alert is actually up. The match is by substring, so "incorrect"
     * matches any message containing that word.
     */
    private static boolean showing(String text) {
        Dialog d = dialog();
        return d instanceof AlertDialog && d.isShowing() && message(d).contains(text);
    }

    /**
     * The main screen's menu list, taken from the LibraryListFragment placed at R.id.library_list.
     */
    private static ListView menuList(LibraryListActivity main) {
        return ((LibraryListFragment) main.getSupportFragmentManager().findFragmentById(R.id.library_list)).getListView();
    }

    /**
     * The app's preferences file is named after its storage directory name, so the tests read the
     * same file the app writes.
     */
    private static SharedPreferences prefs() {
        return GlobalState.getInstance().getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), Context.MODE_PRIVATE);
    }

    /** The screens started since the last call (all activities share the list). */
    private static List<Intent> startedIntents(android.app.Activity from) {
        // Drains every pending started intent, so a second call returns only screens started after
        // the first one.
        List<Intent> intents = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            // Each intent is put at the front, which reverses the order the shadow hands them out;
            // the flows below rely on this to read in start order, such as [TermsActivity,
            // WhatsNewActivity].
            intents.add(0, next);
        }
        return intents;
    }

    private static String names(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        for (Intent intent : intents) {
            // The greedy pattern removes everything up to the last dot, so
            // "com.sydadex.fastfield.TermsActivity" becomes "TermsActivity".
            names.add(intent.getComponent().getClassName().replaceFirst(".*\\.", ""));
        }
        return names.toString();
    }

    /**
     * Picks the first drained intent aimed at the requested class and runs it through setup
     * (create, start, resume, visible). It fails with the names of the screens that were started,
     * which shows at once what the flow did instead.
     */
    private static <T extends android.app.Activity> T build(List<Intent> intents, Class<T> type) {
        for (Intent next : intents) {
            if (next.getComponent().getClassName().equals(type.getName())) {
                return Robolectric.buildActivity(type, next).setup().get();
            }
        }
        throw new AssertionError(type.getSimpleName() + " not started, only " + names(intents));
    }

    private static List<String> menu(LibraryListActivity main) {
        ListView list = menuList(main);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            LibraryMenuItem item = (LibraryMenuItem) list.getAdapter().getItem(i);
            // Each row becomes "content:count", for example "Inbox:2", which is the form the tests
            // compare against.
            items.add(item.content + ":" + item.count);
        }
        return items;
    }

    @Test
    public void signInShowsTermsAndWhatsNewOnceThenTheMainScreen() {
        // The first sign-in shows the terms and the what's new screen, and a later sign-in goes
        // straight to the main screen.
        StartActivity start = launch();
        // Cancel tells the start screen once; its Sign In button brings the dialog back
        loginDialog(start).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Exactly one log line shows that the cancel reached the start screen once and not twice.
        assertEquals(1, ShadowLog.getLogsForTag("StartActivity").stream().filter(log -> log.msg.equals("onLoginCancelClick")).count());
        start.findViewById(R.id.start_sign_in).performClick();
        enterLogin(start, "ann", "wrong");
        // A wrong password leaves the app signed out and shows an alert containing "incorrect"; OK
        // dismisses it before the retry.
        waitFor(() -> showing("incorrect"));
        assertFalse(GlobalState.getInstance().isLoggedIn());
        press(AlertDialog.BUTTON_POSITIVE);

        enterLogin(start, "ann", "secret");
        waitFor(start::isFinishing);
        // The test account signs in as user 7; the same id appears as the firebase token prefix
        // and in assertKept.
        assertEquals(7, GlobalState.getInstance().getCurrentUserId());
        List<Intent> next = startedIntents(start);
        assertEquals("[TermsActivity, WhatsNewActivity]", names(next));
        TermsActivity terms = build(next, TermsActivity.class);
        terms.findViewById(R.id.btn_terms_accept).performClick();
        LibraryListActivity main = build(startedIntents(terms), LibraryListActivity.class);
        // containsAll lets the menu hold extra rows; the list itself is the failure message, so a
        // mismatch shows what was there.
        assertTrue(menu(main).toString(), menu(main).containsAll(List.of("Inbox:2", "In-Progress:0", "Ready To Sync:0", "Submitted:0", "Switch Accounts:0")));

        // The second sign-in skips Terms and WhatsNew, so only the main screen is started.
        assertEquals("[LibraryListActivity]", names(startedIntents(signInAt("ann", "secret"))));
    }

    @Test
    public void twoFactorSignInRefusesAWrongCodeAndResendsTheCode() throws Exception {
        StartActivity start = launch();
        enterLogin(start, "tom", "secret");
        waitFor(() -> start.getSupportFragmentManager().findFragmentByTag("twoFactor") != null);
        // The dialog's views are kept so they can be checked after the fragment is gone.
        Dialog tfa = ((DialogFragment) start.getSupportFragmentManager().findFragmentByTag("twoFactor")).getDialog();
        View error = tfa.findViewById(R.id.two_factor_error_layout);
        TextView errorText = tfa.findViewById(R.id.txt_two_factor_error);
        EditText code = tfa.findViewById(R.id.two_factor_code);
        View submit = tfa.findViewById(R.id.btn_submit_auth_code);

        // a resend that fails shows its error; the next one hides it and restarts the code entry
        tfa.findViewById(R.id.sms_text).performClick();
        // The port is saved before stopping the server so the restart is on the same port and the
        // already configured base URL stays valid.
        int port = new URL(StandInServer.getBaseUrl()).getPort();
        StandInServer.stop();
        tfa.findViewById(R.id.btn_request_new_code).performClick();
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("An error occurred attempting to get New Authentication code", errorText.getText().toString());
        StandInServer.start(port);
        // A partial code is typed so that clearing it proves the good resend restarted code entry.
        code.setText("12");
        tfa.findViewById(R.id.btn_request_new_code).performClick();
        waitFor(() -> code.length() == 0);
        assertEquals(View.GONE, error.getVisibility());

        code.setText("000000");
        submit.performClick();
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Invalid Code entered", errorText.getText().toString());
        assertFalse(GlobalState.getInstance().isLoggedIn());

        // The current network info is saved so it can be put back after the offline attempt.
        ConnectivityManager cm = (ConnectivityManager) start.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        code.setText("123456");
        submit.performClick();
        // The check runs without waitFor: with no active network the refusal is set synchronously
        // in the click, before any request.
        assertTrue(errorText.getText().toString().endsWith("You cannot submit an authentication code without connectivity"));
        shadowOf(cm).setActiveNetworkInfo(network);

        // The code "123456" is still in the field, so the same tap now goes through with the
        // network back.
        submit.performClick();
        waitFor(start::isFinishing);
        assertTrue(GlobalState.getInstance().isLoggedIn());
        assertEquals("tom", GlobalState.getInstance().getCurrentUserName());

        // the closed dialog's code timer no longer counts down
        TextView remaining = tfa.findViewById(R.id.remaining_time);
        String shown = remaining.getText().toString();
        // Two seconds of virtual main-looper time would move a live countdown at least once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(shown, remaining.getText().toString());
    }

    @Test
    public void workOfflineSignsInAgainstTheLocalUserTable() {
        // remember-me keeps the user name, and no preference holds the password
        StartActivity first = launch();
        ((CheckBox) loginDialog(first).findViewById(R.id.remeberLogin)).setChecked(true);
        enterLogin(first, "ann", "secret");
        waitFor(first::isFinishing);
        // The whole preference map is the failure message, so any stored copy of the password is
        // shown.
        assertFalse(prefs().getAll().toString(), prefs().getAll().containsValue("secret"));
        // A second launch while signed in; its started intents are drained and thrown away so
        // later lists hold only the offline run.
        startedIntents(launch());
        StandInServer.stop();
        StartActivity start = launch();
        assertEquals("ann", ((EditText) loginDialog(start).findViewById(R.id.username)).getText().toString());
        assertTrue(((CheckBox) loginDialog(start).findViewById(R.id.remeberLogin)).isChecked());
        CheckBox offline = loginDialog(start).findViewById(R.id.workOffline);
        // With the server stopped, the work-offline box is visible on the sign-in dialog.
        assertEquals(View.VISIBLE, offline.getVisibility());
        offline.setChecked(true);

        enterLogin(start, "ann", "wrong");
        waitFor(() -> showing("No account on this device"));
        // A wrong password offline is refused with "No account on this device" and the start
        // screen stays open.
        assertFalse(start.isFinishing());
        press(AlertDialog.BUTTON_POSITIVE);
        enterLogin(start, "ann", "secret");
        waitFor(start::isFinishing);
        assertEquals(7, GlobalState.getInstance().getCurrentUserId());
        // The offline sign-in gets the same user id as the online one and leaves the app in
        // work-offline mode.
        assertTrue(GlobalState.getInstance().isWorkOffline());
        assertEquals("[LibraryListActivity]", names(startedIntents(start)));
    }

    @Test
    public void singleSignOnTakesTheUserNameFromTheCookie() throws Exception {
        StartActivity start = launch();
        loginDialog(start).findViewById(R.id.configureSSO).performClick();
        Dialog codeDialog = dialog();
        ((EditText) codeDialog.findViewById(R.id.ssoCode)).setText("ACME");

        // a slow answer to the code: the tap returns before it, and the sign-on page opens once it comes
        CountDownLatch reply = new CountDownLatch(1);
        AtomicBoolean answered = new AtomicBoolean();
        // Port 0 takes a free port, backlog 1 allows the single connection expected, and binding
        // to loopback keeps it local.
        ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket server = slow; Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                // Lines are read until the blank line ending the request head; the body is never
                // read.
                while (!in.readLine().isEmpty()) {
                    // the request's head
                }
                // The reply waits for the test's countDown, up to 5 s, so the test can check the
                // tap came back first.
                reply.await(5, TimeUnit.SECONDS);
                String body = "{\"ssoUrl\":\"" + StandInServer.getBaseUrl() + "sso/ACME\"}";
                // Connection: close and an exact Content-Length let the client read the JSON body
                // and then stop.
                s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length()
                        + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
                answered.set(true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        // The prod URL points at this socket only for the code lookup and is restored to
        // StandInServer before the sign-on page is used.
        GlobalState.getInstance().setProdUrl("http://127.0.0.1:" + slow.getLocalPort() + "/");
        codeDialog.findViewById(R.id.sso_ok).performClick();
        // Still false because the thread is held on the latch: the click returned without waiting
        // for the HTTP answer.
        assertFalse(answered.get());
        reply.countDown();
        waitFor(() -> shadowOf(start).peekNextStartedActivityForResult() != null);
        GlobalState.getInstance().setProdUrl(StandInServer.getBaseUrl());
        ShadowActivity.IntentForResult sso = shadowOf(start).getNextStartedActivityForResult();
        // The sign-on page is started for a result, so its outcome comes back to the start screen
        // under SINGLE_SIGN_ON_REQUEST.
        assertEquals(StartActivity.SINGLE_SIGN_ON_REQUEST, sso.requestCode);
        SSOActivity ssoActivity = Robolectric.buildActivity(SSOActivity.class, sso.intent).setup().get();
        WebView web = ssoActivity.findViewById(R.id.ssoViewer);
        String page = shadowOf(web).getLastLoadedUrl();
        assertEquals(StandInServer.getBaseUrl() + "sso/ACME", page);

        // the page's form as the WebView posts it: the server sets __ff and sends the page back to its address
        HttpURLConnection post = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are turned off so the 302 and its Location and Set-Cookie headers can be read
        // directly.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write("username=ann&password=secret".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        // the return address reached before the cookie is set: the sign-on goes on
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, post.getHeaderField("Location")));
        assertFalse(ssoActivity.isFinishing());
        // Storing the Set-Cookie under the page URL puts it where the WebViewClient looks for it.
        CookieManager.getInstance().setCookie(page, post.getHeaderField("Set-Cookie"));
        // With the cookie set, the same URL is intercepted and the sign-on activity finishes with
        // its result.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, post.getHeaderField("Location")));
        assertTrue(ssoActivity.isFinishing());

        // Hands the activity's result back to the start screen, which completes the sign-in.
        shadowOf(start).receiveResult(sso.intent, shadowOf(ssoActivity).getResultCode(), shadowOf(ssoActivity).getResultIntent());
        waitFor(start::isFinishing);
        assertTrue(GlobalState.getInstance().isLoggedIn());
        assertEquals("ann", GlobalState.getInstance().getCurrentUserName());
    }

    @Test
    public void returningSsoUserWorksOfflineFromTheStartThenResetBringsTheSignInBack() {
        startedIntents(signInAt("ann", "secret"));
        // The stored ssoUrl makes the next launch an SSO start.
        prefs().edit().putString("ssoUrl", StandInServer.getBaseUrl() + "sso/ACME").apply();
        StandInServer.stop();
        ConnectivityManager cm = (ConnectivityManager) GlobalState.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The change is made on the application's ConnectivityManager, so the activities launched
        // afterwards see no network.
        shadowOf(cm).setActiveNetworkInfo(null);
        StartActivity start = launch();
        ShadowActivity.IntentForResult request = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(StartActivity.SINGLE_SIGN_ON_REQUEST, request.requestCode);
        SSOActivity sso = Robolectric.buildActivity(SSOActivity.class, request.intent).setup().get();
        // Without a connection the sign-on screen loads the bundled no-connection page and does
        // not try the SSO address.
        assertEquals("file:///android_asset/no_connection.html", shadowOf((WebView) sso.findViewById(R.id.ssoViewer)).getLastLoadedUrl());
        sso.findViewById(R.id.workofflineSSO).performClick();
        // Confirms the work-offline question the button raised.
        press(AlertDialog.BUTTON_POSITIVE);
        // The result is passed with no data intent; the user name then comes from the stored
        // sign-in.
        shadowOf(start).receiveResult(request.intent, shadowOf(sso).getResultCode(), null);
        waitFor(start::isFinishing);
        assertTrue(prefs().getBoolean("offline", false));
        assertEquals("ann", GlobalState.getInstance().getCurrentUserName());
        // Taking the for-result request does not drain the started list, so SSOActivity is still
        // listed before the main screen.
        assertEquals("[SSOActivity, LibraryListActivity]", names(startedIntents(start)));

        // Reset forgets the stored address and user, and the sign-in dialog comes back
        StartActivity again = launch();
        request = shadowOf(again).getNextStartedActivityForResult();
        sso = Robolectric.buildActivity(SSOActivity.class, request.intent).setup().get();
        sso.findViewById(R.id.resetSSO).performClick();
        shadowOf(again).receiveResult(request.intent, shadowOf(sso).getResultCode(), null);
        assertTrue(loginDialog(again).isShowing());
        assertNull(prefs().getString("ssoUrl", null));
        // With ssoUrl gone, Utilities no longer reports single sign-on.
        assertFalse(Utilities.isSingleSignOn(again));
    }

    @Test
    public void passwordResetReachesTheServer() {
        StartActivity start = launch();
        AlertDialog login = loginDialog(start);
        ((EditText) login.findViewById(R.id.username)).setText("nobody");
        login.findViewById(R.id.resetPassword).performClick();
        // The looper is idled so the reset confirmation is showing before its OK is pressed.
        ShadowLooper.idleMainLooper();
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> showing("There is no user with this user name."));
        press(AlertDialog.BUTTON_POSITIVE);

        // an expired password offers the reset for that user
        enterLogin(start, "olga", "secret");
        waitFor(() -> start.getSupportFragmentManager().findFragmentByTag("passwordReset") != null);
        // The looper is idled again because the fragment can be added before its dialog is shown.
        ShadowLooper.idleMainLooper();
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> showing("Instructions to reset the password of olga"));
        // StandInServer recorded a reset for this account only, and the user stays signed out.
        assertEquals("[olga]", StandInServer.getPasswordResets().toString());
        assertFalse(GlobalState.getInstance().isLoggedIn());
    }

    @Test
    public void logOutAndSessionTimeOutEndTheSession() {
        LibraryListActivity main = signIn("ann", "secret");
        ((BottomNavigationView) main.findViewById(R.id.library_bottom_navigation)).setSelectedItemId(R.id.menu_nav_item_logout);
        StartActivity start = build(startedIntents(main), StartActivity.class);
        assertEquals("logout", start.getIntent().getStringExtra("type"));
        assertFalse(GlobalState.getInstance().isLoggedIn());
        // Logout also invalidates the Gatekeeper session token, not just the signed-in flag.
        assertFalse(GatekeeperApiClient.getInstance().isSessionTokenValid());
        assertTrue(loginDialog(start).isShowing());

        enterLogin(start, "ann", "secret");
        waitFor(start::isFinishing);
        main = Robolectric.buildActivity(LibraryListActivity.class).setup().get();
        // Setting the expiry one millisecond in the past makes the session stale without waiting.
        GlobalState.getInstance().setSessionTokenExpireUtcMillis(System.currentTimeMillis() - 1);
        shadowOf(menuList(main)).performItemClick(0);
        // The detail screen still opens; the timeout alert is expected after it.
        build(startedIntents(main), LibraryDetailActivity.class);
        waitFor(() -> showing("Your session has timed out"));
        press(AlertDialog.BUTTON_POSITIVE);
        start = build(startedIntents(main), StartActivity.class);
        assertEquals("logout", start.getIntent().getStringExtra("type"));
        assertFalse(GlobalState.getInstance().isLoggedIn());
    }

    @Test
    public void switchAccountReloadsTheForms() {
        LibraryListActivity main = signIn("ann", "secret");
        // a screen turned while the account list loads shows no list on the screen that has gone
        ActivityController<LibraryListActivity> turned = Robolectric.buildActivity(LibraryListActivity.class).setup();
        shadowOf(menuList(turned.get())).performItemClick(menu(turned.get()).indexOf("Switch Accounts:0"));
        // Destroying the activity while the account list loads checks that the late result adds no
        // dialog to a screen that is gone.
        turned.pause().stop().destroy();
        // The background work has to finish before the assertion, or the absent fragment would
        // prove nothing.
        waitForTasks();
        assertNull(turned.get().getSupportFragmentManager().findFragmentByTag("accountSwitcherDialog"));

        shadowOf(menuList(main)).performItemClick(menu(main).indexOf("Switch Accounts:0"));
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("accountSwitcherDialog") != null);
        AlertDialog accounts = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("accountSwitcherDialog")).getDialog();
        // Row 1 is the second account, the one whose id is 4.
        assertEquals("Acme Contractors", accounts.getListView().getAdapter().getItem(1));
        shadowOf(accounts.getListView()).performItemClick(1);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(4, GlobalState.getInstance().getCurrentAccountId());
        LibraryListActivity reloaded = build(startedIntents(main), LibraryListActivity.class);
        // An exact match: the new account has a Forms Library row and an empty Inbox, unlike the
        // first account.
        assertEquals("[Inbox:0, Forms Library:0, In-Progress:0, Ready To Sync:0, Submitted:0, Switch Accounts:0]", menu(reloaded).toString());
    }

    @Test
    public void settingsOpenFromTheMainScreenAndSwitchWorkOffline() {
        LibraryListActivity main = signIn("ann", "secret");
        BottomNavigationView nav = main.findViewById(R.id.library_bottom_navigation);
        nav.setSelectedItemId(R.id.menu_nav_item_settings);
        SettingsActivity settings = build(startedIntents(main), SettingsActivity.class);
        ((SwitchCompat) settings.findViewById(R.id.settings_work_offline)).performClick();
        assertTrue(GlobalState.getInstance().isWorkOffline());
        // The default in each getBoolean is the opposite of the expected value, so a missing key
        // fails the check.
        assertTrue(prefs().getBoolean("offline", false));
        nav.setSelectedItemId(R.id.menu_nav_item_online_offline);
        assertFalse(GlobalState.getInstance().isWorkOffline());
        assertFalse(prefs().getBoolean("offline", true));

        // the settings password a build can turn on (R.string.password_protect_settings)
        Utilities.authenticateAndStartSettingsActivity(main);
        // The password box is the first child of the AlertDialog's custom view container.
        EditText password = (EditText) ((android.view.ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        password.setText("guess");
        press(AlertDialog.BUTTON_POSITIVE);
        // A wrong password starts no screen.
        assertNull(shadowOf(main).getNextStartedActivity());
        Utilities.authenticateAndStartSettingsActivity(main);
        password = (EditText) ((android.view.ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        password.setText(GlobalState.getInstance().getString(R.string.settings_password));
        // The expected password is read from the app's own string resource.
        press(AlertDialog.BUTTON_POSITIVE);
        build(startedIntents(main), SettingsActivity.class);
    }

    @Test
    public void pushRegistersTheTokenAndOpensTheDispatch() {
        LibraryListActivity main = signIn("ann", "secret");
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The token is stored under the user id prefix, "7_firebase_token" for user 7.
        waitFor(() -> token.equals(prefs().getString("7_firebase_token", "")));
        assertEquals("[" + token + "]", StandInServer.getDeviceRegistrations().toString());

        FastFieldFirebaseMessagingService service = Robolectric.buildService(FastFieldFirebaseMessagingService.class).create().get();
        // The data fields describe a Dispatch for the signed-in user.
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("messageType", "Dispatch")
                .addData("userName", "ann").addData("dispatchId", "9502").addData("dispatchRecipientId", "502").build());
        AlertNotificationActivity alert = build(startedIntents(main), AlertNotificationActivity.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        build(startedIntents(alert), LibraryListActivity.class);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("[FormActivity]", names(startedIntents(main)));
        // The form's dispatch id is 502, the dispatchRecipientId value, not the 9502 sent as
        // dispatchId.
        assertEquals(502, GlobalState.getInstance().currentForm.getDispatchId());
    }

    @Test
    public void legacyFilesMoveToInternalStorageAtSignIn() throws Exception {
        File legacy = new File(Utilities.getLegacyExternalFileStorageDirectoryPath(), "f1");
        // The folder f1 holds one small file, so the move has content to carry over.
        legacy.mkdirs();
        Files.write(new File(legacy, "photo.jpg").toPath(), new byte[]{1, 2, 3});
        StartActivity start = launch();
        enterLogin(start, "ann", "secret");
        waitFor(() -> showing("successfully migrated"));
        // Two OK presses: the migrated message, then the dialog that follows it, before the start
        // screen finishes.
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(start::isFinishing);
        assertTrue(new File(Utilities.getInternalStorageDirectory(), "f1/photo.jpg").isFile());
        // The legacy directory itself, the parent of f1, is removed after the move.
        assertFalse(legacy.getParentFile().exists());
        assertTrue(prefs().getBoolean("hasMigratedToScopedStorage", false));
    }

    @Test
    public void crashTestsReachCrashlytics() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // The count before the call, because recorded exceptions build up over the run.
        int recorded = crashlytics.getRecordedExceptions().size();
        CrashTest.forceNonFatalException();
        assertEquals(recorded + 1, crashlytics.getRecordedExceptions().size());
        // No one signs in during this test, so the user id is "-1".
        assertEquals("-1", crashlytics.getUserId());
        // forceCrash throws a RuntimeException, and the same text is also sent to the Crashlytics
        // log.
        assertEquals("Test Crash", assertThrows(RuntimeException.class, CrashTest::forceCrash).getMessage());
        assertTrue(crashlytics.getLogs().contains("Test Crash"));
    }
}
