/*
 * Plain data holder pairing a navigation point id and a section title with an integer match count.
 * Values are stored exactly as set, with no validation and no defaults beyond Java's.
 */
package edu.solnorex.constellation.contracts;

public class Search {
    private String navPointId;
    private String sectionTitle;
    private int matches;

    public String getNavPointId() {
        return navPointId;
    }

    public void setNavPointId(String navPointId) {
        this.navPointId = navPointId;
    }

    public String getSectionTitle() {
        return sectionTitle;
    }

    public void setSectionTitle(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }

    public int getMatches() {
        return matches;
    }

    public void setMatches(int matches) {
        this.matches = matches;
    }
}
