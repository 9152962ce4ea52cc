/*
 * Robolectric tests for annotations in the book reader. Each test opens a downloaded book,
 * simulates touches together with the page script's callbacks on the web view, and drives the
 * selection action menu. It then checks what the annotations database stored and which script the
 * page was sent. The helpers share the controller, activity and page fields that openBiology sets,
 * so every test calls it first. Later tests cover the notebook panel, and syncing with the test
 * server while a second client posts directly.
 */
package edu.solnorex.constellation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ExpandableListView;

import edu.solnorex.constellation.activities.BookViewerFragmentActivity;
import edu.solnorex.constellation.contracts.Annotation;
import edu.solnorex.constellation.contracts.AnnotationsSyncResponse;
import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.infrastructure.http.ReauthenticatingServiceClient;
import edu.solnorex.constellation.infrastructure.ui.ConstellationWebView;
import edu.solnorex.constellation.models.AnnotationsDb;
import edu.solnorex.constellation.models.BookDb;
import edu.solnorex.constellation.services.AnnotationSyncService;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class AnnotationTest extends ServerTestCase {
    /**
     * The HTML colour strings expected for each highlight and note colour. They are compared
     * verbatim with getHTMLColor, so their exact formatting matters.
     */
    private static final String YELLOW = "rgba(254,255,160,1.0)";
    private static final String PINK = "rgba(254,223,254,1.0)";
    private static final String BLUE = "rgba(212,241,255,1.0)";
    private static final String GREEN_NOTE = "rgba(215,255,143,1.0)";
    private static final String ORANGE = "rgba(255,230,138,1.0)";

    /**
     * Kept so a test can pause, stop and destroy the reader, then build a new one.
     */
    private ActivityController<BookViewerFragmentActivity> screen;
    private BookViewerFragmentActivity reader;
    private ConstellationWebView page;

    /**
     * Signs in through the base class helpers, downloads the biology book and builds the reader
     * from the intent that download returns. Idling the main looper runs pending setup before
     * ReaderTest.loadedPage hands back the page.
     */
    private void openBiology() throws Exception {
        screen = Robolectric.buildActivity(BookViewerFragmentActivity.class,
                download(openBookshelf("alice", "reading1"), "Introduction to Biology"));
        reader = screen.setup().get();
        ShadowLooper.idleMainLooper();
        page = ReaderTest.loadedPage(reader);
    }

    /**
     * Reads chapter ch01 of BIO101 straight from the database, so assertions see what was
     * persisted rather than what the screen shows.
     */
    private static List<Annotation> annotations() {
        Book book = injector().getInstance(BookDb.class).fetchBook("BIO101");
        return injector().getInstance(AnnotationsDb.class).fetchAnnotationsPerBookAndNavPointId(book, "ch01");
    }

    /**
     * A touch on the page; a long one asks the page for the word under it, and the page answers
     * with the word (id, box and text) as the page's script would.
     */
    private void touch(String word, boolean longPress) {
        // A press held 100 ms past the long-press timeout counts as long; 50 ms is a tap. Both
        // land at point (40,40).
        long start = SystemClock.uptimeMillis();
        long length = longPress ? ViewConfiguration.getLongPressTimeout() + 100 : 50;
        page.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 40, 40, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(start, start + length, MotionEvent.ACTION_UP, 40, 40, 0));
        // Runs the main-thread work the touch posted before the simulated script reply arrives.
        ShadowLooper.idleMainLooper();
        if (longPress) {
            // Long presses answer through longTouchElement and taps through gotElement, matching
            // the two ways the reader is told which word was hit.
            page.getJavascriptInterface().longTouchElement(word + ",30,30,60,50,text");
        } else {
            page.getJavascriptInterface().gotElement(word + ",30,30,60,50,text");
        }
        // The 100 ms of idle time lets delayed work posted by the callback run, such as the menu
        // that is due 10 ms after a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Picks an item of the open selection menu, from the bar or, when it has no room, from the
     * overflow.
     */
    private void menuItem(int id) {
        // Searches the whole window, since action items sit in the action mode bar rather than in
        // the content view.
        View item = reader.getWindow().getDecorView().findViewById(id);
        if (item != null) {
            item.performClick();
        } else {
            // Otherwise reaches the reader fragment's private actionMode through the base class's
            // field helper and fires the item from its menu.
            Fragment pages = reader.getSupportFragmentManager().findFragmentById(R.id.bookviewerFragment);
            ActionMode mode = field(pages, "actionMode");
            mode.getMenu().performIdentifierAction(id, 0);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Presses the positive button of the most recent dialog, such as a delete confirmation, then
     * runs the work it posts.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The page must report the selected text before the menu acts. In these tests type 1 is a
     * highlight and type 0 a note, and start id 4 comes from the word id w4.
     */
    @Test
    public void aLongPressAndHighlightStoresAndPaintsTheHighlight() throws Exception {
        openBiology();
        touch("w4", true);
        page.getJavascriptInterface().rangeContent("Cells");
        assertTrue(page.selectorsVisible());
        menuItem(R.id.highlight_item);

        Annotation highlight = annotations().get(0);
        assertEquals(1, highlight.getType());
        assertEquals(4, highlight.getStartId());
        assertEquals(YELLOW, highlight.getHTMLColor());
        assertEquals("Cells", highlight.getContent());
        // Only the start of the script call is checked, so the exact form of the colour argument
        // is left open.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:highlightRange(4, 4, 'rgba"));
        assertFalse(page.selectorsVisible());
    }

    /**
     * A tap, not a long press, on an existing highlight opens its colour menu, so the word is
     * tapped again before each change.
     */
    @Test
    public void tappingAHighlightChangesItsColourOrDeletesItAfterTheConfirmation() throws Exception {
        openBiology();
        touch("w4", true);
        menuItem(R.id.highlight_item);

        touch("w4", false);
        menuItem(R.id.highlight_pink_item);
        assertEquals(PINK, annotations().get(0).getHTMLColor());

        touch("w4", false);
        menuItem(R.id.highlight_delete_item);
        // Deleting asks first; the highlight is only removed once the dialog is confirmed.
        assertEquals(reader.getString(R.string.areYouSureHighlight), dialogText());
        confirm();
        assertTrue(annotations().isEmpty());
        // The chapter query no longer returns the highlight, yet the deletion is still listed as
        // dirty with event 1, so a later sync still has it to send.
        assertEquals(1, injector().getInstance(AnnotationsDb.class).fetchDirtyAnnotations(injector().getInstance(BookDb.class).fetchBook("BIO101")).get(0).getEvent());
    }

    /**
     * For each annotated word the page reports a tap, the reader is destroyed before that tap's
     * delayed menu is due, and idling then runs the posted work with the reader gone. The test
     * passes if none of this throws.
     */
    @Test
    public void leavingTheReaderRightAfterTappingAHighlightAndANoteClosesCleanly() throws Exception {
        openBiology();
        touch("w4", true);
        menuItem(R.id.highlight_item);
        touch("w7", true);
        menuItem(R.id.note_item);
        ((EditText) reader.findViewById(R.id.note_edit)).setText("A note");
        // A tap elsewhere closes the note editor, which also stores the note, as the note test
        // shows.
        touch("w20", false);

        // Each tap's menu is due 10 ms later; the reader is gone by then.
        for (String word : new String[] {"w4", "w7"}) {
            page.getJavascriptInterface().gotElement(word + ",30,30,60,50,text");
            ShadowLooper.idleMainLooper();
            screen.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Building again from the same intent gives the next round a live reader and page.
            screen = Robolectric.buildActivity(BookViewerFragmentActivity.class, reader.getIntent());
            reader = screen.setup().get();
            page = ReaderTest.loadedPage(reader);
        }
    }

    /**
     * The colour picked before typing is stored with the text when a tap elsewhere closes the
     * editor. The editor then becomes INVISIBLE rather than GONE.
     */
    @Test
    public void aNoteIsAddedWithItsColourThenEditedRecolouredAndDeleted() throws Exception {
        openBiology();
        touch("w7", true);
        menuItem(R.id.note_item);
        EditText editor = reader.findViewById(R.id.note_edit);
        assertEquals(View.VISIBLE, editor.getVisibility());
        menuItem(R.id.note_blue_item);
        editor.setText("Remember this");
        touch("w20", false);

        Annotation note = annotations().get(0);
        assertEquals(0, note.getType());
        assertEquals("Remember this", note.getContent());
        assertEquals(BLUE, note.getHTMLColor());
        assertEquals(View.INVISIBLE, editor.getVisibility());

        // Tapping the note's word reopens the editor with the saved text. A new text and colour
        // are stored on the next tap elsewhere.
        touch("w7", false);
        assertEquals("Remember this", editor.getText().toString());
        editor.setText("Remember this well");
        menuItem(R.id.note_green_item);
        touch("w20", false);
        note = annotations().get(0);
        assertEquals("Remember this well", note.getContent());
        assertEquals(GREEN_NOTE, note.getHTMLColor());

        touch("w7", false);
        menuItem(R.id.note_delete_item);
        assertEquals(reader.getString(R.string.areYouSureNote), dialogText());
        confirm();
        assertTrue(annotations().isEmpty());
    }

    /**
     * With one highlight and one note in chapter 1, checks the notebook's chapter grouping, the
     * yellow filter, recolouring the note from its row, and jumping back to the note.
     */
    @Test
    public void theNotebookListsFiltersRecoloursANoteAsANoteAndJumpsToIt() throws Exception {
        openBiology();
        touch("w4", true);
        menuItem(R.id.highlight_item);
        touch("w7", true);
        menuItem(R.id.note_item);
        EditText editor = reader.findViewById(R.id.note_edit);
        editor.setText("A note");
        touch("w20", false);
        // A note menu that is opening while a panel is created closes.
        page.getJavascriptInterface().gotElement("w7,30,30,60,50,text");
        shadowOf(reader).clickMenuItem(R.id.tableOfContent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // actionMode must be null here, showing that the tap's pending menu did not stay open
        // after the panel appeared.
        assertNull(field(reader.getSupportFragmentManager().findFragmentById(R.id.bookviewerFragment), "actionMode"));

        shadowOf(reader).clickMenuItem(R.id.annotationSummary);
        ShadowLooper.idleMainLooper();
        ExpandableListView notebook = reader.findViewById(R.id.annotationViewerList);
        // One group for the single annotated chapter, holding both annotations until the yellow
        // filter is used.
        assertEquals(1, notebook.getExpandableListAdapter().getGroupCount());
        assertEquals("Chapter 1: Cells", notebook.getExpandableListAdapter().getGroup(0));
        assertEquals(2, notebook.getExpandableListAdapter().getChildrenCount(0));
        // The first click leaves one child in the group. The second click brings the list back to
        // two before the note row is looked up.
        reader.findViewById(R.id.filterHighlightYellow).performClick();
        assertEquals(1, notebook.getExpandableListAdapter().getChildrenCount(0));
        reader.findViewById(R.id.filterHighlightYellow).performClick();

        notebook.expandGroup(0);
        ShadowLooper.idleMainLooper();
        View noteRow = null;
        for (int i = 0; i < notebook.getChildCount(); i++) {
            // The note's row is the one tagged with Long 0. If no row matches, noteRow stays null
            // and the click below fails.
            if (Long.valueOf(0).equals(notebook.getChildAt(i).getTag())) {
                noteRow = notebook.getChildAt(i);
            }
        }
        noteRow.findViewById(R.id.changeNoteOrange).performClick();
        ShadowLooper.idleMainLooper();
        // Recolouring from the notebook changes the stored note, sends changeNoteImage for word 7
        // to the page, and makes orange the note colour kept in application state.
        assertEquals(ORANGE, annotations().stream().filter(a -> a.getType() == 0).findFirst().get().getHTMLColor());
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:changeNoteImage(7, "));
        assertEquals(ORANGE, applicationState().getNoteColor());

        ((ViewPager) reader.findViewById(R.id.viewpager)).setCurrentItem(3);
        ShadowLooper.idleMainLooper();
        notebook.performItemClick(noteRow, notebook.getPositionForView(noteRow), notebook.getItemIdAtPosition(notebook.getPositionForView(noteRow)));
        // A full second covers the delayed work the jump posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Chapter 1: Cells", reader.getTitle().toString());
        // Once the page reports w7's position after the jump, the reader opens the note editor
        // showing the saved text.
        page.getJavascriptInterface().gotElementXY("w7,30,30");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, editor.getVisibility());
        assertEquals("A note", editor.getText().toString());
    }

    /**
     * The notebook is open while the chapter has no annotations. After the first highlight creates
     * its group, switching the yellow filter off and on must leave that group expanded.
     */
    @Test
    public void aFilterSwitchedOnAfterASectionGotItsFirstAnnotationOpensItsGroup() throws Exception {
        openBiology();
        shadowOf(reader).clickMenuItem(R.id.annotationSummary);
        ShadowLooper.idleMainLooper();
        touch("w4", true);
        menuItem(R.id.highlight_item);
        ExpandableListView notebook = reader.findViewById(R.id.annotationViewerList);
        assertEquals(1, notebook.getExpandableListAdapter().getGroupCount());

        reader.findViewById(R.id.filterHighlightYellow).performClick();
        reader.findViewById(R.id.filterHighlightYellow).performClick();
        assertTrue(notebook.isGroupExpanded(0));
    }

    /**
     * Runs AnnotationSyncService for the book through the base class's job helper.
     */
    private static void runAnnotationSync(Book book) throws Exception {
        runJob(AnnotationSyncService.class, 1001, book);
    }

    /**
     * Covers a failed offline sync, a sync that both sends and receives, and a deletion that
     * reaches the server.
     */
    @Test
    public void syncSendsLocalChangesAndBringsAnnotationsMadeElsewhere() throws Exception {
        openBiology();
        touch("w4", true);
        menuItem(R.id.highlight_item);
        BookDb bookDb = injector().getInstance(BookDb.class);
        AnnotationsDb annotationsDb = injector().getInstance(AnnotationsDb.class);
        Book book = bookDb.fetchBook("BIO101");

        // With the server stopped the sync fails and the highlight stays dirty, so the local
        // change is kept for the next attempt.
        server.stop();
        runAnnotationSync(book);
        assertEquals(1, annotationsDb.fetchDirtyAnnotations(book).size());
        restartServer();
        applicationState().setAuthToken("");

        // An annotation posted straight to the server, as if from another device: a pink highlight
        // over words 10 to 12 of chapter 1.
        Annotation elsewhere = new Annotation();
        elsewhere.setBookCode("BIO101");
        elsewhere.setGuid("made-on-a-tablet");
        elsewhere.setNavPointId("ch01");
        elsewhere.setStartId(10);
        elsewhere.setEndId(12);
        elsewhere.setType(1);
        elsewhere.setHTMLColor(PINK);
        elsewhere.setOwner("alice");
        ReauthenticatingServiceClient otherDevice = injector().getInstance(ReauthenticatingServiceClient.class);
        assertEquals(200, otherDevice.requestPost("/userservice.svc/Users/alice/Annotations?lastSyncTime=0&bookCode=BIO101&subscribed=false",
                new Annotation[] {elsewhere}, AnnotationsSyncResponse.class).getStatusCode());

        // This sync sends the local highlight and brings the remote one. No dirty rows remain, the
        // chapter holds both annotations, and the book records a sync time.
        runAnnotationSync(book);
        assertTrue(annotationsDb.fetchDirtyAnnotations(book).isEmpty());
        assertEquals(2, annotations().size());
        assertEquals(PINK, annotationsDb.fetchAnnotationByGUID("made-on-a-tablet").getHTMLColor());
        long syncTime = bookDb.fetchBook("BIO101").getAnnotationSyncTime();
        assertTrue(syncTime > 0);

        // Marking for deletion keeps the row until sync. Afterwards the row is gone locally, the
        // sync time has moved forward, and the server lists it as deleted.
        annotationsDb.markAnnotationForDeletion(annotationsDb.fetchAnnotationByGUID("made-on-a-tablet"));
        runAnnotationSync(book);
        assertNull(annotationsDb.fetchAnnotationByGUID("made-on-a-tablet"));
        assertTrue(bookDb.fetchBook("BIO101").getAnnotationSyncTime() > syncTime);
        // Posting an empty batch works as a read of what the server now holds for the book: the
        // local highlight added, the remote one deleted.
        AnnotationsSyncResponse onServer = otherDevice.requestPost("/userservice.svc/Users/alice/Annotations?lastSyncTime=0&bookCode=BIO101&subscribed=false",
                new Annotation[0], AnnotationsSyncResponse.class).getResponse();
        assertEquals(1, onServer.getAddedUpdated().size());
        assertEquals("made-on-a-tablet", onServer.getDeleted().get(0).getGuid());
    }
}
