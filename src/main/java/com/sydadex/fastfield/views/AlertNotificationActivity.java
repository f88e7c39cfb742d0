/*
 * Shows a non-cancelable alert built from the launching intent's "title", "message", "type" and
 * "dispatchRecipientId" extras, and finishes itself when a button is pressed. For
 * "dispatch_notification", YES marks a dispatch launch in GlobalState, stores the recipient id as
 * the launch token and opens LibraryListActivity, while NO just closes. For "form_already_open",
 * YES does the same, but NO clears the flag and token and opens the library with
 * continueCurrentForm set to true. Any other type gets a single OK button.
 */
package com.sydadex.fastfield.views;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.LibraryListActivity;
import com.sydadex.fastfield.utility.GlobalState;

public class AlertNotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {

            String message = intent.getStringExtra("message");
            String type = intent.getStringExtra("type");
            // A switch on a null String throws NullPointerException, so a missing type becomes "",
            // which falls through to the default case.
            if (type == null) type = "";
            String title = intent.getStringExtra("title");
            String dispatchRecipientId = intent.getStringExtra("dispatchRecipientId");

            switch (type) {

                case "dispatch_notification":

                    // Because the dialog is not cancelable, Back and outside touches do nothing,
                    // and the activity ends only through a button.
                    new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton("YES",
                                    (dialog, which) -> {
                                        // GlobalState is filled before startActivity, so the
                                        // values are already in place when the library screen
                                        // starts.
                                        GlobalState.getInstance().setDispatchLaunch(true);
                                        GlobalState.getInstance().setLaunchToken(dispatchRecipientId);
                                        Intent libraryIntent = new Intent();
                                        libraryIntent.setClass(AlertNotificationActivity.this, LibraryListActivity.class);
                                        // CLEAR_TOP removes any activities above an existing
                                        // LibraryListActivity in the task and brings it forward,
                                        // instead of stacking a second copy.
                                        libraryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(libraryIntent);
                                        // Finishing keeps this alert-only activity from
                                        // reappearing when the user presses Back.
                                        finish();
                                    })
                            .setNegativeButton("NO",
                                    (dialog, which) -> finish())
                            .create()
                            .show();

                    break;

                case "form_already_open":

                    new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton("YES",
                                    (dialog, which) -> {
                                        GlobalState.getInstance().setDispatchLaunch(true);
                                        GlobalState.getInstance().setLaunchToken(dispatchRecipientId);
                                        Intent libraryIntent = new Intent();
                                        libraryIntent.setClass(AlertNotificationActivity.this, LibraryListActivity.class);
                                        libraryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(libraryIntent);
                                        finish();
                                    })
                            .setNegativeButton("NO",
                                    (dialog, which) -> {
                                        // The flag and token are reset explicitly so that values
                                        // left over from an earlier dispatch are not applied to
                                        // this launch.
                                        GlobalState.getInstance().setDispatchLaunch(false);
                                        GlobalState.getInstance().setLaunchToken(null);
                                        Intent libraryIntent = new Intent();
                                        // This extra is the only difference from the YES path
                                        // apart from the cleared state, and it tells the library
                                        // screen to stay with the open form.
                                        libraryIntent.putExtra("continueCurrentForm", true);
                                        libraryIntent.setClass(AlertNotificationActivity.this, LibraryListActivity.class);
                                        libraryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(libraryIntent);
                                        finish();
                                    })
                            .create()
                            .show();
                    break;

                default:

                    // This branch also handles the empty type substituted for a missing extra.
                    new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton("OK",
                                    (dialog, which) -> finish())
                            .create()
                            .show();
            }
        }
    }
}
