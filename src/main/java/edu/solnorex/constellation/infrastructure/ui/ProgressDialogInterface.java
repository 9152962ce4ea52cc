/*
 * Declares the callback type that receives the dialog in onBackPressed; ProgressDialogBuilder
 * passes it to BookDownloadProgressDialog.
 */
package edu.solnorex.constellation.infrastructure.ui;

import android.app.ProgressDialog;

public interface ProgressDialogInterface {
    public static interface OnBackPressedListener {
        void onBackPressed(ProgressDialog dialog);
    }
}
