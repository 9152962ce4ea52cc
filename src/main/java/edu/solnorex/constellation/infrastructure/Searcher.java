/*
 * Runs a text search over the open book with the term saved for that book, then reports the
 * outcome to the screen and to event tracking. setHelpers must be called first with the viewer
 * flow and the book. performSearch then reads the saved term and asks SearchFacade for matches. It
 * highlights the current section's matches through the flow, turns the whole result into list rows
 * in getSearchResults, and posts a SearchEvent on the Otto bus for any subscribers.
 */
package edu.solnorex.constellation.infrastructure;

import android.content.Context;

import com.google.inject.Inject;
import com.squareup.otto.Bus;

import edu.solnorex.constellation.R;
import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.contracts.Search;
import edu.solnorex.constellation.contracts.SearchResult;
import edu.solnorex.constellation.contracts.SearchResultCurrentPage;
import edu.solnorex.constellation.eventcapture.EventCaptureManager;
import edu.solnorex.constellation.events.SearchEvent;
import edu.solnorex.constellation.exceptions.BookContentReadingException;
import edu.solnorex.constellation.flows.BookViewerFlow;
import edu.solnorex.constellation.utils.SharedPreferencesWrapper;

import java.util.ArrayList;
import java.util.List;

public class Searcher {
    @Inject private Bus eventBus;
    @Inject private SharedPreferencesWrapper searchTerm;
    @Inject private EventCaptureManager eventCaptureManager;
    @Inject private Context context;
    @Inject private SearchFacade searchFacade;

    private BookViewerFlow bookViewerFlow;
    private Book book;
    /**
     * Suffix of the per-book preference key that holds the search term; a book code "B12" reads
     * the key "B12:search".
     */
    public static final String SAVED_SEARCH = ":search";

    /**
     * Both values are kept until the next call, and performSearch reads them on every run.
     */
    public void setHelpers(BookViewerFlow bookViewerFlow, Book book) {
        this.bookViewerFlow = bookViewerFlow;
        this.book = book;
    }

    public void performSearch() {

        // Before setHelpers has given a book, a search does nothing and posts no event.
        if(book == null)
            return;

        String term = searchTerm.getString(book.getBookCode() + SAVED_SEARCH, "");

        // An empty term is reported to event tracking, then still takes the short-term branch
        // below.
        if (term.length() == 0)
            eventCaptureManager.sendSearch();

        // Terms of 0 or 1 characters clear the highlights with null and post an event flagged true
        // with no rows, without calling the search facade.
        if (term.length() < 2) {
            bookViewerFlow.highlightSearchResults(null);
            eventBus.post(new SearchEvent(true, null));
        } else {
            SearchResult result = null;
            try {
                // The facade searches the whole book but needs the section currently shown, so it
                // can split matches into the current page and other sections.
                result = searchFacade.search(book, bookViewerFlow.getCurrentBookSection(), term);

                // process the search results for the current section
                bookViewerFlow.highlightSearchResults(result.getCurrentPage());
            } catch (BookContentReadingException e) {
                e.printStackTrace();
                // After a read failure, result stays null and execution continues, so a second
                // event with no rows and zero counts is built, tracked and posted after this one.
                eventBus.post(new SearchEvent(true, null));
            }
            SearchEvent searchEvent = getSearchResults(result);

            // The tracked total adds current-page matches to the number of other sections, not to
            // their match counts; 3 matches here plus 2 other sections gives 5.
            eventCaptureManager.trackSearch(term, searchEvent.getCurrentCount() + searchEvent.getOtherCount());

            eventBus.post(searchEvent);
        }
    }

    /**
     * Builds the list rows in a fixed order: current-page matches, then a divider, then one row
     * per other section. A null result gives an event with no rows and zero counts.
     */
    private SearchEvent getSearchResults(SearchResult result) {
        List<SearchListItem> items = new ArrayList<SearchListItem>();

        int numberCurrentPage = 0;
        int numberOtherSections = 0;

        if(result != null) {
            numberCurrentPage = result.getCurrentPage().size();

            for (SearchResultCurrentPage resultCurrentPage : result.getCurrentPage() ) {
                // A current-page row carries its snippet and the begin and end span ids, so
                // selecting it can locate the match in the section.
                SearchListItem item = new SearchListItem(false, true, resultCurrentPage.getSnippet(), 0, null, resultCurrentPage.getBeginSpanId(), resultCurrentPage.getEndSpanId());
                items.add(item);
            }

            // process other sections header if there are matches in other sections
            List<Search> searches = result.getOtherSections();
            numberOtherSections = searches.size();

            if ( numberOtherSections > 0 ) {

                if ( numberCurrentPage > 0 ) {
                    // The divider is added only when both groups have rows; 3 current matches and
                    // 2 other sections give 3 + 1 + 2 = 6 rows.
                    SearchListItem divider = new SearchListItem(true, false, context.getString(R.string.matchesOtherSections), 0, null,0,0);
                    items.add(divider);
                }

                for ( Search search : searches ) {
                    // An other-section row carries the section title, its match count and the nav
                    // point id used to navigate there; its span ids are 0.
                    SearchListItem item = new SearchListItem(false, false, search.getSectionTitle(), search.getMatches(), search.getNavPointId(), 0, 0);
                    items.add(item);
                }
            }
        }

        return new SearchEvent(false, items, numberCurrentPage, numberOtherSections);
    }
}
