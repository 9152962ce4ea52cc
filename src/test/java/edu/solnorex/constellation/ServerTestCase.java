/*
 * Base for Robolectric tests that run the real app screens against a local ConstellationServer.
 * Before each test it empties static caches and starts a server on the port from the app's Config,
 * and after each test it stops that server. Helpers drive the screens as a user would: logIn, then
 * openBookshelf, then download (which uses clickBook), each polling through waitFor, which idles
 * the main looper so UI callbacks run while background threads talk to the server. The server
 * reads dataDir, which copyData can point at an editable temporary copy. field and runJob reach
 * private state and queued jobs through reflection.
 */
package edu.solnorex.constellation;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.google.inject.Injector;

import edu.solnorex.constellation.activities.BookshelfActivity;
import edu.solnorex.constellation.activities.LoginActivity;
import edu.solnorex.constellation.adapters.BookshelfBookAdapter;
import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.infrastructure.Config;
import edu.solnorex.constellation.infrastructure.ApplicationState;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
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
    /**
     * Set by restartServer and stopped by stopServer; it is null only before the first start.
     */
    protected ConstellationServer server;
    /**
     * Read only when the server is (re)started, so changing it has no effect until restartServer
     * runs.
     */
    protected File dataDir = new File("stubs/server/data");

    @Before
    public void startServer() throws Exception {
        // A device's URL connections go through Android's own HTTP stack, which (unlike the JVM's)
        // keeps the body of a 401 answer to a POST.
        try {
            // The JVM allows this factory to be set only once, so later tests get an Error, which
            // is ignored because the handler set by the first test stays in place. Returning null
            // for other protocols leaves them on the JVM's default handlers.
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    return "http".equals(protocol) ? new com.android.okhttp.HttpHandler() : null;
                }
            });
        } catch (Error alreadySet) {
        }
        // The app caches database helpers and archives, and the support library its job
        // schedulers, in static maps; each test has its own app and files, so the caches start
        // empty.
        for (String cache : new String[] {"edu.solnorex.constellation.infrastructure.sqlite.SQLiteHelperProvider:sqliteHelpers",
                "edu.solnorex.constellation.proxies.ZipFileProxy:zipFiles", "android.support.v4.app.JobIntentService:sClassWorkEnqueuer"}) {
            // Each entry is "class:field". The fields are static, so they are read with a null
            // owner and must hold a Map.
            Field field = Class.forName(cache.split(":")[0]).getDeclaredField(cache.split(":")[1]);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
        restartServer();
    }

    /**
     * Starts a fresh server on the port the app's environment setting names, with the data
     * folder's settings and the given key=value pairs.
     */
    protected void restartServer(String... settings) throws Exception {
        // The old server is stopped before the new one binds the same port.
        if (server != null) {
            server.stop();
        }
        // Port and base URL come from the app's own service URL, so the app's requests reach this
        // server.
        URL serviceUrl = new URL(injector().getInstance(Config.class).getServiceUrl());
        Properties overrides = new Properties();
        overrides.setProperty("port", String.valueOf(serviceUrl.getPort()));
        overrides.setProperty("baseUrl", serviceUrl.toString());
        // Each setting must be key=value. The value ends at any second '=', and a setting with no
        // '=' throws.
        for (String setting : settings) {
            overrides.setProperty(setting.split("=")[0], setting.split("=")[1]);
        }
        server = new ConstellationServer(dataDir, overrides);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Serves a copy of the server's data folder, which the test may then edit.
     */
    protected File copyData() throws Exception {
        // Copies from the fixed folder rather than the current dataDir, so a second call starts
        // again from the originals. Files.walk lists a folder before its contents, so each
        // directory exists before files are copied into it. REPLACE_EXISTING is needed because the
        // first path, the root, maps onto the temporary folder that already exists.
        final Path from = new File("stubs/server/data").toPath();
        final Path to = Files.createTempDirectory("server-data");
        Files.walk(from).forEach(path -> {
            try {
                Files.copy(path, to.resolve(from.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // The server is restarted so that it reads the copy.
        dataDir = to.toFile();
        restartServer();
        return dataDir;
    }

    protected static void replace(File file, String text, String replacement) throws IOException {
        // Replaces every occurrence, reading and writing UTF-8; if the text is absent, the file is
        // rewritten unchanged.
        Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), "UTF-8").replace(text, replacement).getBytes("UTF-8"));
    }

    protected static Injector injector() {
        // Uses the Robolectric application's injector, so it returns the same instances the app's
        // screens and services get.
        return RoboGuice.getInjector(RuntimeEnvironment.getApplication());
    }

    protected static ApplicationState applicationState() {
        return injector().getInstance(ApplicationState.class);
    }

    /**
     * Runs the main looper until the condition holds, while background work goes on.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before any idling, so one that already holds returns at once;
        // otherwise the test fails after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting");
            }
            ShadowLooper.idleMainLooper();
            // The short sleep gives background threads time to progress between idles.
            Thread.sleep(10);
        }
    }

    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog, when it is dismissed, or when it is a progress
        // dialog, so waiting for a message ignores spinners and old dialogs.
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
        // A dialog left over from an earlier screen is dismissed, so dialogText cannot report it
        // as this attempt's result.
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().dismiss();
        }
        ((TextView) login.findViewById(R.id.username)).setText(username);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Stops on either outcome, finishing or showing a message, so callers can check
                // success or the error text.
                return login.isFinishing() || dialogText() != null;
            }
        });
        return login;
    }

    /**
     * Logs the user in (past the tutorial) and opens the bookshelf once the server's list is in.
     */
    protected static BookshelfActivity openBookshelf(String username, String password) throws Exception {
        LoginActivity login = logIn(username, password);
        // Consumes every intent the login screen started, leaving the shadow's queue empty.
        while (nextStartedActivity(login) != null) {
        }
        applicationState().setIsAppInUseFirstTime(false);
        final BookshelfActivity bookshelf = Robolectric.buildActivity(BookshelfActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The adapter fills only after the server's list arrives, so the wait is for at
                // least one book.
                return books(bookshelf).getCount() > 0;
            }
        });
        return bookshelf;
    }

    /**
     * Taps the book on the shelf and waits until the download has finished and the reader is
     * started; returns the reader's intent.
     */
    protected static Intent download(final BookshelfActivity bookshelf, String title) throws Exception {
        // Earlier intents are drained, so the intent returned below is the one from this tap.
        while (nextStartedActivity(bookshelf) != null) {
        }
        clickBook(bookshelf, title);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Peeking does not consume the intent; the nextStartedActivity call below takes it
                // out of the queue and returns it.
                return shadowOf(bookshelf).peekNextStartedActivity() != null;
            }
        });
        return nextStartedActivity(bookshelf);
    }

    /**
     * Taps the book with this title on the shelf.
     */
    protected static void clickBook(BookshelfActivity bookshelf, final String title) throws Exception {
        final GridView grid = bookshelf.findViewById(R.id.bookGrid);
        // The grid gets its child views only after the data is in, so the wait is for the title's
        // view.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return bookView(grid, title) != null;
            }
        });
        View book = bookView(grid, title);
        // The listener is called directly with the view's position and an id of 0.
        grid.getOnItemClickListener().onItemClick(grid, book, grid.getPositionForView(book), 0);
    }

    protected static View bookView(ViewGroup grid, String title) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView text = grid.getChildAt(i).findViewById(R.id.bookTitle);
            // Matches by substring, so part of a title is enough; the first matching child wins,
            // and only child views that currently exist are searched.
            if (text != null && text.getText().toString().contains(title)) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    protected static BookshelfBookAdapter books(BookshelfActivity bookshelf) {
        return field(bookshelf, "bookshelfBookAdapter");
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the owner's own class, not its superclasses; a
            // missing field becomes an AssertionError, and a wrong T fails only where the caller
            // uses the result.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the job the app enqueued for the book, as the system's job scheduler would.
     */
    protected static void runJob(Class<? extends JobIntentService> service, int jobId, Book book) throws Exception {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Fails unless the app has already scheduled a job with this id.
        assertNotNull(scheduler.getPendingJob(jobId));
        JobIntentService job = Robolectric.buildService(service).create().get();
        // onHandleWork is protected, hence reflection; the book goes in under the "Book" extra.
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(job, new Intent().putExtra("Book", book));
    }

    protected static Intent nextStartedActivity(Activity activity) {
        // Removes the intent from the shadow's queue, so repeated calls walk through the started
        // activities in order.
        return shadowOf(activity).getNextStartedActivity();
    }
}
