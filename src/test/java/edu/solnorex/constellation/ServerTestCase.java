package edu.solnorex.constellation;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.inject.Injector;

import edu.solnorex.constellation.activities.LoginActivity;
import edu.solnorex.constellation.infrastructure.ApplicationState;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import roboguice.RoboGuice;
import webservice.ConstellationServer;

/**
 * Runs the replacement web service from stubs/server for each test, on the port the app's
 * environment setting names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
    protected ConstellationServer server;

    @Before
    public void startServer() throws Exception {
        // A device's URL connections go through Android's own HTTP stack, which (unlike the JVM's)
        // keeps the body of a 401 answer to a POST.
        try {
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    return "http".equals(protocol) ? new com.android.okhttp.HttpHandler() : null;
                }
            });
        } catch (Error alreadySet) {
        }
        // The app caches database helpers and archives in static maps; each test has its own
        // files, so the caches start empty.
        for (String cache : new String[] {"edu.solnorex.constellation.infrastructure.sqlite.SQLiteHelperProvider:sqliteHelpers",
                "edu.solnorex.constellation.proxies.ZipFileProxy:zipFiles"}) {
            Field field = Class.forName(cache.split(":")[0]).getDeclaredField(cache.split(":")[1]);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
        restartServer();
    }

    /**
     * Starts a fresh server whose settings are the data folder's with the given key=value pairs.
     */
    protected void restartServer(String... settings) throws Exception {
        if (server != null) {
            server.stop();
        }
        Properties overrides = new Properties();
        for (String setting : settings) {
            overrides.setProperty(setting.split("=")[0], setting.split("=")[1]);
        }
        server = new ConstellationServer(new File("stubs/server/data"), overrides);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static Injector injector() {
        return RoboGuice.getInjector(RuntimeEnvironment.getApplication());
    }

    protected static ApplicationState applicationState() {
        return injector().getInstance(ApplicationState.class);
    }

    /**
     * Runs the main looper until the condition holds, while background work goes on.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() || dialog instanceof ProgressDialog ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static LoginActivity loginScreen() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Types the credentials into the login screen and presses Log in; returns the screen once it
     * has finished or shows a dialog.
     */
    protected static LoginActivity logIn(String username, String password) throws Exception {
        final LoginActivity login = loginScreen();
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().dismiss();
        }
        ((TextView) login.findViewById(R.id.username)).setText(username);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing() || dialogText() != null;
            }
        });
        return login;
    }

    protected static Intent nextStartedActivity(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
