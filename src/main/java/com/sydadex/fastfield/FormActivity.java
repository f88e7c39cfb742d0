/*
 * Edits the whole form in GlobalState.currentForm by filling in SubFormActivity's hooks: edited
 * page, title, lookups, subform picker views, page headings and a bottom menu of validate, save,
 * submit and summary. Deep-link values are written into the form before the base onCreate builds
 * the views. Submit validates, then SubmitFormTask sends media and data on a background thread or
 * queues the form for sync. formDone then opens a fresh kiosk instance or closes with RESULT_OK.
 * mFormDone makes saveSubFormValues skip the draft once the form was submitted, queued or dropped
 * in kiosk mode.
 */
package com.sydadex.fastfield;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.data.ValidationItem;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.CommonForm;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.LookupField;
import com.sydadex.fastfield.fieldmodels.Page;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fields.FieldRefreshListener;
import com.sydadex.fastfield.fields.FieldRuleListener;
import com.sydadex.fastfield.fields.FormSection;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.utility.Boast;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The form editor: all pages of GlobalState.currentForm on one screen. It is SubFormActivity with
 * the whole form as the edited page, subform picker views, and save, submit and summary.
 */
public class FormActivity extends SubFormActivity {
    private static final String TAG = "FormActivity";

    // Set once the form is submitted or queued, so onPause no longer saves it as a draft.
    private boolean mFormDone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the field views the base class builds already show the
        // deep-link values.
        applyDeepLinkFields();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected CommonForm getEditedPage() {
        return GlobalState.getInstance().currentForm;
    }

    // Fields of the form itself have no parent subform field.
    @Override
    protected String parentKey() {
        return null;
    }

    @Override
    protected String getPageTitle() {
        return GlobalState.getInstance().currentForm.getFormName();
    }

    @Override
    protected ArrayList<LookupField> getLookups() {
        return GlobalState.getInstance().currentForm.getLookupMappings();
    }

    @Override
    protected View createOtherFieldView(Field field) {
        // Only SUB_FORM_PICKER fields get a view here; for every other type null is returned.
        return field.getFieldType() == FieldType.SUB_FORM_PICKER ? new SubFormPicker(this, field) : null;
    }

    /**
     * A page's name heads its first section.
     */
    @Override
    protected FormSection populateSectionFields(Section section, int index) {
        // Headings are added only when index is -1; a page matches only when this exact section
        // object is its first section, since == compares identity.
        if (index == -1) {
            for (Page page : GlobalState.getInstance().currentForm.getPage()) {
                if (!page.getSection().isEmpty() && page.getSection().get(0) == section && !Utilities.stringIsBlank(page.getPageName())) {
                    TextView title = new TextView(this);
                    title.setText(page.getPageName());
                    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    title.setTypeface(null, Typeface.BOLD);
                    title.setPadding(16, 32, 16, 8);
                    // Added to mFormLayout just before the base class adds the section's fields,
                    // so the heading sits above them.
                    mFormLayout.addView(title);
                }
            }
        }
        return super.populateSectionFields(section, index);
    }

