/*
 * Checked exception carrying native-library failure reasons, optionally wrapping a cause.
 */
package dev.beldevex.exception;

public class BeldevexException extends Exception {
    public BeldevexException(String message) {
        super(message);
    }

    public BeldevexException(String message, Throwable cause) {
        super(message, cause);
    }
}
