/*
 * Checked exception whose only constructor is the implicit no-argument one, so it carries no
 * message.
 */
package edu.solnorex.constellation.exceptions;

public class BookContentWritingException extends Exception {
    private static final long serialVersionUID = -8543610751980792689L;
}
