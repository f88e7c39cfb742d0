/*
 * Hosts the editing screen for one page (item) of a subform field that belongs to the form held in
 * GlobalState.currentForm. onCreate finds or appends the page, then builds the rule script, the
 * calculation dependency maps and the trigger list before renderFields creates views for the
 * page's fields and keys them in mFormFieldViews. Edits arrive through onValueChanged from field
 * views, or through onActivityResult from capture screens. Both paths write the value onto the
 * Field model and then run triggers, lookups, JavaScript calculations (calculation.js), JavaScript
 * rules (rules.js) and form rules through a RuleUtilities instance built over the same views.
 * Adding or removing a repeatable section copy rebuilds the scripts, the trigger list and
 * RuleUtilities, and onPause copies every page's sections into the subform field's value before
 * saving the whole form in the background as in progress.
 */
package com.sydadex.fastfield;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sydadex.fastfield.adapters.RuleDebugItemAdapter;
import com.sydadex.fastfield.adapters.ValidationItemAdapter;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.data.RuleDebugItem;
import com.sydadex.fastfield.data.ValidationItem;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.CommonForm;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.LookupField;
import com.sydadex.fastfield.fieldmodels.LookupFieldData;
import com.sydadex.fastfield.fieldmodels.LookupRemoteFieldData;
import com.sydadex.fastfield.fieldmodels.MultiPhoto;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fieldmodels.SubForm;
import com.sydadex.fastfield.fields.AudioPicker;
import com.sydadex.fastfield.fields.BarCodeReader;
import com.sydadex.fastfield.fields.ComputedLabel;
import com.sydadex.fastfield.fields.DatePicker;
import com.sydadex.fastfield.fields.DocumentViewer;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.FieldRefreshFilterListener;
import com.sydadex.fastfield.fields.FieldRefreshListener;
import com.sydadex.fastfield.fields.FieldRuleListener;
import com.sydadex.fastfield.fields.FormSection;
import com.sydadex.fastfield.fields.FormattedInput;
import com.sydadex.fastfield.fields.ListPicker;
import com.sydadex.fastfield.fields.ListPickerInline;
import com.sydadex.fastfield.fields.LocationPicker;
import com.sydadex.fastfield.fields.MultiLineEntry;
import com.sydadex.fastfield.fields.NFCReader;
import com.sydadex.fastfield.fields.PhotoMultiPicker;
import com.sydadex.fastfield.fields.PhotoSinglePicker;
import com.sydadex.fastfield.fields.PhotoStatic;
import com.sydadex.fastfield.fields.RatingField;
import com.sydadex.fastfield.fields.RequiredAcknowledgment;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.fields.SignaturePicker;
import com.sydadex.fastfield.fields.SingleLineEntryAlpha;
import com.sydadex.fastfield.fields.SingleLineEntryNumeric;
import com.sydadex.fastfield.fields.SwitchPicker;
import com.sydadex.fastfield.fields.TextLabel;
import com.sydadex.fastfield.fields.ThreeStateField;
import com.sydadex.fastfield.fields.Variable;
import com.sydadex.fastfield.fields.VideoPicker;
import com.sydadex.fastfield.fields.WebLink;
import com.sydadex.fastfield.fields.WebLinkEmbedded;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.location.LocationServiceHelper;
import com.sydadex.fastfield.utility.Boast;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.JavascriptBridge;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Undefined;

/**
 * FieldListener carries edits from the field views to onValueChanged. SectionListener lets
 * repeatable section views add a copy, remove a copy and check key clashes through namesUnique.
 */
public class SubFormActivity extends AppCompatActivity implements FieldListener, SectionListener {
    private static final String TAG = "SubFormActivity";

    /**
     * Stays true while onCreate builds the page, and the finally block there resets it even when
     * creation throws. While it is set, onValueChanged returns at once, so values that views push
     * during construction start no triggers, lookups or scripts.
     */
    private boolean mCreatingSubform = false;
    /**
     * Holds the text the debug dialog shows for calculations. Each performCalculations call
     * replaces it with a new builder. In dev or debug mode each field's script is added up to the
     * end of executeRules, and mScript is appended once a run reaches the end of the method.
     */
    private StringBuilder debugCalcScript = new StringBuilder();
    /**
     * Holds the full rule script with its field data filled in. It is kept only in dev or debug
     * mode and is cleared at the start of every performAllRules call, so it always reflects the
     * last run.
     */
    private String debugRuleScript = "";

