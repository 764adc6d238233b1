/*
 * An unchecked exception with only a message; no throws clause is needed.
 */
package com.elnevia.exception;

public class W3wLanguageNotLoadedException extends RuntimeException {
    public W3wLanguageNotLoadedException(String message) {
        super(message);
    }
}
