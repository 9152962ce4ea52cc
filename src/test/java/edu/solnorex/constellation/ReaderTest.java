/*
 * Covers downloading books from the bookshelf and reading them. That includes downloads that
 * succeed, fail, are cut short or are cancelled, plus the pager of sections, the contents panel,
 * the font size dialog and what links in a page open. openReader builds the reader from the intent
 * that download returns, and loadedPage reports the shown page as loaded. Other helpers swipe or
 * wait for dialogs; loadedPage and swipeLeft are package-visible. Background downloads are awaited
 * by polling for a dialog, and page changes by idling the main looper for a second.
 */
package edu.solnorex.constellation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.VideoView;

import edu.solnorex.constellation.activities.BookViewerFragmentActivity;
import edu.solnorex.constellation.activities.BookshelfActivity;
import edu.solnorex.constellation.activities.VideoActivity;
import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.contracts.BookSection;
import edu.solnorex.constellation.flows.BookViewerFlow;
import edu.solnorex.constellation.infrastructure.Config;
import edu.solnorex.constellation.infrastructure.ui.BookDownloadProgressDialog;
import edu.solnorex.constellation.infrastructure.ui.ConstellationViewPager;
import edu.solnorex.constellation.infrastructure.ui.ConstellationWebView;
import edu.solnorex.constellation.models.BookDb;
import edu.solnorex.constellation.models.BookSectionDb;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.util.concurrent.PausedExecutorService;

public class ReaderTest extends ServerTestCase {

