package com.sydadex.fastfield;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;

/**
 * LoginDialogFragment
 *
 * This LoginDialogFragment class is the fragment instantiated upon Login from the StartActivity.
 * It is the gateway Sign In Dialog screen to the application. From here, the user either signs in
 * with username/password or may choose to single-sign-on (SSO) using an organization provided
 * FastField Organization Code.
 */
public class LoginDialogFragment extends AppCompatDialogFragment {

    private static final String TAG = "LoginDialogFragment";

    /**
     * LoginDialogListener
     *
     * The activity that creates an instance of this LoginDialogFragment must
     * implement this interface in order to receive event callbacks.
     */
    public interface LoginDialogListener {
        void onLoginClick(String username, String password);
        void onLoginCancelClick();
        void onLoginCredentialsEmptyClick();
    }

    // Use this instance of the interface to deliver action events
    private LoginDialogListener mListener;

    private EditText mUsername;
    private EditText mPassword;
    private CheckBox mRememberLogin;


    @Override
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());

        // Get the layout inflator for the exact layout of this dialog
        LayoutInflater inflator = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog passing null as the parent view
        // because it's going in the dialog layout.
        final View mAlertDialogView = inflator.inflate(R.layout.dialog_login, null);
        mBuilder.setView(mAlertDialogView)
                .setPositiveButton("Login", (dialog, id) -> {

                    if (mUsername.getText().length() > 0 && mPassword.getText().length() > 0 ) {

                        persistLoginChecked(mRememberLogin.isChecked());

                        // Get the username & password
                        String loginUsername = mUsername.getText().toString().toLowerCase();
                        String loginPassword = mPassword.getText().toString();

                        // Perform the login
                        mListener.onLoginClick(loginUsername, loginPassword);

                    } else {
                        mListener.onLoginCredentialsEmptyClick();
                    }

                })
                .setNegativeButton("Cancel", (dialog, id) -> {
                    // Cancel the login; dismiss, as cancel() would tell the listener again through onCancel
                    mListener.onLoginCancelClick();
                    if( getDialog() != null ) {
                        getDialog().dismiss();
                    }
                });
        mBuilder.setTitle("Account Login");

        // Sign In using Single Sign On - SSO
        Button configureSSOButton = mAlertDialogView.findViewById(R.id.configureSSO);
        configureSSOButton.setPaintFlags(configureSSOButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        configureSSOButton.setOnClickListener(v -> {
            // Perform the action on click

            if (getActivity() == null) {
                return;
            }

            if (!Utilities.deviceHasConnectivity()) {
                // There is no Internet connection, so explain that the initial SSO validation needs connectivity
                AlertDialog.Builder noInternetBuilder = new AlertDialog.Builder(getActivity());

                // Set the alert dialog title
                noInternetBuilder.setTitle("SSO Validation - No Internet");

                // Display the alert dialog message
                noInternetBuilder.setMessage("You have no Internet Connectivity. For your initial SSO login validation to the application you must have connectivity. ");

                // Set positive button and its click listener on alert dialog
                noInternetBuilder.setPositiveButton("OK", (dialog, which) -> {
                    // This will dismiss the dialog window when tapped.
                });

                // Finally, display the alert dialog
                noInternetBuilder.show();

            } else {

                AppCompatDialog ssoDialog = new AppCompatDialog(getActivity());
                ssoDialog.setContentView(R.layout.dialog_sso_configure);
                ssoDialog.setTitle("SSO Organization Code");
                ssoDialog.setCancelable(true);

                final EditText ssoCodeText = ssoDialog.findViewById(R.id.ssoCode);

                Button ok_button = ssoDialog.findViewById(R.id.sso_ok);
                ok_button.setOnClickListener(view -> {

                    if (getActivity() == null) {
                        return;
                    }

                    if (!Utilities.deviceHasConnectivity()) {
                        // There is no Internet connection, so explain that the initial SSO validation needs connectivity
                        AlertDialog.Builder noInternetBuilder = new AlertDialog.Builder(getActivity());

                        // Set the alert dialog title
                        noInternetBuilder.setTitle("SSO Validation - No Internet");

                        // Display the alert dialog message
                        noInternetBuilder.setMessage("You have no Internet Connectivity. For your initial SSO login validation to the application you must have connectivity. ");

                        // Set positive button and its click listener on alert dialog
                        noInternetBuilder.setPositiveButton("OK", (dialog, which) -> {
                            // This will dismiss the dialog window when tapped.
                        });

                        // Finally, display the alert dialog
                        noInternetBuilder.show();

                    } else {
                        String ssoCode = ssoCodeText.getText().toString();

                        if (!Utilities.stringIsBlank(ssoCode)) {
                            try {
                                // Retrieve the URL configured for the entered SSO code; the task starts the sign in when it has it.
                                new SsoConfigureTask(this, ssoDialog).execute(ssoCode);
                            } catch (Exception e) {
                                Utilities.logError(TAG, e.getMessage());
                            }
                        } else {
                            // There was no SSO Code entered by the user so generate the alert dialog explaining
                            AlertDialog.Builder noSsoCodeBuilder = new AlertDialog.Builder(getActivity());

                            // Set the alert dialog title
                            noSsoCodeBuilder.setTitle("No SSO Organization Code Entered");

                            // Display the alert dialog message
                            noSsoCodeBuilder.setMessage("Please provide your FastField SSO Organization Code. If you have not been provided one," +
                                    " contact your FastField Administrator.");

                            // Set positive button and its click listener on alert dialog
                            noSsoCodeBuilder.setPositiveButton("OK", (dialog, which) -> {
                                // This will dismiss the dialog window when tapped.
                            });

                            // Finally, display the alert dialog
                            noSsoCodeBuilder.show();
                        }

                    } // okayed a value for the ssoCode query and made sure there is connectivity
                });

                Button cancel_button = ssoDialog.findViewById(R.id.sso_cancel);
                cancel_button.setOnClickListener(view -> ssoDialog.dismiss());

                // make the dialog visible.
                ssoDialog.show();

            } // deviceHasConnectivity
        });

        // Reset Password Handling
        Button mResetPassword = mAlertDialogView.findViewById(R.id.resetPassword);
        mResetPassword.setPaintFlags(mResetPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mResetPassword.setOnClickListener(v -> showPasswordResetDialog("Do you want to reset your password?"));

        mUsername = mAlertDialogView.findViewById(R.id.username);
        mPassword = mAlertDialogView.findViewById(R.id.password);

        mRememberLogin = mAlertDialogView.findViewById(R.id.remeberLogin);
        mRememberLogin.setOnCheckedChangeListener((buttonView, isChecked) -> {
        });
        initPersistedLogin();

        CheckBox workOfflineCheckBox = mAlertDialogView.findViewById(R.id.workOffline);
        final SharedPreferences settings = getActivity().getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), Context.MODE_PRIVATE);
        boolean isOfflineFlag = settings.getBoolean("offline", false);
        boolean hasLoggedIn = settings.getBoolean("hasLoggedIn", false);
        if (!isOfflineFlag && !hasLoggedIn) {
            workOfflineCheckBox.setVisibility(View.GONE);
        } else {
            workOfflineCheckBox.setChecked(isOfflineFlag);
            workOfflineCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("offline", isChecked);
                editor.apply();

                GlobalState.getInstance().setWorkOffline(isChecked);

                if (isChecked) {
                    // Let the user know what it means to selected use work offline functionality
                    AlertDialog.Builder workOfflineBuilder = new AlertDialog.Builder(getActivity());

                    // Set the alert dialog title
                    workOfflineBuilder.setTitle("Working Offline");

                    // Display the alert dialog message
                    workOfflineBuilder.setMessage("Working offline is best used when you are in areas with limited Internet coverage." +
                            " While working offline, you will not receive form/survey updates and your data will be stored locally on your device until you re-establish connectivity.");

                    // Set positive button and its click listener on alert dialog
                    workOfflineBuilder.setPositiveButton("OK", (dialog, which) -> {
                        // This will dismiss the dialog window when tapped.
                    });

                    // Finally, display the alert dialog
                    workOfflineBuilder.show();

                } // The work offline flag has been set so let the user know they are now in work offline mode.
            });
        }

        boolean isWhiteLabel = GlobalState.getInstance().isWhiteLabel();

        if (isWhiteLabel) {
            configureSSOButton.setVisibility(View.GONE);
        }

        AlertDialog signInDialog = mBuilder.create();
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.account_circle).mutate();
        DrawableCompat.setTint(drawable, getResources().getColor(R.color.navigation_bar));
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
        signInDialog.setIcon(drawable);
        signInDialog.show();

        Button positiveButton = signInDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positiveButton != null) {
            // change the buttons properties on the alter dialog
            positiveButton.setBackgroundColor (this.getResources().getColor(R.color.login_button_default));
            positiveButton.setTextColor(Color.parseColor("#ffffff"));
            positiveButton.setTypeface(null, Typeface.BOLD);
        }

        return signInDialog;
    }

    private void showPasswordResetDialog(String dialogTitle) {
        //Open password reset dialog
        PasswordResetDialogFragment newFragment = PasswordResetDialogFragment.newInstance(
                mUsername.getText().toString().trim(), dialogTitle);
        if (isAdded()) {
            newFragment.show(getParentFragmentManager(), "passwordReset");
        }
    }

    private void persistLoginChecked(Boolean isChecked) {
        // Store or clear the login info depending on the remember login checkbox. The user name is
        // remembered and the password is not: the preferences file is readable from backups.
        Utilities.logInfo(TAG, "onCheckedChanged: " + isChecked);
        if (getActivity() != null) {
            final SharedPreferences settings = getActivity().getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = settings.edit();
            if (isChecked) {
                editor.putBoolean("loginPersisted", true);
                editor.putString("loginUser", mUsername.getText().toString().toLowerCase());
                editor.remove("loginPass");
            } else {
                // Clear the persisted login info
                editor.putBoolean("loginPersisted", false);
                editor.putString("loginUser", "");
                editor.putString("loginPass", "");
            }
            editor.apply();
        }
    }

    private void initPersistedLogin() {
        // Initialize the Login history if persistence was previously turned on
        if ((getActivity() != null)) {
            final SharedPreferences settings = getActivity().getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), Context.MODE_PRIVATE);
            boolean loginPersisted = settings.getBoolean("loginPersisted", false);
            if (loginPersisted) {

                mRememberLogin.setChecked(true);
                mUsername.setText(settings.getString("loginUser", null));
                mPassword.setText(settings.getString("loginPass", null));
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the LoginDialogListener so we can send events to the host
            mListener = (LoginDialogListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            Utilities.logException(e);
            throw new ClassCastException(context.toString() + " must implement LoginDialogListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mListener.onLoginCancelClick();
    }

    private static class SsoConfigureTask extends AsyncTask<String, String, String> {

        private static final String TAG = "SsoConfigureTask";

        private SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();
        private int mErrorCode = 0;
        private final WeakReference<LoginDialogFragment> loginDialogFragment;
        private final AppCompatDialog ssoDialog;

        SsoConfigureTask(LoginDialogFragment dialogFragment, AppCompatDialog ssoDialog) {
            this.loginDialogFragment = new WeakReference<>(dialogFragment);
            this.ssoDialog = ssoDialog;
        }

        @Override
        protected void onProgressUpdate(String... text) {
            progressDialog.updateProgressMessage(text[0]);
        }

        @Override
        protected void onPreExecute() {
            // code that should run with calling the thread to perform the background work. This is the work we want to do before anything else
            progressDialog.showProgress(loginDialogFragment.get().getActivity(), "Preparing SSO Login...");
        }

        @Override
        protected String doInBackground(String... ssoCodes) {

            // This method runs on a background worker (NON-UI) thread. Now on this other thread, self-perform this work
            // before control goes back to the previously-called thread. This lets our task do work off the main, UI thread whenever it is possible.

            String ssoUrl = null;
            String ssoCode = ssoCodes[0];

            // Retrieve the ssoUrl with the provided ssoCode and the baseUrl already embedded in the GatekeeperApiClient class
            try {
                ssoUrl = GatekeeperApiClient.getInstance().retrieveSSOUrl(ssoCode);
            } catch (GatekeeperException ge) {
                // Keep the status code; ssoUrl stays null so the user is shown an error.
                mErrorCode = ge.getStatusCode();

            } catch (Exception e) {
                // Log the exception; ssoUrl stays null
                Utilities.logException(e);
                Utilities.logError(TAG, "doInBackground: " + e.getMessage());
            }

            return ssoUrl;

        } // end doInBackground


        @Override
        protected void onPostExecute(String ssoUrl) {

            // code to be run after work is complete. This method is always called on a UI thread.

            if (loginDialogFragment.get().getActivity() == null || loginDialogFragment.get().getActivity().isFinishing()) {
                return;
            } // The activity is no longer around

            // Dismiss the SSO Configure busy/progress window
            progressDialog.hideProgress();

            if (Utilities.stringIsBlank(ssoUrl)) {
                // Note, this can be immediately triggered by a gatekeeper error, or any other exception that caused ssoUrl to remain blank, not set to something.

                // Notify the user that the SSO URL could not be retrieved.
                AlertDialog.Builder builder = new AlertDialog.Builder(loginDialogFragment.get().getActivity());
                builder.setTitle("Error with Single Sign On Login");
                String errorMessage = "There was an error attempting to login using SSO. Please verify that the SSO Organization Code is valid.";
                builder.setMessage(errorMessage);
                builder.setPositiveButton("OK", (dialog, which) -> {
                    // This will dismiss the dialog when the user taps OK (positive button)
                });
                builder.show();

            } else {
                // Store the retrieved SSO URL in the shared preferences
                Activity activity = loginDialogFragment.get().getActivity();
                SharedPreferences.Editor spEditor = activity.getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), Context.MODE_PRIVATE).edit();
                spEditor.putString("ssoUrl", ssoUrl);
                spEditor.apply();

                // Dismiss the SSO code dialog and start the SSO activity.
                ssoDialog.dismiss();

                Intent ssoIntent = new Intent(activity, SSOActivity.class);
                activity.startActivityForResult(ssoIntent, StartActivity.SINGLE_SIGN_ON_REQUEST);
            } // ssoUrl WAS successfully retrieved, so proceed with sign in.

        }
    } // End AsyncTask

}
