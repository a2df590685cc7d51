/*
 * Checks that VersionInfo.toString appends the build after a hyphen only when asked: 7.0.2-1
 * against 7.0.2.
 */
package com.brilabex.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class VersionInfoTest {
    @Test
    void versionWithAndWithoutBuild() {
        assertEquals("7.0.2-1", VersionInfo.toString(true));
        assertEquals("7.0.2", VersionInfo.toString(false));
    }
}
