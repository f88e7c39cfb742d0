/*
 * Lets the user pick one or several entries from a form field's list, which is fetched from a
 * server using search text the user submits. onCreate finds the field on the current form from the
 * intent extras, starts the selection from the field's value, and builds a list adapter over the
 * field's entries, filtered when the field has a filter key. Submitting a query clears the field's
 * entries and value and runs RemoteDataTask in the background, which stores the fetched list on
 * the field; when it ends, setupDataSource and setupAdapter rebuild the list. A single-select tap
 * saves and closes at once, while multi-select taps build up in mValues and are written back on
 * pause, on Up or on clear, with the launching intent returned under
 * FIELD_LISTPICKERFILTER_REQUEST_CODE.
 */
package com.sydadex.fastfield;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fields.ListPicker;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ListPickerRemoteActivity extends AppCompatActivity implements  SearchView.OnQueryTextListener {
	/**
	 * The picked entries; it holds the list returned by the field's value when there is one,
	 * otherwise a new empty list.
	 */
	private ArrayList<DataSource> mValues;
	/**
	 * Entries behind the list: the field's data source itself, or the result of
	 * LibraryUtils.filterList on it; it stays as it was when the incoming list is null or empty.
	 */
	private ArrayList<DataSource> mDataSource;
	private ListView listView;
	private Field mField;
	/**
	 * Read from the extras and used only when the field has a filter key.
	 */
	private String mFilterValue;
	private static final String TAG = "ListPickerRemoteActivit";
	/**
	 * Set by any tap, so leaving without touching the list does not rewrite the field's value on
	 * pause or Up.
	 */
	private Boolean mValuesChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_search);


		// The helper gets the saved state and may finish the activity; returning then keeps the
		// lookups below from running against a null form.
		if (GlobalState.getInstance().currentForm == null) {
			LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
			if(isFinishing()) return;
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String fieldKey = extras.getString("fieldKey");
			String pFieldKey = extras.getString("parentFieldKey");
			mFilterValue = extras.getString("filterValue");

			// A parent key means the field sits inside a subform, so it is looked up under that
			// parent.
			if(pFieldKey != null) {
				mField = GlobalState.getInstance().currentForm.getSubFormField(pFieldKey, fieldKey);
			} else {
				mField = GlobalState.getInstance().currentForm.getField(fieldKey);
			}
		
		}

		// Get the support ActionBar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && mField != null) {
			// Enable the Up button
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(mField.getFieldName());
		}

		listView = findViewById(R.id.list_remote_view);

		SearchView search = findViewById(R.id.list_search);
		search.setSubmitButtonEnabled(true);
		search.setOnQueryTextListener(this);
		search.setQueryHint("Enter the text you want to search for");

		if (mField != null) {
			// When the field has no entries yet, the search box is opened and focused so typing
			// can start at once, and the field's own hint replaces the default one when it is set.
			if(mField.getDataSource() == null || mField.getDataSource().size() == 0) {
				search.setFocusable(true);
				search.setIconified(false);

				if(!Utilities.stringIsBlank(mField.getRemoteSearchText()))
					search.setQueryHint(mField.getRemoteSearchText());
			}
		}

		// The cast requires the field's value to be an ArrayList of DataSource.
		if (mField != null && mField.getValue() != null) {
			mValues = (ArrayList<DataSource>) mField.getValue();
		} else {
			mValues = new ArrayList<>();
		}

		// A null mField throws here; the exception is logged and the screen stays with an empty
		// list.
		try {
			setupDataSource(mField.getDataSource());
			setupAdapter();
		} catch (Exception exc) {
			Utilities.logException(exc);
			Utilities.logError("ListPickerRemoteActivity", "onCreate() " + exc.getMessage());
		}

	}
	
	/**
	 * Stores the current form's submission id under currentFormInstanceId in the bundle that
	 * onCreate later hands to handleActivityNullFormState.
	 */
	protected void onSaveInstanceState(Bundle savedInstanceState){
		GlobalState gs = GlobalState.getInstance();
		if (gs.currentForm != null) savedInstanceState.putString("currentFormInstanceId", gs.currentForm.getSubmissionId());	    
	  	super.onSaveInstanceState(savedInstanceState);
	}  
	
	protected void onPause(){
		Utilities.logInfo(TAG, "onPause");
		super.onPause();
		// Saving runs only after a tap, as the flag gates it.
		if (mValuesChanged) saveSelectedValues();
	}

	private void saveSelectedValues() {
		// Both branches store mValues on the field; only a non-empty selection also puts its value
		// strings in the intent, so an empty one leaves any earlier string extra in place.
		if (mValues != null && mValues.size() > 0) {
			getIntent().putStringArrayListExtra("fieldValueStringArray", ListPicker.getValuesFromList(mValues));
			mField.setValue(mValues);
		} else {
			mField.setValue(mValues);
		}
	}
	
	
	/**
	 * Example: a field with 50 entries and a filter key gives mDataSource whatever filterList
	 * keeps for mFilterValue; without a key it is the same list object as the field's.
	 */
	private void setupDataSource(ArrayList<DataSource> dataSource) {
		try {
			if (dataSource != null && dataSource.size() > 0) {
				mDataSource = dataSource;

				// Filter the data source if the field has a filter key
				if (!Utilities.stringIsBlank(mField.getFieldFilterKey()))
					mDataSource = LibraryUtils.filterList(mDataSource, mFilterValue);
			}
		} catch (Exception exc) {
			Utilities.logException(exc);
			Utilities.logError("ListPickerRemoteActivity", "setupDataSource() : Exception loading list datasource " + exc.getMessage());
		}
	}
	
	/**
	 * For global and lookup pickers the field's list is dropped when the system reports low
	 * memory, so a large list is not kept on the form.
	 */
	protected void onDestroy() {
		super.onDestroy();

		// Remove the datasource when memory is low
		if (mField != null && mField.getDataSource() != null) {
			if (mField.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) ||
					mField.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {
				LibraryUtils lb = new LibraryUtils(this);
				if (lb.getAvailableMemory().lowMemory) {
					// Remove the data source
					mField.setDataSource(null);
				}
			}
		}
	}

    /**
     * Nothing is attached when the field has no entries; the check reads the field's list, but the
     * adapter is built over mDataSource.
     */
    private void setupAdapter() {
    	if (mField.getDataSource() != null && mField.getDataSource().size() > 0) {
    		if (!mField.getAllowMultiSelect()) {
    	
				ListPickerAdapter lpAdapter = new ListPickerAdapter(
						this, android.R.layout.select_dialog_singlechoice, mDataSource);

				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Position indexes the adapter's own list, which its filter can narrow, so
						// the entry is read from it rather than from mDataSource.
						ArrayList<DataSource> lpObjs = ((ListPickerAdapter) listView.getAdapter()).getListObjs();
						// Every row is unchecked first so that only the tapped row stays checked.
						for (int i = 0; i < listView.getAdapter().getCount(); i++) {
							listView.setItemChecked(i, false);
						}
						// Clear out the single value and insert the newly selected value
						listView.setItemChecked(position, true);

						// A single choice replaces the whole selection with the tapped entry.
						mValues.clear();
						if (lpObjs != null)
							mValues.add(lpObjs.get(position));

						mValuesChanged = true;
						saveSelectedValues();
						// The choice is saved and returned in the same step, and the activity
						// closes without waiting for Up.
						setResult(Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE, getIntent());
						finish();
					}
				});
    			listView.setAdapter(lpAdapter);
    		} else {
				// Use the multi-select list
				ListPickerAdapter lpAdapter = new ListPickerAdapter(
						this, android.R.layout.select_dialog_multichoice, mDataSource);

				listView.setItemsCanFocus(false);
				listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Tapping toggles membership: with mValues [A], tapping B gives [A, B],
						// then tapping A gives [B].
						CheckedTextView cv = (CheckedTextView) view;

						ArrayList<DataSource> lpObjs = ((ListPickerAdapter) listView.getAdapter()).getListObjs();
						DataSource lpObj = lpObjs.get(position);
						// Matching uses equals, so an entry from the field's saved value matches
						// the one in the list.
						int indexOf = findIndex(mValues, lpObj);

						if (indexOf < 0) {
							mValues.add(lpObj);
							cv.setChecked(true);
						} else {
							mValues.remove(indexOf);
							cv.setChecked(false);
						}
						mValuesChanged = true;
					}
				});
				listView.setAdapter(lpAdapter);
    		}
    	
    	}
    }

    // Finds the index of a data source in the collection by equals() rather than by object reference,
	// since mValues may hold different object instances than the data source collection.
	private int findIndex(ArrayList<DataSource> collection, DataSource dataSource){
		boolean found = false;
		int index = 0;
		for (DataSource ds : collection){
			if (ds.equals(dataSource)) {
				found = true;
				break;
			}
			index++;
		}
		// The first equal entry wins; -1 means none matched.
		if (!found) index = -1;
		return index;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

    	if (id == android.R.id.home) {
    		// Up returns the picked values as a tap does, so the form shows them
    		if (mValuesChanged) saveSelectedValues();
    		setResult(Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE, getIntent());
    		finish();
    		return true;
    	}
    	// Clear stores an empty selection even when nothing was tapped, then returns the result of
    	// the superclass call.
    	if (id == R.id.action_clear) {
    		mValues.clear();
    		saveSelectedValues();
    		setResult(Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE, getIntent());
    		finish();
    	}
    	return super.onOptionsItemSelected(item);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.listpicker_filter_view, menu);
        return true;
    }
    
    /**
     * Keeps its own listObjs next to ArrayAdapter's list; getCount, getItem and getView read
     * listObjs, so the filter can change what is shown without touching the list ArrayAdapter
     * holds.
     */
    private class ListPickerAdapter extends ArrayAdapter<DataSource> implements Filterable {
    	private ArrayList<DataSource> listObjs;
     	
    	private ArrayList<DataSource> getListObjs() {
    		return listObjs;
    	}
    	
		private ListPickerAdapter(Context context, int textViewResourceId, List<DataSource> listObjs) {
			super(context, textViewResourceId, listObjs);
			// The cast requires the caller to pass an ArrayList.
			this.listObjs = (ArrayList<DataSource>)listObjs;
		}

		/**
		 * Results replace listObjs; an empty result invalidates the list instead of refreshing it.
		 */
		Filter myFilter = new Filter() {
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				listObjs = (ArrayList<DataSource>)results.values;
				if (results.count > 0) notifyDataSetChanged();
				else	notifyDataSetInvalidated();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				ArrayList<DataSource> tempList=new ArrayList<>();
				// Keep the data sources whose name contains the constraint text (case-insensitive)
				if (constraint != null && constraint.length() > 0) {
					if (mDataSource != null) {
						for (DataSource dataSource : mDataSource) {
							try {
								if (dataSource != null) {
									if (dataSource.getName() != null && dataSource.getName()
											.toLowerCase().contains(constraint.toString().toLowerCase())) {
										tempList.add(dataSource);
									}
								}
							} catch (Exception ignored) {	}
						}
					}
					filterResults.values=tempList;
					filterResults.count=tempList.size();
				} else {
					// An empty or null constraint restores the full mDataSource.
					filterResults.values=mDataSource;
					filterResults.count=mDataSource.size();
				}
				return filterResults;
			}
		};
		
		public int getCount() {
			if (listObjs != null) return listObjs.size();
			return 0;
		}

		public DataSource getItem(int position) {
			return listObjs.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {     
		    // The superclass inflates the row; its text is then replaced with the entry's name,
		    // wrapped over several lines.
		    View view = super.getView(position, convertView, parent);
		    
		    if (listObjs != null && listObjs.size() > 0) {
	            if (position < listObjs.size()) {
	                TextView textView = view.findViewById(android.R.id.text1);
	                textView.setTextSize(14);
	                textView.setSingleLine(false);
	                
	                DataSource listItem = listObjs.get(position);
	                textView.setText(listItem.getName());
	                
	                // The checked state is set from mValues each time a row is drawn, so scrolled
	                // or rebuilt rows show earlier picks.
	                if (ListPicker.inList(mValues, listItem)) {
	                	listView.setItemChecked(position, true);
	                 } else {
	                	listView.setItemChecked(position, false);
	                }
	            } 
		    }
		    
		    return view;    
		}

		@Override
		public Filter getFilter() {
			return myFilter;
		}

		@Override
		public long getItemId(int position) {
			// The id is the row position, so it changes when the filter narrows the list.
			return position;
		}
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
		try{
			// Blank text only shows a dialog; no fetch starts and the current list stays.
			if (Utilities.stringIsBlank(query)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ListPickerRemoteActivity.this);
				builder.setTitle("No Search Text");
				builder.setMessage("You must provide text for the search. Please enter the text you would like to find.");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});

				builder.show();
			} else {
				// Fetch the remote data source for the search text; the task rebuilds the list when it ends
				mField.setRemoteSearchText(query);
				// The old entries, value and adapter are cleared so nothing from the previous
				// search stays visible or picked, and the new results start with an empty
				// selection.
				mField.setDataSource(null);
				mField.setValue(null);
				mValues = new ArrayList<>();
				listView.setAdapter(null);
				RemoteDataTask remoteDataTask = new RemoteDataTask(this, mField);
				// The screen stays responsive while the fetch runs; onPostExecute rebuilds the list,
				// or tells the user that the fetch failed.
				remoteDataTask.execute();
			}
	    	return true;
		} catch (Exception ignored) {

		}
		// Reached only when an exception was thrown above.
		return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing does not search; only a submitted query runs a fetch.
        return false;

    }

	/**
	 * The activity is held weakly so the task does not keep a closed screen alive; the field is
	 * held directly and gets the fetched list in the background.
	 */
	private static class RemoteDataTask extends AsyncTask<Object, String, Boolean> {
		private final WeakReference<ListPickerRemoteActivity> activity;
		private final Field field;

		RemoteDataTask(ListPickerRemoteActivity activity, Field field) {
			this.activity = new WeakReference<>(activity);
			this.field = field;
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			Boolean result;

			// The application context is used because the activity may be gone while the fetch
			// runs.
			LibraryUtils lb = new LibraryUtils(GlobalState.getInstance().applicationContext);

			try {
				field.setDataSource(lb.getDataSourceRemote(
						field.getRemoteURL(), field.getRemoteSearchText(), field.getRemoteSearchId(), "RemoteDataTask: doInBackground()"));
				result = true;
			} catch (Exception exc) {
				// problem getting the data from the server
				Utilities.logException(exc);
				result = false;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			ListPickerRemoteActivity activity = this.activity.get();
			// A gone or closing activity gets no dialog and no rebuilt list, though the field
			// still holds the fetched entries.
			if (activity == null || activity.isFinishing()) return;
			if (!result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Search Failed");
				builder.setMessage("The list could not be loaded from the server. Please try the search again.");
				builder.setPositiveButton("OK", null);
				builder.show();
				return;
			}
			// Runs on the main thread, rebuilding mDataSource and the adapter from the list the
			// background step stored on the field.
			activity.setupDataSource(field.getDataSource());
			activity.setupAdapter();
		}
	}
}
