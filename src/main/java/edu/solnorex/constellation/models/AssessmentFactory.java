/*
 * Builds AssessmentData for one book section and keeps it in a cache keyed by book code plus nav
 * point id. On a cache miss, the assessment is parsed from the section's content through
 * BookContent, given a pre or post type from the nav point id, and filled with saved answers from
 * DiagnosticsDb. getDataCache and setDataCache let callers take out the map and put one back, such
 * as one restored through its Parcelable form. resetInCache clears an entry in place, while
 * populateCache rebuilds an entry even when one is cached.
 */
package edu.solnorex.constellation.models;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.contracts.BookSection;
import edu.solnorex.constellation.contracts.diagnostics.AssessmentData;
import edu.solnorex.constellation.contracts.diagnostics.AssessmentResult;
import edu.solnorex.constellation.contracts.diagnostics.AssessmentType;
import edu.solnorex.constellation.exceptions.BookContentReadingException;

@Singleton
public class AssessmentFactory {
    private BookContent bookContent;
    private AssessmentDataCache assessmentDataCache;
	private DiagnosticsDb diagnosticsDb;

    @Inject
    public AssessmentFactory(BookContent bookContent, DiagnosticsDb diagnosticsDb) {
        this.bookContent = bookContent;
		this.diagnosticsDb = diagnosticsDb;
        this.assessmentDataCache = new AssessmentDataCache();
    }

    public AssessmentData buildAssessment(Book book, String navPointId) throws BookContentReadingException {
        // For example, book code "B12" and nav point "post" give the key "B12post".
        AssessmentData assessmentData = assessmentDataCache.get(book.getBookCode() + navPointId);
        // A key with no entry, or with a null value, leads to a rebuild; resetInCache can store a
        // null value.
        if(assessmentData == null) {
            assessmentData = getAssessmentData(book, navPointId);

            assessmentDataCache.put(book.getBookCode() + navPointId, assessmentData);
        }

        return assessmentData;
    }

    private AssessmentData getAssessmentData(Book book, String navPointId) throws BookContentReadingException {
        AssessmentData assessmentData = AssessmentData.extractFromAssessmentContent(bookContent.getBookContent(book, navPointId));

        // For a nav point that is neither pre nor post test, the type is left as
        // extractFromAssessmentContent set it.
        if (BookSection.isPreTest(navPointId)) {
            assessmentData.setAssessmentType(AssessmentType.Pre);
        }
        else if (BookSection.isPostTest(navPointId)) {
            assessmentData.setAssessmentType(AssessmentType.Post);
        }

		// Saved answers are restored only when DiagnosticsDb holds a result for this book code and
		// assessment id.
		AssessmentResult assessmentResult = diagnosticsDb.getAssessmentResult(book.getBookCode(), assessmentData.getId());
		if (assessmentResult != null) {
			assessmentData.populateAnswers(assessmentResult);
		}

        return assessmentData;
    }

    public AssessmentDataCache getDataCache() {
        return assessmentDataCache;
    }

    public void setDataCache(AssessmentDataCache assessmentDataCache) {
        this.assessmentDataCache = assessmentDataCache;
    }

    /**
     * Resets the cached object in place. With no entry, it stores null under the key, and
     * buildAssessment treats that as a miss.
     */
    public void resetInCache(Book book, String navPointId) {
        AssessmentData assessmentData = assessmentDataCache.get(book.getBookCode() + navPointId);

        if (assessmentData != null) {
            assessmentData.reset();
        }

        assessmentDataCache.put(book.getBookCode() + navPointId, assessmentData);
    }

    /**
     * Unlike buildAssessment, this always rebuilds and overwrites the cached entry. A read failure
     * is printed, and the cache is left unchanged.
     */
    public void populateCache(Book book, String navPointId) {
        try {
            AssessmentData assessmentData = getAssessmentData(book, navPointId);
            assessmentDataCache.put(book.getBookCode() + navPointId, assessmentData);
        }
        catch (BookContentReadingException e) {
            e.printStackTrace();
        }
    }
}
