/*
 * Shows or hides the soft keyboard through the system input method service, choosing the call from
 * a single flag.
 */
package edu.solnorex.constellation.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyBoardUtil {

    /**
     * Shows or hides the soft keyboard for the view. Does nothing without a context.
     */
    public static void showKeyboard(Context context, View view, boolean show) {
        if (context == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // Hiding goes through the view's window token, so it only takes effect while the view
            // is attached to a window.
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
