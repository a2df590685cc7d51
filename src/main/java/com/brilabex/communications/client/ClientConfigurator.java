/*
 * Mutable holder of client settings: the target URI, security claims, pipe count, timing values,
 * an optional HTTP proxy, required certificate subject and issuer fields, and compression. Callers
 * fill it through the setters and can take an independent copy before handing it on. No setter
 * checks its value.
 */
package com.brilabex.communications.client;

import java.util.HashMap;
import java.util.Map;

public class ClientConfigurator implements Cloneable {
    private String name;
    private String uri;
    /**
     * Starts as an empty HashMap, and getSecurityClaims hands out this same map, so callers add
     * claims by putting into it directly.
     */
    private Map<String, String> securityClaims = new HashMap<String, String>();
    /**
     * False by default. It is read and written through the two overloads named ignoreSSLErrors
     * rather than through a get/set pair.
     */
    private boolean ignoreSSLErrors = false;
    private int pipeCount = 1;
    private int idlePingRate = 30000;
    /**
     * The connect and ping defaults of 10000 are the same numbers the Netty factory Builder starts
     * with.
     */
    private int connectTimeout = 10000;
    private int pingTimeout = 10000;
    private int timeoutCountReconnectionThreshold = 3;
    private String proxyHost;
    /**
     * Zero until set. proxyHost, proxyUser and the password callback stay null unless given.
     */
    private int proxyPort;
    private String proxyUser;
    private IPasswordCallback proxyPassCallback;
    /**
     * All six certificate fields stay null unless a setter gives them a value.
     */
    private String subjectCN, subjectO, subjectOU;
    private String issuerCN, issuerO, issuerOU;
    private boolean compressionEnabled = false;

    /**
     * The copy shares nothing that can be changed with this configurator.
     */
    public ClientConfigurator copyConfiguration() {
        try {
            // Object.clone copies every field shallowly: primitives and immutable strings are then
            // independent, but the claims map would still be shared, so the next line replaces it.
            ClientConfigurator copy = (ClientConfigurator) super.clone();
            // This gives the copy its own HashMap with the same entries, so putting a claim into
            // one configurator leaves the other unchanged. If a null map was set, this constructor
            // throws NullPointerException.
            copy.securityClaims = new HashMap<String, String>(securityClaims);
            return copy;
        } catch (CloneNotSupportedException e) {
            // This cannot happen while the class implements Cloneable. It is wrapped in an
            // unchecked exception so callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public Map<String, String> getSecurityClaims() {
        return securityClaims;
    }

    /**
     * Stores the caller's map itself rather than a copy, so later changes the caller makes to that
     * map show up here.
     */
    public void setSecurityClaims(Map<String, String> securityClaims) {
        this.securityClaims = securityClaims;
    }

    public boolean ignoreSSLErrors() {
        return ignoreSSLErrors;
    }

    public void ignoreSSLErrors(boolean ignoreSSLErrors) {
        this.ignoreSSLErrors = ignoreSSLErrors;
    }

    public int getPipeCount() {
        return pipeCount;
    }

    public void setPipeCount(int pipeCount) {
        this.pipeCount = pipeCount;
    }

    public int getIdlePingRate() {
        return idlePingRate;
    }

    public void setIdlePingRate(int idlePingRate) {
        this.idlePingRate = idlePingRate;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getPingTimeout() {
        return pingTimeout;
    }

    public void setPingTimeout(int pingTimeout) {
        this.pingTimeout = pingTimeout;
    }

    public int getTimeoutCountReconnectionThreshold() {
        return timeoutCountReconnectionThreshold;
    }

    public void setTimeoutCountReconnectionThreshold(int timeoutCountReconnectionThreshold) {
        this.timeoutCountReconnectionThreshold = timeoutCountReconnectionThreshold;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public IPasswordCallback getProxyPassCallback() {
        return proxyPassCallback;
    }

    public void setProxyPassCallback(IPasswordCallback proxyPassCallback) {
        this.proxyPassCallback = proxyPassCallback;
    }

    public String getSubjectCN() {
        return subjectCN;
    }

    public void setSubjectCN(String subjectCN) {
        this.subjectCN = subjectCN;
    }

    public String getSubjectO() {
        return subjectO;
    }

    public void setSubjectO(String subjectO) {
        this.subjectO = subjectO;
    }

    public String getSubjectOU() {
        return subjectOU;
    }

    public void setSubjectOU(String subjectOU) {
        this.subjectOU = subjectOU;
    }

    public String getIssuerCN() {
        return issuerCN;
    }

    public void setIssuerCN(String issuerCN) {
        this.issuerCN = issuerCN;
    }

    public String getIssuerO() {
        return issuerO;
    }

    public void setIssuerO(String issuerO) {
        this.issuerO = issuerO;
    }

    public String getIssuerOU() {
        return issuerOU;
    }

    public void setIssuerOU(String issuerOU) {
        this.issuerOU = issuerOU;
    }

    public boolean isCompressionEnabled() {
        return compressionEnabled;
    }

    public void setCompressionEnabled(boolean compressionEnabled) {
        this.compressionEnabled = compressionEnabled;
    }
}
