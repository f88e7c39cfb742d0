/*
 * Renders the PDF named by the "pdfFilePath" extra in a PDFView, with this activity as both the
 * load-complete and page-change listener. onPageChanged writes the page count into the action bar
 * subtitle, and loadComplete only logs it. Any exception thrown while building or starting the
 * load is logged and shown in a dialog that can only be closed with OK, which finishes the
 * activity.
 */
package com.sydadex.fastfield;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.joanzapata.pdfview.listener.OnPageChangeListener;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;

/**
 * Shows a PDF report in the app (extra pdfFilePath) when no other app can; the page number goes in
 * the action bar.
 */
public class ReportDefaultActivity extends AppCompatActivity implements OnLoadCompleteListener, OnPageChangeListener {
    private static final String TAG = "ReportDefaultActivity";

    /**
     * Set in onCreate before any load is tried, so onDestroy can recycle it even after a failed
     * load.
     */
    private PDFView mPdfView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_default);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("PDF Report");
        }
        mPdfView = findViewById(R.id.pdfView_report_default);
        String pdfFilePath = getIntent().getStringExtra("pdfFilePath");
        // A missing extra makes pdfFilePath null, and new File(null) throws NullPointerException,
        // which lands in the catch below like any other failure.
        try {
            File pdfFile = new File(pdfFilePath);
            // onLoad and onPageChange route the view's events back to loadComplete and
            // onPageChanged in this activity.
            mPdfView.fromFile(pdfFile)
                    .defaultPage(1)
                    .onLoad(this)
                    .onPageChange(this)
                    .load();
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError(TAG, "Error opening PDF report " + pdfFilePath + ": " + ex.getMessage());
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("FORM PDF REPORT - ERROR");
            builder.setMessage("Error opening PDF report. Please verify that this form has not been deleted on the server.");
            // Back cannot dismiss the dialog, so the user always leaves through OK, and OK
            // finishes this activity.
            builder.setCancelable(false);
            builder.setPositiveButton("OK", (dialog, which) -> finish());
            builder.show();
        }
    }

    @Override
    public void loadComplete(int nbPages) {
        Utilities.logInfo(TAG, "PDF report loaded, pages: " + nbPages);
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // For example, page 3 of a 10-page report shows "Page 3 of 10".
            actionBar.setSubtitle("Page " + page + " of " + pageCount);
        }
    }

    @Override
    protected void onDestroy() {
        // Recycled before the superclass call.
        mPdfView.recycle();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
