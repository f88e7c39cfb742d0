/*
 * Reads the file at once on the calling thread and renders no pages, unlike android-pdfview, which
 * decodes in the background and draws them. The page count comes from matching "/Type /Page" in
 * the raw bytes, so a file whose pages sit in compressed object streams counts as 0 pages.
 */
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.joanzapata.pdfview.listener.OnPageChangeListener;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for android-pdfview's PDFView (a PDF renderer). It does not render pages: it opens the
 * file, counts its pages ("/Type /Page" objects, not "/Pages") and reports them through the
 * listeners; it draws only "Page x of n".
 */
public class PDFView extends View {
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPageChangeListener onPageChangeListener;
    private int pageCount;
    private int currentPage;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(48f);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    private void jumpTo(int page) {
        if (page < 1 || page > pageCount) {
            return;
        }
        currentPage = page;
        invalidate();
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageChanged(currentPage, pageCount);
        }
    }

    public void recycle() {
        pageCount = 0;
        currentPage = 0;
        onPageChangeListener = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount > 0) {
            canvas.drawText("Page " + currentPage + " of " + pageCount, getWidth() / 2f, getHeight() / 2f, textPaint);
        }
    }

    private void load(File file, int defaultPage, OnLoadCompleteListener onLoad, OnPageChangeListener onPageChange) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF")) {
            throw new IOException("Not a PDF file: " + file.getName());
        }
        int count = 0;
        Matcher matcher = PAGE_OBJECT.matcher(text);
        while (matcher.find()) {
            count++;
        }
        pageCount = count;
        onPageChangeListener = onPageChange;
        if (onLoad != null) {
            onLoad.loadComplete(pageCount);
        }
        // With 0 pages the target clamps to 0, which jumpTo rejects, so nothing is shown and
        // onPageChanged is never called; with 3 pages and defaultPage 9, page 3 opens.
        jumpTo(Math.min(Math.max(defaultPage, 1), pageCount));
    }

    /**
     * The loading options: defaultPage (from 1) and the listeners, then load().
     */
    public class Configurator {
        private final File file;
        private int defaultPage = 1;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnPageChangeListener onPageChangeListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoadCompleteListener = listener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            onPageChangeListener = listener;
            return this;
        }

        /**
         * Opens the file; a missing or unreadable file, or one that is not a PDF, throws.
         */
        public void load() {
            try {
                PDFView.this.load(file, defaultPage, onLoadCompleteListener, onPageChangeListener);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
    }
}
