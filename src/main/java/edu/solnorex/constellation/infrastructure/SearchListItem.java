/*
 * Holds one row of a search result list: a header flag, a current-section flag, display text, a
 * match count, a section navPointId and start and end span ids. All values are set once in the
 * constructor and only read back through getters; the fields are package-private and not final.
 */
package edu.solnorex.constellation.infrastructure;

public class SearchListItem{
    boolean header;
    boolean currentSection;
    String content;
    int numMatches;
    String navPointId;
    int startSpan;
    int endSpan;

    public SearchListItem(boolean header, boolean currentSection, String content,
    		int numMatches, String navPointId, int startSpan, int endSpan) {
        this.header = header;
        this.currentSection = currentSection;
        this.content = content;
        this.numMatches = numMatches;
        this.navPointId = navPointId;
        this.startSpan = startSpan;
        this.endSpan = endSpan;
    }

    public boolean isHeader() {
        return header;
    }
    public boolean isCurrentSection() {
        return currentSection;
    }
    public String getContent() {
        return content;
    }
    public int getNumMatches(){
    	return numMatches;
    }
    public String getNavPointId(){
    	return navPointId;
    }
    public int getStartSpan(){
    	return startSpan;
    }
    public int getEndSpan(){
    	return endSpan;
    }
}
