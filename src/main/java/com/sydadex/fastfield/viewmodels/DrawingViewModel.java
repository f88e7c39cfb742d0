/*
 * Keeps the drawing screen's state in an AndroidViewModel. The photo and the overlay are LiveData
 * that the view reads; tool, erase flag, colour and menu selections are plain fields. A stroke
 * calls saveUndoState before it changes the overlay. Undo and redo then exchange the live overlay
 * with the top of one stack and push it onto the other. clearHistory empties both stacks together.
 */
package com.sydadex.fastfield.viewmodels;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Point;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.enums.DrawingTool;

import java.util.ArrayDeque;

/**
 * State of the drawing screen that survives recreation: the base photo, the drawing (overlay)
 * bitmap with its undo and redo history, and the chosen tool, line size and colour.
 */
public class DrawingViewModel extends AndroidViewModel {
    /**
     * This caps the undo stack. Swaps only move entries between the two stacks, and a new save
     * clears redo, so undo and redo together never hold more than 20 snapshots.
     */
    private static final int MAX_HISTORY = 20;

    private final MutableLiveData<Bitmap> baseImage = new MutableLiveData<>();
    private final MutableLiveData<Bitmap> drawingBitmap = new MutableLiveData<>();
    /**
     * This is an index into the line sizes, not a width in pixels.
     */
    private final MutableLiveData<Integer> selectedLineSize = new MutableLiveData<>(4);
    private final ArrayDeque<Bitmap> undoHistory = new ArrayDeque<>();
    private final ArrayDeque<Bitmap> redoHistory = new ArrayDeque<>();
    private Point initialBaseImageSize;
    private DrawingTool activeTool = DrawingTool.PEN;
    private boolean eraseMode = false;
    private boolean drawingModified = false;
    private int currentPaintColor;
    /**
     * These menu ids let the menus show the current choice again. They start on pen and red, the
     * same as activeTool and currentPaintColor.
     */
    private int activeToolMenuItem = R.id.drawing_tool_pen;
    private int activeLineMenuItem = R.id.drawing_line_5;
    private int activeColorsMenuItem = R.id.drawing_color_red;

    public DrawingViewModel(@NonNull Application application) {
        super(application);
        // The colour resource is resolved once, to the ARGB int that the paint uses.
        currentPaintColor = ContextCompat.getColor(application, R.color.red);
    }

    public LiveData<Bitmap> getBaseImage() {
        return baseImage;
    }

    public void setBaseImage(Bitmap bitmap) {
        baseImage.setValue(bitmap);
    }

    public LiveData<Bitmap> getDrawingBitmap() {
        return drawingBitmap;
    }

    public void setDrawingBitmap(Bitmap bitmap) {
        drawingBitmap.setValue(bitmap);
    }

    /**
     * Only the first size is kept, so that after a rotation the drawing can be scaled from it.
     */
    public void setInitialBaseImageSize(Point size) {
        if (initialBaseImageSize == null) {
            initialBaseImageSize = size;
        }
    }

    public Point getInitialBaseImageSize() {
        return initialBaseImageSize;
    }

    public DrawingTool getActiveTool() {
        return activeTool;
    }

    /**
     * Any tool but the eraser also ends erase mode.
     */
    public void setActiveTool(DrawingTool tool) {
        activeTool = tool;
        if (tool != DrawingTool.ERASER) {
            eraseMode = false;
        }
    }

    public boolean isEraseMode() {
        return eraseMode;
    }

    public void setEraseMode(boolean eraseMode) {
        this.eraseMode = eraseMode;
    }

    public int getActiveToolMenuItem() {
        return activeToolMenuItem;
    }

    public void setActiveToolMenuItem(int menuItemId) {
        activeToolMenuItem = menuItemId;
    }

    /**
     * Index 0 to 9 into Constants.DRAWING_LINE_SIZES_DP.
     */
    public LiveData<Integer> getSelectedLineSize() {
        return selectedLineSize;
    }

    public void setSelectedLineSize(int index) {
        selectedLineSize.setValue(index);
    }

    public int getActiveLineMenuItem() {
        return activeLineMenuItem;
    }

    public void setActiveLineMenuItem(int menuItemId) {
        activeLineMenuItem = menuItemId;
    }

    public int getCurrentPaintColor() {
        return currentPaintColor;
    }

    /**
     * The colour as the decimal string of its ARGB int.
     */
    public void setCurrentPaintColor(String color) {
        // A string that is not a decimal int throws NumberFormatException. Opaque colours are
        // negative because alpha FF sets the sign bit: opaque red 0xFFFF0000 arrives as "-65536".
        currentPaintColor = Integer.parseInt(color);
    }

    public int getActiveColorsMenuItem() {
        return activeColorsMenuItem;
    }

    public void setActiveColorsMenuItem(int menuItemId) {
        activeColorsMenuItem = menuItemId;
    }

    public boolean isDrawingModified() {
        return drawingModified;
    }

    public void setDrawingModified(boolean modified) {
        drawingModified = modified;
    }

    /**
     * Keeps a copy of the drawing before a stroke changes it; a new stroke ends the redo history.
     */
    public void saveUndoState() {
        // The snapshot is a mutable ARGB_8888 copy, so later strokes into the live bitmap leave it
        // unchanged.
        Bitmap bitmap = drawingBitmap.getValue();
        if (bitmap == null) {
            return;
        }
        undoHistory.push(bitmap.copy(Bitmap.Config.ARGB_8888, true));
        // push adds at the head, so removeLast drops the oldest snapshot.
        if (undoHistory.size() > MAX_HISTORY) {
            undoHistory.removeLast();
        }
        redoHistory.clear();
    }

    public void undoLast() {
        swap(undoHistory, redoHistory);
    }

    public void redoUndo() {
        swap(redoHistory, undoHistory);
    }

    public void clearHistory() {
        undoHistory.clear();
        redoHistory.clear();
    }

    /**
     * Undo and redo both use this. The live bitmap goes onto the target stack, and the top of the
     * source stack becomes live. Nothing happens when the source is empty or there is no live
     * bitmap. For example, with undo [A] and live B, undo gives live A and redo [B]; redo then
     * brings back B and puts A on undo again.
     */
    private void swap(ArrayDeque<Bitmap> from, ArrayDeque<Bitmap> to) {
        if (from.isEmpty() || drawingBitmap.getValue() == null) {
            return;
        }
        to.push(drawingBitmap.getValue());
        drawingBitmap.setValue(from.pop());
        // Even an undo back to the starting state counts as a change.
        drawingModified = true;
    }
}
