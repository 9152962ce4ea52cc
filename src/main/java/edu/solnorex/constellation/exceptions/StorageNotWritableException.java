/*
 * Checked exception whose only constructor is the implicit no-argument one, so it carries no
 * message.
 */
package edu.solnorex.constellation.exceptions;

public class StorageNotWritableException extends Exception {
    private static final long serialVersionUID = 6255440577305871701L;
}
