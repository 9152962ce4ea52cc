/*
 * Runs the in-book search screen. The typed term is saved per book, and each change triggers the
 * Searcher; results arrive as SearchEvent on the bus and fill the result list. The fragment is on
 * the bus only while resumed. Becoming resumed or shown starts a fresh search, while pausing or
 * hiding drops focus and the keyboard. Tapping a result either scrolls within the current section
 * or asks BookViewerFragment to open another section. Counts from each SearchEvent decide which
 * heading or the no-matches text is shown, and a scroll listener switches the heading as the list
 * moves between its groups.
 */
package edu.solnorex.constellation.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import edu.solnorex.constellation.R;
import edu.solnorex.constellation.activities.ConstellationApplication;
import edu.solnorex.constellation.adapters.SearchResultAdapter;
import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.contracts.BookSection;
import edu.solnorex.constellation.eventcapture.EventCaptureManager;
import edu.solnorex.constellation.eventcapture.EventCaptureSectionNavigationType;
import edu.solnorex.constellation.events.PageTurnedEvent;
import edu.solnorex.constellation.events.SearchEvent;
import edu.solnorex.constellation.events.SearchResultClickedEvent;
import edu.solnorex.constellation.flows.BookViewerFlow;
import edu.solnorex.constellation.infrastructure.SearchListItem;
import edu.solnorex.constellation.infrastructure.Searcher;
import edu.solnorex.constellation.infrastructure.ui.EditTextCancel;
import edu.solnorex.constellation.utils.KeyBoardUtil;
import edu.solnorex.constellation.utils.ScreenUtil;
import edu.solnorex.constellation.utils.SharedPreferencesWrapper;

import java.util.List;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

// This Fragment class is responsible for the Search screen which allows searching and the display of search
// results on a per book basis.

public class SearchFragment extends RoboFragment {
    /**
     * Number of matches in the current section and in other sections, taken from the latest
     * SearchEvent; both zero means no matches.
     */
    private int currentCount;
    private int otherCount;
    /**
     * firstVisibleItem from the previous scroll callback, used to tell downward scrolling from
     * upward scrolling.
     */
    private int lastIndexPosition;
    /**
     * True while the top visible row on the last scroll callback was a header item.
     */
    private boolean headerIsFirst = false;
    /**
     * List position of the selected current-section result, or -1 for none. It is saved in
     * onSaveInstanceState and restored in onActivityCreated.
     */
    private int itemPositionSelected = -1;

    private static final String ITEM_POSITION = "ItemPosition";

    @Inject
    private EventCaptureManager eventCaptureManager;
    @Inject
    private SearchResultAdapter searchResultAdapter;
    @InjectView(R.id.searchTerm)
    private EditTextCancel searchTermEditText;
    @InjectView(R.id.searchResultList)
    private ListView searchResultList;
    @InjectView(R.id.currentSectionText)
    private TextView currentSectionText;
    @InjectView(R.id.noMatchesText)
    private TextView noMatchesText;

    /**
     * Preferences store holding the last term for each book under the key bookCode + ":search",
     * e.g. "BIO1:search".
     */
    @Inject
    private SharedPreferencesWrapper searchTerm;
    @Inject
    private BookViewerFlow bookViewerFlow;
    @Inject
    private Bus eventBus;

    @InjectExtra("Book")
    private Book book;

