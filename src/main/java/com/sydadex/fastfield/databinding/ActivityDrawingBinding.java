package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.lifecycle.LifecycleOwner;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.viewmodels.DrawingViewModel;
import com.sydadex.fastfield.views.DrawingView;

/**
 * Binding for the layout activity_drawing, written by hand in the shape data binding gives it:
 * the photo view shows the view model's base image and the drawing view draws the view model's
 * drawing bitmap, refreshed while the lifecycle owner is started.
 */
public class ActivityDrawingBinding {
    private final View root;
    public final ImageView imageView;
    public final DrawingView drawView;
    private DrawingViewModel mViewmodel;
    private LifecycleOwner mLifecycleOwner;

    private ActivityDrawingBinding(View root) {
        this.root = root;
        imageView = root.findViewById(R.id.imageView);
        drawView = root.findViewById(R.id.draw_view);
    }

    public static ActivityDrawingBinding inflate(LayoutInflater inflater) {
        return new ActivityDrawingBinding(inflater.inflate(R.layout.activity_drawing, null, false));
    }

    public View getRoot() {
        return root;
    }

    public void setViewmodel(DrawingViewModel viewmodel) {
        mViewmodel = viewmodel;
        drawView.setViewModel(viewmodel);
        observe();
    }

    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        mLifecycleOwner = lifecycleOwner;
        observe();
    }

    private void observe() {
        if (mViewmodel == null || mLifecycleOwner == null) {
            return;
        }
        mViewmodel.getBaseImage().observe(mLifecycleOwner, imageView::setImageBitmap);
        mViewmodel.getDrawingBitmap().observe(mLifecycleOwner, bitmap -> drawView.invalidate());
    }
}
