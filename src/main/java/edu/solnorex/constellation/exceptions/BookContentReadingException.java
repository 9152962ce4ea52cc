/*
 * Checked exception whose only constructor is the implicit no-argument one, so it carries no
 * message.
 */
package edu.solnorex.constellation.exceptions;

public class BookContentReadingException extends Exception {
    private static final long serialVersionUID = -1385472785687308629L;
}
