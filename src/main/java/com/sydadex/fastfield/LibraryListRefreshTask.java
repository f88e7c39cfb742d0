package com.sydadex.fastfield;

import android.os.AsyncTask;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.sydadex.fastfield.adapters.LibraryMenuAdapter;
import com.sydadex.fastfield.data.CustomMenu;
import com.sydadex.fastfield.data.LibraryMenuItem;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Builds the menu of lists with their counts, leaving out the lists the user's menu flags hide,
 * then the account's custom menus, and sets it on the library_list fragment when the activity has
 * one; else it reloads the detail listing. The counts are read in the background:
 * LibraryListFragment.refreshListing waits for it.
 */
public class LibraryListRefreshTask extends AsyncTask<Void, Void, ArrayList<LibraryMenuItem>> {

    private static final String TAG = "LibraryListRefreshTask";

    private final WeakReference<FragmentActivity> activity;
    private final String libraryName;

    public LibraryListRefreshTask(FragmentActivity activity, String libraryName) {
        this.activity = new WeakReference<>(activity);
        this.libraryName = libraryName;
    }

    @Override
    protected ArrayList<LibraryMenuItem> doInBackground(Void... params) {
        ArrayList<LibraryMenuItem> items = new ArrayList<>();
        FragmentActivity context = activity.get();
        if (context == null) {
            return items;
        }
        GlobalState gs = GlobalState.getInstance();
        try {
            if (!gs.isInBoxMenuHidden()) {
                items.add(new LibraryMenuItem(Constants.MENU_INBOX, "Inbox", LibraryUtils.retrieveFormDispatchCount(context)));
            }
            if (!gs.isLibraryMenuHidden()) {
                items.add(new LibraryMenuItem(Constants.MENU_LIBRARIES, "Libraries", LibraryUtils.retriveLibraryGroupCountByStatus(context)));
            }
            if (!gs.isFormsMenuHidden()) {
                items.add(new LibraryMenuItem(Constants.MENU_ALL_FORMS, libraryName + " Library", 0));
            }
            items.add(new LibraryMenuItem(Constants.MENU_IN_PROGRESS, "In-Progress",
                    LibraryUtils.retrieveFormInstanceCountByStatus(context, FormStatus.IN_PROGRESS)));
            if (!gs.isSyncMenuHidden()) {
                items.add(new LibraryMenuItem(Constants.MENU_SYNC, "Ready To Sync",
                        LibraryUtils.retrieveFormInstanceCountByStatus(context, FormStatus.SYNC)));
            }
            if (!gs.isSubmittedMenuHidden()) {
                items.add(new LibraryMenuItem(Constants.MENU_SUBMITTED, "Submitted",
                        LibraryUtils.retrieveFormInstanceCountByStatus(context, FormStatus.SUBMITTED)));
            }
            if (!gs.isKioskMenuHidden()) {
                items.add(new LibraryMenuItem(Constants.MENU_KIOSK, "Kiosk Mode", 0));
            }
            if (!gs.isSwitchAccountsMenuHidden()) {
                items.add(new LibraryMenuItem(Constants.SWITCH_ACCOUNTS, "Switch Accounts", 0));
            }
            ArrayList<CustomMenu> customMenus = gs.getCustomMenus();
            if (customMenus != null) {
                for (CustomMenu menu : customMenus) {
                    items.add(new LibraryMenuItem(menu.getMenuIndex(), menu.getMenuName(), 0));
                }
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, "doInBackground: " + e.getMessage());
        }
        return items;
    }

    @Override
    protected void onPostExecute(ArrayList<LibraryMenuItem> items) {
        FragmentActivity context = activity.get();
        if (context == null || context.isFinishing()) {
            return;
        }
        // Absent when run from LibraryDetailActivity, which has no menu list: there the listing on
        // screen is reloaded instead.
        LibraryListFragment listFragment = (LibraryListFragment) context.getSupportFragmentManager()
                .findFragmentById(R.id.library_list);
        Fragment detail = context.getSupportFragmentManager().findFragmentById(R.id.library_detail_container);
        if (listFragment != null) {
            listFragment.setListAdapter(new LibraryMenuAdapter(context, R.layout.row_library_menu_section, items));
        } else if (detail instanceof LibraryDetailFragment) {
            ((LibraryDetailFragment) detail).loadFormsListing();
        }
    }
}
