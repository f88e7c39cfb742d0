/*
 * Receives push data messages and registers the device's messaging token with the backend.
 * registerDeviceForNotification asks FirebaseMessaging for the current token and compares it with
 * the one stored per user in shared preferences under "<userId>_firebase_token". It runs
 * DoRegisterTask only when they differ. The task calls LibraryUtils.registerPushNotificationToken
 * and stores the token only on success. onMessageReceived turns a "Dispatch" message for the
 * logged-in user into an AlertNotificationActivity prompt.
 */
package com.sydadex.fastfield;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sydadex.fastfield.fieldmodels.Notification;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.views.AlertNotificationActivity;

public class FastFieldFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FastFieldFirebaseMessag";
    private Context mAppContext;

    public FastFieldFirebaseMessagingService() {
        super();
        // The application context comes from GlobalState at construction. The token callback uses
        // it to open shared preferences.
        mAppContext = GlobalState.getInstance().applicationContext;
    }

    public void registerDeviceForNotification() {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    Utilities.logError(TAG, "getInstanceId failed: " + (task.getException() != null ? task.getException().getMessage() : ""));
                    return;
                }

                // Get new Instance ID token
                String firebaseToken = (task.getResult() != null ? task.getResult() : "");
                // The preferences file is named by the storage directory name, so stored tokens
                // are kept per user key inside it.
                SharedPreferences sharedPreferences = mAppContext.getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), Context.MODE_PRIVATE);

                // A blank token or missing preferences stops here before any network call.
                if (Utilities.stringIsBlank(firebaseToken) || sharedPreferences == null)
                {
                    Utilities.logError(TAG, "Firebase-generated token null or blank. User: " + GlobalState.getInstance().getCurrentUserId());
                    return;
                }

                String existingToken = sharedPreferences.getString(GlobalState.getInstance().getCurrentUserId() + "_firebase_token", "");
                // For example, stored "abc" with new "abc" only logs. A stored "" or a different
                // token starts a registration.
                if (!Utilities.stringIsBlank(existingToken) && firebaseToken.equals(existingToken))
                    Utilities.logInfo(TAG, "registerDeviceForNotification: Firebase-generated token exists and is a match.");
                else
                    new DoRegisterTask().execute(firebaseToken, sharedPreferences);
                });
        }
        catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError(TAG, "Exception in registerDeviceForNotification(): " + ex.getMessage());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Only messages with a data payload are handled. A message with an empty data map is
        // ignored.
        if (remoteMessage.getData().size() > 0) {
            Log.i(TAG, "onMessageReceived data payload: " + remoteMessage.toIntent().toUri(0));

            Notification notification = new Notification(remoteMessage.getData());

            // Ensure that we are USING push notifications for dispatched forms,
            // that we are logged in, and the notification is for us.
            if ("Dispatch".equalsIgnoreCase(notification.getMessageType()) &&
                    (GlobalState.getInstance().isLoggedIn() && GlobalState.getInstance().getCurrentUserName().equalsIgnoreCase(notification.getUserName())))
            {
                GlobalState.getInstance().setNotificationTargetUserName(notification.getUserName());

                // Show AlertNotificationActivity
                Intent intent = new Intent(this, AlertNotificationActivity.class);
                intent.putExtra("type", "dispatch_notification");
                // NEW_TASK is required because the activity is started from a service rather than
                // from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("title", "You Have Been Dispatched A Form");
                intent.putExtra("message", "You have been dispatched a form to your in-box.  Would you like to open this form now?");
                intent.putExtra("dispatchId", notification.getDispatchId());
                intent.putExtra("dispatchRecipientId", notification.getDispatchRecipientId());
                startActivity(intent);
            }
        }
    }

    private static class DoRegisterTask extends AsyncTask<Object, String, Boolean> {
        private static final String TAG = "DoRegisterTask";

        public DoRegisterTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // Stays false when the backend refuses the token or any step throws.
            boolean successful = false;

            try
            {
                String registrationId = (String)params[0];
                SharedPreferences sharedPreferences = (SharedPreferences)params[1];

                Utilities.logInfo(TAG, "Start Register Device For Notifications.");
                LibraryUtils helper = new LibraryUtils(GlobalState.getInstance().applicationContext);
                successful = helper.registerPushNotificationToken(registrationId);

                // The token is stored only on success. A failed attempt leaves the old value, so
                // the next call sees a mismatch and tries again.
                if (successful) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(GlobalState.getInstance().getCurrentUserId() + "_firebase_token", registrationId);
                    editor.apply();
                }
                else {
                    Utilities.logInfo(TAG, String.format("Token didn't register. Account might not have notifications enabled, token may already exist, or there was a remote error. UserId: %s",
                            GlobalState.getInstance().getCurrentUserId()));
                }
            }
            catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError(TAG, String.format("DoRegisterTask - Exception calling remote device registration: %s", ex.getMessage()));
            }

            return successful;
        }

        @Override
        protected void onPostExecute(Boolean successful) {
            super.onPostExecute(successful);
            // Runs on the UI thread after doInBackground and only logs the outcome.
            Utilities.logInfo(TAG, String.format("Register Device For Notifications Complete. Successful = %s.", successful));
        }
    }
}