    @Override
    public void onValueChanged(String key, Object value) {
        // Values pushed while the page is being built are already on the model, so the scripts and
        // lookups are left to renderFields, which runs them once at its end.
        if (mCreatingSubform) return;

        // When the form needs location and permission is held, every edit resumes the location
        // helper. setTimeStampGeoLocation below reads its location object for fields that capture
        // geolocation.
        if (GlobalState.getInstance().isNeedsLocation() && permissionLocation()) {
            LocationServiceHelper.getInstance(this.getApplicationContext()).onResume();
        }

        // Only fields on the edited page are handled, including fields inside repeatable section
        // copies. A key not found there skips the whole method, so no scripts run for it.
        Field field = getSubFormField(key);
        if (field != null) {
            // For numeric entry, a string is converted by decimal positions. With decimal
            // positions above zero, "3.5" is stored as Double 3.5. With zero, "12" is stored as
            // Integer 12. A blank string stores null. A null value leaves the previous value
            // untouched.
            if (field.getFieldType().equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC)) {
                if (value != null) {
                    try {
                        if (value instanceof String) {
                            // Parse a null or empty string into null numeric value
                            if (!Utilities.stringIsBlank((String) value)) {
                                if (field.getDecimalPositions() > 0) {
                                    field.setValue(Utilities.parseDouble((String) value));
                                } else {
                                    field.setValue(Integer.parseInt((String) value));
                                }
                            } else {
                                // value blank, null, empty...
                                field.setValue(null);
                            }
                        } else if (value instanceof Integer) {
                            // Integer and Double values are stored as they are. Any other
                            // non-string type reaches no setValue call, so the field keeps its old
                            // value.
                            field.setValue(value);
                        } else if (value instanceof Double) {
                            field.setValue(value);
                        }
                    } catch (Exception ex) {
                        // Any parse failure stores the raw string instead. For example, "12.5"
                        // sent to a field with zero decimal positions makes Integer.parseInt
                        // throw, and the text "12.5" is kept.
                        field.setValue(value);
                    }
                }
            } else if (!field.getFieldType().equals(FieldType.LIST_PICKER)
                    && !field.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER)
                    && !field.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {
                // Every other type takes the value as delivered, including null.
                field.setValue(value);
            }
            // Adds a location and/or timestamp when the field is configured to capture them. It
            // can show a dialog when no location fix is available.
            setTimeStampGeoLocation(field);

            // Memory fields keep their last value per form id, under the parent field key when
            // there is one (the same rule as memoryKey). populateSectionFields reads that stored
            // value back the next time the field starts out empty.
            if (field.getIsMemoryField()) {
                if (field.getFieldType().equals(FieldType.LIST_PICKER)
                        || field.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER)
                        || field.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {
                    // The list is cast to ArrayList<DataSource>, so the picker's value has to hold
                    // DataSource items here.
                    Utilities.saveMemoryFieldListPicker(this, GlobalState.getInstance().currentForm.getFormId(),
                            field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(),
                            (ArrayList<DataSource>) field.getValue());
                } else if (field.getFieldType().equals(FieldType.SINGLE_LINE_ENTRY_ALPHA)) {
                    Utilities.saveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(),
                            field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(),
                            (String) value);
                } else if (field.getFieldType().equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC)) {
                    // The numeric memory entry is worked out as a double whatever the field
                    // stores, so "7" is saved as 7.0.
                    if (value != null) {
                        Double doubleValue;
                        try {
                            if (value instanceof String) {
                                if (Utilities.stringIsBlank((String) value)) {
                                    // A blank string clears the stored entry, and the save below
                                    // then writes 0.0 under the same key.
                                    Utilities.clearMemoryField(this, GlobalState.getInstance().currentForm.getFormId(), memoryKey(field));
                                    doubleValue = 0.0;
                                } else {
                                    doubleValue = Utilities.parseDouble((String) value);
                                }
                            } else {
                                // A non-string value is cast to Double. An Integer fails that
                                // cast, is logged by the catch below, and 0.0 is saved.
                                doubleValue = (Double) value;
                            }
                        } catch (Exception e) {
                            Utilities.logException(e);
                            doubleValue = 0.0;
                        }

                        Utilities.saveMemoryFieldNumeric(this, GlobalState.getInstance().currentForm.getFormId(),
                                field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(),
                                doubleValue);
                    } else {
                        // A null value only clears the stored entry and saves nothing.
                        Utilities.clearMemoryField(this, GlobalState.getInstance().currentForm.getFormId(), memoryKey(field));
                    }
                } else if (field.getFieldType().equals(FieldType.FORMATTED_INPUT)) {
                    // String.valueOf turns a null value into the text "null", which is what gets
                    // stored.
                    Utilities.saveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(),
                            field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(),
                            String.valueOf(value));
                }
            }
            // Fields whose filter key is this field are cleared. If this field has a value and the
            // dependent field has a view, the view is re-rendered with this field's filtered value
            // and onValueChanged recurses with null for the dependent. That recursion cascades
            // down a chain of filters and runs the whole pipeline again at each level.
            ArrayList<Field> filterFields = getReferencedFilterFields(field.getFieldKey());
            if (filterFields != null) {
                for (Field filterField : filterFields) {
                    filterField.setValue(null);
                    View rview = mFormFieldViews.get(filterField.getFieldKey());
                    if (field.getValue() != null && rview != null) {
                        ((FieldRefreshFilterListener) rview).render(filterField, field.getFilteredValue());
                        onValueChanged(filterField.getFieldKey(), null);
                    }
                }
            }

            // Triggers run only when the edited field has triggers of its own. The current
            // mEnableTriggers flag is passed to RuleUtilities as its ignoreEnabled argument.
            if (field.hasTriggers()) performAllTriggers(mEnableTriggers);
            // Runs only the lookups whose search or remote mappings include this key.
            performLookups(key);
            Section section = getFieldSection(key);
            // A field inside a repeatable section can change which rule and calculation functions
            // exist, so rebuildScripts decides whether the maps and the script must be
            // regenerated.
            if (section != null && section.isRepeatable()) {
                rebuildScripts(section);
            }

            // recalculate calculation rule
            performCalculations(null);
            // recalculate rule since field value has changed
            performAllRules();
            // Form rules run only for fields that take part in them. performFormRules ignores the
            // key and reruns every variable and every form rule.
            if (field.isUsedInFormRule()) {
                performFormRules(field.getFieldKey());
            }

            FieldType fieldType = field.getFieldType();
            // Only date and list pickers move focus back to their own view after an edit. Other
            // field types leave focus where it is.
            if (fieldType.equals(FieldType.DATE_PICKER) || fieldType.equals(FieldType.LIST_PICKER)
                    || fieldType.equals(FieldType.LOOKUP_LIST_PICKER) || fieldType.equals(FieldType.GLOBAL_LIST_PICKER)) {
                // clear the current focus on view so that global layout listener can be triggered again
                View currentFocus = mFormLayout.getFocusedChild();
                if (currentFocus != null) {
                    currentFocus.clearFocus();
                }
                View view = mFormFieldViews.get(key);
                if (view != null) {
                    view.requestFocus();
                }
            }
        }
    }

    /**
     * Returns the section that holds a field key. That is the top-level section for plain fields,
     * or the specific copy of a repeatable section. Matching ignores case but does not trim the
     * stored key, unlike getSubFormField. It returns null when the key is not on the page.
     */
    public Section getFieldSection(String fieldKey) {
        CommonForm subform = getEditedPage();
        if (subform != null) {
            for (Section section : subform.getSection()) {
                // non repeating section field
                for (Field field : section.getField()) {
                    if (field.getFieldKey().equalsIgnoreCase(fieldKey)) {
                        return section;
                    }
                }
                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section sec : section.getRepeatingSections()) {
                        for (Field field : sec.getField()) {
                            if (field.getFieldKey().equalsIgnoreCase(fieldKey)) {
                                return sec;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     * The first search-mapped field found in a repeatable section decides the section for the
     * whole lookup. A null list or no match gives null.
     */
    public Section anyRepeatingSection(ArrayList<LookupFieldData> lookups) {
        if (lookups != null) {
            for (LookupFieldData lookup : lookups) {
                Section section = getFieldSection(lookup.getFieldKey());
                if (section != null && section.isRepeatable()) {
                    return section;
                }
            }
        }
        return null;
    }

    /**
     * Works like anyRepeatingSection for remote mappings, but expects a non-null list.
     */
    public Section anyRemoteRepeatingSection(ArrayList<LookupRemoteFieldData> lookups) {
        for (LookupRemoteFieldData lookup : lookups) {
            Section section = getFieldSection(lookup.getFieldKey());
            if (section != null && section.isRepeatable()) {
                return section;
            }
        }
        return null;
    }


    /**
     * Saves the parent form from GlobalState, not just this page, into the local database on a
     * background thread. The context is held weakly so a queued task does not keep a finished
     * activity alive.
     */
    private static class SaveFormInstanceTask extends AsyncTask<Object, String, Boolean> {
        private final WeakReference<Context> context;

        SaveFormInstanceTask(Context context) {
            this.context = new WeakReference<Context>(context);
        }

        @Override
        protected void onPreExecute() {
            Utilities.logInfo(TAG, "SaveFormInstanceTask");
        }

        protected Boolean doInBackground(Object... params) {
            LibraryUtils utility = new LibraryUtils(context.get());
            // IN_PROGRESS marks the form as still being edited. The sections copied into the
            // subform field by saveSubFormValues travel with it.
            utility.saveFormInstanceToLocalDb(GlobalState.getInstance().currentForm, FormStatus.IN_PROGRESS);
            return true;
        }
        @Override
        protected void onPostExecute(Boolean success) {
            Utilities.logInfo(TAG, "SaveFormInstanceTask onPostExecute - Instance Saved");
        }

        @Override
        protected void onCancelled() {

        }
    }


    // Runs a remote lookup in the background.
    private static class RemoteSubformLookupTask extends AsyncTask<Void, Void, HashMap<String, String>> {
        private int accountId;
        private final WeakReference<Context> context;
        private final LookupField lookup;
        RemoteSubformLookupTask(Context context, LookupField lookup, int accountId) {
            this.context = new WeakReference<Context>(context);
            this.lookup = lookup;
            this.accountId = accountId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        /**
         * Any exception from the remote call is turned into a null result. Callers read the result
         * through get() and treat null as no data.
         */
        @Override
        protected HashMap<String, String> doInBackground(Void... params) {
            HashMap<String, String> result;
            try {
                LibraryUtils utility = new LibraryUtils(context.get());
                result = utility.remoteLookup(lookup, accountId);
            } catch (Exception e) {
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(final HashMap<String, String> result) {
            // The result reaches callers through the blocking get() in the executeRemoteLookup
            // methods, not through this callback.
            super.onPostExecute(result);
            // we do nothing with result of task
        }
    }


    /**
     * Together with the next two keys, these name the Bundle entries that onSaveInstanceState
     * writes and onCreate reads back.
     */
    private static final String LOGGING_ACCOUNT_ID_KEY = "accountIdKey";
    private static final String LOGGING_USER_ID_KEY = "userIdKey";
    private static final String LOGGING_USERNAME_KEY = "userNameKey";
    /**
     * The logging fields keep -1 or an empty name when there is no saved state. Only
     * forceInvalidSessionLogout reads them, for its log line.
     */
    private int loggingAccountId = -1;
    private int loggingUserId = -1;
    private String loggingUserName = "";
    /**
     * Built by renderFields and rebuilt after a section is added or removed. It runs triggers,
     * variables, form rules and rule actions over mFormFieldViews, and it answers filter lookups.
     * It stays null until a page has rendered, so methods that call it must not run before that.
     */
    RuleUtilities subformRuleUtility;
    /**
     * Position of the edited page in mField's page list. A value of -1 means a new page is wanted,
     * and onCreate turns it into 0 or into the next free position, mirroring the result into
     * GlobalState.
     */
    private int mItemIndex;
    /**
     * The subform field of the parent form that owns the pages. It is looked up by the fieldKey
     * extra and dereferenced by getEditedPage, parentKey, getPageTitle and getLookups.
     */
    private Field mField;
    private BottomNavigationView mBottomNavigationView;
    private String mFieldKey;
    /**
     * The three enable flags are cleared while renderFields builds views. performCalculations and
     * performFormRules check mEnableCalcs, and performAllRules checks mEnableRules. Of the three,
     * only mEnableTriggers survives in the saved instance state.
     */
    private boolean mEnableTriggers;
    private boolean mEnableCalcs;
    private boolean mEnableRules;
    /**
     * The field keys referenced by any rule, taken when the rule script was last built.
     * performAllRules serializes just these fields' values into the script.
     */
    private ArrayList<String> mKeys;
    private ScrollView mFormScrollView;
    protected LinearLayout mFormLayout;
    /**
     * Maps section keys and field keys to their views, in rendering order. renderFields replaces
     * it, and the same map object is handed to RuleUtilities, so views added or removed here are
     * what the rules see.
     */
    protected LinkedHashMap<String, View> mFormFieldViews;
    /**
     * Rule field key to the field keys its script references. buildRuleScripts uses it to rewrite
     * placeholders.
     */
    private LinkedHashMap<String, ArrayList<String>> mRulesConnectedToFields;
    /**
     * The reverse of mRulesConnectedToFields: a referenced field key to the rule fields that read
     * it. Its key set becomes mKeys.
     */
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToRules;
    /**
     * Referenced field key to the calculated fields that read it. buildCalcVariables rebuilds it
     * on every performCalculations call.
     */
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToCalculations;
    /**
     * Calculated field key to the field keys its formula references.
     */
    private LinkedHashMap<String, ArrayList<String>> mCalculationsConnectedToFields;
    /**
     * Built by the page from its form rule connections and handed to RuleUtilities.
     */
    private LinkedHashMap<String, ArrayList<String>> mAssociatedRules;
    /**
     * Built by the page and handed to RuleUtilities, which uses it to run variables.
     */
    private LinkedHashMap<String, ArrayList<String>> mVariablesConnectedToFields;
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToFormRules;
    /**
     * Maps a field key to the form rules and variables to run by name when performCalculations
     * changes that field.
     */
    private LinkedHashMap<String, ArrayList<String>> mFormRulesConnectedToFields;
    /**
     * Created empty once and passed to every new RuleUtilities, so the same map instance survives
     * when RuleUtilities is recreated.
     */
    private LinkedHashMap<String, ArrayList<Field>> mReferencedFilterFields;
    /**
     * The fields that have triggers, rebuilt as a new list by setupTriggers. RuleUtilities
     * receives the list object at construction, so a new list only takes effect once a new
     * RuleUtilities is built.
     */
    private ArrayList<Field> mTriggers;
    /**
     * The rules.js template with calculation numbers, section fields and the generated functions
     * already filled in. $CALC_DATA$ is left in place for performAllRules to fill with fresh
     * values on each run.
     */
    private String mScript;
    /**
     * Both templates are read from assets on first use and then reused.
     */
    private String mRuleTemplate;
    private String mCalculationTemplate;
    /**
     * Holds the names of the generated rule functions, in order. It is cleared at every build so
     * the names always match the functions inside mScript.
     */
    private final ArrayList<String> mScripts = new ArrayList<>();

    /**
     * Reset at the start of performLookups and set by the local lookup paths. When it is true
     * after lookups, the whole script pipeline reruns. It also lets performCalculations go ahead
     * for a key that no calculation reads. It is kept across recreation through the instance
     * state.
     */
    private boolean lookupsExecuted = false;

    private final String LOOKUPS_EXECUTED_KEY = "lookupsExecutedKey";

    private final String ENABLE_TRIGGERS_KEY = "enableTriggersKey";

    //used to only perform each trigger once and not double trigger.
    private final List<String> mMappingFieldKeysPopulated = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores what onSaveInstanceState stored when the activity was recreated.
        if(savedInstanceState != null) {

            loggingAccountId = savedInstanceState.getInt(LOGGING_ACCOUNT_ID_KEY);
            loggingUserId = savedInstanceState.getInt(LOGGING_USER_ID_KEY);
            loggingUserName = savedInstanceState.getString(LOGGING_USERNAME_KEY);
            Utilities.logInfo(TAG, "Populated user info from savedInstanceState in onCreate. CurrentForm null?: " + (GlobalState.getInstance().currentForm == null));


            lookupsExecuted = savedInstanceState.getBoolean(LOOKUPS_EXECUTED_KEY);
            // Defaults to false when the key is absent.
            mEnableTriggers = savedInstanceState.getBoolean(ENABLE_TRIGGERS_KEY, false);
        }

        // After process death GlobalState can be empty, so recovery is tried with the saved
        // bundle. If the form is still missing, the user is sent to log in, and the method returns
        // before any layout is set.
        if (GlobalState.getInstance().currentForm == null) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, false);
            if (GlobalState.getInstance().currentForm == null) {
                // GlobalState is not recoverable, so bring user back to StartActivity
                Utilities.logError(TAG, "GlobalState current form still null after recovery attempt in onCreate. Forcing Logout.");
                forceInvalidSessionLogout();
                return;
            }
        }
        // Set before any view exists and cleared in the finally block, so onValueChanged ignores
        // construction-time pushes.
        mCreatingSubform = true;

        new IntentFilter(Intent.ACTION_SCREEN_ON).addAction(Intent.ACTION_SCREEN_OFF);

        setContentView(R.layout.activity_sub_form);

        mFormLayout = findViewById(R.id.layoutSubForm);
        mFormScrollView = findViewById(R.id.scrollViewSubForm);

        Bundle bundle = this.getIntent().getExtras();

        // The page index comes from GlobalState's current subform index, which addNewItemClick and
        // the page-creation code below keep up to date.
        mItemIndex = GlobalState.getInstance().getCurrentSubformIndex();
        if (bundle != null) {
            mFieldKey = bundle.getString("fieldKey");
        }
        try {
            mField = GlobalState.getInstance().currentForm.getField(mFieldKey);
            if (mField != null) { // none when the whole form is edited

            // Looks up the page at mItemIndex. The block below runs when no page is found there.
            SubForm subform = mField.getSubformPage(mItemIndex);

            // Create the current subform page if it is missing
            if (subform == null) {
                // When pages already exist, any missing index (including -1) appends a new page at
                // the end. For example, with 3 pages the new page gets index 3. With no pages,
                // only -1 creates the first page at index 0. Any other index leaves subform null,
                // and renderFields then shows the could-not-load dialog.
                if (mField.getSubformPages() != null && mField.getSubformPages().size() > 0) {
                    // append a new page at the end
                    subform = new SubForm(mField.getSubFormJson());
                    mItemIndex = mField.getSubformPages().size();
                    GlobalState.getInstance().setCurrentSubformIndex(mItemIndex);
                    mField.addSubformPage(subform);
                } else if (mItemIndex == -1) {
                    // no pages yet: create the first one
                    if (mField.getSubformPages() == null) {
                        mField.setSubformPages(new ArrayList<SubForm>());
                    }
                    subform = new SubForm(mField.getSubFormJson());
                    mField.addSubformPage(subform);
                    mItemIndex = 0;
                    GlobalState.getInstance().setCurrentSubformIndex(mItemIndex);
                }
            }

            // Adds a variable field named CURRENT_USER_VAR, holding the current user name, to the
            // first section of the page so scripts and filters can read it by that key. This needs
            // the page to have at least one section.
            if (subform != null) {
                Field field = new Field();
                field.setFieldKey("CURRENT_USER_VAR");
                field.setFieldName("current user variable");
                field.setFieldType(FieldType.VARIABLE);
                field.setFieldFilterKey("UserVariable");
                field.setValue(GlobalState.getInstance().getCurrentUserName());
                subform.getSection().get(0).addField(field);
            }
            }
            // The navigation menu is set up before the fields render. setupNavMenu reads mField to
            // decide whether adding items is allowed.
            setupNavMenu();
            mFormScrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            mFormScrollView.setFocusable(true);
            mFormScrollView.setFocusableInTouchMode(true);
            // Touching the scroll view hides the keyboard. Returning false lets the scroll view
            // still handle the touch and scroll.
            mFormScrollView.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN) {
                    Utilities.hideKeyBoard(SubFormActivity.this, v);
                }
                return false;
            });

            // The order matters. The rule script and the calculation maps come first,
            // setupTriggers fills mTriggers, and then renderFields hands mTriggers to the new
            // RuleUtilities and runs the whole pipeline once.
            buildRuleScripts();
            buildCalcVariables();
            setupTriggers();
            renderFields();
        } catch (Exception ex) {
            // Errors are logged and the activity stays open with whatever had been built so far.
            Utilities.logException(ex);
            Utilities.logError(TAG, "onCreate() : error creating subform for " + mFieldKey + ", " + ex.getMessage());
        } finally {
            mCreatingSubform = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utilities.logInfo(TAG, "onSaveInstanceState - save needed information");

        GlobalState gs = GlobalState.getInstance();
        if(gs.currentForm != null) {
            // The submission id is stored for state recovery. The same bundle reaches
            // LibraryUtils.handleActivityNullFormState in onCreate.
            outState.putString("currentFormInstanceId", gs.currentForm.getSubmissionId());
        }
        // The logging values are taken from GlobalState now, so they are available after
        // recreation even if GlobalState has been emptied.
        outState.putInt(LOGGING_ACCOUNT_ID_KEY, gs.getCurrentAccountId());
        outState.putInt(LOGGING_USER_ID_KEY, gs.getCurrentUserId());
        outState.putString(LOGGING_USERNAME_KEY, gs.getCurrentUserName());

        outState.putBoolean(LOOKUPS_EXECUTED_KEY, lookupsExecuted);
        outState.putBoolean(ENABLE_TRIGGERS_KEY, mEnableTriggers);
        super.onSaveInstanceState(outState);
    }

    protected void setupNavMenu() {
        // Icon tinting is turned off so the menu icons keep their own colours.
        mBottomNavigationView = findViewById(R.id.activity_sub_form_bottom_navigation);
        mBottomNavigationView.setItemIconTintList(null);
        // Only the validate item does anything. Other items still return true and so are shown as
        // selected.
        mBottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            if (item.getItemId() == R.id.menu_sub_form_item_validate) {
                this.onBtnValidationClicked();
            }
            return true;
        });

        FloatingActionButton fab = findViewById(R.id.fab_sub_form_add_instance);
        fab.setOnClickListener(view -> addNewItemClick());

        // Adding items is hidden only for a field that does not allow several items. When mField
        // is null, both the menu title and the button stay visible.
        if (mField != null) {
            if (!mField.getAllowMulti()) {
                // hide the add item menu entry by clearing its title
                mBottomNavigationView.getMenu().findItem(R.id.menu_sub_form_item_add_item_text).setTitle("");

                FloatingActionButton fabAddNewItem = findViewById(R.id.fab_sub_form_add_instance);
                fabAddNewItem.setVisibility(View.GONE);
            }
        }
    }

    private void buildRuleScripts() {
        // With false, the connection maps are built only when they are still null. Section changes
        // pass true to rebuild them.
        buildRuleScripts(false);
    }
    /**
    * Build rule java scripts to be executed
    */
    private void buildRuleScripts(boolean isDynamicChange) {
        // Generates one JavaScript function per rule field and joins them into mScript. Each
        // referenced field placeholder in a rule is rewritten into a call that reads the field
        // from the data injected at run time. List picker number values referenced by rules are
        // summed into ruleCalcData.
        try {
            // k counts every rule field, including those that get no function. Names can therefore
            // skip numbers: if only the first and third rule fields have an entry in
            // mRulesConnectedToFields, the functions are script1 and script3.
            int k = 0;
            // the function names are those of this build only
            mScripts.clear();
            StringBuilder rules = new StringBuilder();
            JSONObject ruleCalcData = new JSONObject();
            if (mFieldsConnectedToRules == null || isDynamicChange) {
                mFieldsConnectedToRules = fieldsConnectedToRules();
            }
            if (mRulesConnectedToFields == null || isDynamicChange) {
                mRulesConnectedToFields = rulesConnectedToFields();
            }
            // Runs on every build and marks the fields used as filters as used in a rule.
            markFieldFilters();
            if (mFieldsConnectedToFormRules == null || isDynamicChange) {
                // getEditedPage is dereferenced without a check, so a missing page ends up in the
                // catch below.
                mFieldsConnectedToFormRules = getEditedPage().fieldsConnectedToFormRules();
            }
            if (mFormRulesConnectedToFields == null || isDynamicChange) {
                mFormRulesConnectedToFields = getEditedPage().formRulesConnectedToFields(mFieldsConnectedToFormRules);
            }
            if (mAssociatedRules == null || isDynamicChange) {
                mAssociatedRules = getEditedPage().formRulesConnectedToRules(mFieldsConnectedToFormRules);
            }
            if (mVariablesConnectedToFields == null || isDynamicChange) {
                mVariablesConnectedToFields = getEditedPage().variablesConnectedToFields();
            }
            ArrayList<Field>ruleFields = getRuleFieldsForm();

            for (Field field : ruleFields) {
                k++;

                String script = field.getRuleScript();

                // Dynamically replace in the current subFormInstanceItemNumber value.
                String instanceNumberString = Integer.toString(GlobalState.getInstance().getCurrentSubformIndex() + 1);
                script = script.replace("$subFormInstanceItemNumber$", instanceNumberString);
                script = script.replace("$subformInstanceItemNumber$", instanceNumberString);

                // The list holds the field keys that this rule's script refers to.
                ArrayList<String> ruleConnectedFields = mRulesConnectedToFields.get(field.getFieldKey());

                if (ruleConnectedFields != null) {
                    for (String ruleField : ruleConnectedFields) {
                        Field f = getSubFormField(ruleField);
                        if (f != null) {
                            FieldType type = f.getFieldType();
                            // For list pickers, every selected option with a real number value is
                            // added into ruleCalcData under the field key. For example, options
                            // numbered 2 and 3 give {"color":5.0}. Options with no number or with
                            // NaN are skipped.
                            if (     type.equals(FieldType.LIST_PICKER)
                                  || type.equals(FieldType.GLOBAL_LIST_PICKER)
                                  || type.equals(FieldType.LOOKUP_LIST_PICKER)) {
                                Object fieldValue = f.getValue();
                                if (fieldValue instanceof ArrayList) {
                                    ArrayList<DataSource> options = (ArrayList<DataSource>) fieldValue;
                                    for (DataSource option : options) {
                                        if ((option.getNumberValue() != null) && (!Double.isNaN(option.getNumberValue()))) {
                                            if (!ruleCalcData.has(f.getFieldKey())) {
                                                try {
                                                    ruleCalcData.put(f.getFieldKey(), option.getNumberValue());
                                                } catch (JSONException e) {
                                                    Utilities.logException(e);
                                                }
                                            } else {
                                                try {
                                                    double existingValue = ruleCalcData.getDouble(f.getFieldKey());
                                                    existingValue = existingValue + option.getNumberValue();
                                                    ruleCalcData.put(f.getFieldKey(), existingValue);
                                                } catch (JSONException e) {
                                                    Utilities.logException(e);
                                                }
                                            }
                                        }
                                    }
                                }

                            }
                        } else {
                            Utilities.logInfo("SubFormActivity", "buildRuleScripts() : Referenced Field Does Not Exists: " + ruleField);
                        }
                        // "#$key$" has to be replaced before "$key$", because "$key$" is a
                        // substring of it. Doing it the other way round would leave
                        // "#value('key')" behind. For example, "#$qty$ > 3" becomes
                        // "valueNumber('qty') > 3".
                        String temp = script.replace("#$" + ruleField + "$", String.format("valueNumber('%s')", ruleField));

                        if (       f != null
                                && f.getFieldType() != null
                                && f.getFieldType().equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC)) {
                            // Numeric entry fields are read with valueAsNumber, and every other
                            // field, including missing ones, is read with value. Both helpers are
                            // looked up by name in the rules.js template.
                            script = temp.replace("$" + ruleField + "$", String.format("valueAsNumber('%s')", ruleField));
                        } else {
                            script = temp.replace("$" + ruleField + "$", String.format("value('%s')", ruleField));
                        }
                    }

                    // The wrapper resets scriptResult, sets currentField and currentSection, runs
                    // the rule body and returns actionResult(). These names must exist in the
                    // rules.js template.
                    rules.append(String.format("\nfunction script%s() {", k));
                    rules.append("\nscriptResult = '';");
                    rules.append(String.format("\ncurrentField = '%s';", field.getFieldKey()));
                    rules.append(String.format("\ncurrentSection = '%s';", getEditedPage().getFieldSectionKey(field.getFieldKey())));
                    rules.append(String.format("\n%s", script));
                    rules.append("\nreturn actionResult();");
                    rules.append("\n}");

                    // add current script to scripts array
                    mScripts.add(String.format("script%s", k));
                }
            }
            // Runs only when at least one function was generated. Otherwise mScript and mKeys keep
            // their earlier values, which are null on the first build, and performAllRules then
            // does nothing.
            if (rules.length() > 0) {
                    mKeys = new ArrayList<>();
                    // mKeys covers every field referenced by any rule, so one JSON object per run
                    // serves all the functions.
                    mKeys.addAll(mFieldsConnectedToRules.keySet());

                    JSONObject sectionJson = null;
                    try {
                        sectionJson = getEditedPage().sectionFieldsFormToJson();
                    } catch (JSONException e) {
                        Utilities.logException(e);
                    }

                    // The template is read from assets only once.
                    if (Utilities.stringIsBlank(mRuleTemplate)) {
                        mRuleTemplate = Utilities.readAssetsFile(getApplicationContext(), "rules.js");
                    }


                    mScript = mRuleTemplate;
                    // $CALC_DATA$ is deliberately left in the script. performAllRules fills it
                    // with current values each time it runs.
                    mScript = mScript.replace("$CALC_NUMBERS$", ruleCalcData.toString());
                    mScript = mScript.replace("$SECTION_FIELDS$", sectionJson.toString());
                    mScript = mScript.replace("$FIELD_RULES$", rules.toString());
            }
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError(TAG, "Error building scripts for Form in SubFormActivity");
        }
    }

    /**
     * Builds the JSON data object that scripts read field values from. A field is included when it
     * is visible (not hidden and its section not hidden), or when it is a text label, computed
     * label or variable. Keys of hidden fields and keys that match no field take the section
     * branch at the end instead.
     */
    public JSONObject fieldValuesToJson(ArrayList<String> fieldsInRules) throws JSONException {
        JSONObject jobj = new JSONObject();

        for(String fieldKey : fieldsInRules) {
            Field field = getSubFormField(fieldKey);
            if(field != null && field.getFieldType() != null && ((field.getHidden() == false && !field.isSectionHidden())
                    || (field.getFieldType().equals(FieldType.TEXT_LABEL))
                    || (field.getFieldType().equals(FieldType.COMPUTED_LABEL))
                    || (field.getFieldType().equals(FieldType.VARIABLE)))) {
                FieldType fieldType = field.getFieldType();
                // A switch is written only when it has a value, so an unset switch is absent from
                // the JSON rather than false.
                if(fieldType.equals(FieldType.SWITCH_PICKER)) {
                    if(field.getValue() != null) {
                        jobj.put(fieldKey, field.getValue());
                    }
                } else if(fieldType.equals(FieldType.REQUIRED_ACKNOWLEDGMENT)) {
                    // An unset acknowledgment is written as false, so scripts always see a boolean
                    // for it.
                    if(field.getValue() != null) {
                        jobj.put(fieldKey, field.getValue());
                    } else {
                        jobj.put(fieldKey, false);
                    }
                } else if(fieldType.equals(FieldType.SINGLE_LINE_ENTRY_ALPHA) ||
                        fieldType.equals(FieldType.BARCODE_READER) ||
                        fieldType.equals(FieldType.MULTI_LINE_ENTRY) ||
                        fieldType.equals(FieldType.DATE_PICKER) ||
                        fieldType.equals(FieldType.NFC_READER)) {
                    // Blank text values are left out of the JSON, so scripts see them as absent.
                    if(!Utilities.stringIsBlank(field.getValue())) {
                        jobj.put(fieldKey, field.getValue());
                    }
                } else if(fieldType.equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC)) {
                    if (!Utilities.stringIsBlank(field.getValue())) {
                        Object fieldValue = field.getValue();
                        // A numeric string is parsed to a double, so "12" is written as 12.0. Text
                        // that cannot be parsed is logged and left out. Integer and Double values
                        // are written as they are.
                        if (fieldValue instanceof String) {
                            try {
                                double value = Utilities.parseDouble((String) fieldValue);
                                jobj.put(fieldKey, value);
                            } catch (Exception ex) {
                                Utilities.logException(ex);
                            }
                        } else {
                            jobj.put(field.getFieldKey(), fieldValue);
                        }
                    }
                } else if(fieldType.equals(FieldType.LIST_PICKER)
                        || fieldType.equals(FieldType.GLOBAL_LIST_PICKER)
                        || fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
                    if(field.getValue() != null) {
                        // A non-empty selection becomes a JSON array of value strings, for example
                        // options with values "A" and "B" give ["A","B"]. The first element
                        // decides whether the list is read as DataSource items or as plain
                        // strings. An empty list is left out.
                        if( ((ArrayList<DataSource>)field.getValue()).size() > 0) {
                            ArrayList<String> ds = ((ArrayList<DataSource>) field.getValue()).get(0) instanceof DataSource ?
                                    DataSource.getValuesAsList((ArrayList<DataSource>) field.getValue()) :
                                    ((ArrayList<String>) field.getValue());
                            JSONArray javaScriptArray = new JSONArray(ds);
                            jobj.put(field.getFieldKey(), javaScriptArray);
                        }
                    }
                } else if(fieldType.equals(FieldType.PHOTO_PICKER)) {
                    if(field.getValue() != null) {
                        // A single photo is written as its string. A list contributes only its
                        // first entry.
                        if(field.getValue() instanceof String) {
                            jobj.put(fieldKey, field.getValue());
                        } else if(field.getValue() instanceof ArrayList<?>) {
                            @SuppressWarnings("unchecked")
                            ArrayList<String> ds = (ArrayList<String>) field.getValue();
                            if(ds.size() > 0) {
                                jobj.put(fieldKey, ds.get(0));
                            }
                        }
                    }
                } else if(fieldType.equals(FieldType.MULTI_PHOTO_PICKER)) {
                    if (field.getValue() != null) {
                        // Multiple photos are written as a count, so three photos give 3. Putting
                        // null removes the key from Android's JSONObject, so an empty or missing
                        // list leaves the key absent.
                        if (field.getValue() instanceof List) {
                            JSONArray jsonArray = new JSONArray((List<?>) field.getValue());
                            if (jsonArray != null && jsonArray.length() > 0) {
                                jobj.put(fieldKey, jsonArray.length());
                            } else {
                                jobj.put(fieldKey, null);
                            }
                        } else {
                            jobj.put(fieldKey, null);
                        }
                    } else {
                        jobj.put(fieldKey, null);
                    }
                }
                else if (fieldType.equals(FieldType.LOCATION_PICKER)) {
                    // A location is written as "latitude, longitude". An unset or non-location
                    // value throws here, and the field is simply left out.
                    try {
                        FastFieldLocation location = (FastFieldLocation) field.getValue();
                        jobj.put(field.getFieldKey(), location.getLatitude() + ", " + location.getLongitude());
                    } catch (Exception ex) {
                        // location may not be set yet; ignore
                    }
                } else if (fieldType.equals(FieldType.FORMATTED_INPUT)) {
                    // String.valueOf writes a null value as the text "null".
                    jobj.put(field.getFieldKey(), String.valueOf(field.getValue()));
                } else if (fieldType.equals(FieldType.SIGNATURE_CAPTURE) ||
                           fieldType.equals(FieldType.RATING_SELECTOR) ||
                           fieldType.equals(FieldType.THREE_STATE) ||
                           fieldType.equals(FieldType.COMPUTED_LABEL) ||
                           fieldType.equals(FieldType.VARIABLE) ||
                           fieldType.equals(FieldType.VIDEO_PICKER) ||
                           fieldType.equals(FieldType.AUDIO_PICKER) ||
                           fieldType.equals(FieldType.TEXT_LABEL) ||
                           fieldType.equals(FieldType.WEB_LINK)) {
                    if (field.getValue() != null) {
                        jobj.put(fieldKey, field.getValue());
                    }
                } else {
                    // Field types not listed above are logged and left out of the JSON.
                    Utilities.logInfo("Utilities:fieldValuesToJson", "invalid fieldType: " + fieldType);
                }
            } else {
                // A key that is not a usable field is tried as a section key. A match is written
                // as the array of per-field sums from sectionSumFields.
                Section section = subformRuleUtility.getSectionBySectionKey(fieldKey);
                if (section != null) {
                    JSONArray sectionSum = sectionSumFields(section);
                    jobj.put(fieldKey, sectionSum);
                }
            }
        }
        return jobj;
    }
    /**
     * For every numeric, computed or variable field of a section, sums its value with the matching
     * fields in each repeating copy. A copy's field matches when its key is the base key plus the
     * copy's appended suffix. Hidden fields count as 0. For example, qty = 2 in the section and 3
     * and 5 in two copies gives [{"qty":"10.0"}]. An exception stops the walk and returns the
     * entries gathered so far.
     */
    public JSONArray sectionSumFields(Section section) {

        JSONArray jarray = new JSONArray();
        try {
            // loop through and get all fields values
            for (Field field : section.getField()) {
                if (field.getFieldType().equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC) ||
                    field.getFieldType().equals(FieldType.COMPUTED_LABEL) ||
                    field.getFieldType().equals(FieldType.VARIABLE)) {
                    double fieldSum = 0;
                    if(field.getHidden() == false) {
                        fieldSum = Form.getSingleLineValue(field);
                    }
                    if (section.isRepeatable()) {
                        if (section.getRepeatingSections() != null) {
                            for (Section sect : section.getRepeatingSections()) {
                                for (Field fld : sect.getField()) {
                                    if (fld.getHidden() == false &&
                                           (fld.getFieldKey().equalsIgnoreCase(field.getFieldKey().concat(sect.getAppended())))) {
                                        fieldSum += Form.getSingleLineValue(fld);
                                    }
                                }
                            }
                        }
                    }
                    JSONObject jobj = new JSONObject();
                    // The sum is written as text through Double.toString, so whole numbers carry a
                    // ".0".
                    jobj.put(field.getFieldKey(), Double.toString(fieldSum));
                    jarray.put(jobj);
                }
            }
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError(TAG, "sectionSumFields() " + ex.getMessage());
        }
        return jarray;
    }

    /**
     * Run every rule script against the current field values
     */
    private void performAllRules() {
        // Cleared before the enable check, so a skipped run also leaves no old debug text behind.
        debugRuleScript = "";
        if(!mEnableRules) return;

        // The flag is turned off while the scripts run, so any performAllRules reached from a rule
        // action returns at once instead of nesting.
        mEnableRules = false;

        if(mScript != null && mScript.length() > 0) {
            JSONObject obj = null;
            try {
                obj = fieldValuesToJson(mKeys);
            } catch (JSONException ex) {
                Utilities.logException(ex);
            }
            // Each run fills the data placeholder with the current values of the fields in mKeys.
            String script = mScript.replace("$CALC_DATA$", obj.toString());

            JavascriptBridge bridge = new JavascriptBridge();
            // The script is loaded once, and then each generated function is called by name in
            // build order.
            bridge.setup(script);
            if (Constants.DEV_MODE || GlobalState.getInstance().isDebug()) {
                debugRuleScript = script;
            }

            for(String item : mScripts) {
                Object result = bridge.execute(item);
                // An Undefined result is logged and ignored. Any other non-null result is passed
                // as text to performRuleAction, which applies it to the page.
                if (result instanceof Undefined) {
                    Utilities.logInfo("SubFormActivity:performAllRules", "script result error script: " + item + " result: " + result);
                } else {
                    if (result != null) {
                        subformRuleUtility.performRuleAction(String.valueOf(result));
                    }
                }
            }
            // The bridge is torn down after all the functions have run.
            bridge.teardown();
        }
        mEnableRules = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * get permissionLocation from utility
     */
    public boolean permissionLocation() {
        return Utilities.permissionLocation(getApplicationContext());
    }

    @Override
    public void onBackPressed() {
        // Back does not simply close the screen. performValidation either closes at once or asks
        // first when there are errors.
        performValidation();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Coming back to the screen with no form in GlobalState forces a logout.
        if (GlobalState.getInstance() == null || GlobalState.getInstance().currentForm == null) {
            Utilities.logError(TAG, "GlobalState is invalid in onResume. Forcing logout.");
            forceInvalidSessionLogout();
            return;
        }

        // An invalid session is accepted only when the user works offline.
        if (!GatekeeperApiClient.getInstance().isSessionTokenValid() && !GlobalState.getInstance().isWorkOffline()) {
            // Session is not recoverable, so bring user back
            // to StartActivity after showing warning to user.
            Utilities.logError(TAG, "Session is invalid in onResume. Forcing logout.");
            forceInvalidSessionLogout();
            return;
        }

        // The location helper is paused in onPause and resumed here, but only when the form needs
        // location and permission is held.
        if (GlobalState.getInstance().isNeedsLocation()) {
            if (permissionLocation()) {
                LocationServiceHelper.getInstance(this.getApplicationContext()).onResume();
            }
        }
    }

    /**
     * Callback called when current activity is sent to the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Utilities.logInfo("Subform", "onPause");
        // Pausing the location helper mirrors the resume in onResume.
        if (GlobalState.getInstance().isNeedsLocation()) {
            if (permissionLocation()) {
                LocationServiceHelper.getInstance(this.getApplicationContext()).onPause();
            }
        }
        try {
            // Pausing stores every page into the subform field's value and saves the whole form,
            // so leaving the screen keeps the edits.
            saveSubFormValues();
            Utilities.hideKeyBoard(SubFormActivity.this);
        } catch (JSONException e) {
            Utilities.logException(e);
        }
    }

    private void performFormRules(String key) {
        // The key is not used. This method is gated by mEnableCalcs rather than mEnableRules, then
        // resets all form rules and runs every variable before every form rule of the page.
        if (!mEnableCalcs) return;
        RuleUtilities ruleUtils = subformRuleUtility;
        ruleUtils.resetAllFormRules();
        ruleUtils.runAllVariables();
        ruleUtils.runAllFormRules(getEditedPage());
    }

    private void performCalculations(String key) {
        // The debug text starts empty on every call, even when calculations are turned off.
        debugCalcScript = new StringBuilder();

        if(!mEnableCalcs) return;

        // The maps are rebuilt on every call, so fields in newly added repeating copies are taken
        // into account.
        buildCalcVariables();
        // A non-null key that no calculation reads ends the call, unless lookups have just run.
        // With a null key every calculation is evaluated.
        if(!mFieldsConnectedToCalculations.containsKey(key) && key != null && !lookupsExecuted) {
            return;
        }

        if(Utilities.stringIsBlank(mCalculationTemplate)) {
            mCalculationTemplate = Utilities.readAssetsFile(getApplicationContext(), "calculation.js");
        }
        ArrayList<Field> calcFields = getCalcFields();

        // Calculated fields are evaluated and written one at a time in page order. A formula that
        // reads another calculated field sees its new value only if that field comes earlier in
        // the list.
        for (Field field : calcFields) {
            String formula = field.getCalculationFormula();
            if(Utilities.stringIsBlank(formula)) continue;
            try {
                // A bare expression is turned into a statement. For example, "a + b" becomes
                // "return a + b;". A formula containing "return" anywhere is left without the
                // prefix.
                if(!formula.contains("return")) {
                    formula = "return " + formula;
                }
                if(!formula.endsWith(";")) {
                    formula += ";";
                }

                // Dynamically replace in the current subFormInstanceItemNumber value.
                int itemNumber = GlobalState.getInstance().getCurrentSubformIndex();
                String instanceNumberString = Integer.toString(itemNumber + 1);
                formula = formula.replace("$subFormInstanceItemNumber$", instanceNumberString);
                formula = formula.replace("$subformInstanceItemNumber$", Integer.toString(GlobalState.getInstance().getCurrentSubformIndex() + 1));

                JSONObject calculationNumbers = new JSONObject();
                ArrayList<String> calculatedFields = mCalculationsConnectedToFields.get(field.getFieldKey());

                if (calculatedFields != null){
                    for(String calculatedField : calculatedFields) {
                        Field f = getSubFormField(calculatedField);
                        if (f != null) {
                            FieldType type = f.getFieldType();
                            // List picker option numbers are summed per field into
                            // calculationNumbers, in the same way as ruleCalcData in
                            // buildRuleScripts.
                            if (     type.equals(FieldType.LIST_PICKER)
                                    || type.equals(FieldType.GLOBAL_LIST_PICKER)
                                    || type.equals(FieldType.LOOKUP_LIST_PICKER)) {
                                ArrayList<DataSource> options = (ArrayList<DataSource>)f.getValue();
                                if (options != null) {
                                    for (DataSource option : options) {
                                        if ((option.getNumberValue() != null) && (!Double.isNaN(option.getNumberValue()))) {
                                            if (!calculationNumbers.has(f.getFieldKey())) {
                                                calculationNumbers.put(f.getFieldKey(), option.getNumberValue());
                                            } else {
                                                double existingValue = calculationNumbers.getDouble(f.getFieldKey());
                                                existingValue = existingValue + option.getNumberValue();
                                                calculationNumbers.put(f.getFieldKey(), existingValue);
                                            }
                                        }
                                    }
                                }

                            }
                        }

                        // As in the rules, "#$key$" is replaced before "$key$", because the
                        // shorter placeholder is a substring of the longer one.
                        String temp = formula.replace("#$" + calculatedField + "$", String.format("valueNumber('%s')", calculatedField));
                        if (        f != null
                                &&  f.getFieldType() != null
                                &&  f.getFieldType().equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC)) {
                            formula = temp.replace("$" + calculatedField + "$", String.format("valueAsNumber('%s')", calculatedField));
                        } else {
                            formula = temp.replace("$" + calculatedField + "$", String.format("value('%s')", calculatedField));
                        }
                    }
                }
                // Only the fields this formula references are serialized, using the same
                // visibility and type rules as for rules.
                JSONObject data = fieldValuesToJson(calculatedFields);
                String script = mCalculationTemplate.replace("$CALC_DATA$", data.toString());
                script = script.replace("$CALC_NUMBERS$", calculationNumbers.toString());
                script = script.replace("$CALC_RULES$", formula);

                if (Constants.DEV_MODE || GlobalState.getInstance().isDebug()) {
                    // In debug mode the script is copied up to the end of the executeRules
                    // function body. The function's "};" is cut off and a closing brace is added
                    // in its place.
                    String keyMethod = "executeRules()";
                    int start = script.indexOf(keyMethod);
                    if (start != -1) {
                        int end = script.substring(start, script.length() - 1).indexOf("};");
                        if (end != -1) {
                            debugCalcScript.append("// ===== Script for calc for field : ").append(field.getFieldKey()).append("'").append(field.getFieldName()).append("'\n\r");
                            debugCalcScript.append(script.substring(0, start + end)).append("}");
                            debugCalcScript.append("// ===================== end of calc for ").append(field.getFieldKey()).append("========================\n\r");
                        }
                    }
                }

                JavascriptBridge bridge = new JavascriptBridge();
                // Runs the template's executeRules function and converts the result for the field.
                // Undefined becomes null. Booleans become "true" or "false". An array yields its
                // first element. A NaN or infinite number becomes null, and a number that is not a
                // Double fails the cast and also becomes null.
                Object value = bridge.evaluateScript(script, "executeRules");
                if (value == null || value instanceof Undefined) {
                    value = null;
                } else if (value instanceof String) {
                    value = String.valueOf(value);
                } else if (value instanceof Boolean) {
                    if ((Boolean) value) {
                        value = "true";
                    } else {
                        value = "false";
                    }
                } else if (value instanceof NativeArray) {
                    NativeArray array = (NativeArray)value;
                    value = array.get(0, array);
                } else { // Number
                    try {
                        if (Double.isNaN((Double)value)
                                || Double.isInfinite((Double)value)) {
                            // Result is a Double; drop infinity or NaN
                            value = null;
                        }
                    } catch (Exception e){
                        value = null;
                    }
                }
                try {
                    // A failing setValue is logged, and the view is still re-rendered below.
                    field.setValue(value);
                } catch (Exception ex) {
                    Utilities.logException(ex);
                    Utilities.logError(TAG, "setValue() perform calculation error: " + ex.getMessage());
                }
                // The view is refreshed so the new value appears immediately.
                View view = mFormFieldViews.get(field.getFieldKey());
                if (view != null) {
                    ((FieldRefreshListener)view).render(field);
                }
                if (field.isUsedInFormRule()) {
                    // Only the form rules and variables tied to this field are rerun, by name,
                    // after all form rules have been reset.
                    ArrayList<String> fields = mFormRulesConnectedToFields.get(field.getFieldKey());
                    if (fields != null) {
                        subformRuleUtility.resetAllFormRules();

                        for (String fieldKey : fields) {
                            subformRuleUtility.runVariableByName(fieldKey);
                            subformRuleUtility.runFormRuleByName(fieldKey);
                        }
                    }
                }
                // Fields filtered by this calculated field are re-rendered with its filtered
                // value. Unlike onValueChanged, they are not cleared first.
                ArrayList<Field> filterFields = getReferencedFilterFields(field.getFieldKey());
                if (filterFields != null) {
                    for (Field filterField : filterFields) {
                        View rview = mFormFieldViews.get(filterField.getFieldKey());
                        if (field.getValue() != null && rview != null) {
                            ((FieldRefreshFilterListener) rview).render(filterField, field.getFilteredValue());
                        }
                    }
                }
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError(TAG, "perform calculation error: " + ex.getMessage());
            }
        }
        // The rule script is appended after the calculation scripts so the debug view shows both.
        debugCalcScript.append(mScript);
    }


    public void addNewItemClick() {
        // Errors block the new item. The dialog's only button opens the error list.
        ArrayList<ValidationItem> errors = validateForm();
        boolean isValid = errors.size() == 0;
        if (!isValid) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle("Sub Form Close")
                    .setMessage("This subform has validation errors.")
                    .setNegativeButton("CANCEL", (dialog, which) -> showValidationErrors(errors));
            if (!this.isFinishing()) {
                builder.show();
            }
        } else {
            try {
                // The current values are stored before the screen closes.
                saveSubFormValues();
                mItemIndex = -1; // create new item
                // GlobalState carries the -1 to the new activity's onCreate. Because pages already
                // exist, onCreate appends the new page after them.
                GlobalState.getInstance().setCurrentSubformIndex(mItemIndex);
                Bundle bundle = new Bundle();
                bundle.putString("fieldKey", mField.getFieldKey());
                bundle.putInt("itemIndex", mItemIndex);
                Intent intent = new Intent(this, SubFormActivity.class);
                intent.putExtras(bundle);
                // This screen is closed and a new instance of it is opened for the appended page.
                finish();
                startActivityForResult(intent, Constants.FIELD_SUBFORMPICKER_REQUEST_CODE);
                Boast.makeText(this, "New Item Created", Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                Utilities.logException(ex);
            }
        }

    }

    private ArrayList<Field> getReferencedFilterFields(String key) {
        // Needs subformRuleUtility, which exists only after renderFields has found a page.
        return subformRuleUtility.getReferencedFilterFields(key);
    }

    public void setTimeStampGeoLocation(Field field) {
        if (field != null) {
            try {
                // Geolocation is attempted only when the field captures it and permission is held.
                // Without permission nothing happens and no dialog is shown.
                if (field.isCaptureGeoLocation() && permissionLocation()) {
                    //try location manager/service
                    FastFieldLocation location = LocationServiceHelper.getInstance(this.getApplicationContext()).getLocationObject();
                    if (location != null) {
                        field.setLocation(location);
                    } else {
                        // When the helper has no fix yet, the field gets no location and the user
                        // is told to retry.
                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        alert.setTitle("No Location Service Available");
                        alert.setMessage("The location service for your device is not available or may not yet be available. Please try again, and/or verify that location is enabled for the device and application.");
                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // empty
                            }
                        });
                        if (!this.isFinishing()) {
                            alert.show();
                        }
                    }
                }
                if (field.isCaptureTimeStamp()) {
                    // The timestamp is Joda's ISO-8601 text in the device's default time zone,
                    // including its offset.
                    DateTime dateTime = new DateTime().withZone(DateTimeZone.getDefault());
                    field.setTimestamp(dateTime.toString());
                }
            } catch (Exception ex) {
                // Failures are logged locally and remotely and are not shown to the user.
                Utilities.logException(ex);
                Utilities.logRemote(TAG, "setTimeStampGeoLocation() : " + ex.getMessage());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Special handling for file picking
        if (requestCode == Constants.FIELD_DOCUMENTVIEWER_PICKER_REQUEST_CODE) {
            if (resultCode != RESULT_CANCELED) {
                String key = GlobalState.getInstance().getPreferenceString("documentViewerActiveFieldKey");
                if (key != null) {
                    // The first read only checks that the key exists. This second read removes it
                    // while fetching it.
                    DocumentViewer fv = (DocumentViewer)mFormFieldViews.get(GlobalState.getInstance().getPreferenceStringAndDelete("documentViewerActiveFieldKey"));
                    if (fv != null) {
                        fv.processFileChooserResult(data);
                    }
                }
            } else {
                GlobalState.getInstance().getPreferenceStringAndDelete("documentViewerActiveFieldKey");
            }
            // file picker specific handling is finished here
            return;
        }

        // GlobalState is not recoverable
        if (resultCode == Constants.RESULT_GLOBAL_STATE_INVALID) {
            Utilities.logError(TAG, "GlobalState Invalid in onActivityResult. Forcing Logout");
            forceInvalidSessionLogout();
            return;
        }

        Bundle bundle = (data != null ? data.getExtras() : null);
        String key = (bundle != null ? bundle.getString("fieldKey") : null);
        String value = null;
        Field selectedField = null;
        FieldType selectedFieldType = null;
        // Any request except the photo editor that returns OK, barcode or NFC stores the
        // "fieldValueString" extra on the field. Because this test comes first, the
        // request-specific branches below run only for result codes other than these three.
        if (    requestCode != Constants.FIELD_PHOTOEDITOR_REQUEST_CODE
                && (       resultCode == RESULT_OK
                        || resultCode == Constants.FIELD_BARCODE_CODE
                        || resultCode == Constants.FIELD_NFC_CODE)) {
            if (bundle != null) {
                key = bundle.getString("fieldKey");
                value = bundle.getString("fieldValueString");
            }
            selectedField = getSubFormField(key);
            if (selectedField != null) {
                selectedFieldType = selectedField.getFieldType();
                // A location picker's value is not replaced by the returned string.
                if (!selectedFieldType.equals(FieldType.LOCATION_PICKER)) {
                    selectedField.setValue(value);
                }
                // Fields filtered by this one are cleared and re-rendered with its filtered value,
                // without the recursive onValueChanged used for direct edits.
                ArrayList<Field> filterFields = getReferencedFilterFields(selectedField.getFieldKey());
                if (filterFields != null) {
                    for (Field filterField : filterFields) {
                        filterField.setValue(null);
                        View rview = mFormFieldViews.get(filterField.getFieldKey());
                        if (rview != null) {
                            ((FieldRefreshFilterListener) rview).render(filterField, selectedField.getFilteredValue());
                        }
                    }
                }
                performLookups(key);
            }
        } else if (requestCode == Constants.FIELD_PHOTOEDITOR_REQUEST_CODE){
            // For the photo editor, only the location and timestamp stamps are updated here. The
            // value is not changed.
            if (key != null && !key.isEmpty()) {
                selectedField = getSubFormField(key);
                if (selectedField != null) {
                    selectedFieldType = selectedField.getFieldType();
                    setTimeStampGeoLocation(selectedField);
                }
            }
        } else if (requestCode == Constants.FIELD_AUDIOPICKER_REQUEST_CODE){
            if (bundle != null) {
                // The value can be null when no extras came back, and that null is stored.
                value = bundle.getString("fieldValueString");
            }
            if (key != null && !key.isEmpty()){
                selectedField = getSubFormField(key);
                if(selectedField != null) {
                    selectedField.setValue(value);
                    selectedFieldType = selectedField.getFieldType();
                }
            }
        }else if (requestCode == Constants.FIELD_VIDEOPICKER_REQUEST_CODE){
            if (bundle != null) {
                value = bundle.getString("fieldValueString");
            }
            if (key != null && !key.isEmpty()){
                selectedField = getSubFormField(key);
                if(selectedField != null) {
                    selectedField.setValue(value);
                    selectedFieldType = selectedField.getFieldType();
                }
            }
        } else if (requestCode == Constants.FIELD_PHOTOPICKER_REQUEST_CODE) {
            if (bundle != null) {
                value = bundle.getString("fieldValueString");
            }
            if (key != null && !key.isEmpty()) {
                selectedField = getSubFormField(key);
                if (selectedField != null) {
                    selectedFieldType = selectedField.getFieldType();
                    selectedField.setValue(value);
                }
            }
        } else if (requestCode == Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE) {
            if (data != null) {
                // Each returned photo path becomes a MultiPhoto with an empty comment. The photos
                // are appended to the existing list object when there is one.
                String[] vals = data.getStringArrayExtra("photos");
                selectedField = getSubFormField(key);
                if (selectedField != null) {
                    selectedFieldType = selectedField.getFieldType();
                    // Set value BEFORE running rule/calc
                    ArrayList<MultiPhoto> photos;
                    if (selectedField.getValue() != null) {
                        photos = (ArrayList<MultiPhoto>)selectedField.getValue();
                    } else {
                        photos = new ArrayList<MultiPhoto>();
                    }
                    for(String val : vals) {
                        MultiPhoto mp = new MultiPhoto();
                        mp.setPhoto(val);
                        mp.setComment("");
                        photos.add(mp);
                    }
                    selectedField.setValue(photos);

                    // save right away
                    new SubFormActivity.SaveFormInstanceTask(SubFormActivity.this).execute();
                }
            }
        } else if (requestCode == Constants.FIELD_PHOTOPICKER_MULTI_EDIT_REQUEST_CODE) {
            selectedField = getSubFormField(key);
            if (selectedField != null) {
                selectedFieldType = selectedField.getFieldType();
                // save right away
                new SubFormActivity.SaveFormInstanceTask(SubFormActivity.this).execute();
            }
        } else if (requestCode == Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE) {
            if (key != null && !key.isEmpty()) {
                selectedField = getSubFormField(key);
                if (selectedField != null) {
                    selectedFieldType = selectedField.getFieldType();
                    // The list picker's memory value is saved again after filtering.
                    if (selectedField.getIsMemoryField() && (selectedField.getFieldType().equals(FieldType.LIST_PICKER)
                            || selectedField.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER)
                            || selectedField.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER))) {
                            Utilities.saveMemoryFieldListPicker(this, GlobalState.getInstance().currentForm.getFormId(),
                                    selectedField.getParentFieldKey() != null ? selectedField.getParentFieldKey() : selectedField.getFieldKey(),
                                    (ArrayList<DataSource>) selectedField.getValue());
                    }
                    ArrayList<Field> filterFields = getReferencedFilterFields(selectedField.getFieldKey());
                    if (filterFields != null) {
                        for (Field filterField : filterFields) {
                            filterField.setValue(null);
                            View rview = mFormFieldViews.get(filterField.getFieldKey());
                            if (rview != null) {
                                ((FieldRefreshFilterListener) rview).render(filterField, selectedField.getFilteredValue());
                            }
                        }
                    }

                    ((FieldRefreshListener) mFormFieldViews.get(key)).render(selectedField);
                }
                performLookups(key);
            }
        }
        // The shared tail runs for every non-blank key, including results that matched none of the
        // branches above. In that case it still reruns triggers, calculations, rules and form
        // rules.
        if (!Utilities.stringIsBlank(key)) {
            if (selectedField != null && selectedFieldType.equals(FieldType.LOCATION_PICKER)) {
                // A location picker gets only the timestamp here. The geolocation stamp is skipped
                // for it.
                if (selectedField.isCaptureTimeStamp()) {
                    DateTime dateTime = new DateTime().withZone(DateTimeZone.getDefault());
                    selectedField.setTimestamp(dateTime.toString());
                }
            } else {
                // setTimeStampGeoLocation does nothing when the field is null.
                setTimeStampGeoLocation(selectedField);
            }

            if (selectedField != null && selectedField.hasTriggers()) performAllTriggers(mEnableTriggers);

            // recalculate calculation rule
            performCalculations(key);
            // recalculate rule since field value has changed
            performAllRules();
            if (selectedField != null && selectedField.isUsedInFormRule()) {
                performFormRules(selectedField.getFieldKey());
            }

            Object obj = mFormFieldViews.get(key);
            // Only views that can be refreshed get focus back. Others are left untouched.
            if (obj instanceof FieldRefreshListener) {
                ((FieldRefreshListener)obj).render(selectedField);
                // clear the current focus on view so that global layout listener can be triggered again
                View currentFocus = mFormLayout.getFocusedChild();
                if (currentFocus != null) {
                    currentFocus.clearFocus();
                }
                View view = (View)obj;
                view.requestFocus();
            }
        }
    }

    protected void saveSubFormValues() throws JSONException {
        // When pages exist, the subform field's value becomes one section list per page, in page
        // order, and null pages are skipped. With no pages the value is left as it was. The
        // background save runs in either case, even with no field.
        if(mField != null) {
            if(mField.getSubformPages() != null && mField.getSubformPages().size() > 0) {
                ArrayList<ArrayList<Section>> items = new ArrayList<>();
                for(SubForm item : mField.getSubformPages()) {
                    if(item != null) {
                        items.add(item.getSection());
                    }
                }
                mField.setValue(items);
            }
        }
        SaveFormInstanceTask task = new SaveFormInstanceTask(SubFormActivity.this);
        task.execute();
    }

    /**
     * The page being edited: here the current item of the subform field.
     */
    protected CommonForm getEditedPage() {
        // Needs mField to be set. The page-walking methods in this class all go through here.
        return mField.getSubformPage(mItemIndex);
    }

    /**
     * The key capture screens use to find a field inside the subform page.
     */
    protected String parentKey() {
        // Passed to list pickers and to the photo, video, audio, location and signature views.
        return mField.getFieldKey();
    }

    protected String getPageTitle() {
        return mField.getFieldName();
    }

    protected ArrayList<LookupField> getLookups() {
        // The lookup mappings come from the field's subform definition, not from the page.
        return mField.getSubForm().getLookupMappings();
    }

    /**
     * A view for a field type subform pages do not show (none here), or null.
     */
    protected View createOtherFieldView(Field field) {
        // populateSectionFields calls this for every field but uses the result only when no
        // built-in type matched.
        return null;
    }

    // Memory values are kept under the parent field key when there is one.
    private static String memoryKey(Field field) {
        return field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey();
    }

    /**
     * Returns the first field whose trimmed key equals the given key, ignoring case. Top-level
     * fields of each section are searched before that section's copies. A null key, a missing page
     * or no match gives null.
     */
    private Field getSubFormField(String fieldKey) {
        CommonForm subform = getEditedPage();

        if (subform != null) {
            for (Section section : subform.getSection()) {
                // non repeating section field
                for (Field field : section.getField()) {
                    if (field != null && field.getFieldKey().trim().equalsIgnoreCase(fieldKey)) {
                        return field;
                    }
                }
                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section sec : section.getRepeatingSections()) {
                        for (Field field : sec.getField()) {
                            if (field != null && field.getFieldKey().trim().equalsIgnoreCase(fieldKey)) {
                                return field;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Walks the page like getSubFormField but compares keys exactly, with case. It is used by
     * namesUnique.
     */
    private boolean getSubFormFieldExists(String fieldKey) {
        CommonForm subform = getEditedPage();

        if (subform != null) {
            for (Section section : subform.getSection()) {
                // non repeating section field
                for (Field field : section.getField()) {
                    if (field != null && field.getFieldKey().trim().equals(fieldKey)) {
                        return true;
                    }
                }
                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section sec : section.getRepeatingSections()) {
                        for (Field field : sec.getField()) {
                            if (field != null && field.getFieldKey().trim().equals(fieldKey)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Creates the section header view and the views for the section's fields, and registers each
     * under its key. With index -1 the views are appended. Otherwise they are inserted starting at
     * index, which is increased after each view so their order is kept. An exception logs its
     * message and stops the remaining fields, but the header view is still returned.
     */
    protected FormSection populateSectionFields(Section section, int index) {
        FormSection formSection = new FormSection(this, section);
        try {
            // A missing section key is made from the header. For example, "Site Details" becomes
            // "site_details".
            if(Utilities.stringIsBlank(section.getSectionKey())) {
                section.setSectionKey(section.getSectionHeader().replace(" ", "_").toLowerCase());
            }

            mFormFieldViews.put(section.getSectionKey(), formSection);

            if(index == -1) {
                mFormLayout.addView(formSection);
            } else {
                mFormLayout.addView(formSection, index++);
            }

            for(Field field : section.getField()) {
                FieldType fieldType = field.getFieldType();
                // Called for every field. The result is used only in the fallback branch near the
                // end.
                View other = createOtherFieldView(field);
                if(fieldType.equals(FieldType.TEXT_LABEL)) {
                    TextLabel label = new TextLabel(this, field);
                    mFormFieldViews.put(field.getFieldKey(), label);

                    if(index == -1) {
                        mFormLayout.addView(label);
                    } else {
                        mFormLayout.addView(label, index++);
                    }
                } else if(fieldType.equals(FieldType.WEB_LINK)) {
                    // Web link or embedded web link filter
                    if (!Utilities.stringIsBlank(field.getFieldFilterKey())) {
                        // A web link with a filter key takes its value from the filter source
                        // field's filtered value, when that field has a value.
                        Field f = getSubFormField(field.getFieldFilterKey());
                        if (f != null) {
                            if (f.getValue() != null) {
                                field.setValue(f.getFilteredValue());
                            }
                        }
                    }
                    if(field.getMaxHeight() == 100) { // height 100 indicates display as link, otherwise embedded
                        WebLink wl = new WebLink(this, field);
                        mFormFieldViews.put(field.getFieldKey(), wl);
                        if (index == -1) {
                            mFormLayout.addView(wl);
                        } else {
                            mFormLayout.addView(wl, index++);
                        }
                    } else {
                        WebLinkEmbedded wl = new WebLinkEmbedded(this, field);
                        mFormFieldViews.put(field.getFieldKey(), wl);
                        if(index == -1) {
                            mFormLayout.addView(wl);
                        } else {
                            mFormLayout.addView(wl, index++);
                        }
                    }
                } else if(fieldType.equals(FieldType.SWITCH_PICKER)) {
                    SwitchPicker sw = new SwitchPicker(this, field);
                    mFormFieldViews.put(field.getFieldKey(), sw);

                    if(index == -1) {
                        mFormLayout.addView(sw);
                    } else {
                        mFormLayout.addView(sw, index++);
                    }
                } else if(fieldType.equals(FieldType.REQUIRED_ACKNOWLEDGMENT)) {
                    RequiredAcknowledgment ra = new RequiredAcknowledgment(this, field);
                    mFormFieldViews.put(field.getFieldKey(), ra);

                    if(index == -1) {
                        mFormLayout.addView(ra);
                    } else {
                        mFormLayout.addView(ra, index++);
                    }
                } else if(fieldType.equals(FieldType.VARIABLE)) {
                    // A variable gets a view only when it has a default value. Variables without
                    // one stay on the model only, so view-based steps skip them.
                    if (!Utilities.stringIsBlank(field.getDefaultValue())) {
                        Variable variable = new Variable(this, field);
                        mFormFieldViews.put(field.getFieldKey(), variable);

                        if (index == -1) {
                            mFormLayout.addView(variable);
                        } else {
                            mFormLayout.addView(variable, index++);
                        }
                    }
                } else if(fieldType.equals(FieldType.SINGLE_LINE_ENTRY_ALPHA)) {
                    String val = "";
                    if(field.getValue() != null) {
                        val = (String)field.getValue();
                    }

                    // A memory value is used only when the field has no value. Otherwise the
                    // default fills a field whose value is null or empty. For example, a memory
                    // field starting at null takes the memory value even if a default exists.
                    if(field.getIsMemoryField() && field.getValue() == null) {
                        field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), memoryKey(field)));
                    } else if((field.getValue() == null || val.length() == 0) && field.getDefaultValue() != null) {
                        field.setValue(field.getDefaultValue());
                    }
                    SingleLineEntryAlpha entry = new SingleLineEntryAlpha(this, field);
                    mFormFieldViews.put(field.getFieldKey(), entry);
                    if(index == -1) {
                        mFormLayout.addView(entry);
                    } else {
                        mFormLayout.addView(entry, index++);
                    }
                } else if(fieldType.equals(FieldType.BARCODE_READER)) {
                    if(field.getIsMemoryField() && field.getValue() == null) {
                        field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), memoryKey(field)));
                    } else if(field.getValue() == null && field.getDefaultValue() != null) {
                        field.setValue(field.getDefaultValue());
                    }
                    BarCodeReader entry = new BarCodeReader(this, field);
                    mFormFieldViews.put(field.getFieldKey(), entry);
                    if(index == -1) {
                        mFormLayout.addView(entry);
                    } else {
                        mFormLayout.addView(entry, index++);
                    }
                } else if(fieldType.equals(FieldType.NFC_READER)) {
                    if(field.getIsMemoryField() && field.getValue() == null) {
                        field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), memoryKey(field)));
                    } else if(field.getValue() == null && field.getDefaultValue() != null) {
                        field.setValue(field.getDefaultValue());
                    }
                    NFCReader entry = new NFCReader(this, field);
                    mFormFieldViews.put(field.getFieldKey(), entry);
                    if(index == -1) {
                        mFormLayout.addView(entry);
                    } else {
                        mFormLayout.addView(entry, index++);
                    }
                } else if(fieldType.equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC)) {
                    if(field.getIsMemoryField() && field.getValue() == null) {
                        field.setValue(Utilities.retrieveMemoryFieldNumeric(this, GlobalState.getInstance().currentForm.getFormId(), memoryKey(field)));
                    } else if(field.getValue() == null && field.getDefaultValue() != null) {
                        field.setValue(field.getDefaultValue());
                    }
                    SingleLineEntryNumeric entry = new SingleLineEntryNumeric(this, field);
                    mFormFieldViews.put(field.getFieldKey(), entry);
                    if(index == -1) {
                        mFormLayout.addView(entry);
                    } else {
                        mFormLayout.addView(entry, index++);
                    }
                } else if(fieldType.equals(FieldType.MULTI_LINE_ENTRY)) {
                    if(field.getIsMemoryField() && field.getValue() == null) {
                        field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), memoryKey(field)));
                    } else if(Utilities.stringIsBlank(field.getValue()) && field.getDefaultValue() != null) {
                        field.setValue(field.getDefaultValue());
                    }
                    MultiLineEntry entry = new MultiLineEntry(this, field);
                    mFormFieldViews.put(field.getFieldKey(), entry);
                    if(index == -1) {
                        mFormLayout.addView(entry);
                    } else {
                        mFormLayout.addView(entry, index++);
                    }
                } else if(fieldType.equals(FieldType.LIST_PICKER) ||
                        fieldType.equals(FieldType.GLOBAL_LIST_PICKER) ||
                        fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {

                    // Memory retrieval errors are logged, and the picker is built without the
                    // memory value.
                    if (field.getIsMemoryField() && field.getValue() == null) {
                        try {
                            field.setValue(Utilities.retrieveMemoryFieldListPicker(this, GlobalState.getInstance().currentForm.getFormId(), memoryKey(field), field));
                        } catch (Exception ex) {
                            Utilities.logException(ex);
                            Utilities.logError(TAG, "populateSectionFields, memory field error: " + ex.getMessage());
                        }
                    }
                    View entry = null;
                    if (field.getFieldFilterKey() != null && !field.getFieldFilterKey().isEmpty()) {
                        // The filter source is looked up on the page first and then on the parent
                        // form, so a subform picker can be filtered by a parent form field.
                        Field filterField = getSubFormField(field.getFieldFilterKey());
                        if (filterField == null) {
                            filterField = GlobalState.getInstance().currentForm.getField(field.getFieldFilterKey());
                        }
                        if (filterField != null) {
                            if (field.getDisplayInline()) {
                                entry = new ListPickerInline(this, field, filterField.getFilteredValue());
                            } else {
                                entry = new ListPicker(this, field, filterField.getFilteredValue(), parentKey());
                            }
                        } else {
                            if (field.getDisplayInline()) {
                                entry = new ListPickerInline(this, field, null);
                            } else {
                                entry = new ListPicker(this, field, null, parentKey());
                            }
                        }
                    } else {
                        if (field.getDisplayInline()) {
                            entry = new ListPickerInline(this, field, null);
                        } else {
                            entry = new ListPicker(this, field, null, parentKey());
                        }
                    }
                    if (field.getDisplayInline()) {
                        mFormFieldViews.put(field.getFieldKey(), entry);
                        if(index == -1) {
                            mFormLayout.addView(entry);
                        } else {
                            mFormLayout.addView(entry, index++);
                        }
                    } else {
                        mFormFieldViews.put(field.getFieldKey(), entry);
                        if (index == -1) {
                            mFormLayout.addView(entry);
                        } else {
                            mFormLayout.addView(entry, index++);
                        }
                    }
                    // Hidden pickers are collapsed here. The generic step below does the same
                    // again for every field view.
                    if (field.getHidden()) {
                        if (entry instanceof ListPicker) {
                            ((ListPicker) entry).setVisibility(View.GONE);
                        }
                        if (entry instanceof ListPickerInline) {
                            ((ListPickerInline) entry).setVisibility(View.GONE);
                        }
                    }

                } else if(fieldType.equals(FieldType.DATE_PICKER)) {
                    DatePicker entry = new DatePicker(this, field);
                    mFormFieldViews.put(field.getFieldKey(), entry);
                    if(index == -1) {
                        mFormLayout.addView(entry);
                    } else {
                        mFormLayout.addView(entry, index++);
                    }
                } else if(fieldType.equals(FieldType.MULTI_PHOTO_PICKER)) {
                    PhotoMultiPicker mp = new PhotoMultiPicker(this, field, parentKey());
                    mFormFieldViews.put(field.getFieldKey(), mp);

                    if(index == -1) {
                        mFormLayout.addView(mp);
                    } else {
                        mFormLayout.addView(mp, index++);
                    }
                } else if(fieldType.equals(FieldType.PHOTO_PICKER)) {
                    // The large inline option shows the photo as a static view. Otherwise a small
                    // picker is shown.
                    if (field.getShowLargeImageInline()) {
                        // Show large inline
                        PhotoStatic photoPicker = new PhotoStatic(this, field, parentKey());
                        mFormFieldViews.put(field.getFieldKey(), photoPicker);
                        if(index == -1) {
                            mFormLayout.addView(photoPicker);
                        } else {
                            mFormLayout.addView(photoPicker, index++);
                        }
                    } else {
                        // show small and allow pick
                        PhotoSinglePicker photoPicker = new PhotoSinglePicker(this, field, parentKey());
                        mFormFieldViews.put(field.getFieldKey(), photoPicker);
                        if(index == -1) {
                            mFormLayout.addView(photoPicker);
                        } else {
                            mFormLayout.addView(photoPicker, index++);
                        }
                    }

                } else if(fieldType.equals(FieldType.INLINE_PHOTO)) {
                    // Show large inline
                    PhotoStatic photoPicker = new PhotoStatic(this, field, parentKey());
                    mFormFieldViews.put(field.getFieldKey(), photoPicker);
                    if(index == -1) {
                        mFormLayout.addView(photoPicker);
                    } else {
                        mFormLayout.addView(photoPicker, index++);
                    }
                } else if(fieldType.equals(FieldType.VIDEO_PICKER)) {
                    VideoPicker videoPicker = new VideoPicker(this, field, parentKey());
                    mFormFieldViews.put(field.getFieldKey(), videoPicker);

                    if(index == -1) {
                        mFormLayout.addView(videoPicker);
                    } else {
                        mFormLayout.addView(videoPicker, index++);
                    }
                }else if(fieldType.equals(FieldType.LOCATION_PICKER)) {
                    LocationPicker entry = new LocationPicker(this, field, parentKey());
                    mFormFieldViews.put(field.getFieldKey(), entry);

                    if(index == -1) {
                        mFormLayout.addView(entry);
                    } else {
                        mFormLayout.addView(entry, index++);
                    }
                } else if(fieldType.equals(FieldType.AUDIO_PICKER)) {
                    AudioPicker audioPicker = new AudioPicker(this, field, parentKey());
                    mFormFieldViews.put(field.getFieldKey(), audioPicker);

                    if(index == -1) {
                        mFormLayout.addView(audioPicker);
                    } else {
                        mFormLayout.addView(audioPicker, index++);
                    }
                } else if(fieldType.equals(FieldType.DOCUMENT_VIEWER)) {
                    DocumentViewer documentViewer = new DocumentViewer(this, field);
                    mFormFieldViews.put(field.getFieldKey(), documentViewer);

                    if(index == -1) {
                        mFormLayout.addView(documentViewer);
                    } else {
                        mFormLayout.addView(documentViewer, index++);
                    }
                } else if(fieldType.equals(FieldType.SIGNATURE_CAPTURE)) {
                    SignaturePicker sigPicker = new SignaturePicker(this, field, parentKey());
                    mFormFieldViews.put(field.getFieldKey(), sigPicker);
                    if(index == -1) {
                        mFormLayout.addView(sigPicker);
                    } else {
                        mFormLayout.addView(sigPicker, index++);
                    }
                } else if(fieldType.equals(FieldType.RATING_SELECTOR)) {
                    RatingField rSelector = new RatingField(this, field);
                    mFormFieldViews.put(field.getFieldKey(), rSelector);
                    if(index == -1) {
                        mFormLayout.addView(rSelector);
                    } else {
                        mFormLayout.addView(rSelector, index++);
                    }
                } else if (fieldType.equals(FieldType.THREE_STATE)) {
                    ThreeStateField ts = new ThreeStateField(this, field);
                    mFormFieldViews.put(field.getFieldKey(), ts);
                    if(index == -1) {
                        mFormLayout.addView(ts);
                    } else {
                        mFormLayout.addView(ts, index++);
                    }
                } else if(fieldType.equals(FieldType.COMPUTED_LABEL)) {
                    ComputedLabel label = new ComputedLabel(this, field);
                    mFormFieldViews.put(field.getFieldKey(), label);

                    if(index == -1) {
                        mFormLayout.addView(label);
                    } else {
                        mFormLayout.addView(label, index++);
                    }
                } else if (fieldType.equals(FieldType.FORMATTED_INPUT)) {
                    if(field.getIsMemoryField() && field.getValue() == null) {
                        field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), memoryKey(field)));
                    } else if(Utilities.stringIsBlank(field.getValue()) && field.getDefaultValue() != null) {
                        field.setValue(field.getDefaultValue());
                    }

                    FormattedInput entry = new FormattedInput(this, field);

                    mFormFieldViews.put(field.getFieldKey(), entry);
                    if(index == -1) {
                        mFormLayout.addView(entry);
                    } else {
                        mFormLayout.addView(entry, index++);
                    }
                } else if (other != null) {
                    mFormFieldViews.put(field.getFieldKey(), other);
                    if(index == -1) {
                        mFormLayout.addView(other);
                    } else {
                        mFormLayout.addView(other, index++);
                    }
                } else {
                    Utilities.logError(TAG, "populateSectionFields() invalid fieldType: " + fieldType);
                }
                    // The enabled state and visibility are applied to every field that got a view.
                    // The view is cast to FieldRuleListener, so a view that does not implement it
                    // throws and ends the section.
                    View field_view = mFormFieldViews.get(field.getFieldKey());
                    if (field_view != null) {
                        // Hide only after the view has been added to the layout
                        ((FieldRuleListener) field_view).setEnabled(field.getEnabled());
                        if (field.getHidden()) {
                            field_view.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (Exception ex) {
                Utilities.logError(TAG, "populateSectionFields() : " + ex.getMessage());
            }
            return formSection;
        }

    private void renderFields() {
        // All three flags are off while views are built, so nothing runs until the RuleUtilities
        // below exists.
        mEnableCalcs = false;
        mEnableRules = false;
        mEnableTriggers = false;

        ActionBar abar = getSupportActionBar();
        if(abar != null) {
            abar.setDisplayHomeAsUpEnabled(true);
            abar.setTitle(getPageTitle());
        }

        // The view map is replaced and the layout emptied, so every render starts clean.
        mFormFieldViews = new LinkedHashMap<>();
        mFormLayout.removeAllViews();

        CommonForm subform = getEditedPage();
        if (subform != null) {
            for (Section section : subform.getSection()) {
                populateSectionFields(section, -1);
            }

            if (mReferencedFilterFields == null) {
                mReferencedFilterFields = new LinkedHashMap<>();
            }

            // Built over the current views, the page's field and section maps, the trigger list
            // and the rule maps. Methods that run rules depend on this object.
            subformRuleUtility = new RuleUtilities(
                    subform,
                    mFormFieldViews,
                    subform.getFieldMap(),
                    subform.getSectionMap(),
                    mTriggers,
                    mAssociatedRules,
                    subform.getRules(),
                    subform.getVariables(),
                    mVariablesConnectedToFields,
                    mReferencedFilterFields
            );
            mEnableCalcs = true;
            mEnableRules = true;
            mEnableTriggers = true;

            //used to only perform each trigger once and not double trigger.
            mMappingFieldKeysPopulated.clear();
            // A null key runs every lookup in on-load mode, which leaves fields that already have
            // a filtered value as they are.
            performLookups(null);
            //used to only perform each trigger once and not double trigger.
            mMappingFieldKeysPopulated.clear();
            // The initial pipeline runs triggers, form rules, calculations and rules, and then
            // form rules once more so they see the results of the calculations and rules.
            performAllTriggers(mEnableTriggers);
            performFormRules(null);
            performCalculations(null);
            performAllRules();
            performFormRules(null);
            return;
        }
        // When no page exists, a dialog explains the failure, and its OK button closes the screen.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(false);
        dialog.setTitle("Sub Form Error");
        dialog.setMessage("The selected Sub-Form could not be loaded.");
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int arg1) {
                finish();
            }
        });
        if(!this.isFinishing()) {
            dialog.show();
        }
    }

    public void performValidation() {
        ArrayList<ValidationItem> errors = validateForm();
        boolean isValid = errors.size() == 0;
        // With errors, CANCEL lists them and CLOSE finishes the screen anyway. Without errors the
        // screen closes at once.
        if (!isValid) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle("Close Sub Form?");
            builder.setMessage("This subform has validation errors.  If you close it without correcting the errors you will lose all changed data.");
            builder.setNegativeButton("CANCEL", (di, i) -> showValidationErrors(errors));
            builder.setPositiveButton("CLOSE", (di, i) -> finish());
            if (!this.isFinishing()) {
                builder.show();
            }
        } else {
            finish();
        }
    }

    /**
     * Collects validation items for visible fields whose values are invalid. Fields without a view
     * or with a hidden view are skipped.
     */
    protected ArrayList<ValidationItem> validateForm() {
        ArrayList<ValidationItem> errors = new ArrayList<>();
        CommonForm subform = getEditedPage();
        if (subform != null) {
            String prevSubForm = "";
            String prevSection = "";
            for (Section section : subform.getSection()) {
                if (section.getParent() != null) continue; // a copy is walked with its original

                for (Field field : section.getField()) {
                    try {
                        // The first invalid field adds a "page" item. A "section" item is added
                        // whenever the section changes, and then a "field" item follows for each
                        // invalid field. For example, two errors in section A and one in section B
                        // give page, section A, field, field, section B, field.
                        if (mFormFieldViews.get(field.getFieldKey()) != null && mFormFieldViews.get(field.getFieldKey()).getVisibility() == View.VISIBLE) {
                            if (!field.valueIsValid()) {
                                if (prevSubForm != null && !prevSubForm.equalsIgnoreCase(subform.getFieldName())) {
                                    // A page without a field name gets "Subform" plus its mask.
                                    // prevSubForm then becomes null, which prevents any further
                                    // page items.
                                    if (subform.getFieldName() == null) {
                                        errors.add(new ValidationItem("page", field.getFieldKey(), "Subform  " + (subform.getDisplayMask() == null ? "" : subform.getDisplayMask()), 0));
                                        prevSubForm = null;
                                    } else {
                                        errors.add(new ValidationItem("page", field.getFieldKey(), subform.getFieldName() + " " + subform.getDisplayMask(), 0));
                                        prevSubForm = subform.getFieldName();
                                    }
                                }
                                if (prevSection != null && !prevSection.equalsIgnoreCase(section.getSectionKey())) {
                                    errors.add(new ValidationItem("section", field.getFieldKey(), section.getSectionHeader(), 0));
                                    prevSection = section.getSectionKey();
                                }
                                errors.add(new ValidationItem("field", field.getFieldKey(), (field.getValidationErrorText()), 0));
                            }
                        }
                    } catch (Exception ex) {
                        Utilities.logException(ex);
                        Utilities.logError(TAG, String.format("validateForm() : error validating subform field %s, %s", field.getFieldKey(), ex.getMessage()));
                    }
                }

                // Errors in repeating copies are grouped under the original section's header and
                // key, not the copy's.
                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section sec : section.getRepeatingSections()) {
                        for (Field field : sec.getField()) {
                            try {
                                if (mFormFieldViews.get(field.getFieldKey()) != null && mFormFieldViews.get(field.getFieldKey()).getVisibility() == View.VISIBLE) {
                                    if (!field.valueIsValid()) {
                                        if (prevSubForm != null && !prevSubForm.equalsIgnoreCase(subform.getFieldName())) {
                                            errors.add(new ValidationItem("page", field.getFieldKey(), subform.getFieldName() + " " + subform.getDisplayMask(), 0));
                                            prevSubForm = subform.getFieldName();
                                        }
                                        if (prevSection != null && !prevSection.equalsIgnoreCase(section.getSectionKey())) {
                                            errors.add(new ValidationItem("section", field.getFieldKey(), section.getSectionHeader(), 0));
                                            prevSection = section.getSectionKey();
                                        }
                                        errors.add(new ValidationItem("field", field.getFieldKey(), (field.getValidationErrorText()), 0));

                                    }
                                }
                            } catch (Exception ex) {
                                Utilities.logException(ex);
                                Utilities.logError(TAG, String.format("validateForm() : (repeating) error validating subform field %s, %s", field.getFieldKey(), ex.getMessage()));
                            }
                        }
                    }
                }
            }
        }
        return errors;
    }


    private void showRulesDebug(ArrayList<RuleDebugItem> debugItems) {
        // Shows the rule debug items in a list. Tapping an item or DONE only closes the dialog.
        RuleDebugItemAdapter adapter = new RuleDebugItemAdapter(this, android.R.layout.select_dialog_item, debugItems);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Html.fromHtml("<font color='#FF7F27'>Rule Debug Results (last executed)</font>"));
        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setPositiveButton("DONE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alert = builder.create();
        if(!this.isFinishing()) {
            alert.show();
        }
    }

    private void showScriptDebug(final String script, final String scriptName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SubFormActivity.this);
        builder.setTitle(scriptName + " Script");
        builder.setMessage("No Data Available");
        // The default message stays when the script is blank or is the text "null".
        if (!Utilities.stringIsBlank(script) && !"null".equalsIgnoreCase(script)) {
            builder.setMessage(script);
        }

        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton("Copy-to-Clipboard", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Copy the text to the Clipboard
                ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", script);
                clipboard.setPrimaryClip(clip);
            }
        });
        builder.setNeutralButton("Email-Script", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                // setType is called twice, and the later "text/plain" is the type the chooser
                // sees.
                emailIntent.setType("text/html");
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, scriptName + " Script for Subform");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, script);
                emailIntent.setType("text/plain");
                startActivity(Intent.createChooser(emailIntent, "Send Email"));
            }
        });

        if(!this.isFinishing()) {
            builder.show();
        }
    }
    protected void showValidationErrors(ArrayList<ValidationItem> arr) {
        ValidationItemAdapter adapter = new ValidationItemAdapter(this, android.R.layout.select_dialog_item, arr);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setTitle("Validation Errors");
        // Tapping an error scrolls to that field's view and closes the dialog. Page and section
        // items carry a field key too, so they scroll to their first invalid field.
        alert.setSingleChoiceItems(adapter, -1, (dialog, which) -> {
                ValidationItem item = arr.get(which);
                View rv = mFormFieldViews.get(item.fieldKey);
                if (rv != null) {
                    // getTop is measured inside mFormLayout, the scroll view's content, so it
                    // serves as the scroll position.
                    mFormScrollView.scrollTo(0, rv.getTop());
                }
                dialog.dismiss();
            }
        );
        alert.setPositiveButton("OK", (dialog, which) -> {});
        AlertDialog alertDialog = alert.create();
        if (!this.isFinishing()) {
            alertDialog.show();
        }
    }

    public void onBtnDebugClicked(View sender) {
        // With both rule debug items and script text, the user chooses among them. With items
        // only, the items are shown directly. With nothing, a message explains that. With scripts
        // only, a chooser offers the script buttons. This needs subformRuleUtility to be set.
        if (    subformRuleUtility.getRuleDebugItems() != null && subformRuleUtility.getRuleDebugItems().size() > 0
                && (!Utilities.stringIsBlank(debugRuleScript) || debugCalcScript.length() > 0)) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Set Up Debug");
            alert.setMessage("Choose which type of data to debug. Depending on your form, you may only see one choice. Click outside the box to cancel");
            alert.setPositiveButton("Form-Rules", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showRulesDebug(subformRuleUtility.getRuleDebugItems());
                }
            });
            // The calculation button appears only when calculation debug text exists. The rule
            // button below follows the same pattern.
            if(debugCalcScript.length() > 0) {
                alert.setNegativeButton("Calc-Scripts", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showScriptDebug(debugCalcScript.toString(), "Calc");
                    }
                });
            }
            if(!Utilities.stringIsBlank(debugRuleScript)) {
                alert.setNeutralButton("Rule-Scripts", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showScriptDebug(debugRuleScript, "Rule");
                    }
                });
            }

            if (!this.isFinishing()) {
                alert.show();
            }
        } else if (    subformRuleUtility.getRuleDebugItems() != null
                && subformRuleUtility.getRuleDebugItems().size() > 0) {
            // Rules Only
            showRulesDebug(subformRuleUtility.getRuleDebugItems());
        } else if (    Utilities.stringIsBlank(debugRuleScript)
                && debugCalcScript.length() <= 0) {
            // Nothing configured for this Form
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("No Debug Information Available");
            alert.setMessage("This form has no Form Rules, Variables or Scripts.");
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            if (!this.isFinishing()) {
                alert.show();
            }


        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Set Up Debug");
            alert.setMessage("Choose which type of data to debug. Depending on your form, you may only see one choice. Click outside the box to cancel");
            if(debugCalcScript.length() > 0) {
                alert.setNegativeButton("Calc-Scripts", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showScriptDebug(debugCalcScript.toString(), "Calc");
                    }
                });
            }
            if(!Utilities.stringIsBlank(debugRuleScript)) {
                alert.setNeutralButton("Rule-Scripts", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showScriptDebug(debugRuleScript, "Rule");
                    }
                });
            }
            if (!this.isFinishing()) {
                alert.show();
            }
        }
    }

    private void onBtnValidationClicked() {
        // A missing subform field is treated as an invalid state and leads to a logout.
        if(mField == null) {
            Utilities.logError(TAG, "mField is null in btnValidationClicked. Forcing logout.");
            forceInvalidSessionLogout();
            return;
        }

        ArrayList<ValidationItem> arr = validateForm();
        // An empty error list means the page is valid, and a confirmation dialog is shown.
        boolean validForm = arr.size() > 0 ? false : true;
        if(!validForm) {
            showValidationErrors(arr);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle("No Validation Errors");
            builder.setMessage("This form is valid and contains no validation errors.");
            builder.setPositiveButton("OK", (dialog, which) -> {
                    //do nothing
                }
            );
            if(!this.isFinishing()) {
                builder.show();
            }
        }
    }

    /**
     * Build calculation variables for calculation javascript
     */
    public void buildCalcVariables() {
        // Both maps are rebuilt from scratch from the page's current calculated fields.
        mFieldsConnectedToCalculations = fieldsConnectedToCalculations();
        mCalculationsConnectedToFields = calculationsConnectedToFields();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back and goes through validation.
        if(item.getItemId() == android.R.id.home) {
            performValidation();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns one string per search key, in order, so the values line up with the search columns.
     * A missing field, a null value or an error adds "" to keep the position. For example, keys
     * [a, b] with a = "X" and b missing give ["X", ""]. Lists contribute their first element,
     * trimmed, and a DataSource is unwrapped to its value.
     */
    public ArrayList<String> getSearchData(ArrayList<String> searchFields) {
        ArrayList<String> data = new ArrayList<>();
        for(String fieldKey : searchFields) {
            try {
                Field field = getSubFormField(fieldKey);
                if(field != null) {
                    Object value = field.getValue();
                    if(value != null) {
                        if(value instanceof DataSource) {
                            value = ((DataSource)value).getValue();
                        }
                        if(value instanceof String) {
                            String val = (String) value;
                            data.add(val);
                        } else if(value instanceof Integer) {
                            data.add(value.toString());
                        } else if(value instanceof Double) {
                            data.add(value.toString());
                        } else if(value instanceof ArrayList<?>) {
                            ArrayList<?> ds = (ArrayList<?>) value;
                            if(ds.size() > 0) {
                                Object obj = ds.get(0);
                                if(obj instanceof DataSource) {
                                    data.add(((DataSource) obj).getValue().trim());
                                } else if(obj instanceof String) {
                                    data.add(((String)obj).trim());
                                }
                            }
                        }
                    } else {
                        data.add("");
                    }
                } else {
                    Utilities.logError(TAG, "getSearchData() : Search/Lookup data for " + fieldKey + " not found. Field does not exist");
                    data.add("");
                }
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError(TAG, "getSearchData() : Search/Lookup data error for " + fieldKey + " not found. " + ex.getMessage());
                data.add("");
            }
        }
        return data;
    }
    public void executeLookup(LookupField lookup, boolean onLoad) {
        // Remote lookups need a network and show a toast otherwise. Local lookups query the device
        // database.
        if(lookup.isRemote()) {
            if (Utilities.isNetworkAvailable()) {
                executeRemoteLookup(lookup, onLoad);
            } else {
                Toast.makeText(this, "Cannot retrieve Lookup " + lookup.getMappingName() + " when offline or have no connectivity.", Toast.LENGTH_LONG).show();
            }
        } else {
            executeNormalLookup(lookup, onLoad);
        }
    }
    /**
     * Runs a remote lookup only when some mapped field's filtered value differs, ignoring case,
     * from the value used last time. For example, changing "A1" to "a1" does not start a new
     * request. Each changed value is stored as the field's lookup value and as the mapping's
     * value.
     */
    public void executeRemoteLookup(LookupField lookup, boolean onLoad) {
        boolean executeLookup = false;

        if(lookup.getRemoteFieldMappings() != null) {
            for(LookupRemoteFieldData lrfd : lookup.getRemoteFieldMappings()) {
                Field field = getSubFormField(lrfd.getFieldKey());
                if (field != null) {
                    if (!field.getFilteredValue().equalsIgnoreCase(field.getLookupValue())) {
                        executeLookup = true;
                        field.setLookupValue(field.getFilteredValue());
                        lrfd.setValue(field.getFilteredValue());
                    }
                }
            }
        }
        if(executeLookup) {
            try {
                RemoteSubformLookupTask lookupTask = new RemoteSubformLookupTask(SubFormActivity.this, lookup, GlobalState.getInstance().getCurrentAccountId());
                AsyncTask<Void, Void, HashMap<String, String>> task = lookupTask.execute();
                // get() blocks the calling thread until the background request finishes.
                HashMap<String, String> lookupData = task.get();
                if (lookupData != null) {
                    // Results are keyed by field key. Keys that match no field on the page are
                    // ignored.
                    ArrayList<String> keys = new ArrayList<>(lookupData.keySet());
                    for (String fieldKey : keys) {
                        Field field = getSubFormField(fieldKey);
                        if (field != null) {
                            processLookupResult(lookup, field, fieldKey, lookupData.get(fieldKey), onLoad);
                        }
                    }
                }
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logRemote("FormActivity", "executeRemoteLookup() : " + ex.getMessage());
            }
        }
    }

    /**
     * Process the result of a lookup
     */
    private void processLookupResult(LookupField lookup, Field field, String fieldKey, String resultValue, boolean onLoad) {
        // On load, a field the user already filled keeps its value.
        if ((onLoad && !Utilities.stringIsBlank(field.getFilteredValue()))) {
            return; //don't overwrite what the user entered if onLoad.
        }
        // A field already filled by a lookup is left alone when its value text equals the new
        // result, so the same result does not fire its refresh chain twice.
        if (mMappingFieldKeysPopulated.contains(field.getFieldKey())
                && field.getValue() != null && field.getValue().toString().equals(resultValue)) {
            return; // the value is same.
        }
        if (    field.getFieldType().equals(FieldType.LIST_PICKER)
                || field.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER)
                || field.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {
            // convert the resultValue to DataSource
            String filterValue = "";
            if (    field.getFieldFilterKey() != null
                    && !field.getFieldFilterKey().isEmpty()) {
                Field filterField = getSubFormField(field.getFieldFilterKey());
                if (filterField != null) {
                    filterValue = filterField.getFilteredValue();
                }
            }
            // For list pickers, the result text is converted into DataSource items using the
            // filter source's current value, or "" when there is no filter.
            field.setValue(Field.convertListValueToDataSource(field, resultValue, filterValue));
            mMappingFieldKeysPopulated.add(field.getFieldKey()); //used to only perform each trigger once and not double trigger.
            setTimeStampGeoLocation(field);
        } else {
            // resultValue is String
            field.setValue(resultValue);
            mMappingFieldKeysPopulated.add(field.getFieldKey());  //used to only perform each trigger once and not double trigger.
            setTimeStampGeoLocation(field);
        }
        // refresh the UI
        if (mFormFieldViews.get(fieldKey) != null) {
            ((FieldRefreshListener) mFormFieldViews.get(fieldKey)).render(field);
            // Only fields with a view are refreshed, together with the fields they filter.
            performNonLookupRules(fieldKey, field);
        }
        LookupField lookupResultsInAnotherLookup = resultInAnotherLookup(lookup, field.getFieldKey());
        // Chains lookups. When this field is a search key of another lookup, lookups are rerun for
        // it. For example, if lookup A fills "city" and lookup B searches on "city", then B runs
        // next.
        if(lookupResultsInAnotherLookup != null) {
            performLookups(field.getFieldKey());
        }
    }

    /**
     * Returns the first lookup, other than the given one by identity, whose mappings include the
     * key, or null.
     */
    private LookupField resultInAnotherLookup(LookupField lookup, String fieldKeyToCheck) {
        ArrayList<LookupField> lookups = getLookups();
        if (fieldKeyToCheck != null && lookups != null && lookups.size() > 0) {
            for (LookupField look : lookups) {
                if (look != lookup && LookupField.isFieldInLookup(look, fieldKeyToCheck)) {
                    return look;
                }
            }
        }
        return null;
    }


    public void executeNormalLookup(LookupField lookup, boolean onLoad) {
        if(lookup != null) {
            ArrayList<LookupFieldData> searchMappings = lookup.getSearchMappings();
            ArrayList<LookupFieldData> displayMappings = lookup.getDisplayMappings();
            // Runs only when both the search mappings and the display mappings are non-empty.
            if(searchMappings != null && searchMappings.size() > 0 && displayMappings != null && displayMappings.size() > 0) {
                // The display mappings' field keys are the target fields, and their column names
                // are the columns read back. The search mappings work the same way for the query.
                ArrayList<String> responseKeys = getFields(displayMappings);
                ArrayList<String> searchKeys = getFields(searchMappings);
                ArrayList<String> responseValues = getColumns(displayMappings);
                ArrayList<String> searchValues = getColumns(searchMappings);
                ArrayList<String> searchData = getSearchData(searchKeys);
                if(searchData != null && searchData.size() > 0) {
                    DBAdapter db =  new DBAdapter(this);
                    // Queries the stored lookup list by the search columns and values and returns
                    // results keyed by target field key.
                    HashMap<String, String> lookupResults = db.getLookupData(lookup.getLookupListId(), searchValues, responseValues, searchData,  responseKeys);
                    if (lookupResults != null && lookupResults.size() > 0) {
                        for (String key : responseKeys) {
                            Field field = getSubFormField(key);
                            if (field != null) {
                                // lookupsExecuted is set only when the query found rows and a
                                // target field exists.
                                lookupsExecuted = true;
                                processLookupResult(lookup, field, key, lookupResults.get(key), onLoad);
                            }
                        }
                    } else {
                        // With an empty result map, every target field is processed with null,
                        // which clears it. A null result map changes nothing.
                        for (String key : responseKeys) {
                            Field field = getSubFormField(key);
                            if (field != null && lookupResults != null) {
                                processLookupResult(lookup, field, key, lookupResults.get(key), onLoad);
                            }
                        }
                    }
                } else {
                    // This branch runs when getSearchData returned no values, and it writes ""
                    // into every target field.
                    for (String key : responseKeys) {
                        Field field = getSubFormField(key);
                        if (field != null) {
                            processLookupResult(lookup, field, key, "", onLoad);
                        }
                    }
                }
            }
        }
    }
    /**
     * Search keys that belong to the section are given the copy's appended suffix, so each copy
     * searches on its own fields. Other keys are kept as they are.
     */
    public ArrayList<String> getRepeatingSectionFields(ArrayList<LookupFieldData> searchMappings, Section section) {
        ArrayList<String> fields = new ArrayList<>();

        for(LookupFieldData fd : searchMappings) {
            if(section.fieldInSection(fd.getFieldKey())) {
                fields.add(fd.getFieldKey() + section.getAppended());
            } else {
                fields.add(fd.getFieldKey());
            }
        }
        return fields;
    }
    public void executeLookupRepeatingSection(LookupField lookup, Section section, boolean onLoad) {
        // This is the repeating-section counterpart of executeLookup, with the same network check.
        if(lookup.isRemote()) {
            if (Utilities.isNetworkAvailable()) {
                executeRemoteLookupRepeatingSection(lookup, section, onLoad);
            } else {
                Toast.makeText(this, "Cannot retrieve Remote Lookup " + lookup.getMappingName() + " when offline or have no connectivity.", Toast.LENGTH_LONG).show();
            }
        } else {
            executeNormalLookupRepeatingSection(lookup, section, onLoad);
        }
    }
    public void executeRemoteLookupRepeatingSection(LookupField lookup, Section section, boolean onLoad) {
        boolean executeLookup = false;

        if(lookup.getRemoteFieldMappings() != null) {
            for(LookupRemoteFieldData lrfd : lookup.getRemoteFieldMappings()) {
                // Each remote mapping is checked against the copy's own field when the key belongs
                // to the section.
                String field_name = getRepeatingSectionField(lrfd.getFieldKey(), section);
                if(!Utilities.stringIsBlank(field_name)) {
                    Field field = getSubFormField(field_name);
                    if (field != null) {
                        if (!field.getFilteredValue().equalsIgnoreCase(field.getLookupValue())) {
                            executeLookup = true;
                            field.setLookupValue(field.getFilteredValue());
                            lrfd.setValue(field.getFilteredValue());
                        }
                    }
                }
            }
        }
        if(executeLookup) {
            try {
                RemoteSubformLookupTask lookupTask = new RemoteSubformLookupTask(SubFormActivity.this, lookup, GlobalState.getInstance().getCurrentAccountId());
                AsyncTask<Void, Void, HashMap<String, String>> task = lookupTask.execute();
                HashMap<String, String> lookupData = task.get();
                if (lookupData != null) {
                    ArrayList<String> keys = new ArrayList<>(lookupData.keySet());
                    for (String key : keys) {
                        // Every result key gets the section's suffix, without checking whether the
                        // key belongs to the section.
                        Field field = getSubFormField(key + section.getAppended());
                        if (field != null) {
                            processLookupResult(lookup, field, key + section.getAppended(), lookupData.get(key), onLoad);
                        }
                    }
                }
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logRemote("FormActivity", "executeRemoteLookup() : " + ex.getMessage());
            }
        }
    }

    public String getRepeatingSectionField(String fieldKey, Section section) {
        // The result is blank only when the given key is blank.
        String field = fieldKey;
        if(section.fieldInSection(fieldKey)) {
            field = fieldKey + section.getAppended();
        }
        return field;
    }

    public void executeNormalLookupRepeatingSection(LookupField lookup, Section section, boolean onLoad) {
        if(lookup != null) {
            ArrayList<LookupFieldData> searchMappings = lookup.getSearchMappings();
            ArrayList<LookupFieldData> displayMappings = lookup.getDisplayMappings();
            if(searchMappings != null && searchMappings.size() > 0 && displayMappings != null && displayMappings.size() > 0) {
                ArrayList<String> responseKeys = getFields(displayMappings);
                ArrayList<String> searchKeys = getRepeatingSectionFields(searchMappings, section);
                ArrayList<String> responseValues = getColumns(displayMappings);
                ArrayList<String> searchValues = getColumns(searchMappings);
                ArrayList<String> searchData = getSearchData(searchKeys);
                if(searchData != null && searchData.size() > 0) {
                    // Here the flag is set as soon as there is search data, before the query,
                    // unlike the non-repeating path.
                    lookupsExecuted = true;
                    DBAdapter db =  new DBAdapter(this);
                    HashMap<String, String> lookupResults = db.getLookupData(lookup.getLookupListId(), searchValues, responseValues, searchData, responseKeys);
                    if (lookupResults != null && lookupResults.size() > 0) {
                        for (String key : responseKeys) {
                            // A result key is suffixed only when the field belongs to the section.
                            // Otherwise the plain key is used.
                            String fieldKey = key;
                            fieldKey += section.getAppended();
                            if(!section.fieldInSection(key)) {
                                fieldKey = key;
                            }
                            Field field = getSubFormField(fieldKey);
                            if (field != null) {
                                processLookupResult(lookup, field, fieldKey, lookupResults.get(key), onLoad);
                            }
                        }
                    } else {
                        resetLookupFieldsRepeatingSection(responseKeys, section);
                    }
                } else {
                    resetLookupFieldsRepeatingSection(responseKeys, section);
                }
            }
        }
    }
    /**
     * Clear out lookup dependent fields since lookup results are empty
     */
    private void resetLookupFieldsRepeatingSection(ArrayList<String> fields, Section section) {
        // Every key gets the suffix, so fields outside the section are not found and stay
        // unchanged. List pickers are cleared to null, and other fields to "".
        for(String fieldKey : fields) {
            String appendedKey = fieldKey + section.getAppended();
            Field field = getSubFormField(appendedKey);
            if (field != null) {
                FieldType fieldType = field.getFieldType();
                if (    fieldType.equals(FieldType.LIST_PICKER)
                        || fieldType.equals(FieldType.GLOBAL_LIST_PICKER)
                        || fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
                    field.setValue(null);
                } else {
                    field.setValue("");
                }
                if (mFormFieldViews.get(appendedKey) != null) {
                    ((FieldRefreshListener) mFormFieldViews.get(appendedKey)).render(field);
                    performNonLookupRules(appendedKey, field);
                }
            }
        }
    }

    public void performNonLookupRules(String fieldKey, Field field) {
        // Re-renders the fields filtered by this field with its filtered value, without clearing
        // them. Nothing happens while the field has no value.
        if (field != null){
            ArrayList<Field> filterFields = getReferencedFilterFields(field.getFieldKey());
            if (filterFields != null) {
                for (Field filterField : filterFields) {
                    View rview = mFormFieldViews.get(filterField.getFieldKey());
                    if (field.getValue() != null && rview != null) {
                        ((FieldRefreshFilterListener) rview).render(filterField, field.getFilteredValue());
                    }
                }
            }
        }
    }

    public void performLookups(String fieldKeyChanged) {
        // Reset here so that only lookups run in this call can trigger the rerun below.
        lookupsExecuted = false;
        ArrayList<LookupField> lookups = getLookups();
        // With a key, only the lookups that include it run, and not in on-load mode. A key inside
        // a repeatable section uses that section's copy-aware variant.
        if(fieldKeyChanged != null && lookups != null && lookups.size() > 0) {
            for(LookupField look : lookups) {
                if(LookupField.isFieldInLookup(look, fieldKeyChanged)) {
                    Section section = getFieldSection(fieldKeyChanged);
                    if(section != null && section.isRepeatable()) {
                        executeLookupRepeatingSection(look, section, false);
                    } else {
                        executeLookup(look, false);
                    }
                }
            }
        } else if(lookups != null && fieldKeyChanged == null) {
            for(LookupField look : lookups) {
                Section section;
                if(look.isRemote()) {
                    section = anyRemoteRepeatingSection(look.getRemoteFieldMappings());
                } else {
                    section = anyRepeatingSection(look.getSearchMappings());
                }
                if (section != null && section.isRepeatable()) {
                    executeLookupRepeatingSection(look, section, true);
                    if ((section.getRepeatingSections() != null) && (section.getRepeatingSections().size() > 0)) {
                        for (Section sec : section.getRepeatingSections()) {
                            executeLookupRepeatingSection(look, sec, true);
                        }
                    }
                } else {
                    executeLookup(look, true);
                }
            }
        }
        // When a local lookup wrote results, calculations, rules, triggers and form rules are
        // rerun so they see the filled fields. The remote paths do not set the flag.
        if(lookupsExecuted) {
            performCalculations(null);
            performAllRules();
            performAllTriggers(mEnableTriggers);
            performFormRules(null);
        }
    }




    /**
     * Returns the field keys in mapping order, kept in step with getColumns.
     */
    public ArrayList<String> getFields(ArrayList<LookupFieldData> data) {
        ArrayList<String> fields = new ArrayList<>();
        for(LookupFieldData fd : data) {
            fields.add(fd.getFieldKey());
        }
        return fields;
    }

    /**
     * Returns the column names in mapping order, lined up with getFields for the same mappings.
     */
    public ArrayList<String> getColumns(ArrayList<LookupFieldData> data) {
        ArrayList<String> columns = new ArrayList<>();
        for(LookupFieldData fd : data) {
            columns.add(fd.getColumnName());
        }
        return columns;
    }
    /**
     * Builds the reverse rule map: each referenced field key points to the rule fields that read
     * it. For example, rules on X and Y that both reference A give {A: [X, Y]}. Rule fields and
     * referenced fields are marked as used in a rule, and duplicates are removed.
     */
    public LinkedHashMap<String, ArrayList<String>> fieldsConnectedToRules() {
        LinkedHashMap<String, ArrayList<String>> fieldsConnectedToRules = new LinkedHashMap<>();

        // get list of fields with rules rather than looping through all fields.
        ArrayList<Field> ruleFields = getRuleFieldsAll();
        for (Field field : ruleFields) {
            field.setUsedInRule(true);
            ArrayList<String> fields = Form.getFieldsConnectedToRule(field);
            for(String fk : fields) {
                Field f = getSubFormField(fk);
                if (f != null) {
                    f.setUsedInRule(true);
                }
                if(!fieldsConnectedToRules.containsKey(fk)) {
                    ArrayList<String> ruleFieldKeys = new ArrayList<>();
                    ruleFieldKeys.add(field.getFieldKey());
                    fieldsConnectedToRules.put(fk, ruleFieldKeys);
                } else {
                    fieldsConnectedToRules.get(fk).add(field.getFieldKey());
                }
            }
        }

        // remove duplicates, if any
        for(String key : fieldsConnectedToRules.keySet()) {
            Utilities.removeDuplicates(fieldsConnectedToRules.get(key));
        }
        return fieldsConnectedToRules;
    }

    /**
     * Maps each rule field to the keys its script references, including rule fields that reference
     * nothing (an empty list). It marks them as used in a rule, like the reverse map.
     */
    public LinkedHashMap<String, ArrayList<String>> rulesConnectedToFields() {
        LinkedHashMap<String, ArrayList<String>> rulesConnectedToFields = new LinkedHashMap<>();

        // get list of fields with rules rather than looping through all fields.
        ArrayList<Field> ruleFields = getRuleFieldsAll();
        for (Field field : ruleFields) {
            field.setUsedInRule(true);
            ArrayList<String> fields = Form.getFieldsConnectedToRule(field);
            for(String fk : fields) {
                Field f = getSubFormField(fk);
                if (f != null) {
                    f.setUsedInRule(true);
                }
            }
            rulesConnectedToFields.put(field.getFieldKey(), fields);
        }

        // remove duplicates, if any
        for(String key : rulesConnectedToFields.keySet()) {
            Utilities.removeDuplicates(rulesConnectedToFields.get(key));
        }
        return rulesConnectedToFields;
    }


    /**
     * Builds the reverse calculation map: a referenced field key points to the calculated fields
     * that read it, with duplicates removed. Calculated and referenced fields are marked as used
     * in a calculation.
     */
    public LinkedHashMap<String, ArrayList<String>> fieldsConnectedToCalculations() {
        LinkedHashMap<String, ArrayList<String>> fieldsConnectedToCalculations = new LinkedHashMap<>();

        ArrayList<Field> calcFields = getCalcFields();
        for (Field field : calcFields) {
            field.setUsedInCalc(true);
            ArrayList<String> calculatedFields = Form.getFieldsConnectedToCalculatedField(field);
            for (String fk : calculatedFields) {
                Field f = getSubFormField(fk);
                if (f != null) {
                    f.setUsedInCalc(true);
                }
                if(!fieldsConnectedToCalculations.containsKey(fk)) {
                    ArrayList<String> calculationFieldKeys = new ArrayList<>();
                    calculationFieldKeys.add(field.getFieldKey());
                    fieldsConnectedToCalculations.put(fk, calculationFieldKeys);
                } else {
                    fieldsConnectedToCalculations.get(fk).add(field.getFieldKey());
                }
            }
        }

        for(String key : fieldsConnectedToCalculations.keySet()) {
            Utilities.removeDuplicates(fieldsConnectedToCalculations.get(key));
        }

        return fieldsConnectedToCalculations;
    }

    /**
     * Collects the fields with a non-blank formula, taking each top-level section's fields before
     * its copies' fields. performCalculations evaluates them in this order.
     */
    private ArrayList<Field> getCalcFields() {
        ArrayList<Field> calcFields = new ArrayList<>();

        CommonForm subform = getEditedPage();
        if (subform != null) {
            for (Section section : subform.getSection()) {
                if (section.getParent() != null) continue; // a copy is walked with its original
                for (Field field : section.getField()) {
                    if (!Utilities.stringIsBlank(field.getCalculationFormula())) {
                        calcFields.add(field);
                    }
                }
                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section sec : section.getRepeatingSections()) {
                        for (Field field : sec.getField()) {
                            if (!Utilities.stringIsBlank(field.getCalculationFormula())) {
                                calcFields.add(field);
                            }
                        }
                    }
                }
            }
        }

        return calcFields;
    }

    // get fields with rules only.
    public ArrayList<Field> getRuleFieldsForm() {
        ArrayList<Field> ruleFields = new ArrayList<>();

        CommonForm subform = getEditedPage();
        if (subform != null) {
            for (Section section : subform.getSection()) {
                if (section.getParent() != null) continue; // a copy is walked with its original
                for (Field field : section.getField()) {
                    if (!Utilities.stringIsBlank(field.getRuleScript())) {
                        ruleFields.add(field);
                    }
                }
                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section sec : section.getRepeatingSections()) {
                        for (Field field : sec.getField()) {
                            if (!Utilities.stringIsBlank(field.getRuleScript())) {
                                ruleFields.add(field);
                            }
                        }
                    }
                }
            }
        }
        return ruleFields;
    }
    /**
     * Walks the page like getRuleFieldsForm and also marks each rule field as used in a rule.
     */
    private ArrayList<Field> getRuleFieldsAll() {
        ArrayList<Field> ruleFields = new ArrayList<>();

        CommonForm subform = getEditedPage();
        if (subform != null) {
            for (Section section : subform.getSection()) {
                if (section.getParent() != null) continue; // a copy is walked with its original
                for (Field field : section.getField()) {
                    if (!Utilities.stringIsBlank(field.getRuleScript())) {
                        ruleFields.add(field);
                        field.setUsedInRule(true);
                    }
                }
                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section sec : section.getRepeatingSections()) {
                        for (Field field : sec.getField()) {
                            if (!Utilities.stringIsBlank(field.getRuleScript())) {
                                ruleFields.add(field);
                                field.setUsedInRule(true);
                            }
                        }
                    }
                }
            }
        }
        return ruleFields;
    }
    /**
     * Maps each calculated field to the keys its formula references. The lists are kept as
     * returned, without removing duplicates.
     */
    public LinkedHashMap<String, ArrayList<String>> calculationsConnectedToFields() {
        LinkedHashMap<String, ArrayList<String>> calculationsConnectedToFields = new LinkedHashMap<>();
        ArrayList<Field> calcFields = getCalcFields();
        for (Field field : calcFields) {
            field.setUsedInCalc(true);
            ArrayList<String> fields = Form.getFieldsConnectedToCalculatedField(field);
            for (String fk : fields) {
                Field f = getSubFormField(fk);
                if (f != null) {
                    f.setUsedInCalc(true);
                }
            }
            calculationsConnectedToFields.put(field.getFieldKey(), fields);
        }
        return calculationsConnectedToFields;
    }

    /**
     * Rebuilds the maps and the rule script when the section has any rule or calculation field, or
     * when a rule references the section's parent section key, for example a rule reading section
     * sums.
     */
    public void rebuildScripts(Section section) {
        boolean needsRuleRebuild = false;

        for (Field field : section.getField()) {
            if (!Utilities.stringIsBlank(field.getRuleScript()) || !Utilities.stringIsBlank(field.getCalculationFormula())) {
                needsRuleRebuild = true;
                break;
            }
        }
        // Needs mFieldsConnectedToRules, which buildRuleScripts fills during onCreate.
        if(!needsRuleRebuild && mFieldsConnectedToRules.containsKey(section.getParentSectionKey())) {
            needsRuleRebuild = true;
        }
        if(needsRuleRebuild) {
            buildCalcVariables();
            buildRuleScripts(true);
        }
    }

    @Override
    public void addSection(final String sectionKey, final Object sectionObj) {
        // A new copy without a key gets one made from its header, in the same way as
        // populateSectionFields.
        Section newSection = (Section)sectionObj;
        if(Utilities.stringIsBlank(newSection.getSectionKey())) {
            newSection.setSectionKey(newSection.getSectionHeader().replace(" ", "_").toLowerCase());
        }

        CommonForm subform = getEditedPage();
        if (subform != null) {
            int idx = 0;
            // The new section model is inserted directly after the section whose key matches.
            for (Section section1 : subform.getSection()) {
                if (section1.getSectionKey().equals(sectionKey)) {
                    subform.getSection().add(idx + 1, newSection);
                    break;
                }
                idx++;
            }
        }

        // The new views go after the matching section's header plus as many field views as the new
        // copy has. For example, a header at child 4 and a copy with 3 visual fields place the new
        // header at 8.
        int index = mFormLayout.indexOfChild(mFormFieldViews.get(sectionKey));
        // render section
        FormSection fs = populateSectionFields(newSection, index + (newSection.getVisualFields().size() + 1));

        LibraryUtils.scrollToView(mFormScrollView, fs);

        rebuildScripts(newSection);
        // The trigger list is recreated, so a new RuleUtilities is needed to see it and the new
        // views.
        setupTriggers();

        if (mReferencedFilterFields == null) {
            mReferencedFilterFields = new LinkedHashMap<>();
        }
        subformRuleUtility = new RuleUtilities(
                subform,
                mFormFieldViews,
                subform.getFieldMap(),
                subform.getSectionMap(),
                mTriggers,
                mAssociatedRules,
                subform.getRules(),
                subform.getVariables(),
                mVariablesConnectedToFields,
                mReferencedFilterFields
        );

        // Scripts run, the rule script is rebuilt with dynamic maps, calculations run again, and
        // then on-load lookups and form rules run for the new copy.
        performAllTriggers(mEnableTriggers);
        performCalculations(null);
        performAllRules();
        buildRuleScripts(true);
        performCalculations(null);
        performLookups(null); // this is trying to run lookup for new added repeated field.
        performFormRules(null);
    }

    @Override
    public void removeSection(final String sectionKey, final Object sectionObj) {
        Section section = (Section)sectionObj;
        // Only the header and the section's direct field views are removed from the layout and
        // from the map.
        mFormLayout.removeView(mFormFieldViews.get(sectionKey));
        for(Field field : section.getField()) {
            mFormLayout.removeView(mFormFieldViews.get(field.getFieldKey()));
        }

        mFormFieldViews.remove(sectionKey);
        for(Field field : section.getField()) {
            mFormFieldViews.remove(field.getFieldKey());
        }

        CommonForm subform = getEditedPage();
        if (subform != null) {
            int idx = 0;
            for (Section section1 : subform.getSection()) {
                if (section1.getSectionKey().equals(sectionKey)) {
                    // Only the first section model with a matching key is removed.
                    subform.getSection().remove(idx);
                    break;
                }
                idx++;
            }
        }

        // The remaining copies of the same parent re-render with null.
        if(section.getParent() != null && section.getParent().getRepeatingSections() != null) {
            for(Section sec : section.getParent().getRepeatingSections()) {
                View rview = mFormFieldViews.get(sec.getSectionKey());
                if(rview != null) {
                    ((FieldRefreshListener)rview).render(null);
                }
            }
        }

        rebuildScripts(section);
        // As in addSection, the trigger list and RuleUtilities are rebuilt before the scripts run
        // again.
        setupTriggers();

        if (mReferencedFilterFields == null) {
            mReferencedFilterFields = new LinkedHashMap<>();
        }
        subformRuleUtility = new RuleUtilities(
                subform,
                mFormFieldViews,
                subform.getFieldMap(),
                subform.getSectionMap(),
                mTriggers,
                mAssociatedRules,
                subform.getRules(),
                subform.getVariables(),
                mVariablesConnectedToFields,
                mReferencedFilterFields
        );

        performAllTriggers(mEnableTriggers);

        // When removing a section, re-run all calculations using Javascript
        performCalculations(null);
        performAllRules();
        buildRuleScripts(true);
        performCalculations(null);
        // and perform lookups on all fields
        performLookups(null);
        performFormRules(null);
    }

    @Override
    public boolean namesUnique(final Object sectionObj) {
        // Ensure all fields within the object are unique.
        Section section = (Section)sectionObj;
        if(section != null) {
            for (Field field : section.getField()) {
                boolean exists = getSubFormFieldExists(field.getFieldKey() + "_" + section.getSectionCounter());
                if (exists) {
                    return false;
                }
            }
        }
        return true;
    }

    private void performAllTriggers(boolean ignoreEnabled) {
        // Needs subformRuleUtility, which exists only after renderFields has found a page.
        subformRuleUtility.performAllTriggers(ignoreEnabled);
    }
    /**
     * Builds a new list of the fields that have triggers, with originals first and then their
     * copies. Copies are reached only through their original's repeating list.
     */
    private void setupTriggers() {
        mTriggers = new ArrayList<>();
        CommonForm subform = getEditedPage();
        if (subform != null) {
            for (Section section : subform.getSection()) {
                if (section.getParent() != null) continue; // a copy is walked with its original

                for (Field field : section.getField()) {
                    if (field.hasTriggers()) {
                        mTriggers.add(field);
                    }
                }
                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section sec : section.getRepeatingSections()) {
                        for (Field field : sec.getField()) {
                            if (field.hasTriggers()) {
                                mTriggers.add(field);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks every field used as a filter source, in copies and in top-level sections, as used in a
     * rule. Filter keys on variables are skipped, including the "UserVariable" filter key of the
     * injected user field. Errors are logged and end the walk.
     */
    public void markFieldFilters() {
        try {
            CommonForm subform = getEditedPage();
            for (Section section : subform.getSection()) {
                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section sec : section.getRepeatingSections()) {
                        for (Field field : sec.getField()) {
                            if (!Utilities.stringIsBlank(field.getFieldFilterKey()) && !field.getFieldType().equals(FieldType.VARIABLE)) {
                                Field f = getSubFormField(field.getFieldFilterKey());
                                if (f != null) {
                                    f.setUsedInRule(true);
                                }
                            }
                        }
                    }
                }
                if(section.getField() != null) {
                    for(Field field : section.getField()) {
                        if (!Utilities.stringIsBlank(field.getFieldFilterKey()) && !field.getFieldType().equals(FieldType.VARIABLE)) {
                            Field f = getSubFormField(field.getFieldFilterKey());
                            if(f != null) {
                                f.setUsedInRule(true);
                            }
                        }
                    }
                }
            }
        } catch(Exception ex) {
            Utilities.logException(ex);
            Utilities.logError(TAG, "markFieldFilters - Error building scripts for Form in SubFormActivity");
        }

    }


    private void forceInvalidSessionLogout() {
        // Logs the identifiers kept from the saved state, since GlobalState may already be empty.
        Utilities.logError(TAG, "forceInvalidSessionLogout. loggingUserId: " + loggingUserId + "; loggingAccountId: " + loggingAccountId + "; loggingUserName: " + loggingUserName);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed without OK. OK opens StartActivity with type "logout" and
        // closes this screen.
        alert.setCancelable(false);
        alert.setTitle("Session/State");
        alert.setMessage("Your session has timed out or the application is in an invalid state. Please login again to continue working on your forms.\n\nIf this issue continues unexpectedly and your username is not being used on multiple devices at the same time, please contact support.\nRef: SFA");
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Go to StartActivity, log out, and have user recover
                Intent newIntent = new Intent();
                newIntent.putExtra("type","logout");
                newIntent.setClass(SubFormActivity.this, StartActivity.class);
                startActivity(newIntent);
                finish();
            }
        });

        if(!this.isFinishing()) {
            alert.show();
        }
    }
}
