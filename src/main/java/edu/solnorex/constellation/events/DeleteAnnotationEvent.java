/*
 * Carries the Annotation a delete applies to, set in the constructor and exposed through a getter.
 */
package edu.solnorex.constellation.events;

import edu.solnorex.constellation.contracts.Annotation;

public class DeleteAnnotationEvent {

    /**
     * Package-private, so classes in this package can read or replace it without going through the
     * getter.
     */
    Annotation annotation;

    public DeleteAnnotationEvent(Annotation annotation) {
        this.annotation = annotation;
    }

    public Annotation getAnnotation() {
        return annotation;
    }

}
