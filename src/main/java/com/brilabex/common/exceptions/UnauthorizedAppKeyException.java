/*
 * Checked exception with only a message, so callers must catch or declare it.
 */
package com.brilabex.common.exceptions;

public class UnauthorizedAppKeyException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnauthorizedAppKeyException(String message) {
        super(message);
    }
}
