/*
 * Searches a book for a query, with two sources of hits. Sections other than the current one come
 * from SearchDb. The current section is searched with a regex over its word spans: the section
 * HTML is cut down to its run of word spans, and the query becomes a pattern of consecutive spans.
 * Each match gives its first and last span ids and a plain-text snippet taken from about 200
 * characters on each side.
 */
package edu.solnorex.constellation.infrastructure;

import android.text.Html;
import android.util.Log;

import com.google.inject.Inject;

import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.contracts.BookSection;
import edu.solnorex.constellation.contracts.Search;
import edu.solnorex.constellation.contracts.SearchResult;
import edu.solnorex.constellation.contracts.SearchResultCurrentPage;
import edu.solnorex.constellation.exceptions.BookContentReadingException;
import edu.solnorex.constellation.models.BookContent;
import edu.solnorex.constellation.models.SearchDb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchFacade {

    protected BookContent bookContent;
    protected SearchDb searchDb;

    @Inject
    public SearchFacade(BookContent bookContent, SearchDb searchDb) {
        this.bookContent = bookContent;
        this.searchDb = searchDb;
    }

    public SearchResult search(Book book, BookSection currentBookSection, String query) throws BookContentReadingException {
        SearchResult searchResult = new SearchResult();
        // Both lists start empty; otherSections is then replaced by the database hits, and
        // current-section hits are appended to currentPage.
        searchResult.setCurrentPage(new ArrayList<SearchResultCurrentPage>());
        searchResult.setOtherSections(new ArrayList<Search>());

        List<Search> searchDbResults = getSearchDbResults(book, currentBookSection, query);

        searchResult.setOtherSections(searchDbResults);

        List<SearchResultCurrentPage> currentSectionResults = getCurrentSectionSearchResults(book, currentBookSection, query, searchResult);
        searchResult.getCurrentPage().addAll(currentSectionResults);

        return searchResult;
    }

    private List<SearchResultCurrentPage> getCurrentSectionSearchResults(Book book, BookSection currentBookSection, String query, SearchResult searchResult) throws BookContentReadingException {
        List<SearchResultCurrentPage> currentPageResults = new ArrayList<>();
        String unformattedBookSectionContents = bookContent.getSectionContents(book, currentBookSection);
        String formattedBookSectionContent = stripHtmlFromContent(unformattedBookSectionContents);

        // Matching is case-insensitive, and find returns non-overlapping matches in order.
        Pattern pattern = Pattern.compile(compileRegexPattern(query), Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(formattedBookSectionContent);

        while (matcher.find()) {
            String htmlSnippet = getHtmlSnippet(formattedBookSectionContent, matcher);
            StringBuilder snippet = getSnippet(htmlSnippet);

            SearchResultCurrentPage currentPageSearchResult = new SearchResultCurrentPage();

            try {
                // Group 1 is the first query word's span id and the last group is the last word's.
                // For example, "cell wall" over spans w12 and w13 gives 12 and 13, and a one-word
                // query gives the same id for both.
                currentPageSearchResult.setBeginSpanId(Integer.parseInt(matcher.group(1)));
                currentPageSearchResult.setEndSpanId(Integer.parseInt(matcher.group(matcher.groupCount())));
                // Html.fromHtml decodes entities in the joined word text. If anything here throws,
                // it is logged and only that match is skipped.
                currentPageSearchResult.setSnippet(Html.fromHtml(snippet.toString()).toString());

                currentPageResults.add(currentPageSearchResult);
            } catch(Exception ex){
                String exceptionMessage = ex.getMessage() != null ? ex.getMessage() : "";
                Log.e("SearchFacade", exceptionMessage);
            }
        }

        return currentPageResults;
    }

    private StringBuilder getSnippet(String htmlSnippet) {
        StringBuilder snippet = new StringBuilder();
        // Collects the text between each ">" and the next "<", which is the word text of each span
        // together with at most one leading whitespace character. The snippet's own leading space
        // is then removed.
        Pattern innerPattern = Pattern.compile(">(\\s?[^<]+)<");
        Matcher innerMatcher = innerPattern.matcher(htmlSnippet);
        while (innerMatcher.find()) {
            snippet.append(innerMatcher.group(1));
        }
        if (snippet.charAt(0) == ' ') {
            snippet.deleteCharAt(0);
        }
        return snippet;
    }

    private String stripHtmlFromContent(String bookSectionContents) {
        StringBuilder stringBuilder = new StringBuilder();
        // Only spans of the form id="w<digits>" class="werd" are kept, joined with nothing between
        // them, so adjacent words sit next to each other for the query regex. The non-greedy ".*?"
        // stops each span at its first </span>.
        Pattern pattern = Pattern.compile("(<span id=\"w[0-9]+\" class=\"werd\">.*?</span>)");
        Matcher matcher = pattern.matcher(bookSectionContents);
        while (matcher.find()) {
            stringBuilder.append(matcher.group(1));
        }
        return stringBuilder.toString();
    }

    private String getHtmlSnippet(String content, Matcher matcher) {
        int startIndex;
        int endIndex;
        int offset = 200;
        // The window is clamped to the content. For example, a match at 50 to 90 in 1000
        // characters gives 0 to 290. It can cut through a tag, but getSnippet only picks up
        // complete ">text<" pieces.
        startIndex = matcher.start() - offset;
        startIndex = (startIndex < 0) ? 0 : startIndex;
        endIndex = matcher.end() + offset;
        endIndex = (endIndex > content.length()) ? content.length() : endIndex;
        return content.substring(startIndex, endIndex);
    }

    private String compileRegexPattern(String pattern) {
        // Each word's span allows one optional leading whitespace character, the literal word, and
        // then trailing characters that are neither word characters nor "<", such as punctuation.
        // The word spans follow each other with nothing between them.
        String spanRegexFormat = "<span id=\"w([0-9]+)\" class=\"werd\">\\s?%s[^<\\w]*</span>";
        StringBuilder sb = new StringBuilder();
        String[] wordList = pattern.split(" ");
        for (String word : wordList) {
            // Each word is quoted on its own so that it is matched literally inside its span
            sb.append(String.format(spanRegexFormat, Pattern.quote(word)));
        }
        return sb.toString();
    }

    private List<Search> getSearchDbResults(Book book, BookSection currentBookSection, String query) {
        List<Search> searchResults = searchDb.search(book, query);

        Iterator<Search> iterator = searchResults.iterator();
        while (iterator.hasNext()) {
            Search search = iterator.next();
            // Hits in the current section are dropped here because the regex search over its
            // content reports them instead.
            if (search.getNavPointId().equals(currentBookSection.getNavPointId())) {
                iterator.remove();
            }
        }
        return searchResults;
    }

}
