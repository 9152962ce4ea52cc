/*
 * Pairs a nav point id with a boolean read through isRetake; both are set once in the constructor
 * and have no setters.
 */
package edu.solnorex.constellation.events;

public class ReviewRetakeTestEvent {

    private String navPointId;
    private boolean isRetake;

    public ReviewRetakeTestEvent(String navPointId, boolean isRetake) {
        this.navPointId = navPointId;
        this.isRetake = isRetake;
    }

    public String getNavPointId() {
        return navPointId;
    }

    public boolean isRetake() {
        return isRetake;
    }

}
