package com.sydadex.fastfield.utility;

import android.content.Context;
import android.widget.Toast;

/**
 * A Toast that replaces the one shown before it, so quick repeats do not queue up.
 */
public class Boast {
    private static Toast currentToast;

    private final Toast toast;

    private Boast(Toast toast) {
        this.toast = toast;
    }

    public static Boast makeText(Context context, CharSequence text, int duration) {
        return new Boast(Toast.makeText(context, text, duration));
    }

    public void show() {
        if (currentToast != null) {
            currentToast.cancel();
        }
        currentToast = toast;
        toast.show();
    }
}
