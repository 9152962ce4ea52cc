/*
 * Checked exception whose only constructor is the implicit no-argument one, so it carries no
 * message.
 */
package edu.solnorex.constellation.exceptions;

public class BookTableOfContentsParsingException extends Exception {
    private static final long serialVersionUID = -4189513676782794954L;
}
