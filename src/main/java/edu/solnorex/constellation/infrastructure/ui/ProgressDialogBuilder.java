/*
 * Keeps at most one progress dialog per context and shows, updates and dismisses it. show reuses
 * the held dialog or creates an indeterminate, non-cancelable one and sets its message.
 * showPercentage puts a BookDownloadProgressDialog in its place unless one is already held.
 * updateProgress acts only on a determinate dialog. hide dismisses the dialog and forgets it, so
 * the next show builds a fresh one. A null message falls back to the loading string resource.
 */
package edu.solnorex.constellation.infrastructure.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Provider;

import edu.solnorex.constellation.R;

import roboguice.inject.ContextSingleton;
import roboguice.inject.InjectResource;

@ContextSingleton
public class ProgressDialogBuilder {
    /**
     * Taken from the provider once, at construction, and used for every dialog this builder
     * creates.
     */
    private Context context;
    /**
     * The single dialog that show, updateProgress and hide act on; it is null before the first
     * show and after hide.
     */
    private ProgressDialog progressDialog;

    @InjectResource(R.string.loadingPleaseWait)
    private String defaultMessage;

    @Inject
    public ProgressDialogBuilder(Provider<Context> contextProvider) {
        this.context = contextProvider.get();
    }

    public void show(String message) {
        message = defaultMessageIfEmpty(message);

        if (progressDialog == null) {
            progressDialog = createProgressDialog();
        }

        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void showPercentage(String message, ProgressDialogInterface.OnBackPressedListener listener) {
        message = defaultMessageIfEmpty(message);

        // A BookDownloadProgressDialog that is already held is reused as is, so the new message
        // and listener are not applied to it. Any other dialog, such as the plain one from show,
        // is replaced by a new download dialog.
        if (progressDialog == null || !BookDownloadProgressDialog.class.isInstance(progressDialog)) {
            progressDialog = createBookDownloadProgressDialog(context, message, listener);
        }

        progressDialog.show();
    }

    public void updateProgress(int progress) {
        // The plain dialog is indeterminate, so it ignores progress values. With no dialog held
        // the call does nothing.
        if (progressDialog != null && !progressDialog.isIndeterminate()) {
            progressDialog.setProgress(progress);
        }
    }

    public void show() {
        show(null);
    }

    public void hide() {
        destroy();
    }

    /**
     * Lets a caller supply the dialog that later show, updateProgress and hide calls act on.
     */
    public void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    private String defaultMessageIfEmpty(String message) {
        // Only null falls back to the default; an empty string is kept and shown as is.
        if (message == null) {
            message = defaultMessage;
        }

        return message;
    }

    private ProgressDialog createProgressDialog() {
        // Also stores the new dialog in the field, so the caller's assignment and this one refer
        // to the same object.
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);

        return progressDialog;
    }

    private BookDownloadProgressDialog createBookDownloadProgressDialog(Context context, String message, ProgressDialogInterface.OnBackPressedListener onBackPressed) {
        return new BookDownloadProgressDialog(context, message, onBackPressed);
    }

    private void destroy() {
        // Only a dialog that is showing is dismissed; an exception from dismiss is logged rather
        // than passed to the caller.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            }
            catch (Exception e) {
                Log.e("ProgressDialogBuilder", e.getMessage());
            }
        }

        // Cleared even when dismissal failed or the dialog was not showing, so the next show or
        // showPercentage creates a new dialog.
        progressDialog = null;
    }
}
