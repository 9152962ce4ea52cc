/*
 * Carries a single url string, fixed at construction and read back through getUrl.
 */
package edu.solnorex.constellation.events;

public class LinkPressedEvent {

    private String url;

    public LinkPressedEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

}
