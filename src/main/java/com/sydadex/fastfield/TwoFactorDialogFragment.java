/*
 * Shows a two-factor login dialog with up to three code types (authenticator app, SMS text, backup
 * code) and sends the entered code to the server in the background. The factory stores username,
 * password and the offered code types in the arguments, and onCreateDialog reads them back, wires
 * the views and selects a default type. Radio selection routes to one of three mode methods that
 * share the code field, the time label, the resend button and a single countdown timer.
 * ResendCodeTask and AuthenticateTask reach back into the fragment's fields through a weak
 * reference to show errors, restart the SMS timer, or dismiss the dialog and report the result to
 * the host activity, which must implement TwoFactorDialogListener.
 */
package com.sydadex.fastfield;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.gatekeeper.GatekeeperResult;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class TwoFactorDialogFragment extends DialogFragment {
    /**
     * Asks the server to send a fresh SMS code for mUsername, showing the shared progress dialog
     * meanwhile; a success restarts SMS mode with a new five-minute timer, and any failure shows
     * text in the error area.
     */
    private static class ResendCodeTask extends AsyncTask<Object, String, GatekeeperResult> {
        private final WeakReference<TwoFactorDialogFragment> twoFactorDialogFragment;
        private final SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();

        ResendCodeTask(TwoFactorDialogFragment fragment) {
            twoFactorDialogFragment = new WeakReference<>(fragment);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            progressDialog.updateProgressMessage(values[0]);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.showProgress(twoFactorDialogFragment.get().getActivity(), "Requesting Authentication Code...");
        }

        @Override
        protected GatekeeperResult doInBackground(Object... params) {
            GatekeeperResult result = null;
            String url = GatekeeperApiClient.getBaseUrl() + "api/resendcode";
            // JSONObject.quote escapes the username and adds the quotes, so a name such as a"b
            // becomes "a\"b" and the body stays valid JSON.
            String body = "{ \"username\" : " + JSONObject.quote(twoFactorDialogFragment.get().mUsername) + " }";
            try {
                // Any exception is swallowed here and leaves result null, which onPostExecute
                // turns into a generic error message.
                result = GatekeeperApiClient.getInstance().httpPostOrPut(url,"POST", body, "ResendCodeTask:doInBackground()");
            } catch (Exception ignored) {
            }

            return result;
        }

        @Override
        protected void onPostExecute(GatekeeperResult gatekeeperResult) {
                // The progress dialog is only hidden while the host activity exists and is not
                // finishing.
                if (twoFactorDialogFragment.get().getActivity() != null && !twoFactorDialogFragment.get().getActivity().isFinishing()) {
                    progressDialog.hideProgress();
                }
                // Cleared first so a failure from an earlier resend does not carry over; a 200
                // keeps it false, any other code shows the server's error text, and a null result
                // shows a fixed message.
                twoFactorDialogFragment.get().mIsResendError = false;
                if (gatekeeperResult != null) {
                    if (gatekeeperResult.getCode() != 200) {
                        twoFactorDialogFragment.get().mIsResendError = true;
                        twoFactorDialogFragment.get().mTxtErrorMessages.setText(gatekeeperResult.getError());
                    }
                } else {
                    twoFactorDialogFragment.get().mIsResendError = true;
                    twoFactorDialogFragment.get().mTxtErrorMessages.setText("An error occurred attempting to get New Authentication code");
                }
                if (twoFactorDialogFragment.get().mIsResendError) {
                    twoFactorDialogFragment.get().errorLayout.setVisibility(View.VISIBLE);
                } else {
                    // On success, SMS mode is rerun: it clears the code field and replaces the
                    // countdown with a new five-minute timer.
                    twoFactorDialogFragment.get().smsTextAuthentication();
                }
        }
    }

    /**
     * Sends username, password and the typed code to the server off the main thread, then either
     * keeps the dialog open for another try or dismisses it and hands the result to the listener.
     */
    private static class AuthenticateTask extends AsyncTask<Object, String, AuthenticateResult> {
        private final WeakReference<TwoFactorDialogFragment> twoFactorDialogFragment;
        private Dialog mDialog;

        AuthenticateTask(TwoFactorDialogFragment fragment, Dialog dialog) {
            this.twoFactorDialogFragment = new WeakReference<>(fragment);
            this.mDialog = dialog;
        }

        @Override
        protected AuthenticateResult doInBackground(Object... params) {
            String username;
            String password;
            String authCode;
            Activity activity;

            // The error state lives on the fragment, not the task, and is reset on every attempt
            // so onPostExecute only sees this attempt's outcome.
            twoFactorDialogFragment.get().mAuthenticateError = 0;
            twoFactorDialogFragment.get().mAuthenticateErrorMessage = "";
            // Parameter order must match the execute call in the submit handler: username,
            // password, code, then the activity used to build LibraryUtils.
            username = (String) params[0];
            password = (String) params[1];
            authCode = (String) params[2];
            activity = (Activity) params[3];

            try {
                LibraryUtils libraryUtils = new LibraryUtils(activity);
                Utilities.logRemoteDebug(TAG,"=== DEBUG === AuthenticateTask() doInBackground() - before authenticate()");
                twoFactorDialogFragment.get().mResult = libraryUtils.authenticate(username, password, authCode);
                Utilities.logRemoteDebug(TAG,"=== DEBUG === AuthenticateTask() doInBackground() - after authenticate()");

                // The result code is mapped to a fragment-level error; any code not matched below
                // counts as success with error 0.
                if (twoFactorDialogFragment.get().mResult.getCode() == LibraryUtils.ACCOUNT_NEED_TWOFACTOR) {
                    twoFactorDialogFragment.get().mAuthenticateError = LibraryUtils.AUTHENTICATE_ACCOUNT_NEED_TWOFACTOR;
                    twoFactorDialogFragment.get().mAuthenticateErrorMessage = "Need Two Factor Authorization Code";
                } else if (twoFactorDialogFragment.get().mResult.getCode() == LibraryUtils.ACCOUNT_NEED_TWOFACTOR_SETUP) {
                    twoFactorDialogFragment.get().mAuthenticateError = LibraryUtils.AUTHENTICATE_ACCOUNT_NEED_TWOFACTOR_SETUP;
                    twoFactorDialogFragment.get().mAuthenticateErrorMessage = "Need Two Factor Authorization Setup";
                } else if (twoFactorDialogFragment.get().mResult.getCode() == LibraryUtils.ACCOUNT_PASSWORD_EXPIRED) {
                    Utilities.logRemoteDebug(TAG,"=== DEBUG === AuthenticateTask() - " + LibraryUtils.ACCOUNT_PASSWORD_EXPIRED + " code, password expired");
                    twoFactorDialogFragment.get().mAuthenticateError = 1010;
                    twoFactorDialogFragment.get().mAuthenticateErrorMessage = "Password is Expired";
                } else {
                    twoFactorDialogFragment.get().mAuthenticateError = 0;
                }
            } catch (GatekeeperException ge) {
                // On a GatekeeperException mResult keeps whatever value it had before this
                // attempt, and only the error code tells onPostExecute something failed.
                twoFactorDialogFragment.get().mAuthenticateError = LibraryUtils.AUTHENTICATE_OTHER;
            }

            return twoFactorDialogFragment.get().mResult;
        }

        @Override
        protected void onPostExecute(AuthenticateResult authenticateResult) {
            super.onPostExecute(authenticateResult);
            // Only the "still needs a two-factor code" outcome keeps the dialog open as a wrong
            // code; every other outcome, including setup-needed, expired password and
            // AUTHENTICATE_OTHER, dismisses and passes mResult to the listener.
            if (twoFactorDialogFragment.get().mAuthenticateError == LibraryUtils.AUTHENTICATE_ACCOUNT_NEED_TWOFACTOR) {
                twoFactorDialogFragment.get().mTxtErrorMessages.setText("Invalid Code entered");
                twoFactorDialogFragment.get().mEditTextCode.setText("");
                // Clearing the field fires afterTextChanged, which hides the error area, so it has
                // to be made visible again after the setText call.
                twoFactorDialogFragment.get().errorLayout.setVisibility(View.VISIBLE);
            } else {
                twoFactorDialogFragment.get().errorLayout.setVisibility(View.GONE);
                mDialog.dismiss();
                twoFactorDialogFragment.get().mListener.onTwoFactorClickResult(twoFactorDialogFragment.get().mUsername, twoFactorDialogFragment.get().mPassword, twoFactorDialogFragment.get().mResult);
                // The global flag is set on every dismissing outcome, not only on a success.
                GlobalState.getInstance().setHasTwoFactor(true);
            }
        }
    }

    private static final String TAG = "TwoFactorDialogFragment";

    /**
     * Bundle keys shared by newInstance and onCreateDialog; changing one side alone makes the
     * dialog read defaults (null strings, false flags).
     */
    private static final String PASSWORD = "password";
    private static final String USERNAME = "username";
    private static final String HAS_GOOGLE_CODE = "hasGoogleCode";
    private static final String HAS_SMS = "hasSms";
    private static final String HAS_BACKUP_CODE = "hasBackupCode";

    private String mUsername;
    private String mPassword;
    private LinearLayout errorLayout;
    private Button mBtnResend;
    private String mCode = "";
    private int mAuthenticateError = 0;
    private String mAuthenticateErrorMessage = "";
    /**
     * Written by ResendCodeTask.onPostExecute to decide between showing the error area and
     * restarting SMS mode.
     */
    private Boolean mIsResendError = false;
    private Boolean mHasGoogleCode = false;
    private Boolean mHasSmsCode = false;
    private Boolean mHasBackupCode = false;

    private EditText mEditTextCode = null;
    private TextView mTxtErrorMessages = null;
    private TextView mTxtTimeRemaining = null;
    private CountDownTimer mCountDownTimer = null;
    /**
     * Filled by AuthenticateTask on a background thread and read in onPostExecute and by the
     * listener call.
     */
    private AuthenticateResult mResult;
    private TwoFactorDialogListener mListener;

    public TwoFactorDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Values go through the arguments bundle so they are still there when the framework recreates
     * the fragment through the empty constructor.
     */
    public static TwoFactorDialogFragment newInstance(String username, String password, boolean hasGoogleCode, boolean hasSms, boolean hasBackupCode) {
        TwoFactorDialogFragment fragment = new TwoFactorDialogFragment();
        Bundle args = new Bundle();
        args.putString(USERNAME, username);
        args.putString(PASSWORD, password);
        args.putBoolean(HAS_GOOGLE_CODE, hasGoogleCode);
        args.putBoolean(HAS_SMS, hasSms);
        args.putBoolean(HAS_BACKUP_CODE, hasBackupCode);

        fragment.setArguments(args);
        return fragment;
    }

    public interface TwoFactorDialogListener {
        void onTwoFactorClickResult(String username, String password, AuthenticateResult result);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            mUsername = getArguments().getString(USERNAME);
            mPassword = getArguments().getString(PASSWORD);
            mHasGoogleCode = getArguments().getBoolean(HAS_GOOGLE_CODE);
            mHasSmsCode = getArguments().getBoolean(HAS_SMS);
            mHasBackupCode = getArguments().getBoolean(HAS_BACKUP_CODE);
        }

        // The dialog is built by hand from the layout instead of through onCreateView, so every
        // view is looked up from TFADialog.
        final Dialog TFADialog = new Dialog(getActivity());

        TFADialog.setContentView(R.layout.dialog_two_factor);
        errorLayout = TFADialog.findViewById(R.id.two_factor_error_layout);

        RadioGroup radioGroup = TFADialog.findViewById(R.id.two_factor_type);
        // The listener uses mEditTextCode, mTxtTimeRemaining and mBtnResend, so no radio button
        // may be checked until all three are found further down.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {

            if (checkedId == R.id.google_auth) {
                googleAuthentication();
            } else if (checkedId == R.id.sms_text) {
                smsTextAuthentication();
            } else if (checkedId == R.id.backup_code) {
                backupAuthentication();
            }
        });

        final RadioButton rbGoogle = TFADialog.findViewById(R.id.google_auth);
        final RadioButton rbSms = TFADialog.findViewById(R.id.sms_text);
        final RadioButton rbBackup = TFADialog.findViewById(R.id.backup_code);

        mBtnResend = TFADialog.findViewById(R.id.btn_request_new_code);
        mBtnResend.setOnClickListener(v -> {
            if (Utilities.isNetworkAvailable()) {
                try {
                    new ResendCodeTask(TwoFactorDialogFragment.this).execute();
                    // The error area is hidden once the task has been started; the task shows it
                    // again if the resend fails.
                    errorLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                    Utilities.logException(e);
                    Utilities.logError(TAG, String.format("Exception in setOnClickListener(), resendCode : %s", e.getMessage()));
                    mTxtErrorMessages.setText("An error occurred requesting a new authentication code. Please try again.");
                    errorLayout.setVisibility(View.VISIBLE);
                }
            } else {
                mTxtErrorMessages.setText("You do not currently have connectivity to the Internet. You cannot request a new authentication code without connectivity");
                errorLayout.setVisibility(View.VISIBLE);
            }
        });

        final Button btnSubmitAuthCode = TFADialog.findViewById(R.id.btn_submit_auth_code);
        // Submit starts disabled and half transparent (alpha 128 of 255) until the watcher sees a
        // long enough code.
        btnSubmitAuthCode.setEnabled(false);
        btnSubmitAuthCode.getBackground().setAlpha(128);

        btnSubmitAuthCode.setOnClickListener(v -> {
            if (Utilities.isNetworkAvailable()) {

                // The code is read at click time; the watcher only guarantees it had at least six
                // characters when submit was enabled.
                mCode = mEditTextCode.getText().toString();

                try {
                    // Arguments are read back by index in AuthenticateTask.doInBackground, so this
                    // order must stay in step with it.
                    new AuthenticateTask(TwoFactorDialogFragment.this, TFADialog).execute(mUsername, mPassword, mCode, getActivity());
                } catch (Exception e) {
                    Utilities.logException(e);
                    Utilities.logError(TAG, String.format("Exception in setOnClickListener(), sendCode : %s", e.getMessage()));
                    mTxtErrorMessages.setText("An error occurred validating the authentication code. Please try again.");
                    errorLayout.setVisibility(View.VISIBLE);
                }
            } else {
                mTxtErrorMessages.setText("You do not currently have connectivity to the Internet. You cannot submit an authentication code without connectivity");
                errorLayout.setVisibility(View.VISIBLE);
            }
        });

        Button btnTFACancel = TFADialog.findViewById(R.id.btn_two_factor_cancel);
        btnTFACancel.setOnClickListener(v -> {
            // The dialog is dismissed first, which also cancels the SMS timer through onDismiss;
            // the host is cast to StartActivity, and a failed cast is only logged.
            TFADialog.dismiss();
            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    ((StartActivity) getActivity()).onLoginCancelClick();
                } catch (Exception e) {
                    Utilities.logError(TAG, String.format("cancel click: %s", e.getMessage()));
                }
            }
        });

        // Submit is enabled once at least 6 characters are entered
        mEditTextCode = TFADialog.findViewById(R.id.two_factor_code);
        mEditTextCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                errorLayout.setVisibility(View.GONE);
                // Any edit, including the setText("") calls in the mode methods and the timer,
                // hides the error area and re-checks the length, so clearing the field also
                // disables submit.
                boolean validCode = TwoFactorDialogFragment.this.mEditTextCode.getText().toString().length() >= 6;

                if (validCode) {
                    btnSubmitAuthCode.getBackground().setAlpha(255);
                } else {
                    btnSubmitAuthCode.getBackground().setAlpha(128);
                }
                btnSubmitAuthCode.setEnabled(validCode);

            }
        });

        mTxtTimeRemaining = TFADialog.findViewById(R.id.remaining_time);
        mTxtErrorMessages = TFADialog.findViewById(R.id.txt_two_factor_error);

        // Hide / Show Radio Buttons
        if(!mHasGoogleCode) {
            rbGoogle.setVisibility(View.GONE);
        }
        if(!mHasBackupCode) {
            rbBackup.setVisibility(View.GONE);
        }
        if(!mHasSmsCode) {
            rbSms.setVisibility(View.GONE);
        }

        // Default choice is app code, then SMS, with backup as the fallback when neither is
        // offered; checking a button fires the group listener, so the SMS branch gets its timer
        // from there without a direct call.
        if(mHasGoogleCode) {
            rbGoogle.setChecked(true);
            googleAuthentication();
        } else if(mHasSmsCode) {
            rbSms.setChecked(true);
        } else {
            rbBackup.setChecked(true);
            backupAuthentication();
        }
        return TFADialog;
    }

    /**
     * App codes need no resend button or countdown, so any running SMS timer is cancelled and a
     * fixed hint replaces the time label.
     */
    private void googleAuthentication() {
        mEditTextCode.setText("");
        mTxtTimeRemaining.setText("Google Authentication codes are good for 30 seconds");
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        mBtnResend.setVisibility(View.GONE);
    }

    /**
     * Any previous timer is cancelled and replaced so only one countdown ever writes the time
     * label; the placeholder text shows until the first tick.
     */
    private void smsTextAuthentication() {
        mEditTextCode.setText("");
        mTxtTimeRemaining.setText("Time Remaining : 00:00");
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        mCountDownTimer = newTimer();
        mBtnResend.setVisibility(View.VISIBLE);
    }

    /**
     * Backup codes do not expire in the dialog, so the timer is stopped and dropped and the resend
     * button is hidden.
     */
    private void backupAuthentication() {
        mEditTextCode.setText("");
        mTxtTimeRemaining.setText("Enter one of the backup codes provided when you set up Two Factor Authentication");
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        mBtnResend.setVisibility(View.GONE);
    }

    /**
     * Creates and starts a five-minute countdown that ticks once a second; the caller stores it in
     * mCountDownTimer so later mode changes and dismissal can cancel it.
     */
    private CountDownTimer newTimer() {
        // Text Message Authentication
        long duration = TimeUnit.MINUTES.toMillis(5);

        return new CountDownTimer(duration, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Splits the remaining milliseconds into minutes and seconds; for 125000 ms, min =
                // 125000 / 60 / 1000 = 2 and sec = (125000 - 120000) / 1000 = 5, shown as 2:05.
                long min = (millisUntilFinished / 60L) / 1000L;
                long sec = (millisUntilFinished - 60L * min * 1000L) / 1000L;
                mTxtTimeRemaining.setText(String.format("     Time Remaining: %d:%s", min, String.format("%02d", sec)));
            }

            @Override
            public void onFinish() {
                // On expiry the typed code is cleared, which disables submit, and the user is sent
                // to Cancel or Request New Code.
                mEditTextCode.setText("");
                mTxtTimeRemaining.setText("The Authorization Token has expired. Cancel or select Request New Code for another code");
            }
        }.start();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Submit, cancel or back closes the dialog: the SMS timer stops with it
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement the listener; a failed cast is logged and rethrown
            // with a message naming the interface, so the fragment cannot attach without one.
            mListener = (TwoFactorDialogListener) context;
        } catch (ClassCastException e) {
            Utilities.logException(e);
            throw new ClassCastException(context.toString() + " must implement " +
                    "TwoFactorDialogListener");
        }
    }
}
