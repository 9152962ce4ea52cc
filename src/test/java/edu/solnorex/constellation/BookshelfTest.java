/*
 * Robolectric tests for the bookshelf and the screens reached from it, run against the test server
 * that ServerTestCase provides. Tests sign in through openBookshelf and sometimes edit the copied
 * server data first to change what the server returns. They check the grid adapter, dialogs,
 * started intents and stored book state. Covers and server calls complete asynchronously, so those
 * results are polled with waitFor instead of asserted at once.
 */
package edu.solnorex.constellation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import edu.solnorex.constellation.activities.BookshelfActivity;
import edu.solnorex.constellation.activities.LoginActivity;
import edu.solnorex.constellation.activities.TutorialActivity;
import edu.solnorex.constellation.adapters.BookshelfBookAdapter;
import edu.solnorex.constellation.adapters.ManageBooksAdapter;
import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.models.BookContent;
import edu.solnorex.constellation.models.BookDb;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class BookshelfTest extends ServerTestCase {

    /**
     * Header 0 holds downloaded books; it has one after a download in the manage-books test. A
     * fresh shelf therefore has none there and both books under header 1.
     */
    @Test
    public void theBookshelfListsTheUsersBooksWithTheirCovers() throws Exception {
        BookshelfActivity bookshelf = openBookshelf("alice", "reading1");
        BookshelfBookAdapter books = books(bookshelf);
        assertEquals(2, books.getCount());
        assertEquals("A Short World History", books.getItem(0).getTitle());
        assertEquals(0, books.getCountForHeader(0));
        assertEquals(2, books.getCountForHeader(1));
        // Covers load asynchronously, so the test waits until the first cover is no longer the
        // placeholder.
        waitForCover(bookshelf, true);
    }

    @Test
    public void aCoverThatFailsToLoadKeepsThePlaceholder() throws Exception {
        // Deleting the cover from the copied data and clearing both image caches forces a new
        // load, which then has no file to read.
        new File(copyData(), "covers/HIS201.png").delete();
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
        waitForCover(openBookshelf("alice", "reading1"), false);
    }

    /**
     * Polls until a cover view exists and whether its drawable is the placeholder matches the
     * expectation. With loaded true it waits for a real image, with false for the placeholder.
     * Only the first cover found in the grid is checked.
     */
    private static void waitForCover(BookshelfActivity bookshelf, final boolean loaded) throws Exception {
        final ViewGroup grid = bookshelf.findViewById(R.id.bookGrid);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ImageView cover = grid.findViewById(R.id.coverart);
                return cover != null && (shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.coverplaceholder) == loaded;
            }
        });
    }

    /**
     * After a first sign-in the user is renamed in the server's data, so a bookshelf started with
     * no extras gets the invalid-user dialog.
     */
    @Test
    public void anUnknownUserGetsTheInvalidUserDialog() throws Exception {
        File data = copyData();
        openBookshelf("alice", "reading1");
        replace(new File(data, "users.json"), "\"alice\"", "\"alicia\"");

        BookshelfActivity bookshelf = Robolectric.buildActivity(BookshelfActivity.class).setup().get();
        waitForDialog();
        assertEquals(bookshelf.getString(R.string.invalidUser), dialogText());
    }

    /**
     * BIO101 is cut from the data before sign-in, so the user starts with HIS201 only. It is added
     * back while the server is down. Cancel keeps the one-book list; retry after a restart loads
     * both books.
     */
    @Test
    public void serviceDownOffersRetryWhichReloadsAndCancel() throws Exception {
        File data = copyData();
        replace(new File(data, "users.json"), "\"BIO101\",", "");
        openBookshelf("alice", "reading1");
        server.stop();
        replace(new File(data, "users.json"), "\"HIS201\"", "\"BIO101\", \"HIS201\"");

        BookshelfActivity bookshelf = Robolectric.buildActivity(BookshelfActivity.class).setup().get();
        waitForDialog();
        assertEquals(bookshelf.getString(R.string.serviceUnavailable), dialogText());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1, books(bookshelf).getCount());

        final BookshelfActivity again = Robolectric.buildActivity(BookshelfActivity.class).setup().get();
        waitForDialog();
        // The server is restarted before retry so the reload can succeed. The count is polled
        // because the reload is asynchronous.
        restartServer();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return books(again).getCount() == 2;
            }
        });
    }

    /**
     * Waits until the base class reports text for a shown dialog.
     */
    private static void waitForDialog() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialogText() != null;
            }
        });
    }

    /**
     * Opens the book info dialog by calling the grid's long-click listener directly. After the
     * activity is recreated, the dialog fragment must come back with its title, author,
     * description and version filled in.
     */
    @Test
    public void aLongPressShowsTheBookInformationAlsoAfterARotation() throws Exception {
        openBookshelf("alice", "reading1");
        ActivityController<BookshelfActivity> screen = Robolectric.buildActivity(BookshelfActivity.class).setup();
        BookshelfActivity bookshelf = screen.get();
        GridView grid = bookshelf.findViewById(R.id.bookGrid);
        View book = bookView(grid, "A Short World History");
        grid.getOnItemLongClickListener().onItemLongClick(grid, book, grid.getPositionForView(book), 0);
        ShadowLooper.idleMainLooper();
        // recreate stands for a configuration change such as rotation. The fragment is then found
        // by its tag in the new activity.
        bookshelf = screen.recreate().get();
        ShadowLooper.idleMainLooper();

        DialogFragment info = (DialogFragment) bookshelf.getSupportFragmentManager().findFragmentByTag("BookInfoFragment");
        View view = info.getView();
        TextView title = info.getDialog().findViewById(android.R.id.title);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("A Short World History", title.getText().toString());
        assertEquals("Omar Lindqvist", ((TextView) view.findViewById(R.id.author)).getText().toString());
        assertEquals("From the first cities to the age of print.", ((TextView) view.findViewById(R.id.description)).getText().toString());
        assertEquals("V2.0", ((TextView) view.findViewById(R.id.version)).getText().toString());
    }

    /**
     * The terms of use can be shown again after a cancel and closed with their own button. The
     * privacy policy uses the same dialog layout with other content.
     */
    @Test
    public void theMenuShowsTheTermsOfUseAndThePrivacyPolicy() throws Exception {
        BookshelfActivity bookshelf = openBookshelf("alice", "reading1");
        shadowOf(bookshelf).clickMenuItem(R.id.termsOfUseItem);
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.eulaWebView);
        assertTrue(shadowOf(page).getLastLoadData().data.contains("<h2>Terms of Use</h2>"));
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(bookshelf).clickMenuItem(R.id.termsOfUseItem);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.eulaOkay).performClick();

        shadowOf(bookshelf).clickMenuItem(R.id.privacyPolicyItem);
        page = ShadowDialog.getLatestDialog().findViewById(R.id.eulaWebView);
        assertTrue(shadowOf(page).getLastLoadData().data.contains("<h2>Privacy Policy</h2>"));
    }

    @Test
    public void theTutorialShowsSixPagesAndATapLeadsToTheBookshelf() throws Exception {
        BookshelfActivity bookshelf = openBookshelf("alice", "reading1");
        shadowOf(bookshelf).clickMenuItem(R.id.tutorial);
        assertEquals(TutorialActivity.class.getName(), nextStartedActivity(bookshelf).getComponent().getClassName());

        // The tutorial reads its next screen from DESTINATION_EXTRA. With the bookshelf class
        // there, one tap on the pager finishes the tutorial and starts the bookshelf.
        Intent afterLogin = new Intent().putExtra(TutorialActivity.DESTINATION_EXTRA, BookshelfActivity.class);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, afterLogin).setup().get();
        ViewPager pages = tutorial.findViewById(R.id.tutorialViewPager);
        assertEquals(6, pages.getAdapter().getCount());
        tap(pages);

        assertTrue(tutorial.isFinishing());
        Intent next = nextStartedActivity(tutorial);
        assertEquals(BookshelfActivity.class.getName(), next.getComponent().getClassName());
        // With the server stopped, the new shelf's two books must come from data stored at the
        // earlier sign-in; the server is restarted afterwards.
        server.stop();
        BookshelfActivity shelf = Robolectric.buildActivity(BookshelfActivity.class, next).create().get();
        assertEquals(2, books(shelf).getCount());
        restartServer();
    }

    /**
     * A 50 ms press and release at (10,10), then a second of idle time for any click handling that
     * was posted.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * One book is downloaded as each of two users. The manage dialog lists both downloads, and
     * removing them also clears the first user's stored book.
     */
    @Test
    public void manageBooksRemovesTheCheckedBooksOfEveryUserAndTheShelfRefreshes() throws Exception {
        download(openBookshelf("alice", "reading1"), "Introduction to Biology");
        // Clears the signed-in state so a second user can sign in while the first user's download
        // stays on disk.
        applicationState().clearState();
        final BookshelfActivity bookshelf = openBookshelf("bruno", "reading2");
        download(bookshelf, "A Short World History");
        assertEquals(1, books(bookshelf).getCountForHeader(0));

        shadowOf(bookshelf).clickMenuItem(R.id.manageBooks);
        ShadowLooper.idleMainLooper();
        DialogFragment manage = (DialogFragment) bookshelf.getSupportFragmentManager().findFragmentByTag("ManageBooksFragment");
        ListView rows = ((StickyListHeadersListView) manage.getView().findViewById(R.id.bookList)).getWrappedList();
        assertEquals(2, rows.getAdapter().getCount());
        rows.getChildAt(1).findViewById(R.id.checkBox).performClick();
        // The first row's view, reused for the checked second book, changes only that book's box.
        ManageBooksAdapter adapter = field(manage, "adapter");
        // Only one book may stay checked afterwards, so the recycled checkbox must not mark the
        // first book as well.
        adapter.getView(1, adapter.getView(0, null, rows), rows);
        assertEquals(1, adapter.getCheckedBooks().size());
        rows.getChildAt(0).findViewById(R.id.checkBox).performClick();
        manage.getView().findViewById(R.id.removeButton).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(bookshelf.getString(R.string.confirmRemoveBooks), shadowOf(confirm).getTitle().toString());
        // In this dialog the negative button carries out the removal, as the toast and the emptied
        // header that follow show.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("Book removed from storage", ShadowToast.getTextOfLatestToast());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return books(bookshelf).getCountForHeader(0) == 0;
            }
        });
        // Sets the first user's name again before the lookup, then checks that this user's BIO101
        // is no longer downloaded and has no archive file.
        applicationState().setUsername("alice");
        Book biology = injector().getInstance(BookDb.class).fetchBook("BIO101");
        assertTrue(!biology.isDownloaded());
        assertTrue(!injector().getInstance(BookContent.class).getLocalArchivePath(biology).exists());
    }

    /**
     * Logging out finishes the bookshelf, drops authentication and starts a login screen with
     * empty fields.
     */
    @Test
    public void logOutReturnsToAnEmptyLoginScreen() throws Exception {
        BookshelfActivity bookshelf = openBookshelf("alice", "reading1");
        shadowOf(bookshelf).clickMenuItem(R.id.logout);

        Intent login = nextStartedActivity(bookshelf);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(bookshelf.isFinishing());
        assertTrue(!applicationState().isAuthenticated());
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertEquals("", ((TextView) screen.findViewById(R.id.username)).getText().toString());
        assertEquals("", ((TextView) screen.findViewById(R.id.password)).getText().toString());
    }
}
