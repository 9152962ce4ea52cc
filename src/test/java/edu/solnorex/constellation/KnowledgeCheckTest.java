/*
 * Drives the biology book's chapter quizzes end to end in the reader. A test opens the downloaded
 * book with openBiology, turns pages with turnTo, and fills in and submits a quiz with answer. It
 * then reads the graded page back through quiz, withText and text. The reader field holds the
 * activity that openBiology opens, so every helper that is not static needs openBiology to run
 * first. Page 1 holds the chapter's pre-test and page 2 its post-test, while the chapter's own
 * section comes before them. Further tests cover the chapter summary list, syncing results with
 * the server, and a book whose quiz data cannot be parsed.
 */
package edu.solnorex.constellation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import edu.solnorex.constellation.activities.BookViewerFragmentActivity;
import edu.solnorex.constellation.activities.BookshelfActivity;
import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.contracts.diagnostics.AssessmentResult;
import edu.solnorex.constellation.contracts.diagnostics.ChapterAssessmentSummary;
import edu.solnorex.constellation.contracts.diagnostics.DiagnosticsSyncResponse;
import edu.solnorex.constellation.infrastructure.http.ReauthenticatingServiceClient;
import edu.solnorex.constellation.infrastructure.ui.ConstellationViewPager;
import edu.solnorex.constellation.models.BookDb;
import edu.solnorex.constellation.models.DiagnosticsDb;
import edu.solnorex.constellation.services.DiagnosticsSyncService;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

public class KnowledgeCheckTest extends ServerTestCase {
    /**
     * Set by openBiology and null until it runs; pages, quiz and answer all go through it.
     */
    private BookViewerFragmentActivity reader;

