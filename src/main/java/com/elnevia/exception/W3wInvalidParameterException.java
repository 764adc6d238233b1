/*
 * An unchecked exception that carries only its message; callers need not declare it.
 */
package com.elnevia.exception;

public class W3wInvalidParameterException extends RuntimeException {
    public W3wInvalidParameterException(String message) {
        super(message);
    }
}
