/*
 * Lets the user edit a photo's comment in a bottom sheet: the starting text comes in through the
 * fragment arguments, each edit is passed at once to the host activity, and Done only closes the
 * sheet, so the host already holds the latest text.
 */
package com.sydadex.fastfield.dialog;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.sydadex.fastfield.R;

/**
 * Bottom sheet for the notes (comment) of a photo. Each change is reported to the host activity,
 * which must implement NotesDialogListener.
 */
public class DrawingPhotoNotesDialog extends BottomSheetDialogFragment {
    private static final String COMMENT_KEY = "comment";

    public interface NotesDialogListener {
        void onNotesDialogTextUpdate(String value);
    }

    public DrawingPhotoNotesDialog() {
    }

    /**
     * The comment goes into the arguments rather than a field because the framework rebuilds the
     * fragment with the empty constructor and keeps only the arguments.
     */
    public DrawingPhotoNotesDialog(String comment) {
        Bundle args = new Bundle();
        args.putString(COMMENT_KEY, comment);
        setArguments(args);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_drawing_photo_notes, container, false);
        EditText notes = view.findViewById(R.id.drawing_notes_text);
        // On recreation the EditText restores its own edited text, so the argument is applied only
        // on first creation; the watcher is attached after this fill, so the fill is not reported
        // back.
        if (savedInstanceState == null && getArguments() != null) {
            notes.setText(getArguments().getString(COMMENT_KEY));
        }
        notes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Sends the whole text after every change; if the host does not implement the
                // listener, edits go nowhere.
                if (getActivity() instanceof NotesDialogListener) {
                    ((NotesDialogListener) getActivity()).onNotesDialogTextUpdate(s.toString());
                }
            }
        });
        Button done = view.findViewById(R.id.drawing_notes_done);
        done.setOnClickListener(v -> dismiss());
        return view;
    }
}
