/*
 * A checked exception with a message; callers must catch or declare it.
 */
package com.elnevia.sdk.android;

public class W3wAlreadyInitedException extends Exception {
    public W3wAlreadyInitedException(String message) {
        super(message);
    }
}
