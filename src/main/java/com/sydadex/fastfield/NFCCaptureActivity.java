package com.sydadex.fastfield;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.Utilities;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * NFCCaptureActivity
 *
 * The NFCCaptureActivity is created when we are needing to capture NFC scanned values.
 * Currently supported operations are:
 *    1. Manually entering a value (if NFC hardware is NOT available on android device)
 *    2. Scanning existing NFC value on NFC tag on android device (if NFC hardware IS available)
 *    3. Clearing the existing NFC value of the field
 */
public class NFCCaptureActivity extends AppCompatActivity {

    private TextView mTextCaptured;
    private String mFieldKey;
    private String mFieldValue;
    private NfcAdapter mNfcAdapter;

    private PendingIntent mPendingIntent;
    private IntentFilter[] mIntentFilters;
    private String[][] mNFCTechLists;

    public static final String MIME_TEXT_PLAIN = "text/plain";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Collect the intent extras from the calling activity
        final Bundle extras = this.getIntent().getExtras();
        if( extras != null ) {
            mFieldKey = extras.getString("fieldKey");
            mFieldValue = (String) extras.get("fieldValueString");
        }

        // Set the action bar to include a back button to cancel and return back to the caller
        ActionBar actionBar = getSupportActionBar();
        if( actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("NFC Capture");
        }

        // Set the layout for this activity
        setContentView(R.layout.activity_nfccapture);

        // Assign all of the textviews and buttons to the local versions of themselves
        mTextCaptured = findViewById(R.id.txt_nfc_captured);
        TextView txtCurrent = findViewById(R.id.txtCurrent);
        Button buttonCancel = findViewById(R.id.cancelNFC);
        Button buttonDelete = findViewById(R.id.clearNFC);

