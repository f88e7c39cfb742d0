package com.sydadex.fastfield;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;

/**
 * Asks for the user name and requests a password reset from the server
 * (GatekeeperApiClient.resetPassword). Shown from the sign-in dialog and when
 * the server answers that the password has expired.
 */
public class PasswordResetDialogFragment extends AppCompatDialogFragment {

    private static final String TAG = "PasswordResetDialogFragment";
    private static final String USERNAME = "username";
    private static final String DIALOG_TITLE = "dialogTitle";

    public static PasswordResetDialogFragment newInstance(String username, String dialogTitle) {
        PasswordResetDialogFragment fragment = new PasswordResetDialogFragment();
        Bundle args = new Bundle();
        args.putString(USERNAME, username);
        args.putString(DIALOG_TITLE, dialogTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText usernameText = new EditText(getActivity());
        usernameText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        usernameText.setHint("User name");
        if (getArguments() != null) {
            usernameText.setText(getArguments().getString(USERNAME));
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments() != null ? getArguments().getString(DIALOG_TITLE) : "Reset Password")
                .setMessage("Enter your user name. Instructions to reset your password will be sent to you.")
                .setView(usernameText)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Reset", (dialog, which) -> {
                    String username = usernameText.getText().toString().trim().toLowerCase();
                    if (Utilities.stringIsBlank(username)) {
                        showMessage(getActivity(), "Reset Password", "Please enter your user name.");
                    } else {
                        new ResetPasswordTask(getActivity()).execute(username);
                    }
                })
                .create();
    }

    private static void showMessage(Activity activity, String title, String message) {
        if (activity != null && !activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    private static class ResetPasswordTask extends AsyncTask<String, String, Boolean> {

        private final WeakReference<Activity> activity;
        private final SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();
        private String username;
        private String error;

        ResetPasswordTask(Activity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.showProgress(activity.get(), "Requesting Password Reset...");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            username = params[0];
            try {
                GatekeeperApiClient.getInstance().resetPassword(username);
                return true;
            } catch (GatekeeperException e) {
                error = e.getStatusCode() < 1000 ? e.getErrorMessage() : null;
                Utilities.logError(TAG, "doInBackground: " + e.getMessage());
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            if (activity.get() == null || activity.get().isFinishing()) {
                return;
            }
            progressDialog.hideProgress();
            if (sent) {
                showMessage(activity.get(), "Password Reset Requested",
                        "Instructions to reset the password of " + username + " have been sent.");
            } else {
                showMessage(activity.get(), "Password Reset Error", !Utilities.stringIsBlank(error) ? error
                        : "The password reset could not be requested. Please check your internet connection and try again.");
            }
        }
    }
}
