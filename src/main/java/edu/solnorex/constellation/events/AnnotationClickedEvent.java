/*
 * Carries one Annotation, set once in the constructor and only read back afterwards, since no
 * setter exists.
 */
package edu.solnorex.constellation.events;

import edu.solnorex.constellation.contracts.Annotation;

public class AnnotationClickedEvent {

    private Annotation annotation;

    public AnnotationClickedEvent(Annotation annotation) {
        this.annotation = annotation;
    }

    public Annotation getAnnotation() {
        return annotation;
    }

}