        // Get the android device adapter that includes nfc operations. This is what we will use for all nfc operations
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mNfcAdapter == null) {
            // android smartphone or tablet does NOT have NFC hardware available ... inform the user and offer manual entry
            Toast.makeText(this, "This device doesn't support NFC.", Toast.LENGTH_LONG).show();

            // Alert Builder for suggesting user opt for manually entering value into android device
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setTitle("NFC Reader Not Detected");
            builder1.setMessage("You may manually enter a value:");

            final EditText edittext = new EditText(this);

            builder1.setCancelable(false);
            builder1.setView(edittext);

            // Set the value pre-populated in NFC edit text if the value is NOT blank
            if( !Utilities.stringIsBlank(mFieldValue) ) {
                edittext.setText(mFieldValue);
            }

            // Provide the user with an OK button to accept the manually entered value
            builder1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Return the entered value to the calling activity via setResult
                    String nfcValue = edittext.getText().toString();

                    Intent nfcResultIntent = new Intent();
                    nfcResultIntent.putExtra("fieldKey", mFieldKey);
                    nfcResultIntent.putExtra("fieldValueString", nfcValue);
                    setResult(Constants.FIELD_NFC_CODE, nfcResultIntent);
                    finish();
                }
            });

            // Provide the user with a CANCEL button so they may exit the prompt for manually entering the NFC value
            builder1.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Finish this activity
                    finish();
                }
            });

            // Create the alert dialog and show it
            AlertDialog alert11 = builder1.create();
            alert11.show();

        } else {

            // android smartphone or tablet have NFC hardware available ... NFC is available, so set up to process possible NFC tags for capture (reading)

            if(!mNfcAdapter.isEnabled())
                mTextCaptured.setText("NFC is disabled for this device. " + System.getProperty("line.separator") + " Please change the settings and retry.");
            else {
                mTextCaptured.setText("Place mobile device " + System.getProperty("line.separator") + "near the NFC tag to be read");
            }
            if (mFieldValue != null && !mFieldValue.trim().equals("")) {
                txtCurrent.setText("Current Value : " + mFieldValue);
            } else {
                txtCurrent.setText("");
            }

            mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                    getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);

            IntentFilter nfcFilter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            try {
                nfcFilter.addDataType("*/*");
                mIntentFilters = new IntentFilter[]{nfcFilter};
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError("TagDispatch", e.toString());
            }

            mNFCTechLists = new String[][]{new String[]{NfcF.class.getName()}};

            // Implement onClickListener to respond to user clicking the CANCEL button.
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Return back to the calling activity
                    Intent nfcResultIntent = new Intent();
                    nfcResultIntent.putExtra("fieldKey", mFieldKey);
                    nfcResultIntent.putExtra("fieldValueString", mFieldValue);
                    setResult( Activity.RESULT_CANCELED, nfcResultIntent );
                    finish();
                }
            });

            // Implement onClickListener to respond to user clicking the CLEAR button.
            buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(NFCCaptureActivity.this);
                    builder.setTitle("Deleting Existing NFC value");
                    builder.setMessage("Are you sure you want to delete the existing NFC value : " + mFieldValue +" ?");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Return the field without a value to clear it
                            Intent nfcResultIntent = new Intent();
                            nfcResultIntent.putExtra("fieldKey", mFieldKey);
                            nfcResultIntent.removeExtra( "fieldValueString" );
                            setResult( Constants.FIELD_NFC_CODE, nfcResultIntent );

                            // Finish this activity
                            finish();
                        }
                    });
                    builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    });
                    builder.show();

                }
            });


        } // smartphone or tablet has NFC
    } // onCreate


    @Override
    public void onResume() {
        // Enable foreground dispatch so this activity receives the NFC intents
        super.onResume();
        if (mNfcAdapter != null)
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, mIntentFilters, this.mNFCTechLists);
    }

    @Override
    public void onPause() {
        // Pause the NFC handling when user is NOT interacting with this activity. Currently app must be the foreground application
        super.onPause();
        if (mNfcAdapter != null)
            mNfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // This method gets called, when a new Intent gets associated with the current activity instance. Instead of creating a new activity,
        //   onNewIntent will be called. You can extract the data from the new Intent.

        String action = intent.getAction();
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            String type = intent.getType();
            if (MIME_TEXT_PLAIN.equals(type)) {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                new NdefReaderTask(this).execute(tag);

            } else {
                Utilities.logInfo("NFCCaptureActivity:Wrong mime type:", type);
            }
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {

            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String[] techList = tag.getTechList();
            String searchedTech = Ndef.class.getName();

            for (String tech : techList) {
                if (searchedTech.equals(tech)) {
                    new NdefReaderTask(this).execute(tag);
                    break;
                }
            }
        }
    }

    // helper inner class, used to read NFC tag. This is an AsyncTask
    private static class NdefReaderTask extends AsyncTask<Tag, Void, String> {

        WeakReference<NFCCaptureActivity> activity;

        NdefReaderTask(NFCCaptureActivity activityIn) {
            this.activity = new WeakReference<>( activityIn );
        }

        @Override
        protected String doInBackground(Tag... params) {

            // This method runs on a background worker (NON-UI) thread. Scan the NFC tag when one is present

            Tag tag = params[0];
            Ndef ndef = Ndef.get(tag);
            if (ndef == null) {
                // NDEF is not supported
                return null;
            }

            NdefMessage ndefMessage = ndef.getCachedNdefMessage();
            if (ndefMessage == null) {
                // The tag holds no NDEF message
                return null;
            }
            NdefRecord[] ndefRecords = ndefMessage.getRecords();

            for (NdefRecord ndefRecord : ndefRecords) {
                if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {
                    try {
                        return readText(ndefRecord);
                    } catch (UnsupportedEncodingException e) {
                        Utilities.logException(e);
                        Utilities.logError("NFCCaptureActivity:Unsupported Encoding", e.getMessage());
                    }
                }
            }

            return null;
        }


        private String readText(NdefRecord ndefRecord) throws UnsupportedEncodingException {

            // The status byte holds the text encoding flag and the language code length
            byte[] payload = ndefRecord.getPayload();
            String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
            int languageSize = payload[0] & 0x3F;

            return new String(payload, languageSize + 1, payload.length - languageSize - 1, textEncoding);
        }

        @Override
        protected void onPostExecute(String result) {

            // In-sync, update the TextView on the UI thread
            if (activity.get() != null) {
                if (result != null) {
                    activity.get().mTextCaptured.setText("Read content: " + result);

                    // Return the scanned value to the calling activity
                    Intent nfcResultIntent = new Intent();
                    nfcResultIntent.putExtra("fieldKey", activity.get().mFieldKey);
                    nfcResultIntent.putExtra("fieldValueString", result);
                    activity.get().setResult(Constants.FIELD_NFC_CODE, nfcResultIntent);
                    // Delete this NFC activity from the android back stack immediately as we don't need it anymore
                    activity.get().finish();
                }
            }

        }

    } // end NdefReaderTask class


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home/back icon in the action bar returns to the caller
                this.finish();
                return true;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is rendered; only the back button is used to return to the caller
        return false;
    }

} // End NFCCaptureActivity
