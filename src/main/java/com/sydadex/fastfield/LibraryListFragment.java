package com.sydadex.fastfield;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import com.sydadex.fastfield.adapters.LibraryMenuAdapter;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

/**
 * A list fragment representing the library menu. List items can be given an
 * 'activated' state upon selection.
 * <p/>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class LibraryListFragment extends ListFragment {
    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    private static final String TAG = LibraryListFragment.class.getSimpleName();

    private String libraryName;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(int id);
    }
    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static final Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(int id) {
        }
    };

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
    /**
     * Refresh Library List
     */
    public void refreshListing() {
        Utilities.logInfo(TAG, "refreshListing");

        //refresh the display of the listing of libraries
        try {
            LibraryListRefreshTask libraryListRefreshTask = new LibraryListRefreshTask(
                    LibraryListFragment.this.getActivity(), libraryName
            );
            // get() waits for the task to finish, so this method returns only after the refresh
            // has completed. Exceptions from the task or from the wait are logged and not
            // rethrown.
            libraryListRefreshTask.execute().get();
        }
        catch (Exception ex) {
            Utilities.logError(TAG, ex.getMessage());
        }
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public LibraryListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resources cannot be obtained until the Fragment is attached to an Activity, so this call to getResources is
        // placed here.
        libraryName = getResources().getString(R.string.library_name);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Activities containing this fragment must implement its callbacks.
        if (!(context instanceof Callbacks)) {
            // Failing at attach time exposes a host without Callbacks right away, instead of at
            // the first click.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) context;
    }

    @Override
    public void onDetach() {
        // After detach, clicks go to the no-op callbacks rather than to the old activity.
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    /**
     * Sets the action bar title for menu ids 0 to 6. Any other id leaves the title unchanged. A
     * null action bar is skipped, and the method returns true in every case.
     */
    public Boolean setMenuTitle(ActionBar actionBar, int menuId) {
        switch(menuId) {
            case Constants.MENU_INBOX:
                if (actionBar != null) {
                    actionBar.setTitle("Inbox");
                }
                break;
            case Constants.MENU_LIBRARIES:
                if (actionBar != null) {
                    actionBar.setTitle("Libraries");
                }
                break;
            case Constants.MENU_ALL_FORMS:
                if (actionBar != null) {
                    // The library name from resources is followed by " Library".
                    actionBar.setTitle(getResources().getString(R.string.library_name) + " Library");
                }
                break;
            case Constants.MENU_IN_PROGRESS:
                if (actionBar != null) {
                    actionBar.setTitle("In-Progress");
                }
                break;
            case Constants.MENU_SYNC:
                if (actionBar != null) {
                    actionBar.setTitle("Ready To Sync");
                }
                break;
            case Constants.MENU_SUBMITTED:
                if (actionBar != null) {
                    actionBar.setTitle("Submitted");
                }
                break;
            case Constants.MENU_KIOSK:
                if (actionBar != null) {
                    actionBar.setTitle("Kiosk Mode");
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // This is the item's own id, not its list position. The two can differ.
        int menuId = getMenuId(position);

        // In two-pane layout, tapping the item that is already selected does nothing, except for
        // menu id 9, which is handled on every tap.
        if (GlobalState.getInstance().isTwoPane() && menuId != Constants.SWITCH_ACCOUNTS && menuId == GlobalState.getInstance().getMenuSelectedPosition()) {
            // tablet device, menu hasn't changed, do nothing
            return;
        }

        // set the menu bar title
        Boolean success = setMenuTitle((getActivity() != null ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null), menuId);

        // process the selection
        mCallbacks.onItemSelected(menuId);

        if (success) {
            GlobalState.getInstance().setMenuSelectedPosition(menuId);
            // set the list item selected
            listView.setItemChecked(position, true);
            listView.setSelection(position);
            listView.setSelected(true);
        }
        else {
            GlobalState.getInstance().setMenuSelectedPosition(ListView.INVALID_POSITION);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved when no item is activated, so the containsKey check in onViewCreated
        // leaves the selection unset.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }

    /**
     * INVALID_POSITION unchecks the row that was activated before, then is stored as the current
     * position.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    /**
     * Falls back to 0 when there is no adapter or no item at that position, which setMenuTitle
     * treats as "Inbox".
     */
    private int getMenuId(int position) {
        int menuId = 0;
        LibraryMenuAdapter adapter = (LibraryMenuAdapter) getListAdapter();
        if (adapter != null && adapter.getItem(position) != null) {
            menuId = adapter.getItem(position).id;
        }

        return menuId;
    }
}
