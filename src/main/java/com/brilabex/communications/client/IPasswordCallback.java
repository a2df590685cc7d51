package com.brilabex.communications.client;

/**
 * Handed in by the caller so that a proxy password is asked for only when a pipe is opened.
 */
public interface IPasswordCallback {
    /**
     * Called each time a channel that uses a proxy user is set up.
     */
    char[] getPassword();
}
