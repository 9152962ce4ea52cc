/*
 * Exercises the login screen against the test server. Each test logs in through logIn, or resumes
 * the screen with loginScreen, then checks the next started activity, the dialog text and the
 * application state. Server behaviour is varied by stopping the server or restarting it with
 * settings such as a minimum app version or a session limit. Device state is varied through the
 * default time zone and the network info. Several tests set the saved auth token or the first-use
 * flag directly to reach a case.
 */
package edu.solnorex.constellation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import edu.solnorex.constellation.activities.BookshelfActivity;
import edu.solnorex.constellation.activities.LoginActivity;
import edu.solnorex.constellation.activities.TutorialActivity;
import edu.solnorex.constellation.serviceclients.UserServiceClient;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;

import org.codehaus.jackson.map.ObjectMapper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends ServerTestCase {

    @Test
    public void firstLoginOpensTheTutorialThenTheBookshelf() throws Exception {
        LoginActivity login = logIn("alice", "reading1");

        // A first-time user goes to the tutorial, which is told through an extra to continue to
        // the bookshelf afterwards.
        Intent tutorial = nextStartedActivity(login);
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        assertEquals(BookshelfActivity.class, tutorial.getSerializableExtra(TutorialActivity.DESTINATION_EXTRA));
        assertTrue(applicationState().isAuthenticated());
        assertEquals(1, applicationState().getUserId());

        applicationState().setIsAppInUseFirstTime(false);
        // The first-use flag is cleared, so the tutorial is skipped; the capitalised user name
        // still logs in, so names are matched without regard to case.
        login = logIn("Alice", "reading1");
        assertEquals(BookshelfActivity.class.getName(), nextStartedActivity(login).getComponent().getClassName());
    }

    @Test
    public void theCredentialsCarryTheirCreationTimeInUtcOnADeviceInAnotherZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is restored in finally, so a failed login cannot leave it set for later
        // tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            logIn("alice", "reading1");
        } finally {
            TimeZone.setDefault(zone);
        }
        // Read as the service reads them, with its private key.
        byte[] key = Base64.getMimeDecoder().decode(Files.readAllBytes(new File(dataDir, "private_key.txt").toPath()));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)));
        // The stored credentials are base64 text of an RSA block; decrypting it gives JSON that
        // holds CreationTime.
        String credentials = new String(cipher.doFinal(Base64.getMimeDecoder().decode(applicationState().getAuthorizationCredentials())), "UTF-8");
        // The literal Z carries no offset, so the formatter is set to UTC to read the value as
        // UTC.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long created = utc.parse(new ObjectMapper().readTree(credentials).get("CreationTime").getTextValue()).getTime();
        // A one-minute window. Had the time been written in Tokyo time and labelled Z, it would be
        // nine hours (32,400,000 ms) off and fail.
        assertTrue(Math.abs(System.currentTimeMillis() - created) < 60000);
    }

    @Test
    public void anAuthenticatedUserGoesStraightToTheBookshelf() throws Exception {
        logIn("alice", "reading1");
        applicationState().setIsAppInUseFirstTime(false);

        // Resuming the login screen while authenticated finishes it at once and forwards to the
        // bookshelf.
        LoginActivity login = loginScreen();
        assertTrue(login.isFinishing());
        assertEquals(BookshelfActivity.class.getName(), nextStartedActivity(login).getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheFailedLoginDialogAndFromTheFifthTheServersMessage() throws Exception {
        // Attempts 1 to 4 each show the app's own authenticationFailed string and empty the
        // password field.
        for (int attempt = 1; attempt < 5; attempt++) {
            LoginActivity login = logIn("alice", "wrong");
            assertFalse(login.isFinishing());
            assertEquals(login.getString(R.string.authenticationFailed), dialogText());
            assertEquals("", ((android.widget.TextView) login.findViewById(R.id.password)).getText().toString());
        }
        // The fifth failure, under another user name, shows the message text from the server
        // instead.
        logIn("nobody", "wrong");
        assertEquals("The username or password is incorrect.", dialogText());
        assertFalse(applicationState().isAuthenticated());
    }

    @Test
    public void serviceDownShowsServiceUnavailable() throws Exception {
        server.stop();
        LoginActivity login = logIn("alice", "reading1");
        assertFalse(login.isFinishing());
        assertEquals(login.getString(R.string.serviceUnavailable), dialogText());
        // The server is started again after the check.
        server.start();
    }

    @Test
    public void noNetworkShowsConnectionNeeded() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app report that a connection is needed before it
        // contacts the server; the forgot-password link checks this as well.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LoginActivity login = logIn("alice", "reading1");
        assertEquals(login.getString(R.string.connectionNeeded), dialogText());

        login.findViewById(R.id.forgotPassword).performClick();
        assertEquals(login.getString(R.string.connectionNeeded), dialogText());
    }

    @Test
    public void resetPasswordOpensTheForgotCredentialsPage() throws Exception {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.forgotPassword).performClick();
        Intent browser = nextStartedActivity(login);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:8089/forgot", browser.getDataString());
        // The page at that address is fetched for real, to check that the test server serves HTML
        // there.
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(page.getContentType().startsWith("text/html"));
    }

    @Test
    public void aUserLogsOutAndInAgainAsOftenAsTheyLike() throws Exception {
        // Five rounds check that logout clears the authenticated state every time, so the next
        // login starts fresh.
        for (int round = 1; round <= 5; round++) {
            BookshelfActivity bookshelf = openBookshelf("alice", "reading1");
            assertTrue(applicationState().isAuthenticated());
            shadowOf(bookshelf).clickMenuItem(R.id.logout);
            assertFalse(applicationState().isAuthenticated());
        }
    }

    @Test
    public void aLockedAccountShowsTheAccountLockedDialog() throws Exception {
        LoginActivity login = logIn("carla", "reading3");
        assertEquals(login.getString(R.string.pingLockErrorMessage), dialogText());
        assertFalse(applicationState().isAuthenticated());
    }

    @Test
    public void anOldAppVersionGetsTheUpgradeNotice() throws Exception {
        // The server requires a minimum version above the app's own, so login stops at the upgrade
        // notice without authenticating.
        restartServer("minimumAppVersion=4.1");
        LoginActivity login = logIn("alice", "reading1");
        assertFalse(login.isFinishing());
        assertEquals(login.getString(R.string.upgradeRequired), dialogText());
        assertFalse(applicationState().isAuthenticated());

        // A later resume stays on the login screen.
        assertFalse(loginScreen().isFinishing());
    }

    @Test
    public void anExpiredSessionLogsInAgainSilentlyAndRetries() throws Exception {
        logIn("alice", "reading1");
        // A token the server does not know makes the next call fail authentication. The client
        // logs in again, retries, and ends with 200 and a new token.
        applicationState().setAuthToken("expired-token");

        UserServiceClient client = injector().getInstance(UserServiceClient.class);
        assertEquals(200, client.getMobileUserContext().getStatusCode());
        assertNotEquals("expired-token", applicationState().getAuthToken());
    }

    @Test
    public void tooManySessionsShowTheSessionLimitDialogOnTheLoginScreen() throws Exception {
        // At most two sessions are allowed. The first login opens one; clearState drops only the
        // app's local state, so that session stays open; the second login opens another.
        restartServer("maximumSessions=2");
        logIn("alice", "reading1");
        applicationState().clearState();
        logIn("alice", "reading1");
        applicationState().setAuthToken("expired-token");

        UserServiceClient client = injector().getInstance(UserServiceClient.class);
        // The silent re-login would need a third session, over the limit of 2, so the call ends
        // with 401.
        assertEquals(401, client.getMobileUserContext().getStatusCode());

        // The refused re-login is reported when the login screen next resumes.
        LoginActivity login = loginScreen();
        assertEquals(login.getString(R.string.maximumConcurrentSessionErrorMessage), dialogText());
    }
}
