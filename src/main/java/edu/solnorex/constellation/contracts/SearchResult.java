/*
 * Groups two lists: snippet entries with span bounds for the current page, and per-section match
 * counts for other sections. Both lists stay null until their setters are called.
 */
package edu.solnorex.constellation.contracts;

import java.util.List;

public class SearchResult {
    private List<SearchResultCurrentPage> currentPage;
    private List<Search> otherSections;

    public List<SearchResultCurrentPage> getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(List<SearchResultCurrentPage> currentPage) {
        this.currentPage = currentPage;
    }

    public List<Search> getOtherSections() {
        return otherSections;
    }

    public void setOtherSections(List<Search> otherSections) {
        this.otherSections = otherSections;
    }
}
