/*
 * Checks PeriodicCertificateValidation.isItTimeToValidateSSLCertificates with a 60 s interval. It
 * must answer no when SSL errors are ignored or periodic checks are off, and no when the last
 * check was 30 s ago. It must answer yes when the last check was 61 s ago, and then move the
 * stored time up to now, so an immediate second call answers no.
 */
package com.brilabex.communications.common.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PeriodicCertificateValidationTest {
    private static PeriodicCertificateValidationParameters params(boolean ignore, boolean enabled, long stamp) {
        PeriodicCertificateValidationParameters params = new PeriodicCertificateValidationParameters();
        params.setIgnoreSSLErrors(ignore);
        params.setPeriodicCertificateValidationEnabled(enabled);
        params.setPeriodicCertificateValidationInterval(60000);
        params.setCertValidationTimeStamp(stamp);
        return params;
    }

    @Test
    void validationIsDueOnlyWhenEnabledNotIgnoredAndIntervalPassed() {
        assertFalse(PeriodicCertificateValidation.isItTimeToValidateSSLCertificates(params(true, true, 0)));
        assertFalse(PeriodicCertificateValidation.isItTimeToValidateSSLCertificates(params(false, false, 0)));

        long recent = System.currentTimeMillis() - 30000;
        PeriodicCertificateValidationParameters notYetDue = params(false, true, recent);
        assertFalse(PeriodicCertificateValidation.isItTimeToValidateSSLCertificates(notYetDue));
        // A call that is not due must leave the stored time unchanged.
        assertEquals(recent, notYetDue.getCertValidationTimeStamp());

        long old = System.currentTimeMillis() - 61000;
        PeriodicCertificateValidationParameters due = params(false, true, old);
        assertTrue(PeriodicCertificateValidation.isItTimeToValidateSSLCertificates(due));
        // old was taken 61 s before now, so a stamp moved to the current time is at least old plus
        // 61000.
        assertTrue(due.getCertValidationTimeStamp() >= old + 61000);
        assertFalse(PeriodicCertificateValidation.isItTimeToValidateSSLCertificates(due));
    }
}
