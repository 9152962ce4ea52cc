/*
 * Mutable holder for a list of SearchListItem results, a clearList flag and two int counts. Unlike
 * the other event classes, it has a setter for every field, so an instance can be changed after
 * construction.
 */
package edu.solnorex.constellation.events;

import edu.solnorex.constellation.infrastructure.SearchListItem;

import java.util.List;

public class SearchEvent {

    /**
     * Both constructors assign this field, so it always ends up with the caller's value.
     */
    private boolean clearList = false;
    private List<SearchListItem> results;
    /**
     * Both counts stay 0 unless the four-argument constructor or their setters supply values.
     */
    private int currentCount;
    private int otherCount;

    /**
     * Leaves currentCount and otherCount at Java's int default of 0.
     */
    public SearchEvent(boolean clearList, List<SearchListItem> results) {
        this.clearList = clearList;
        this.results = results;
    }

    public SearchEvent(boolean clearList, List<SearchListItem> results, int currentCount, int otherCount) {
        this.clearList = clearList;
        this.results = results;
        this.currentCount = currentCount;
        this.otherCount = otherCount;
    }

    public boolean isClearList() {
        return clearList;
    }

    public void setClearList(boolean clearList) {
        this.clearList = clearList;
    }

    public List<SearchListItem> getResults() {
        return results;
    }

    public void setResults(List<SearchListItem> results) {
        this.results = results;
    }

    public int getCurrentCount() {
        return currentCount;
    }

    public void setCurrentCount(int currentCount) {
        this.currentCount = currentCount;
    }

    public int getOtherCount() {
        return otherCount;
    }

    public void setOtherCount(int otherCount) {
        this.otherCount = otherCount;
    }
}