    @InjectExtra("BookSections")
    private List<BookSection> bookSections;
    @Inject
    private Searcher searcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        out.putInt(ITEM_POSITION, itemPositionSelected);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration comes before the search, so a SearchEvent posted during the search can
        // reach onNewSearchListEvent.
        eventBus.register(this);
        handleHiddenChanged(false);
    }

    @Override
    public void onPause() {
        super.onPause();

        eventBus.unregister(this);
        handleHiddenChanged(true);
        // sendSearch is called here when the screen pauses, and also on each result tap.
        eventCaptureManager.sendSearch();
    }

    @Subscribe
    public void onPageTurnedEvent(final PageTurnedEvent event) {
        onPageTurned();
    }

    @Subscribe
    public void onNewSearchListEvent(final SearchEvent event) {
        onNewSearchList(event);
    }

    @Override
    public void onViewCreated(
            final View view,
            final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The Searcher receives the flow and the book before any search can run from onResume or
        // from text changes.
        searcher.setHelpers(bookViewerFlow, book);

        // The text is restored before the TextWatcher is attached at the end of this method, so
        // setting it here neither saves the term nor searches again.
        String lastSearch = searchTerm.getString(book.getBookCode() + ":search", "");
        searchTermEditText.setText(lastSearch);

        final ConstellationApplication application = (ConstellationApplication) getActivity().getApplication();

        application.closeMenus();

        searchResultList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        searchResultList.setAdapter(searchResultAdapter);
        searchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent,
                                    final View clickedView,
                                    final int position,
                                    final long id) {
                final SearchListItem item = searchResultAdapter.getItem(position);

                eventCaptureManager.sendSearch();
                // The destination recorded is the current section's navPointId for a match in this
                // section, and the item's own navPointId otherwise. The match's start span is
                // passed along as well.
                eventCaptureManager.trackSectionNavigation(book, EventCaptureSectionNavigationType.SearchBookResult,
                        bookViewerFlow.getCurrentBookSection().getNavPointId(),
                        item.isCurrentSection()
                                ? bookViewerFlow.getCurrentBookSection().getNavPointId()
                                : item.getNavPointId(),
                        item.getStartSpan());

                // A match in the current section keeps the page: the row is marked selected and
                // the viewer scrolls to the match's start span. A match in another section clears
                // the selection and opens that section, and the list then jumps back to its top.
                if (item.isCurrentSection()) {
                    itemPositionSelected = position;
                    searchResultAdapter.setItemSelected(itemPositionSelected);

                    // Check to see if we are viewing on a smaller screen device, and if so, then
                    // notify that the search results have been clicked
                    // and it may be necessary to switch views.
                    if (!ScreenUtil.isLargeSizeOrLarger(getActivity())) {
                        eventBus.post(new SearchResultClickedEvent());
                    }

                    scrollToSearchResult(item.getStartSpan());
                } else {
                    itemPositionSelected = -1;

                    searchResultAdapter.setItemSelected(itemPositionSelected);

                    final BookSection bookSection = BookSection.getSectionByNavPointId(bookSections,
                            item.getNavPointId());

                    goToSection(bookSection);

                    searchResultList.setSelection(0);
                }
            }
        });
        searchResultList.setOnScrollListener(new ListView.OnScrollListener() {

            @Override
            public void onScroll(final AbsListView view,
                                 final int firstVisibleItem,
                                 final int visibleItemCount,
                                 final int totalItemCount) {
                // The heading switches as the list scrolls. When the top row is a header, the
                // label becomes matchesThisSection, set once on arrival. When a non-header row
                // reaches the top right after a header while the list moved down, the label
                // becomes matchesOtherSections. For example, firstVisibleItem going from 4 (a
                // header) to 5 triggers it, but scrolling upward does not.
                if (searchResultAdapter.getCount() > 0) {
                    if (searchResultAdapter.getItem(firstVisibleItem).isHeader()) {
                        if (!headerIsFirst) {
                            currentSectionText.setText(R.string.matchesThisSection);
                            headerIsFirst = true;
                        }
                    } else {
                        if ((headerIsFirst) && firstVisibleItem > lastIndexPosition) {
                            currentSectionText.setText(R.string.matchesOtherSections);
                        }
                        headerIsFirst = false;
                    }
                }
                // Updated on every callback, even when the adapter is empty, so the next call
                // compares against this one.
                lastIndexPosition = firstVisibleItem;
            }

            @Override
            public void onScrollStateChanged(final AbsListView view,
                                             final int scrollState) {
                // Nothing to do.
            }
        });

        setTextViews();

        searchTermEditText.addTextChangedListener(new SearchPerformer());
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // A saved position replaces the field's current value, and the adapter is then told which
        // row to mark either way.
        if (savedInstanceState != null) {
            itemPositionSelected = savedInstanceState.getInt(ITEM_POSITION);
        }
        searchResultAdapter.setItemSelected(itemPositionSelected);

        searchTermEditText.requestFocus();
        KeyBoardUtil.showKeyboard(getActivity(), searchTermEditText, true);
    }

    public void setTextViews() {
        // Labels follow from the counts. When both are zero, the heading is hidden and no-matches
        // is shown. Otherwise no-matches is hidden, and the heading reads matchesThisSection when
        // currentCount is positive, or matchesOtherSections when only otherCount is. For example,
        // counts 0 and 3 give other sections, and 2 and 3 give this section.
        if (currentCount == 0 && otherCount == 0) {
            currentSectionText.setVisibility(View.GONE);
            noMatchesText.setVisibility(View.VISIBLE);
        } else {
            noMatchesText.setVisibility(View.GONE);
        }
        if (currentCount == 0 && otherCount > 0) {
            currentSectionText.setVisibility(View.VISIBLE);
            currentSectionText.setText(getString(R.string.matchesOtherSections));
        }
        if (currentCount > 0) {
            currentSectionText.setVisibility(View.VISIBLE);
            currentSectionText.setText(getString(R.string.matchesThisSection));
        }
    }

    public void onPageTurned() {
        // The list is reset only while the fragment is visible.
        if (isVisible())
            searchResultList.setSelection(0);
    }

    private void onNewSearchList(final SearchEvent searchEvent) {
        // A clear request resets the counts and the selection and empties the adapter; any other
        // event replaces the counts and rows. The labels are refreshed in both cases.
        if (searchEvent.isClearList()) {
            clearSearch();
        } else {
            currentCount = searchEvent.getCurrentCount();
            otherCount = searchEvent.getOtherCount();
            searchResultAdapter.setData(searchEvent.getResults());
            searchResultAdapter.notifyDataSetChanged();
        }
        setTextViews();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        handleHiddenChanged(hidden);
    }

    private void handleHiddenChanged(boolean hidden) {
        // Hiding drops focus and the keyboard; showing runs a new search.
        if (hidden) {
            searchTermEditText.clearFocus();
            KeyBoardUtil.showKeyboard(getActivity(), searchTermEditText, false);
        } else {
            searcher.performSearch();
        }
    }

    private void clearSearch() {
        currentCount = 0;
        otherCount = 0;
        itemPositionSelected = -1;
        searchResultAdapter.setItemSelected(-1);
        searchResultAdapter.clear();
        searchResultAdapter.notifyDataSetChanged();
    }

    /**
     * Each edit saves the whole text under the book's key and commits it before searching, so
     * onViewCreated restores the last term next time. The before-change and on-change callbacks do
     * nothing.
     */
    private class SearchPerformer implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            searchTerm.putString(book.getBookCode() + ":search", s.toString());
            searchTerm.commit();
            searcher.performSearch();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    private void goToSection(final BookSection bookSection) {
        // Finds the viewer fragment by its container id in the same FragmentManager and hands it
        // the section.
        BookViewerFragment fragment = (BookViewerFragment) getFragmentManager().findFragmentById(R.id.bookviewerFragment);
        fragment.goToSection(bookSection);
    }

    protected void scrollToSearchResult(final int position) {
        bookViewerFlow.scrollToSearchItem(position);
    }
}
