/*
 * Gives activities a shared base for showing error alerts and progress state. Injected resource
 * strings feed the injected alert builder, which shows one modal message per error kind, and
 * showErrorMessage routes two error codes to those messages. A retry dialog is built on first use
 * and then reused, passing its button presses to a caller's listener. The indeterminate progress
 * indicator is only changed when a support action bar exists, and it is hidden each time content
 * is set.
 */
package edu.solnorex.constellation.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.google.inject.Inject;

import edu.solnorex.constellation.R;
import edu.solnorex.constellation.actionbar.RoboActionBarActivity;
import edu.solnorex.constellation.infrastructure.ConstellationError;
import edu.solnorex.constellation.infrastructure.ui.AlertBuilder;
import edu.solnorex.constellation.infrastructure.ui.ProgressDialogBuilder;

import roboguice.inject.InjectResource;

public abstract class BaseActivity extends RoboActionBarActivity {
    public static final String TAG = BaseActivity.class.getName();
    @InjectResource(R.string.serviceUnavailable)
    private String serviceUnavailable;
    @InjectResource(R.string.pingLockErrorMessage)
    private String pingLockErrorMessage;
    @InjectResource(R.string.maximumConcurrentSessionErrorMessage)
    private String maximumConcurrentSessionErrorMessage;
    @InjectResource(R.string.connectionNeeded)
    private String connectionNeeded;

    @Inject
    protected AlertBuilder alertBuilder;
    @Inject
    protected ProgressDialogBuilder progressDialogBuilder;

    private AlertDialog retryAlertDialog = null;


    public interface OnRetryListener {
        void onRetry();
        void onCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The progress window feature is requested here, before any layout is set, because window
        // features must be requested before content exists; setContentView then hides the
        // indicator.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // Hides the indicator after every layout change, so a fresh screen never starts with a
        // spinning progress bar.
        setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void setSupportProgressBarIndeterminateVisibility(boolean visible) {
        // Without a support action bar the call does nothing, so setContentView and
        // hideAnyProgress can call this on any screen.
        if (getSupportActionBar() != null) {
            super.setSupportProgressBarIndeterminateVisibility(visible);
        }
    }

    /**
     * Show message that the service is unavailable
     */
    public void showServiceUnavailable() {
        alertBuilder.setMessage(serviceUnavailable);
        alertBuilder.showModal();
    }

    public void showAccountLocked() {
        alertBuilder.setMessage(pingLockErrorMessage);
        alertBuilder.showModal();
    }

    public void showMaximumConcurrentSessionsReached() {
        alertBuilder.setMessage(maximumConcurrentSessionErrorMessage);
        alertBuilder.showModal();
    }

    /**
     * Clears both kinds of progress feedback: the dialog from the builder and the action-bar
     * indicator.
     */
    public void hideAnyProgress() {
        progressDialogBuilder.hide();
        setSupportProgressBarIndeterminateVisibility(false);
    }

    public void showConnectionNeededDialog() {
        alertBuilder.setMessage(connectionNeeded);
        alertBuilder.showModal();
    }

    protected void showErrorMessage(ConstellationError errorCode) {
        // Only these two codes show anything; any other value falls through the switch with no
        // message.
        switch (errorCode) {
        case PingLockError:
            showAccountLocked();
            break;

        case MaximumConcurrentSessionsError:
            showMaximumConcurrentSessionsReached();
            break;
        }
    }

    public void showServiceUnavailableWithRetry(final OnRetryListener onRetryListener,Context context) {
        try {
            // The dialog is created once and kept, so the listener and context from the first call
            // stay bound to it even when later calls pass different ones.
            if (retryAlertDialog == null) {
                retryAlertDialog = new AlertDialog.Builder(context)
                        .setMessage(R.string.serviceUnavailable)
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                onRetryListener.onCancel();
                            }
                        })
                        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                onRetryListener.onRetry();
                            }
                        })
                        .create();
            }

            // The isShowing check stops repeated calls from showing the same dialog again while it
            // is already on screen.
            if (!retryAlertDialog.isShowing()) retryAlertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            Log.v(TAG,"Exception occurred when showing retry dialog.");
        }
    }
}
