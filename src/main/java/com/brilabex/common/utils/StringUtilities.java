/*
 * Null-safe emptiness test: a string of only spaces counts as non-empty.
 */
package com.brilabex.common.utils;

public final class StringUtilities {
    private StringUtilities() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
