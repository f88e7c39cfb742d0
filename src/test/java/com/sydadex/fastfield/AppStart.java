/*
 * Launches the launcher activity, waits for its sign-in dialog and prints the visible text of the
 * activity window and then of the dialog. The test passes when the dialog is showing and the
 * printed text contains "Sign In". Server setup and the launch steps come from AppTestSupport.
 */
package com.sydadex.fastfield;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * The start (README): the launcher activity under Robolectric against the stand-in server,
 * printing what the screen shows. Also the test of job S1.
 */
public class AppStart extends AppTestSupport {

    @Test
    public void startShowsSignIn() {
        StartActivity start = launch();
        AlertDialog login = loginDialog(start);
        assertTrue(login.isShowing());
        StringBuilder screen = new StringBuilder("Screen: " + start.getTitle() + "\n");
        describe(start.getWindow().getDecorView(), screen);
        screen.append("Dialog:\n");
        describe(login.getWindow().getDecorView(), screen);
        System.out.println(screen);
        // The check runs on the whole printed text, so "Sign In" may come from the activity or
        // from the dialog.
        assertTrue(screen.toString().contains("Sign In"));
    }

    /**
     * Walks the view tree depth first; an invisible or gone view is skipped along with all its
     * children.
     */
    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Prints the text if there is any, otherwise the hint in brackets, otherwise nothing;
            // empty entries are left out.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!shown.isEmpty()) {
                out.append("  ").append(view.getClass().getSimpleName()).append(": ").append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
