/*
 * Drives the reader's search panel for one downloaded book against the test server. openSearch
 * logs in, downloads the book, opens the reader and taps the search menu item, and it must run
 * first because search and results read the reader it stores. search types a term and returns the
 * result list's adapter. rows flattens that adapter into one string, so a single assertion checks
 * the kind, order and contents of every row.
 */
package edu.solnorex.constellation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import edu.solnorex.constellation.activities.BookViewerFragmentActivity;
import edu.solnorex.constellation.adapters.SearchResultAdapter;
import edu.solnorex.constellation.infrastructure.SearchListItem;
import edu.solnorex.constellation.infrastructure.ui.ConstellationWebView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class SearchTest extends ServerTestCase {
    private BookViewerFragmentActivity reader;
    private ConstellationWebView page;

    /**
     * Sets reader and page; each step idles the main looper so work the previous step queued has
     * run before the next one looks at the screen.
     */
    private void openSearch() throws Exception {
        reader = Robolectric.buildActivity(BookViewerFragmentActivity.class,
                download(openBookshelf("alice", "reading1"), "Introduction to Biology")).setup().get();
        ShadowLooper.idleMainLooper();
        // page is the web view that ReaderTest.loadedPage returns for this reader, and the
        // highlight and scroll calls are read back from it.
        page = ReaderTest.loadedPage(reader);
        shadowOf(reader).clickMenuItem(R.id.search);
        ShadowLooper.idleMainLooper();
    }

    private SearchResultAdapter search(String term) {
        ((TextView) reader.findViewById(R.id.searchTerm)).setText(term);
        // Idling before the adapter is read lets any work the text change queued on the main
        // looper run first.
        ShadowLooper.idleMainLooper();
        return (SearchResultAdapter) results().getAdapter();
    }

    private ListView results() {
        return reader.findViewById(R.id.searchResultList);
    }

    /**
     * Header rows become "[content]", rows of the current section become "start-end" spans, and
     * other rows become "navPointId xN"; for example "ch02 x2" is two matches in ch02. The header
     * test comes first, so a header never prints as a span.
     */
    private static String row(SearchListItem item) {
        return item.isHeader() ? "[" + item.getContent() + "]"
                : item.isCurrentSection() ? item.getStartSpan() + "-" + item.getEndSpan() : item.getNavPointId() + " x" + item.getNumMatches();
    }

    private static String rows(SearchResultAdapter adapter) {
        StringBuilder rows = new StringBuilder();
        // Every row, including the last, is followed by " | ", so an empty adapter gives "" and a
        // single row gives "7-8 | ".
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.append(row(adapter.getItem(i))).append(" | ");
        }
        return rows.toString();
    }

    @Test
    public void searchListsAndHighlightsMatchesAndATapScrollsOrJumps() throws Exception {
        openSearch();
        SearchResultAdapter found = search("cells");
        // Three matches in the open section (spans 3, 4 and 22), then the header, then one other
        // section with two matches.
        assertEquals("3-3 | 4-4 | 22-22 | [Matches in other sections] | ch02 x2 | ", rows(found));
        // The most recently loaded URL highlights span 22, the last match listed for this section.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:highlightRange(22, 22, 'rgba"));
        assertEquals(reader.getString(R.string.matchesThisSection), ((TextView) reader.findViewById(R.id.currentSectionText)).getText().toString());

        // Position 2 is the "22-22" row; idling a full second also runs work that was posted with
        // a delay.
        results().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("javascript:getElementPos(22)", shadowOf(page).getLastLoadedUrl());

        // Reopening the panel keeps the previous term in the field.
        shadowOf(reader).clickMenuItem(R.id.search);
        ShadowLooper.idleMainLooper();
        assertEquals("cells", ((TextView) reader.findViewById(R.id.searchTerm)).getText().toString());
        // Position 4 is "ch02 x2", just after the header at 3; tapping it opens that section, so
        // the title changes.
        results().performItemClick(null, 4, 4);
        ShadowLooper.idleMainLooper();
        assertEquals("Chapter 2: Plants", reader.getTitle().toString());
    }

    @Test
    public void wordsMatchAcrossSpansOtherSectionsComeFromTheIndexAndShortOrMissingTermsClear() throws Exception {
        openSearch();
        // A two-word term whose words lie in neighbouring spans yields one row covering spans 7 to
        // 8.
        assertEquals("7-8 | ", rows(search("basic unit")));
        assertEquals("many cells working together. A cell keeps its inside apart from the", search("cell keeps").getItem(0).getContent());
        assertEquals("10-10 | ", rows(search("life")));
        assertEquals("ch02 x1 | ", rows(search("photosynthesis")));
        // Quotes around the term give the same result as the bare word.
        assertEquals("ch02 x1 | ", rows(search("\"photosynthesis\"")));
        // With no matches in the open section, the label switches to the text for other sections.
        assertEquals(reader.getString(R.string.matchesOtherSections), ((TextView) reader.findViewById(R.id.currentSectionText)).getText().toString());

        // A one-letter term and a term with no matches both leave the list empty; after the
        // second, the no-matches text shows and the section label is hidden.
        assertEquals("", rows(search("p")));
        assertEquals("", rows(search("zebra")));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.noMatchesText).getVisibility());
        assertFalse(reader.findViewById(R.id.currentSectionText).getVisibility() == View.VISIBLE);
    }
}
