/*
 * Shows a single-choice list of account names and passes the tapped account to the host activity.
 * The host must implement FloatingUserSelectorDialogListener, which onAttach checks by casting. A
 * tap stores the account, dismisses the dialog and calls the listener, which reads the choice back
 * through getSelectedFloatingUserAccount. A null or empty list gets a message with only an OK
 * button.
 */
package com.sydadex.fastfield;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.sydadex.fastfield.fieldmodels.FloatingUserAccount;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

/**
 * Lists the accounts the user can switch to, the current one checked, and reports the choice to
 * the host's FloatingUserSelectorDialogListener. A null list (failed fetch) shows an error.
 */
public class AccountSelectorDialogFragment extends AppCompatDialogFragment {

    private static final String TAG = "AccountSelectorDialogFragment";

    public interface FloatingUserSelectorDialogListener {
        void onFloatingUserAccountSelect(AccountSelectorDialogFragment dialog);
    }

    private ArrayList<FloatingUserAccount> mAccounts;
    private FloatingUserAccount mSelectedAccount;
    private FloatingUserSelectorDialogListener mListener;

    /**
     * The list is kept in a field as passed; no arguments Bundle is set.
     */
    public static AccountSelectorDialogFragment newInstance(ArrayList<FloatingUserAccount> accounts) {
        AccountSelectorDialogFragment fragment = new AccountSelectorDialogFragment();
        fragment.mAccounts = accounts;
        return fragment;
    }

    public FloatingUserAccount getSelectedFloatingUserAccount() {
        return mSelectedAccount;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast fails for a host without the interface, and the exception is rethrown with
            // a message naming the context.
            mListener = (FloatingUserSelectorDialogListener) context;
        } catch (ClassCastException e) {
            Utilities.logException(e);
            throw new ClassCastException(context.toString() + " must implement FloatingUserSelectorDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle("Switch Account");

        if (mAccounts == null || mAccounts.isEmpty()) {
            return builder.setMessage("No accounts could be retrieved. Please check your internet connection and try again.")
                    .setPositiveButton("OK", null)
                    .create();
        }

        String[] names = new String[mAccounts.size()];
        // Stays -1 when no account id matches the current account, so no row starts checked; if
        // several match, the last one is checked.
        int checked = -1;
        for (int i = 0; i < mAccounts.size(); i++) {
            names[i] = mAccounts.get(i).getAccountName();
            if (mAccounts.get(i).getAccountId() == GlobalState.getInstance().getCurrentAccountId()) {
                checked = i;
            }
        }

        // which indexes names, built in the same order as mAccounts. The choice is stored before
        // the listener runs so that the getter already returns it.
        return builder.setSingleChoiceItems(names, checked, (dialog, which) -> {
                    mSelectedAccount = mAccounts.get(which);
                    dialog.dismiss();
                    mListener.onFloatingUserAccountSelect(this);
                })
                .setNegativeButton("Cancel", null)
                .create();
    }
}