    private void openBiology() throws Exception {
        // download logs in, downloads the book and returns the intent that opens it. setup runs
        // create, start and resume, and the idle lets work posted during startup run before any
        // view is read.
        reader = Robolectric.buildActivity(BookViewerFragmentActivity.class,
                download(openBookshelf("alice", "reading1"), "Introduction to Biology")).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private ConstellationViewPager pages() {
        return reader.findViewById(R.id.viewpager);
    }

    private void turnTo(int page) {
        // Page changes finish through delayed messages, so the main looper is advanced a whole
        // second instead of only running the tasks already due.
        pages().setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The quiz page on screen, found by its title.
     */
    private View quiz(String title) {
        // Only pages the pager currently holds as children are searched. A quiz far from the
        // current page, or a post-test that is not offered yet, therefore gives null. Pages
        // without a title view are skipped.
        for (int i = 0; i < pages().getChildCount(); i++) {
            TextView name = pages().getChildAt(i).findViewById(R.id.assessmentName);
            if (name != null && name.getText().toString().equals(title)) {
                return pages().getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Depth-first search in child order that returns the first TextView whose whole text equals
     * the given one, or null. Buttons and check boxes extend TextView, so answer choices are found
     * too.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks each choice in order and then the finish button. The quiz must be on screen: a null
     * from quiz or withText makes a click throw, which fails the test. The idle afterwards lets
     * the grading and redraw posted by the finish click run.
     */
    private void answer(String quizTitle, String... choices) {
        View quiz = quiz(quizTitle);
        for (String choice : choices) {
            withText(quiz, choice).performClick();
        }
        quiz.findViewById(R.id.assessmentFinish).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the view
     * does not contain it.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Fetched fresh on each call, so fields such as the diagnostics sync time show the latest
     * stored state.
     */
    private static Book biology() {
        return injector().getInstance(BookDb.class).fetchBook("BIO101");
    }

    @Test
    public void finishingAPreTestGradesStoresAndShowsTheScoreMarksAndExplanations() throws Exception {
        openBiology();
        turnTo(1);
        // In the summary test, 'The cell' and 'A tree' score 1 of 2; the extra 'A dog' click is
        // what makes the second question correct here.
        answer("Chapter 1 Pre-test", "The cell", "A tree", "A dog");

        // 1001 is the pre-test's id; the sync test reads the pre-test back under the same id.
        AssessmentResult stored = injector().getInstance(DiagnosticsDb.class).getAssessmentResult("BIO101", 1001);
        assertTrue(stored.getGradedDate() > 0);
        assertEquals(2, stored.getCorrectQuestions());

        View graded = quiz("Chapter 1 Pre-test");
        assertEquals("You got 2 out of 2 answers correct.", text(graded, R.id.assessmentScoreSummary));
        assertEquals("Percentage: 100%", text(graded, R.id.assessmentPercentage));
        assertNotNull(withText(graded, "Explanation: Every living thing is made of cells."));
        // The correct mark sits in the same row as the choice, so it is found from the choice's
        // parent.
        assertEquals(View.VISIBLE, ((View) withText(graded, "The cell").getParent()).findViewById(R.id.assessmentResultCorrect).getVisibility());
        // Graded choices no longer take clicks, and a full score hides the retake button; the
        // post-test test shows that button for 1 of 3.
        assertFalse(withText(graded, "The cell").isClickable());
        assertEquals(View.GONE, graded.findViewById(R.id.assessmentRetake).getVisibility());

        // The learning objective link leads back to the chapter's section, so the title changes to
        // that section's name.
        graded.findViewById(R.id.assessmentLearningObjective).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Chapter 1: Cells", reader.getTitle().toString());
        turnTo(1);
        // Continue reading on the graded pre-test moves on to the post-test page.
        quiz("Chapter 1 Pre-test").findViewById(R.id.continueReadingInstruction).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Chapter 1 Post-test", reader.getTitle().toString());
    }

    /**
     * NATIVE graphics mode makes Robolectric lay out text for real, which the line counts below
     * depend on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPostTestWaitsForThePreTestGradesPartAnswersAsWrongAndCanBeRetaken() throws Exception {
        openBiology();
        turnTo(2);
        // Before the pre-test is graded, the post-test page shows no quiz title, so quiz finds
        // nothing. The page offers a button that jumps back to page 1 instead.
        assertEquals(null, quiz("Chapter 1 Post-test"));
        reader.findViewById(R.id.assessment_take_pre_test_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, pages().getCurrentItem());
        // A single choice is enough: any graded pre-test unlocks the post-test.
        answer("Chapter 1 Pre-test", "The atom");

        turnTo(2);
        answer("Chapter 1 Post-test", "The membrane", "Water", "Membrane");
        View graded = quiz("Chapter 1 Post-test");
        assertEquals("You got 1 out of 3 answers correct.", text(graded, R.id.assessmentScoreSummary));
        // 1 of 3 is 33.3 percent, so the expected 34% shows that the percentage is rounded up, not
        // to the nearest whole number.
        assertEquals("Percentage: 34%", text(graded, R.id.assessmentPercentage));
        // Below a full score the retake button is shown.
        assertEquals(View.VISIBLE, graded.findViewById(R.id.assessmentRetake).getVisibility());
        // On the 320 dp screen the score's texts and the row's labels keep a line each.
        assertEquals(1, ((TextView) graded.findViewById(R.id.assessmentPercentage)).getLineCount());
        // The summary list is checked in the same narrow layout: its 'Post-test' label must also
        // fit on one line.
        shadowOf(reader).clickMenuItem(R.id.knowledgeCheck);
        ShadowLooper.idleMainLooper();
        ListView chapters = reader.findViewById(R.id.chapterAssessmentSummaryList);
        assertEquals(1, ((TextView) withText(chapters.getChildAt(0), "Post-test")).getLineCount());
        shadowOf(reader).clickMenuItem(android.R.id.home);
        // Home closes the summary, and the one-second idle lets it go before the graded page is
        // used again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The graded view captured before the summary is reused. Retake turns it back into an open
        // quiz, with the finish button shown and the earlier choices cleared.
        graded.findViewById(R.id.assessmentRetake).performClick();
        ShadowLooper.idleMainLooper();
        View retake = quiz("Chapter 1 Post-test");
        assertEquals(View.VISIBLE, retake.findViewById(R.id.assessmentFinish).getVisibility());
        assertFalse(((CompoundButton) withText(retake, "The membrane")).isChecked());
    }

    @Test
    public void theSummaryShowsEachChapterScoresAndLeadsToTheQuizzes() throws Exception {
        openBiology();
        // The summary is opened before any quiz has been taken.
        shadowOf(reader).clickMenuItem(R.id.knowledgeCheck);
        ShadowLooper.idleMainLooper();
        ListView untaken = reader.findViewById(R.id.chapterAssessmentSummaryList);
        // getView with no convertView builds a fresh row; for this untaken chapter the post-test
        // button starts disabled.
        View reused = untaken.getAdapter().getView(0, null, untaken);
        assertFalse(reused.findViewById(R.id.knowledgeCheckPostTestReviewResults).isEnabled());
        // The row reused for a chapter with no pre-test lets its post-test be taken.
        ((ChapterAssessmentSummary) untaken.getAdapter().getItem(0)).setPreTestResult(null);
        // Passing the earlier row as convertView checks that binding re-enables the button, rather
        // than only ever disabling it.
        assertTrue(untaken.getAdapter().getView(0, reused, untaken).findViewById(R.id.knowledgeCheckPostTestReviewResults).isEnabled());
        shadowOf(reader).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        turnTo(1);
        // 'The cell' is right and 'A tree' is wrong, which gives the 50% read back below.
        answer("Chapter 1 Pre-test", "The cell", "A tree");
        turnTo(0);

        // Reopening the summary builds a new list, so it is looked up again and reflects the
        // graded pre-test.
        shadowOf(reader).clickMenuItem(R.id.knowledgeCheck);
        ShadowLooper.idleMainLooper();
        ListView chapters = reader.findViewById(R.id.chapterAssessmentSummaryList);
        assertEquals(1, chapters.getAdapter().getCount());
        View row = chapters.getAdapter().getView(0, null, chapters);
        assertEquals("Chapter 1: Cells", text(row, R.id.knowledgeCheckRowHeading));
        assertEquals("50%", text(row, R.id.knowledgeCheckPreTestScore));
        // The post-test is not taken yet, so its button offers the testTakeTest string.
        assertEquals(reader.getString(R.string.testTakeTest), text(row, R.id.knowledgeCheckPostTestReviewResults));

        // Tapping it turns the pager to the post-test on page 2.
        row.findViewById(R.id.knowledgeCheckPostTestReviewResults).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, pages().getCurrentItem());

        shadowOf(reader).clickMenuItem(R.id.knowledgeCheck);
        ShadowLooper.idleMainLooper();
        chapters = reader.findViewById(R.id.chapterAssessmentSummaryList);
        // The pre-test's review button returns to page 1 and shows the graded result, 1 of 2.
        chapters.getAdapter().getView(0, null, chapters).findViewById(R.id.knowledgeCheckPreTestReviewResults).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, pages().getCurrentItem());
        assertEquals("You got 1 out of 2 answers correct.", text(quiz("Chapter 1 Pre-test"), R.id.assessmentScoreSummary));
    }

    @Test
    public void syncSendsGradedResultsAndBringsResultsFromElsewhere() throws Exception {
        openBiology();
        turnTo(1);
        answer("Chapter 1 Pre-test", "The cell");
        DiagnosticsDb diagnosticsDb = injector().getInstance(DiagnosticsDb.class);

        // With the server down the job fails, and the book keeps a sync time of 0.
        server.stop();
        runJob(DiagnosticsSyncService.class, 1002, biology());
        assertEquals(0, biology().getDiagnosticsSyncTime());
        restartServer();
        // After the restart, the job must get past an empty auth token before the sync time can be
        // set.
        applicationState().setAuthToken("");

        runJob(DiagnosticsSyncService.class, 1002, biology());
        long syncTime = biology().getDiagnosticsSyncTime();
        assertTrue(syncTime > 0);

        // A second client posts straight to the sync endpoint, as another device would. With
        // lastSyncTime 0 and no results of its own, it gets back the pre-test result the job just
        // sent.
        ReauthenticatingServiceClient otherDevice = injector().getInstance(ReauthenticatingServiceClient.class);
        String path = "/userservice.svc/users/alice/Diagnostics?lastSyncTime=0&bookCode=BIO101";
        AssessmentResult fromServer = otherDevice.requestPost(path, "[]", DiagnosticsSyncResponse.class).getResponse().getAssessmentResultList().get(0);
        assertEquals(1001, fromServer.getAssessmentId());
        assertEquals(1, fromServer.getCorrectQuestions());

        // A post-test result as another device would send it: correctQuestions is 0, but it
        // carries answers for all three questions.
        String tabletResult = "[{\"quizId\":1002,\"type\":\"Post\",\"guid\":\"tablet\",\"userName\":\"alice\",\"gradedDate\":1700000000,"
                + "\"totalQuestions\":3,\"correctQuestions\":0,\"answers\":{\"1\":[\"11\"],\"2\":[\"21\"],\"3\":[\"31\",\"32\"]}}]";
        assertEquals(200, otherDevice.requestPost(path, tabletResult, DiagnosticsSyncResponse.class).getStatusCode());
        runJob(DiagnosticsSyncService.class, 1002, biology());
        AssessmentResult postTest = diagnosticsDb.getAssessmentResult("BIO101", 1002);
        assertEquals(1700000000, postTest.getGradedDate());
        // The count is 3 although 0 was posted, so it is worked out again from the answers, while
        // the graded date is kept as sent.
        assertEquals(3, postTest.getCorrectQuestions());
        // The later sync moves the book's sync time forward.
        assertTrue(biology().getDiagnosticsSyncTime() > syncTime);
    }

    @Test
    public void aBookWithAQuizThatCannotBeParsedFailsToDownload() throws Exception {
        File data = copyData();
        // Doubling the brace makes the post-test's quiz data unparsable in the copy of the data
        // that the download fetches.
        replace(new File(data, "books/BIO101/ch01___Diagnostic_POST.html"), "quiz.data = {", "quiz.data = {{");
        BookshelfActivity bookshelf = openBookshelf("alice", "reading1");
        clickBook(bookshelf, "Introduction to Biology");
        // The download runs in the background, so the test polls until a dialog appears.
        waitFor(() -> dialogText() != null);
        assertEquals(bookshelf.getString(R.string.bookDownloadFailed), dialogText());
        assertFalse(biology().isDownloaded());
    }
}
