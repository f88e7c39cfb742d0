/*
 * Shows the overlay bitmap scaled by canvasScaleX and canvasScaleY, and turns touches into strokes
 * in bitmap coordinates. A down saves an undo snapshot and starts a path, each move extends it
 * with a quadratic segment, and an up writes the stroke into the bitmap and marks the drawing
 * modified. While a stroke is open, onDraw previews it on top without touching the bitmap; erase
 * mode instead clears pixels on every move. The pan/zoom tool passes events to a PanZoomListener
 * made on first use. Tool, colour, size and history all come from the view model, which must be
 * set first.
 */
package com.sydadex.fastfield.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.sydadex.fastfield.enums.DrawingTool;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.viewmodels.DrawingViewModel;

/**
 * Draws over a photo: shows the view model's drawing bitmap and adds the strokes made with the
 * active tool, colour and line size. Pan/zoom moves and scales the parent, so the photo under it
 * follows. The drawing bitmap keeps the size it was made at; setCanvasScale fits it to this view.
 */
public class DrawingView extends View {
    /**
     * This alpha, on the 0 to 255 scale, replaces the colour's own alpha for the highlighter,
     * leaving it about 39% opaque.
     */
    private static final int HIGHLIGHTER_ALPHA = 100;

    private DrawingViewModel viewModel;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private PanZoomListener panZoom;
    /**
     * This is the ratio of view size to bitmap size. Touches are divided by it and the canvas is
     * multiplied by it, so a stroke lands on the same bitmap pixel at any view size.
     */
    private float canvasScaleX = 1f;
    private float canvasScaleY = 1f;
    /**
     * start is the touch-down point and last is the latest point. Shape tools draw from start to
     * last, while freehand tools use path.
     */
    private float startX, startY, lastX, lastY;
    /**
     * This flag is true from a down until its up or cancel.
     */
    private boolean drawing = false;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setViewModel(DrawingViewModel viewModel) {
        this.viewModel = viewModel;
        invalidate();
    }

    public void setCanvasScale(float scaleX, float scaleY) {
        canvasScaleX = scaleX;
        canvasScaleY = scaleY;
        invalidate();
    }

    /**
     * Drops the stroke in progress and the undo history; the caller has put in a blank bitmap.
     */
    public void clearDrawing() {
        // setViewModel must have been called before this.
        path.reset();
        drawing = false;
        viewModel.clearHistory();
        // Clearing the drawing counts as a change, like a stroke.
        viewModel.setDrawingModified(true);
        invalidate();
    }

    public int getSelectedLineSize() {
        Integer index = viewModel.getSelectedLineSize().getValue();
        // Falls back to index 0 when the LiveData holds no value yet.
        return index != null ? index : 0;
    }

    public boolean isDrawingModified() {
        return viewModel != null && viewModel.isDrawingModified();
    }

