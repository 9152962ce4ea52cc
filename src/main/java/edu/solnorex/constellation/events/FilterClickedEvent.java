/*
 * Pairs a filter type string with a flag for whether that filter was switched on or off, both
 * fixed by the constructor.
 */
package edu.solnorex.constellation.events;

public class FilterClickedEvent {

    /**
     * Both fields are package-private and have no setters, so only code in this package can change
     * them after construction.
     */
    String filterType;
    boolean toggledOn;

    public FilterClickedEvent(String filterType, boolean toggledOn) {
        this.filterType = filterType;
        this.toggledOn = toggledOn;
    }

    public String getFilterType() {

        return filterType;
    }

    public boolean getToggledOn() {
        return toggledOn;
    }

}
