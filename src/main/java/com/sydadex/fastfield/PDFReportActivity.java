package com.sydadex.fastfield;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.sydadex.fastfield.utility.Utilities;

import java.io.File;

public class PDFReportActivity extends AppCompatActivity {

    private static final String TAG = "PDFReportActivity";

    private String mPdfFilePath = "";
    private boolean isPdfDisplayed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Collect the intent extras from the calling activity
        final Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            mPdfFilePath = extras.getString("pdfFilePath");
            isPdfDisplayed = displayPDFReport(mPdfFilePath);
        }

        // a missing report keeps this screen for the error dialog, whose OK closes it
        boolean fileExists = !Utilities.stringIsBlank(mPdfFilePath) && new File(mPdfFilePath).exists();
        if (!isPdfDisplayed && fileExists) {
            Bundle bundle = new Bundle();
            bundle.putString("pdfFilePath", mPdfFilePath);

            Intent reportDefaultIntent = new Intent(this, ReportDefaultActivity.class);
            reportDefaultIntent.putExtras(bundle);

            startActivity(reportDefaultIntent);
        }

        if (extras == null || fileExists) {
            finish();
        }
    }

    public boolean displayPDFReport(String fileName) {
        boolean result = false;

        try {
            boolean validFilePath = true;
            if (Utilities.stringIsBlank(fileName)) {
                // Error occurred opening the PDF report so provide error to user
                validFilePath = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("FORM PDF REPORT - ERROR");
                builder.setMessage("Error opening PDF report.  Please verify that this form has not been deleted on the server. Try again and if problem persists contact customer support.");
                builder.setPositiveButton("OK", (dialog, which) -> finish());
                builder.show();

            } else {
                // Verify that the file actually exists ...
                File pdfFile = new File(fileName);
                if (!pdfFile.exists()) {
                    // No local file located at the given path so notify the user and get out
                    validFilePath = false;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("FORM PDF REPORT - ERROR");
                    builder.setMessage("Error opening PDF report. Please verify that this form has not been deleted on the server.");
                    builder.setPositiveButton("OK", (dialog, which) -> finish());
                    builder.show();
                }
                if (validFilePath) {
                    // Valid filepath is given so proceed with viewing the PDF file.
                    // Create content URI
                    Uri pdfUri = FileProvider.getUriForFile(this,
                            getApplicationContext().getPackageName() + ".provider", pdfFile);

                    Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                    pdfIntent.setDataAndType(pdfUri, "application/pdf");

                    //pdf reader should clear the top
                    pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // Only a missing PDF viewer counts as not displayed; other start errors are logged below
                    result = true;
                    try {
                        startActivity(pdfIntent);
                    } catch (ActivityNotFoundException activityNotFoundException) {
                        result = false;
                    }

                } // pdf file WAS found so proceed with next steps of displaying it.

            }

        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("PDFReportActivity", e.getMessage());
        }

        return result;

    }
}
