/*
 * Enum constants for the request method and response status carried in message contexts.
 */
package com.brilabex.common;

public final class RESTAPIConstants {
    public enum Method {
        AUTHREQUEST
    }

    public enum StatusCode {
        STATUS_SUCCESS, STATUS_UNAUTHORIZED, STATUS_NOT_FOUND
    }

    private RESTAPIConstants() {
    }
}