    @Override
    protected void setupNavMenu() {
        // The add-instance button belongs to the subform screen and is hidden here.
        findViewById(R.id.fab_sub_form_add_instance).setVisibility(View.GONE);
        BottomNavigationView nav = findViewById(R.id.activity_sub_form_bottom_navigation);
        // The base menu is cleared before the form menu is inflated, so only the form items
        // remain.
        nav.getMenu().clear();
        nav.inflateMenu(R.menu.menu_form_navigation);
        // A null tint keeps each icon's own colours.
        nav.setItemIconTintList(null);
        // a kiosk form is never kept as a draft
        nav.getMenu().findItem(R.id.menu_form_item_save).setVisible(!GlobalState.getInstance().isKioskMode());
        nav.setOnNavigationItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.menu_form_item_validate) {
                validate();
            } else if (id == R.id.menu_form_item_save) {
                // onPause saves the draft
                Boast.makeText(this, "Form Saved", Toast.LENGTH_SHORT).show();
                closeForm(false);
            } else if (id == R.id.menu_form_item_submit) {
                submitForm();
            } else if (id == R.id.menu_form_item_summary) {
                startActivity(new Intent(this, SummaryActivity.class));
            }
            // Returning true for every item shows the tapped item as selected.
            return true;
        });
    }

    /**
     * The errors of SubFormActivity, with a "page" row before the first error of each page.
     */
    @Override
    protected ArrayList<ValidationItem> validateForm() {
        ArrayList<ValidationItem> errors = new ArrayList<>();
        ArrayList<Page> pages = GlobalState.getInstance().currentForm.getPage();
        int prevPage = -1;
        // Base errors are walked in order; any "page" rows they hold are dropped and rebuilt from
        // this form's pages.
        for (ValidationItem item : super.validateForm()) {
            if ("page".equals(item.type)) continue;
            int pageIndex = pageIndexOf(pages, item.fieldKey);
            // A heading is added whenever the page changes: errors on pages 0, 0 and 2 give page
            // 0, error, error, page 2, error.
            if (pageIndex != prevPage) {
                errors.add(new ValidationItem("page", item.fieldKey, pages.get(pageIndex).getPageName(), pageIndex));
                prevPage = pageIndex;
            }
            // Each error records the page its field belongs to.
            item.pageIndex = pageIndex;
            errors.add(item);
        }
        return errors;
    }

    private static int pageIndexOf(ArrayList<Page> pages, String fieldKey) {
        for (int i = 0; i < pages.size(); i++) {
            for (Section section : pages.get(i).getSection()) {
                if (section.fieldInSection(fieldKey)) return i;
            }
        }
        // A key found in no section is counted as the first page.
        return 0;
    }

    private void validate() {
        ArrayList<ValidationItem> errors = validateForm();
        if (errors.size() > 0) {
            showValidationErrors(errors);
        } else {
            Boast.makeText(this, "This form is valid and contains no validation errors.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Back and Up leave the form; a draft is kept as In-Progress by onPause. A kiosk form is
     * dropped and kiosk mode ends.
     */
    @Override
    public void performValidation() {
        // In kiosk mode mFormDone becomes true, so no draft is saved; otherwise it stays false and
        // the draft is kept.
        mFormDone = GlobalState.getInstance().isKioskMode();
        closeForm(false);
    }

    @Override
    protected void saveSubFormValues() throws JSONException {
        // Once the form is done, no draft is written.
        if (!mFormDone) {
            super.saveSubFormValues();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The null check covers a result arriving before the field views exist.
        if (requestCode == Constants.FIELD_SUBFORMPICKER_REQUEST_CODE && mFormFieldViews != null) {
            // the subform screens edit the pages in place; show the new item counts
            for (View view : mFormFieldViews.values()) {
                if (view instanceof SubFormPicker) {
                    ((SubFormPicker) view).render(null);
                }
            }
        }
    }

    private void closeForm(boolean doAppReviewCheck) {
        // Kiosk mode ends on every close path.
        GlobalState.getInstance().setKioskMode(false);
        Intent result = new Intent();
        // True only when formDone closes after a successful submit; save and back pass false.
        result.putExtra(Constants.DO_APP_REVIEW_CHECK, doAppReviewCheck);
        setResult(RESULT_OK, result);
        finish();
    }

    private void submitForm() {
        ArrayList<ValidationItem> errors = validateForm();
        if (errors.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle("Form Not Submitted");
            builder.setMessage("This form has validation errors. Correct them before submitting.");
            builder.setPositiveButton("OK", (dialog, which) -> showValidationErrors(errors));
            // The dialog is skipped when the activity is already finishing.
            if (!isFinishing()) {
                builder.show();
            }
            return;
        }
        // Set before the task starts so a pause during the upload does not save a draft.
        mFormDone = true;
        // Online only when the user does not work offline and a network is available.
        boolean online = !GlobalState.getInstance().isWorkOffline() && Utilities.isNetworkAvailable();
        new SubmitFormTask(this, online).execute();
    }

    /**
     * After a submit or queueing: in kiosk mode a new instance of the kiosk form opens (each
     * submission is its own instance), otherwise the form closes.
     */
    private void formDone(boolean submitted) {
        if (GlobalState.getInstance().isKioskMode()) {
            // If the kiosk form is not in the library, the code falls through and closes the form.
            Form form = new LibraryUtils(this).retrieveLibraryForm(GlobalState.getInstance().getKioskFormId());
            if (form != null) {
                // The new instance gets a fresh creation time in the device's default zone.
                form.setCreationTimeStamp(new DateTime().withZone(DateTimeZone.getDefault()).toString());
                LibraryUtils.startFormInstance(form, this);
                Intent intent = new Intent(this, FormActivity.class);
                // FORWARD_RESULT passes the new screen's result to this screen's caller, since
                // this one finishes.
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
                finish();
                return;
            }
        }
        closeForm(submitted);
    }

    /**
     * Values a deep link gave for the form's fields.
     */
    private void applyDeepLinkFields() {
        GlobalState gs = GlobalState.getInstance();
        HashMap<String, String> values = gs.getDeepLinkOpenFormFields();
        // Returns before clearing, so the values stay in GlobalState when no form is open.
        if (values == null || gs.currentForm == null) return;
        for (String key : values.keySet()) {
            Field field = gs.currentForm.getField(key);
            // Keys that match no field are skipped.
            if (field != null) {
                FieldType type = field.getFieldType();
                // List picker values are converted into the field's data-source format; others are
                // stored as the raw string.
                if (type == FieldType.LIST_PICKER || type == FieldType.GLOBAL_LIST_PICKER || type == FieldType.LOOKUP_LIST_PICKER) {
                    field.setValue(Field.convertListValueToDataSource(field, values.get(key), null));
                } else {
                    field.setValue(values.get(key));
                }
            }
        }
        // Cleared so a later form does not receive the same values.
        gs.setDeepLinkOpenFormFields(null);
    }

    /**
     * Online: uploads the media files, then posts the data (LibraryUtils marks the form
     * SUBMITTED). Offline, or when that fails, the form goes to the Ready To Sync folder.
     */
    private static class SubmitFormTask extends AsyncTask<Void, String, Boolean> {
        private final WeakReference<FormActivity> activity;
        private final boolean online;
        /**
         * Shown in the online failure dialog; stays empty if the failure was a false return rather
         * than an exception.
         */
        private String errorMessage = "";

        SubmitFormTask(FormActivity activity, boolean online) {
            this.activity = new WeakReference<>(activity);
            this.online = online;
        }

        @Override
        protected void onPreExecute() {
            SharedProgressDialog.getInstance().showProgress(activity.get(), "Submitting Form...");
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            SharedProgressDialog.getInstance().updateProgressMessage(progress[0]);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Form form = GlobalState.getInstance().currentForm;
            LibraryUtils utils = new LibraryUtils(activity.get());
            if (online) {
                try {
                    int accountId = GlobalState.getInstance().getCurrentAccountId();
                    int userId = GlobalState.getInstance().getCurrentUserId();
                    JSONObject uploadAuth = GatekeeperApiClient.getInstance().mediaAmazonUploadAuthParamsAll();
                    ArrayList<String> mediaFiles = form.formMediaFiles();
                    // Sorting gives a stable upload order, numbered from 1 in the progress text,
                    // such as "Uploading Media 1 of 3".
                    Collections.sort(mediaFiles);
                    for (int i = 0; i < mediaFiles.size(); i++) {
                        publishProgress(String.format("Uploading Media %s of %s", i + 1, mediaFiles.size()));
                        utils.saveFormMedia(accountId, uploadAuth, form, mediaFiles.get(i), i + 1, mediaFiles.size());
                    }
                    publishProgress("Submitting Form Data");
                    // Only a true result counts as submitted; false, or any exception during media
                    // or data upload, falls through to the sync queue.
                    if (utils.saveFormDataResult(uploadAuth, form, false, activity.get(), userId, accountId)) {
                        return true;
                    }
                } catch (Exception e) {
                    Utilities.logException(e);
                    Utilities.logError(TAG, "SubmitFormTask : " + e.getMessage());
                    errorMessage = e.getMessage();
                }
            }
            // A kiosk instance has no row yet (LibraryUtils keeps none in kiosk mode).
            if (GlobalState.getInstance().isKioskMode()) {
                // The display mask is rendered before the row is added so the list can show it.
                form.setDisplayMaskValue(form.renderFormDisplayMask());
                new DBAdapter(activity.get()).formInstanceAdd(form, FormStatus.SYNC);
            } else {
                utils.saveFormInstanceToLocalDb(form, FormStatus.SYNC);
            }
            // False covers both offline and a failed online submit; onPostExecute tells them apart
            // by the online flag.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean submitted) {
            SharedProgressDialog.getInstance().hideProgress();
            FormActivity act = activity.get();
            // The progress dialog is hidden first so it is not left open when the activity is
            // gone.
            if (act == null || act.isFinishing()) return;
            if (submitted) {
                Boast.makeText(act, "Form Submitted", Toast.LENGTH_SHORT).show();
                act.formDone(true);
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setCancelable(false);
            if (online) {
                builder.setTitle("Form Submit Error");
                builder.setMessage("The form could not be submitted (" + errorMessage + "). It was saved to the Ready To Sync folder and will be sent with the next sync.");
            } else {
                builder.setTitle("Working Offline");
                builder.setMessage("The form was saved to the Ready To Sync folder and will be sent with the next sync.");
            }
            // OK continues through formDone without a review check; in kiosk mode a new instance
            // still opens.
            builder.setPositiveButton("OK", (dialog, which) -> act.formDone(false));
            builder.show();
        }
    }

    /**
     * The view of a subform picker field: its name and number of items. A tap opens the item
     * list, or the single item when the field allows one.
     */
    public static class SubFormPicker extends LinearLayout implements FieldRefreshListener, FieldRuleListener {
        private final TextView mName;
        private final TextView mValue;
        private final ImageButton mLauncher;
        private Field mField;

        public SubFormPicker(Context context, Field field) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.field_sub_form_picker, this);
            mName = findViewById(R.id.txt_sub_form_picker_name);
            mValue = findViewById(R.id.txt_sub_form_picker_value);
            mLauncher = findViewById(R.id.btn_sub_form_picker);
            mLauncher.setOnClickListener(view -> open());
            render(field);
        }

        private void open() {
            // The view's context must be an Activity, since it launches the subform screen for a
            // result.
            Activity activity = (Activity) getContext();
            Intent intent;
            if (mField.getAllowMulti()) {
                intent = new Intent(activity, SubFormMultiListActivity.class);
            } else {
                // the one item, or -1 to have SubFormActivity create it
                boolean hasItem = mField.getSubformPages() != null && mField.getSubformPages().size() > 0;
                GlobalState.getInstance().setCurrentSubformIndex(hasItem ? 0 : -1);
                intent = new Intent(activity, SubFormActivity.class);
            }
            intent.putExtra("fieldKey", mField.getFieldKey());
            // The request code makes FormActivity.onActivityResult re-render the pickers when the
            // user returns.
            activity.startActivityForResult(intent, Constants.FIELD_SUBFORMPICKER_REQUEST_CODE);
        }

        /**
         * A null field re-renders the current one.
         */
        @Override
        public void render(Field field) {
            if (field != null) {
                // A non-null field replaces the stored one; render must first be called with a
                // field, as the constructor does.
                mField = field;
            }
            if (mField.getRequired()) {
                mName.setText(FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName()));
            } else {
                mName.setText(mField.getFieldName());
            }
            if (mField.getLabelHidden()) {
                // The label is only ever hidden here, never made visible again on a later render.
                mName.setVisibility(View.GONE);
            }
            if (!Utilities.stringIsBlank(mField.getBgColor())) {
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
                setBackgroundColor(Color.parseColor(mField.getBgColor()));
            } else {
                setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
            }
            String fontColor = !Utilities.stringIsBlank(mField.getFontColor()) ? mField.getFontColor() : Utilities.defaultFontColor();
            mName.setTextColor(Color.parseColor(fontColor));
            mValue.setTextColor(Color.parseColor(fontColor));
            int count = mField.getSubformPages() == null ? 0 : mField.getSubformPages().size();
            // 0 gives "0 Items", 1 gives "1 Item", 2 gives "2 Items".
            mValue.setText(count == 1 ? "1 Item" : count + " Items");
        }

        @Override
        public void setEnabled(Boolean enabled) {
            // It takes a Boolean, so it implements the listener's method, not
            // View.setEnabled(boolean); only the button and label change.
            mLauncher.setEnabled(enabled);
            mName.setEnabled(enabled);
        }

        /**
         * Does nothing; the items are kept.
         */
        @Override
        public void clearValue() { }
    }
}
