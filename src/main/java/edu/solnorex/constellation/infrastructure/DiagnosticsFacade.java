/*
 * Builds per-chapter summaries of pre-test and post-test results for one book, and seeds or resets
 * those results in the diagnostics store. setBook picks the book and drops the cached summaries.
 * getChapterAssessmentSummaryList then rebuilds them lazily from the book's table of contents,
 * looking up each chapter's stored results by chapter title. addAssessmentResults fills the store
 * from the diagnostic subsections of a table of contents, filing each one under its parent
 * section's title, which is the key the summary lookup uses. resetAssessmentResult stores a fresh
 * result that keeps only a stored result's identifying fields.
 */
package edu.solnorex.constellation.infrastructure;

import android.os.Build;
import android.util.Log;

import com.google.inject.Inject;

import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.contracts.BookTableOfContents;
import edu.solnorex.constellation.contracts.BookTableOfContentsSection;
import edu.solnorex.constellation.contracts.diagnostics.AssessmentData;
import edu.solnorex.constellation.contracts.diagnostics.AssessmentResult;
import edu.solnorex.constellation.contracts.diagnostics.AssessmentType;
import edu.solnorex.constellation.contracts.diagnostics.ChapterAssessmentSummary;
import edu.solnorex.constellation.exceptions.BookContentReadingException;
import edu.solnorex.constellation.exceptions.BookTableOfContentsParsingException;
import edu.solnorex.constellation.exceptions.StorageNotWritableException;
import edu.solnorex.constellation.models.BookContent;
import edu.solnorex.constellation.models.DiagnosticsDb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DiagnosticsFacade {
    private static final String LOG_TAG = DiagnosticsFacade.class.getSimpleName();

    private DiagnosticsDb diagnosticsDb;
    private BookContent bookContent;
    private Book book;
    /**
     * Lazily built cache of summaries for the current book; null means not built yet, and setBook
     * puts it back to null.
     */
    private List<ChapterAssessmentSummary> chapterAssessmentSummaryList;

    @Inject
    public DiagnosticsFacade(BookContent bookContent, DiagnosticsDb diagnosticsDb){
        this.bookContent = bookContent;
        this.diagnosticsDb = diagnosticsDb;
    }

    public void setBook(Book book){
        this.book = book;
        // Clearing the cache makes the next getChapterAssessmentSummaryList call rebuild the
        // summaries for the new book instead of returning the old book's list.
        chapterAssessmentSummaryList = null;
    }

    public List<ChapterAssessmentSummary> getChapterAssessmentSummaryList(){
        if(book == null){
            Log.e(LOG_TAG, "Book property is not set.");
            return null;
        }

        // The list is built at most once per book; later calls return the same list instance.
        if(chapterAssessmentSummaryList == null) {
            try {
                // The list is assigned before the loop. If reading the table of contents throws or
                // memory runs out, whatever was added so far (possibly nothing) stays cached, and
                // no rebuild happens until setBook is called again.
                chapterAssessmentSummaryList = new ArrayList<>();
                for (BookTableOfContentsSection section : bookContent.getTableOfContents(book).getSections()) {
                    ChapterAssessmentSummary chapterAssessmentSummary = getChapterAssessmentSummary(book.getBookCode(), section);
                    // Chapters with no stored results come back as null and are left out, so the
                    // list can be shorter than the number of sections.
                    if(chapterAssessmentSummary != null) {
                        chapterAssessmentSummaryList.add(chapterAssessmentSummary);
                    }
                }
            } catch (BookTableOfContentsParsingException e) {
                Log.e(LOG_TAG, "Failed to read BookTOC");
                e.printStackTrace();
            } catch (BookContentReadingException e) {
                Log.e(LOG_TAG, "Failed to read BookTOC");
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                Log.e(LOG_TAG, "Out of memory");
                e.printStackTrace();
            }
        }

        return chapterAssessmentSummaryList;
    }

    public void resetAssessmentResult(String bookCode, String navPointId){
        // A result must already exist for this book code and navPointId, because its fields are
        // read without a null check.
        AssessmentResult assessmentResult = diagnosticsDb.getAssessmentResult(bookCode, navPointId);

        // Only the id, type, question total, navPointId and chapter title are carried over. Every
        // other field keeps the value a new AssessmentResult starts with, and that object is
        // stored under the same book code.
        AssessmentResult newAssessmentResult = new AssessmentResult();
        newAssessmentResult.setAssessmentId(assessmentResult.getAssessmentId());
        newAssessmentResult.setAssessmentType(assessmentResult.getAssessmentType());
        newAssessmentResult.setTotalQuestions(assessmentResult.getTotalQuestions());
        newAssessmentResult.setNavPointId(navPointId);
        newAssessmentResult.setChapterTitle(assessmentResult.getChapterTitle());

        diagnosticsDb.addAssessmentResult(bookCode, newAssessmentResult);
    }

    public void addAssessmentResults(Book book, BookTableOfContents tableOfContents){
        // Below API level Honeycomb, the book is first extracted into a freshly cleared open-book
        // directory so its diagnostic files can be read. Extraction failures are only printed, and
        // the loop below still runs.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            // Extract the book so that its diagnostic content can be read
            try {
                bookContent.clearAndCreateOpenBookDirectory();
                bookContent.unzipBook(book);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (StorageNotWritableException e) {
                e.printStackTrace();
            }
        }

        // Only second-level subsections are examined; a top-level section with no subsections adds
        // nothing.
        for(BookTableOfContentsSection section : tableOfContents.getSections()) {
            if(section.getSubSections() != null && section.getSubSections().size() > 0) {
                for (BookTableOfContentsSection subSection : section.getSubSections()) {
                    if(subSection.isDiagnosticSection()) {
                        try {
                            String diagnosticFileContent = bookContent.getBookContent(book, subSection.getNavPointId());
                            AssessmentData assessmentData = AssessmentData.extractFromAssessmentContent(diagnosticFileContent);

                            AssessmentResult assessmentResult = new AssessmentResult();
                            assessmentResult.setAssessmentId(assessmentData.getId());
                            // Any diagnostic subsection not flagged as a pre-test is recorded as
                            // Post.
                            assessmentResult.setAssessmentType(subSection.isPreTestSection() ? AssessmentType.Pre.name() : AssessmentType.Post.name());
                            assessmentResult.setTotalQuestions(assessmentData.getQuestionCount());
                            // The parent section's title is stored as the chapter title, which is
                            // what getChapterAssessmentSummary later queries by.
                            assessmentResult.setChapterTitle(section.getTitle());
                            assessmentResult.setNavPointId(subSection.getNavPointId());

                            diagnosticsDb.addAssessmentResult(book.getBookCode(), assessmentResult);
                        } catch (BookContentReadingException e) {
                            Log.e(LOG_TAG, "Failed to read the bookContent: " + subSection.getNavPointId());
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    private ChapterAssessmentSummary getChapterAssessmentSummary(String bookCode, BookTableOfContentsSection chapter){
        List<AssessmentResult> assessmentResultList = diagnosticsDb.getChapterAssessmentResults(bookCode, chapter.getTitle());

        // The summary is created before the empty check but is discarded when the chapter has no
        // results, and null is returned instead.
        ChapterAssessmentSummary chapterAssessmentSummary = new ChapterAssessmentSummary();

        if(assessmentResultList.isEmpty()) {
            return null;
        }
        chapterAssessmentSummary.setChapterTitle(chapter.getTitle());

        try {
            // If the image cannot be read, the failure is logged and the summary is still returned
            // without an image.
            chapterAssessmentSummary.setChapterImage(bookContent.getChapterImage(book, chapter.getNavPointId(), 150, 300));
        } catch(BookContentReadingException e){
            Log.e(LOG_TAG, "Failed to load the chapter image for " + chapter.getNavPointId());
            e.printStackTrace();
        }

        // Any type other than Pre counts as a post-test. If several results share a type, the last
        // one in the list is the one kept.
        for(AssessmentResult assessmentResult : assessmentResultList){
            if(assessmentResult.getAssessmentType().equals(AssessmentType.Pre.name())){
                chapterAssessmentSummary.setPreTestResult(assessmentResult);
            }
            else{
                chapterAssessmentSummary.setPostTestResult(assessmentResult);
            }
        }

        return chapterAssessmentSummary;
    }
}