    /**
     * The drawing alone (the overlay), at the size it was made.
     */
    public Bitmap getBitmap() {
        return viewModel != null ? viewModel.getDrawingBitmap().getValue() : null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap = getBitmap();
        if (bitmap == null) {
            return;
        }
        canvas.save();
        canvas.scale(canvasScaleX, canvasScaleY);
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        // Erase strokes are skipped here because they were already written into the bitmap during
        // each move.
        if (drawing && !viewModel.isEraseMode()) {
            drawStroke(canvas);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false without a bitmap leaves the touch to other views.
        if (viewModel == null || getBitmap() == null) {
            return false;
        }
        if (viewModel.getActiveTool() == DrawingTool.PANZOOM) {
            return panZoom(event);
        }
        // Dividing by the scale maps view pixels to bitmap pixels: with a scale of 2, a touch at
        // (200, 100) lands at (100, 50).
        float x = event.getX() / canvasScaleX;
        float y = event.getY() / canvasScaleY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The snapshot is taken before any change, so one undo removes the whole stroke.
                viewModel.saveUndoState();
                path.reset();
                path.moveTo(x, y);
                startX = lastX = x;
                startY = lastY = y;
                drawing = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // A move with no stroke open, such as one after a cancel, is consumed and ignored.
                if (!drawing) {
                    return true;
                }
                // Each segment ends at the midpoint of the last two points, with the previous
                // point as its control point, which smooths the line. From (0, 0) to a touch at
                // (10, 0), the call is quadTo(0, 0, 5, 0).
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
                // the eraser works on the bitmap at once, so the photo shows through as it goes
                if (viewModel.isEraseMode()) {
                    // Each call clears along the whole path drawn so far. This does no harm,
                    // because clearing a pixel twice gives the same result.
                    drawStroke(new Canvas(drawingBitmap()));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!drawing) {
                    return true;
                }
                // The last leg is a straight line to the lift point, which the midpoint curves
                // stop short of.
                path.lineTo(x, y);
                lastX = x;
                lastY = y;
                // drawingBitmap may swap in a mutable copy, and the stroke goes into that copy.
                drawStroke(new Canvas(drawingBitmap()));
                drawing = false;
                viewModel.setDrawingModified(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                // The stroke is dropped without being written, and the drawing is not marked
                // modified.
                drawing = false;
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private boolean panZoom(MotionEvent event) {
        if (panZoom == null) {
            // The listener is made on first use and moves and scales the parent, so the photo and
            // the overlay inside it move together.
            panZoom = new PanZoomListener(getContext(), (View) getParent());
        }
        return panZoom.onTouch(this, event);
    }

    /**
     * The drawing bitmap, made mutable if it is not, so that strokes can go into it.
     */
    private Bitmap drawingBitmap() {
        Bitmap bitmap = getBitmap();
        if (!bitmap.isMutable()) {
            // The copy is stored back in the view model, so the next call finds the bitmap mutable
            // and makes no new copy.
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            viewModel.setDrawingBitmap(bitmap);
        }
        return bitmap;
    }

    private void drawStroke(Canvas canvas) {
        DrawingTool tool = viewModel.getActiveTool();
        float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                Constants.DRAWING_LINE_SIZES_DP[getSelectedLineSize()], getResources().getDisplayMetrics()) / canvasScaleX;
        strokePaint.setStrokeWidth(width);
        strokePaint.setColor(viewModel.getCurrentPaintColor());
        // The paint is reused between strokes. CLEAR makes the stroke turn pixels transparent so
        // the photo shows through, and null restores normal painting for the other tools.
        strokePaint.setXfermode(viewModel.isEraseMode() ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
        if (tool == DrawingTool.HIGHLIGHTER) {
            // setColor above resets the alpha to the colour's own, so only highlighter strokes get
            // the lower alpha.
            strokePaint.setAlpha(HIGHLIGHTER_ALPHA);
        }
        switch (tool) {
            case LINE:
                canvas.drawLine(startX, startY, lastX, lastY, strokePaint);
                break;
            case ARROW:
                canvas.drawLine(startX, startY, lastX, lastY, strokePaint);
                // The arrowhead is two lines from the tip, set 150 degrees either side of the
                // shaft's direction. Their length is four stroke widths, but at least 24 view
                // pixels, which is why 24 is divided by the scale.
                double angle = Math.atan2(lastY - startY, lastX - startX);
                float head = Math.max(width * 4, 24f / canvasScaleX);
                for (double side : new double[]{Math.PI * 5 / 6, -Math.PI * 5 / 6}) {
                    canvas.drawLine(lastX, lastY, lastX + (float) (head * Math.cos(angle + side)),
                            lastY + (float) (head * Math.sin(angle + side)), strokePaint);
                }
                break;
            case CIRCLE:
                // min and max order the corners, so dragging up or to the left still gives a
                // proper box.
                canvas.drawOval(Math.min(startX, lastX), Math.min(startY, lastY), Math.max(startX, lastX), Math.max(startY, lastY), strokePaint);
                break;
            case RECTANGLE:
                canvas.drawRect(Math.min(startX, lastX), Math.min(startY, lastY), Math.max(startX, lastX), Math.max(startY, lastY), strokePaint);
                break;
            default:
                // Any other tool, such as the pen, highlighter or eraser, draws the freehand path.
                canvas.drawPath(path, strokePaint);
                break;
        }
    }
}
