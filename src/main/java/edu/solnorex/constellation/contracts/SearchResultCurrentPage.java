/*
 * Holds a text snippet with integer begin and end span ids, stored as given. Nothing checks that
 * begin precedes end or that the snippet is non-null.
 */
package edu.solnorex.constellation.contracts;

public class SearchResultCurrentPage {
    private int beginSpanId, endSpanId;
    private String snippet;

    public int getBeginSpanId() {
        return beginSpanId;
    }

    public void setBeginSpanId(int beginSpanId) {
        this.beginSpanId = beginSpanId;
    }

    public int getEndSpanId() {
        return endSpanId;
    }

    public void setEndSpanId(int endSpanId) {
        this.endSpanId = endSpanId;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }
}
