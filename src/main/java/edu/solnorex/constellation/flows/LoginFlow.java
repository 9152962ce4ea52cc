/*
 * Logs a user in. The typed credentials get a UTC timestamp, are encrypted, and are sent by
 * AuthenticateTask. On success, UpdateUserContext fetches the user context and then either shows a
 * required-upgrade notice or moves on to the tutorial or the bookshelf. The username and encrypted
 * credentials are stored in ApplicationState before the request, and resume passes credentials
 * back through the same path. Client errors count toward an invalid-attempt limit, while server
 * errors only show that the service is unavailable.
 */
package edu.solnorex.constellation.flows;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;

import com.google.inject.Inject;

import edu.solnorex.constellation.activities.BookshelfActivity;
import edu.solnorex.constellation.activities.LoginActivity;
import edu.solnorex.constellation.activities.TutorialActivity;
import edu.solnorex.constellation.contracts.AuthenticateRequest;
import edu.solnorex.constellation.contracts.AuthenticateResponse;
import edu.solnorex.constellation.contracts.AuthorizationCredentials;
import edu.solnorex.constellation.contracts.MobileUserContext;
import edu.solnorex.constellation.crashreporting.CrashReporter;
import edu.solnorex.constellation.infrastructure.ActivityStarter;
import edu.solnorex.constellation.infrastructure.ApplicationState;
import edu.solnorex.constellation.infrastructure.Config;
import edu.solnorex.constellation.infrastructure.Encryption;
import edu.solnorex.constellation.infrastructure.Environment;
import edu.solnorex.constellation.infrastructure.VersionManager;
import edu.solnorex.constellation.infrastructure.http.ServiceResponse;
import edu.solnorex.constellation.models.BookContent;
import edu.solnorex.constellation.serviceclients.AuthenticateServiceClient;
import edu.solnorex.constellation.serviceclients.UserServiceClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LoginFlow {

    protected AlertDialog bannerDialog;
    protected ActivityStarter activityStarter;
    protected ApplicationState applicationState;
    protected AuthenticateServiceClient authenticationServiceClient;
    protected BookContent bookContent;
    protected Config config;
    protected Encryption encryption;
    protected LoginActivity loginActivity;
    protected Environment environment;
    protected CrashReporter crashReporter;
    protected UserServiceClient userServiceClient;
    protected VersionManager versionManager;

    @Inject
    public LoginFlow(
            Activity activity,
            ActivityStarter activityStarter,
            ApplicationState applicationState,
            AuthenticateServiceClient authenticationServiceClient,
            BookContent bookContent,
            Config config,
            Encryption encryption,
            Environment environment,
            VersionManager versionManager,
            CrashReporter crashReporter,
            UserServiceClient userServiceClient) {
        // The injected Activity must be a LoginActivity, or this cast throws ClassCastException.
        this.loginActivity = (LoginActivity) activity;
        this.activityStarter = activityStarter;
        this.applicationState = applicationState;
        this.authenticationServiceClient = authenticationServiceClient;
        this.bookContent = bookContent;
        this.config = config;
        this.encryption = encryption;
        this.environment = environment;
        this.versionManager = versionManager;
        this.crashReporter = crashReporter;
        this.userServiceClient = userServiceClient;
    }

    /**
     * Used both for a fresh login and for resuming with credentials that were already encrypted.
     * When offline, nothing is stored or sent.
     */
    public void loginEncryptedAuth(String encryptedAuth, String username) {
        if (environment.isOnline()) {
            loginActivity.showLoginProgress();
            AuthenticateRequest request = new AuthenticateRequest();
            request.setAuthorizationCredentials(encryptedAuth);
            // Stored before the result is known; this class does not clear them on a failed
            // attempt.
            applicationState.setUsername(username);
            applicationState.setAuthorizationCredentials(encryptedAuth);
            new AuthenticateTask().execute(request);
        } else {
            loginActivity.showConnectionNeededDialog();
        }
    }

    public void loginButtonClicked(String username, String password) {

        // Generate creation time as well.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // The time is formatted in UTC with a US locale, so digits and layout do not depend on the
        // device settings.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String creationTime = sdf.format(new Date());

        // Create AuthorizationCredentials object
        AuthorizationCredentials auth = new AuthorizationCredentials();
        auth.setUserId(username);
        auth.setPassword(password);
        // The trailing Z marks the "yyyy-MM-dd HH:mm:ss" time as UTC.
        auth.setCreationTime(creationTime + "Z");

        // Encrypt authorization.
        String encryptedAuth = encryption.encryptAuthorizationCredentials(auth);
        loginEncryptedAuth(encryptedAuth, username);
    }

    public void onPauseInvoked() {
    }

    /**
     * The crash reporter is registered on every resume. An auto-login needs both credentials and a
     * username. Without them, a user who is already authenticated goes straight on, and anyone
     * else stays on the login screen.
     */
    public void onResumeInvoked(String resumeAuthorizationCredentials, String resumeUsername) {

        crashReporter.register();

        if (resumeAuthorizationCredentials != null && resumeUsername != null) {
            this.loginEncryptedAuth(resumeAuthorizationCredentials, resumeUsername);
        } else {
            if (applicationState.isAuthenticated()) {
                startBookshelf();
            }
        }
    }

    /**
     * Opens the configured forgot-credentials URL only when online.
     */
    public void resetPasswordButtonClicked() {
        if (environment.isOnline()) {
            String url = config.getForgotCredentialsUrl();
            activityStarter.startActivity(url);
        } else {
            loginActivity.showConnectionNeededDialog();
        }
    }

    /**
     * Private methods ******************
     */

    private void displayTutorial() {
        // The tutorial is passed BookshelfActivity as its Destination extra, and the login
        // activity is finished after it starts.
        activityStarter.putExtra("Destination", BookshelfActivity.class);
        activityStarter.startActivity(TutorialActivity.class);
        loginActivity.finish();
    }

    private void updateUserContext() {
        new UpdateUserContext().execute();
    }

    /**
     * Clears both fields and hides progress before leaving, so a return to login shows an empty
     * form.
     */
    private void startBookshelf() {
        loginActivity.clearUsernameField();
        loginActivity.clearPasswordField();
        loginActivity.hideAnyProgress();

        // On first use the tutorial is shown in place of the bookshelf.
        if (applicationState.isAppInUseFirstTime()) {
            displayTutorial();
        } else {
            activityStarter.startActivity(BookshelfActivity.class);
            loginActivity.finish();
        }
    }

    /**
     * Inner classes ********************
     */

    class AuthenticateTask extends AsyncTask<AuthenticateRequest, Void, ServiceResponse<AuthenticateResponse>> {
        @Override
        protected ServiceResponse<AuthenticateResponse> doInBackground(AuthenticateRequest... params) {
            AuthenticateRequest request = params[0];
            return authenticationServiceClient.authenticate(request);
        }

        @Override
        protected void onPostExecute(ServiceResponse<AuthenticateResponse> result) {
            // Client errors count as invalid attempts and clear the password. Once the limit is
            // reached, the server's error message is shown instead of the generic one.
            if (result.isClientError()) {
                applicationState.recordInvalidLoginAttempt();
                loginActivity.hideAnyProgress();
                loginActivity.clearPasswordField();

                if (applicationState.maximumInvalidLoginAttemptsReached()) {
                    loginActivity.showAuthenticationFailedDialog(result.getErrorMessage());
                } else {
                    loginActivity.showAuthenticationFailedDialog();
                }
            } else if (result.isServerError()) {
                loginActivity.hideAnyProgress();
                loginActivity.showServiceUnavailable();
            } else {
                // Any other result counts as success: the counter resets and the user context is
                // fetched.
                applicationState.resetInvalidLoginAttemptsCounter();
                updateUserContext();
            }
        }
    }

    class UpdateUserContext extends AsyncTask<Void, Void, MobileUserContext> {
        @Override
        protected MobileUserContext doInBackground(Void... params) {
            // getResponse is unwrapped without checking for an error, so a failed call can hand
            // null to onPostExecute.
            return userServiceClient.getMobileUserContext().getResponse();
        }

        @Override
        protected void onPostExecute(MobileUserContext result) {
            // A required upgrade clears username, user id, stored credentials and token, so a
            // later resume cannot log in again automatically. A null context still proceeds to
            // the bookshelf.
            if (result != null && versionManager.isRequiredUpgradeAvailable(result.getSettings())) {
                applicationState.setAuthToken(null);
                applicationState.setUsername(null);
                applicationState.setUserId(0);
                applicationState.setAuthorizationCredentials(null);
                loginActivity.hideAnyProgress();
                loginActivity.showUpgradeNotification(versionManager.getApplicationName());
            } else {
                startBookshelf();
            }
        }
    }
}
