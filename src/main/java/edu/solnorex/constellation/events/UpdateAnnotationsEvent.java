/*
 * Has no fields, so an instance carries no data beyond its own type.
 */
package edu.solnorex.constellation.events;

public class UpdateAnnotationsEvent {

    public UpdateAnnotationsEvent() {

    }

}