    private static BookViewerFragmentActivity openReader(Intent intent) {
        // setup runs create, start and resume, and the idle runs what they post before the reader
        // is returned.
        BookViewerFragmentActivity reader = Robolectric.buildActivity(BookViewerFragmentActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return reader;
    }

    /**
     * The page on screen, once it has reported that it finished loading (the WebView here loads
     * nothing itself).
     */
    static ConstellationWebView loadedPage(BookViewerFragmentActivity reader) {
        ConstellationViewPager pager = reader.findViewById(R.id.viewpager);
        // Pages carry their pager position as tag, so the current item finds the page on screen.
        ConstellationWebView page = (ConstellationWebView) pager.findViewWithTag(pager.getCurrentItem());
        // Firing onPageFinished by hand runs the reader's after-load steps, which later checks
        // rely on, such as the anchor script in the links test.
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///page");
        ShadowLooper.idleMainLooper();
        return page;
    }

    @Test
    public void downloadingABookStoresItAndOpensTheReaderAtItsFirstSection() throws Exception {
        BookshelfActivity bookshelf = openBookshelf("alice", "reading1");
        Intent intent = download(bookshelf, "Introduction to Biology");
        // All dialogs shown are searched, since the download has already ended by this point.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof BookDownloadProgressDialog));

        Book book = injector().getInstance(BookDb.class).fetchBook("BIO101");
        assertTrue(book.isDownloaded() && book.isUnzipped() && book.hasDiagnostics());
        // Collapsing the stored sections gives 4, which matches the 4 pages in the reader's pager
        // below.
        assertEquals(4, BookSection.getCollapsedSections(injector().getInstance(BookSectionDb.class).fetchSections(book)).size());
        assertEquals(1, books(bookshelf).getCountForHeader(0));

        BookViewerFragmentActivity reader = openReader(intent);
        assertEquals("Chapter 1: Cells", reader.getTitle().toString());
        assertEquals(4, ((ConstellationViewPager) reader.findViewById(R.id.viewpager)).getAdapter().getCount());
    }

    @Test
    public void aFailedDownloadShowsTheDownloadFailedDialog() throws Exception {
        // The data folder copy is what the server serves, so deleting the book's files makes its
        // download fail.
        File data = copyData();
        BookshelfActivity bookshelf = openBookshelf("alice", "reading1");
        for (File file : new File(data, "books/HIS201").listFiles()) {
            file.delete();
        }
        clickBook(bookshelf, "A Short World History");
        waitForDialog();
        assertEquals(bookshelf.getString(R.string.bookDownloadFailed), dialogText());
        assertFalse(injector().getInstance(BookDb.class).fetchBook("HIS201").isDownloaded());
    }

    @Test
    public void aDownloadCutOffPartWayFailsAndTheBookCanBeTappedAgain() throws Exception {
        // Archives come through a server whose first answer ends half-way.
        final String service = injector().getInstance(Config.class).getServiceUrl();
        // A one-slot array lets the handler lambda count requests; only the first one, while the
        // count is still 0, is cut short.
        final int[] answers = {0};
        // Port 0 lets the system pick a free port, which is read back for the base URL below.
        HttpServer cutting = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        cutting.createContext("/books/", exchange -> {
            // Requests ending in /Info get 404 with no body.
            if (exchange.getRequestURI().getPath().endsWith("/Info")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] archive;
            // The whole archive is fetched from the real service and then served again.
            try (InputStream whole = new URL(service + exchange.getRequestURI().getPath()).openStream()) {
                archive = whole.readAllBytes();
            }
            // A length of 0 means chunked transfer, so the short answer still ends cleanly and
            // only its content shows it is incomplete. For a 1,000-byte archive, the first answer
            // writes 500 bytes and later ones all 1,000.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(archive, 0, answers[0]++ == 0 ? archive.length / 2 : archive.length);
            exchange.close();
        });
        cutting.start();
        try {
            // Only the base URL moves to the cutting server, so the book's archives pass through
            // it.
            restartServer("baseUrl=http://localhost:" + cutting.getAddress().getPort());
            BookshelfActivity bookshelf = openBookshelf("alice", "reading1");
            clickBook(bookshelf, "A Short World History");
            waitForDialog();
            assertEquals(bookshelf.getString(R.string.bookDownloadFailed), dialogText());
            assertFalse(injector().getInstance(BookDb.class).fetchBook("HIS201").isDownloaded());

            ShadowDialog.getLatestDialog().dismiss();
            // The second tap gets the full archive, and the book is stored.
            assertNotNull(download(bookshelf, "A Short World History"));
            assertTrue(injector().getInstance(BookDb.class).fetchBook("HIS201").isDownloaded());
        } finally {
            // Stopped in finally with no delay, so the port is freed even if an assertion fails.
            cutting.stop(0);
        }
    }

    @Test
    public void anUnreadableTableOfContentsShowsTheRestartDialog() throws Exception {
        File data = copyData();
        // A truncated JSON array makes the table of contents unreadable; this gets the restartApp
        // dialog, not the download-failed one.
        Files.write(new File(data, "books/HIS201/toc.json").toPath(), "{\"Sections\": [".getBytes());
        BookshelfActivity bookshelf = openBookshelf("alice", "reading1");
        clickBook(bookshelf, "A Short World History");
        waitForDialog();
        assertEquals(bookshelf.getString(R.string.restartApp), dialogText());
    }

    private static void waitForDialog() throws Exception {
        // The download runs off the main thread, so this polls until a dialog shows.
        waitFor(() -> dialogText() != null);
    }

    @Test
    public void backDuringADownloadCancelsItAfterTheConfirmation() throws Exception {
        BookshelfActivity bookshelf = openBookshelf("alice", "reading1");
        // A paused executor holds the AsyncTask work, so the download has not run when back is
        // pressed; the override is reset in finally.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        try {
            clickBook(bookshelf, "A Short World History");
            BookDownloadProgressDialog progress = (BookDownloadProgressDialog) ShadowDialog.getLatestDialog();
            // Back on the progress dialog only asks for confirmation; the dialog stays until the
            // positive button is pressed.
            progress.onBackPressed();
            assertTrue(progress.isShowing());
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertFalse(progress.isShowing());
            // Running the held work afterwards shows that a cancelled download neither stores the
            // book nor opens the reader.
            background.runAll();
            ShadowLooper.idleMainLooper();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        assertFalse(injector().getInstance(BookDb.class).fetchBook("HIS201").isDownloaded());
        assertNull(nextStartedActivity(bookshelf));
    }

    @Test
    public void aDownloadedBookOpensAtTheSectionLastRead() throws Exception {
        BookshelfActivity bookshelf = openBookshelf("alice", "reading1");
        ActivityController<BookViewerFragmentActivity> reader =
                Robolectric.buildActivity(BookViewerFragmentActivity.class, download(bookshelf, "Introduction to Biology")).setup();
        ((ConstellationViewPager) reader.get().findViewById(R.id.viewpager)).setCurrentItem(3);
        ShadowLooper.idleMainLooper();
        reader.pause().stop();

        // Tapping the book again starts the reader with that section as StartingSection, instead
        // of the first section.
        clickBook(bookshelf, "Introduction to Biology");
        Intent reopened = nextStartedActivity(bookshelf);
        assertEquals("ch02", ((BookSection) reopened.getSerializableExtra("StartingSection")).getNavPointId());
        assertEquals("Chapter 2: Plants", openReader(reopened).getTitle().toString());
    }

    @Test
    public void aSwipeTurnsToTheNextSectionAndShowsItsTitle() throws Exception {
        BookViewerFragmentActivity reader = openReader(download(openBookshelf("alice", "reading1"), "A Short World History"));
        ConstellationViewPager pager = reader.findViewById(R.id.viewpager);
        // A left swipe moves forward one section, and the title follows.
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Writing", reader.getTitle().toString());

        // With paging disabled the same swipe leaves the page where it is.
        pager.setPagingEnabled(false);
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
    }

    static void swipeLeft(View view) {
        // One gesture at a fixed height. The touch goes down at 90% of the width and moves 10%
        // left every 10 ms. Step 8 reaches 0.9 - 0.8 = 10% of the width, where the touch lifts at
        // 90 ms.
        long start = SystemClock.uptimeMillis();
        int width = view.getWidth();
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, width * 0.9f, 100, 0));
        for (int step = 1; step <= 8; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 10, MotionEvent.ACTION_MOVE, width * (0.9f - step * 0.1f), 100, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 90, MotionEvent.ACTION_UP, width * 0.1f, 100, 0));
        // A second of idling lets the page scroll settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void theContentsPanelJumpsToASectionAndClosesWithUpOrALeftSwipe() throws Exception {
        BookViewerFragmentActivity reader = openReader(download(openBookshelf("alice", "reading1"), "A Short World History"));
        shadowOf(reader).clickMenuItem(R.id.tableOfContent);
        ShadowLooper.idleMainLooper();
        ExpandableListView contents = reader.findViewById(R.id.expandablelist);
        assertEquals(2, contents.getExpandableListAdapter().getGroupCount());
        // Group 1 is the second chapter; its packed group position is turned into the flat list
        // position that performItemClick needs.
        contents.performItemClick(null, contents.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Chapter 2: The Age of Print", reader.getTitle().toString());
        assertNoPanel(reader);

        shadowOf(reader).clickMenuItem(R.id.tableOfContent);
        ShadowLooper.idleMainLooper();
        // Up also closes an open contents panel.
        shadowOf(reader).clickMenuItem(android.R.id.home);
        assertNoPanel(reader);

        shadowOf(reader).clickMenuItem(R.id.tableOfContent);
        ShadowLooper.idleMainLooper();
        View panel = reader.findViewById(R.id.fragmentContainer);
        long start = SystemClock.uptimeMillis();
        // A quick drag of 230 px to the left across the panel, with a little vertical drift,
        // closes it.
        panel.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 250, 100, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_MOVE, 150, 105, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(start, start + 40, MotionEvent.ACTION_UP, 20, 110, 0));
        ShadowLooper.idleMainLooper();
        assertNoPanel(reader);

        // The bookshelf item finishes the reader.
        shadowOf(reader).clickMenuItem(R.id.bookshelf);
        assertTrue(reader.isFinishing());
    }

    private static void assertNoPanel(BookViewerFragmentActivity reader) {
        // Removal gets a second to finish before the fragment is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(reader.getSupportFragmentManager().findFragmentByTag(BookViewerFragmentActivity.FRAGMENT_TAG));
    }

    @Test
    public void theFontSizeDialogSetsTheTextZoom() throws Exception {
        BookViewerFragmentActivity reader = openReader(download(openBookshelf("alice", "reading1"), "A Short World History"));
        shadowOf(reader).clickMenuItem(R.id.fontSizeZoom);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The fourth size button moves the seek bar and saves level 4; the 1 passed to getInt is
        // only the fallback for a missing key.
        dialog.findViewById(R.id.fontsize_4).performClick();
        assertEquals(4, ((SeekBar) dialog.findViewById(R.id.fontsize_seek_bar)).getProgress());
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(reader).getInt(BookViewerFragmentActivity.PREF_READER_FONT_ZOOM_LEVEL, 1));
        ShadowLooper.idleMainLooper();

        // Level 4 gives a text zoom of 190, read once the page reports that it has loaded.
        assertEquals(190, loadedPage(reader).getSettings().getTextZoom());
    }

    @Test
    public void aPdfThatCannotBeWrittenOpensNoViewer() throws Exception {
        BookViewerFragmentActivity reader = openReader(download(openBookshelf("alice", "reading1"), "Introduction to Biology"));
        ConstellationWebView page = loadedPage(reader);
        Book book = injector().getInstance(BookDb.class).fetchBook("BIO101");
        // A PDF inside the book's folder, given as a file URI like the links the page contains.
        String pdf = new File(book.getSavedAs(), "map.pdf").toURI().toString();

        // No copy can be made: a file stands where the cache folder should be.
        File cache = reader.getCacheDir();
        // The cache folder is emptied and replaced by a plain file, so the PDF cannot be copied
        // there and no viewer starts.
        for (File file : cache.listFiles()) {
            file.delete();
        }
        assertTrue(cache.delete() && cache.createNewFile());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, pdf);
        assertNull(nextStartedActivity(reader));
    }

    @Test
    public void linksOpenSectionsBrowsersPdfViewersAndVideos() throws Exception {
        BookViewerFragmentActivity reader = openReader(download(openBookshelf("alice", "reading1"), "Introduction to Biology"));
        ConstellationWebView page = loadedPage(reader);
        // The other links are built by replacing x in a file URI inside the book's folder.
        String base = new File(injector().getInstance(BookDb.class).fetchBook("BIO101").getSavedAs(), "x").toURI().toString();

        // An internal link with an anchor opens that section, and once it has loaded the page runs
        // getAnchorPos for the anchor.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, base.replace("x", "ch02.html#photosynthesis"));
        ShadowLooper.idleMainLooper();
        assertEquals("Chapter 2: Plants", reader.getTitle().toString());
        ConstellationWebView plants = loadedPage(reader);
        assertTrue(shadowOf(plants).getLastLoadedUrl().contains("getAnchorPos('photosynthesis')"));

        // Outside links are handed to an ACTION_VIEW intent for a browser.
        shadowOf(plants).getWebViewClient().shouldOverrideUrlLoading(plants, "https://en.wikipedia.org/wiki/Cell_(biology)");
        ShadowLooper.idleMainLooper();
        Intent browser = nextStartedActivity(reader);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://en.wikipedia.org/wiki/Cell_(biology)", browser.getDataString());
        // On a device with no app for the link, the reader says so.
        shadowOf(reader.getApplication()).checkActivities(true);
        shadowOf(plants).getWebViewClient().shouldOverrideUrlLoading(plants, "https://en.wikipedia.org/wiki/Cell_(biology)");
        ShadowLooper.idleMainLooper();
        assertEquals("No application available to open this link", ShadowToast.getTextOfLatestToast());
        shadowOf(reader.getApplication()).checkActivities(false);

        // A PDF link starts a viewer for application/pdf.
        shadowOf(plants).getWebViewClient().shouldOverrideUrlLoading(plants, base.replace("x", "map.pdf"));
        Intent pdf = nextStartedActivity(reader);
        assertEquals("application/pdf", pdf.getType());
        // The viewer app reads it through the content URI it is granted.
        assertEquals("content", pdf.getData().getScheme());
        assertTrue((pdf.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The bytes read through the content URI match the book's map.pdf in the server data, so
        // the shared copy is complete.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/books/BIO101/map.pdf").toPath()),
                reader.getContentResolver().openInputStream(pdf.getData()).readAllBytes());

        // Videos start from the page's JavaScript interface, which opens VideoActivity with the
        // path passed on unchanged.
        plants.getJavascriptInterface().playVideo("file:///android_asset/clip.mp4");
        Intent video = nextStartedActivity(reader);
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
        assertEquals("file:///android_asset/clip.mp4", shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoPath());
    }
}
