/*
 * Holds the four settings that decide whether a certificate check is due: whether SSL errors are
 * ignored, whether periodic checks are on, the interval between checks, and the time of the last
 * check. Each field starts as false or zero, and the setters store any value given without
 * checking it.
 */
package com.brilabex.communications.common.security;

public class PeriodicCertificateValidationParameters {
    private boolean ignoreSSLErrors = false;
    private boolean periodicCertificateValidationEnabled = false;
    private long periodicCertificateValidationInterval = 0;
    /**
     * Read against the interval to tell whether a check is due; PeriodicCertificateValidationTest
     * stores System.currentTimeMillis values here.
     */
    private long certValidationTimeStamp = 0;

    public boolean getIgnoreSSLErrors() {
        return ignoreSSLErrors;
    }

    public void setIgnoreSSLErrors(boolean ignoreSSLErrors) {
        this.ignoreSSLErrors = ignoreSSLErrors;
    }

    public boolean getPeriodicCertificateValidationEnabled() {
        return periodicCertificateValidationEnabled;
    }

    public void setPeriodicCertificateValidationEnabled(boolean periodicCertificateValidationEnabled) {
        this.periodicCertificateValidationEnabled = periodicCertificateValidationEnabled;
    }

    /**
     * Milliseconds between two validations.
     */
    public long getPeriodicCertificateValidationInterval() {
        return periodicCertificateValidationInterval;
    }

    public void setPeriodicCertificateValidationInterval(long periodicCertificateValidationInterval) {
        this.periodicCertificateValidationInterval = periodicCertificateValidationInterval;
    }

    public long getCertValidationTimeStamp() {
        return certValidationTimeStamp;
    }

    public void setCertValidationTimeStamp(long certValidationTimeStamp) {
        this.certValidationTimeStamp = certValidationTimeStamp;
    }
}
