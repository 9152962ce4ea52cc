/*
 * The login screen's view layer. Button clicks pass the typed username and password to LoginFlow,
 * and the flow calls the public methods here to show progress, clear fields and report failures.
 * Errors recorded in ApplicationState are shown and cleared on each resume and when a login is
 * refused. A true MustUpgrade extra shows the upgrade prompt as soon as the screen is created.
 */
package edu.solnorex.constellation.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.inject.Inject;

import edu.solnorex.constellation.R;
import edu.solnorex.constellation.flows.LoginFlow;
import edu.solnorex.constellation.infrastructure.ActivityStarter;
import edu.solnorex.constellation.infrastructure.ApplicationState;
import edu.solnorex.constellation.infrastructure.ConstellationError;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * The start screen: username, password, log in and reset password. LoginFlow does the work.
 */
public class LoginActivity extends ConstellationActivity {
    /**
     * The intent extra key read into mustUpgrade; it is public so that callers can set the same
     * key.
     */
    public static final String MUST_UPGRADE_EXTRA = "MustUpgrade";

    @Inject
    private LoginFlow loginFlow;
    @Inject
    private ApplicationState applicationState;
    @Inject
    private ActivityStarter activityStarter;

    @InjectView(R.id.username)
    private EditText usernameField;
    @InjectView(R.id.password)
    private EditText passwordField;
    @InjectView(R.id.loginButton)
    private Button loginButton;
    @InjectView(R.id.forgotPassword)
    private Button forgotPasswordButton;

    /**
     * Boxed, so a missing extra leaves it null; the check in onCreate treats null as false.
     */
    @InjectExtra(value = MUST_UPGRADE_EXTRA, optional = true)
    private Boolean mustUpgrade;

    @InjectResource(R.string.loggingIn)
    private String loggingIn;
    @InjectResource(R.string.authenticationFailed)
    private String authenticationFailed;
    @InjectResource(R.string.upgradeRequired)
    private String upgradeRequired;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fields are read when the button is clicked, so the flow always gets the
                // latest typed text.
                loginFlow.loginButtonClicked(usernameField.getText().toString(), passwordField.getText().toString());
            }
        });
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginFlow.resetPasswordButtonClicked();
            }
        });

        if (mustUpgrade != null && mustUpgrade) {
            // getPackageName gives this app's own id, so the store link opens this app's page.
            showUpgradeNotification(getPackageName());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs before the flow resumes, so an error recorded while the screen was away is shown
        // once and then cleared.
        showRecordedError();
        loginFlow.onResumeInvoked(null, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        loginFlow.onPauseInvoked();
    }

    public void showLoginProgress() {
        progressDialogBuilder.show(loggingIn);
    }

    public void clearUsernameField() {
        usernameField.setText("");
    }

    public void clearPasswordField() {
        passwordField.setText("");
    }

    public void showAuthenticationFailedDialog() {
        showAuthenticationFailedDialog(authenticationFailed);
    }

    /**
     * A refusal that recorded an error, such as a locked account, shows that error's own dialog.
     */
    public void showAuthenticationFailedDialog(String message) {
        // A recorded error takes priority over message. showRecordedError then clears it, so a
        // later refusal with no new error shows message.
        if (applicationState.getLastKnownError() != ConstellationError.NoError) {
            showRecordedError();
        } else {
            alertBuilder.setMessage(message);
            alertBuilder.showModal();
        }
    }

    /**
     * Tells the user that this version may no longer be used, and offers the app's store page.
     */
    public void showUpgradeNotification(final String packageName) {
        // Cannot be cancelled, so back and taps outside do nothing. The only way out is the Update
        // button, which opens a market: link through ActivityStarter.
        new AlertDialog.Builder(this)
                .setMessage(upgradeRequired)
                .setCancelable(false)
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activityStarter.startActivity("market://details?id=" + packageName);
                    }
                })
                .show();
    }

    private void showRecordedError() {
        // Passes the recorded error on even when it is NoError, then clears the record so each
        // error is shown only once.
        showErrorMessage(applicationState.getLastKnownError());
        applicationState.clearError();
    }
}
