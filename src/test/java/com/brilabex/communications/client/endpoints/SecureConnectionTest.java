/*
 * Connects endpoints over wss to a TLS StandInServer and checks how trust, the expected subject
 * and issuer names, ignoreSSLErrors and certificate expiry decide how many pipes open. The server
 * writes its CA to trust.p12 in a temporary folder. A test that trusts this CA points the JVM-wide
 * javax.net.ssl trust store properties at the file, and stop clears them so later tests start with
 * the default trust.
 */
package com.brilabex.communications.client.endpoints;

import static com.brilabex.communications.client.endpoints.Endpoints.APP_KEY;
import static com.brilabex.communications.client.endpoints.Endpoints.newEndpoint;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brilabex.communications.client.ClientConfigurator;
import com.brilabex.standin.StandInServer;

import java.nio.file.Path;
import java.security.cert.CertificateExpiredException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecureConnectionTest {
    @TempDir
    Path dir;
    private StandInServer server;
    private ClientCommunicationEndpoint endpoint;

    @AfterEach
    void stop() {
        endpoint.close();
        server.close();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    private int connect(StandInServer.Tls tls, boolean ignoreSSLErrors, String subjectCN) throws Exception {
        // The server is built on the first call only, so a second connect in the same test reuses
        // its certificate and trust store.
        if (server == null) {
            server = new StandInServer(0, APP_KEY, tls, dir.resolve("trust.p12").toFile());
        }
        endpoint = newEndpoint("wss://localhost:" + server.getPort() + "/", APP_KEY, 2);
        ClientConfigurator config = endpoint.getClientConfigurator();
        config.ignoreSSLErrors(ignoreSSLErrors);
        config.setSubjectCN(subjectCN);
        // Matches the CN of the CA the server creates.
        config.setIssuerCN("Stand-in CA");
        endpoint.connect();
        return endpoint.getOpenConnectionCount();
    }

    @Test
    void trustedServerPassesTheChecksUnlessItsSubjectDiffers() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("trust.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", StandInServer.TRUST_STORE_PASSWORD);
        assertEquals(2, connect(StandInServer.Tls.VALID, false, "localhost"));
        // A repeated check against a trusted server with the expected subject keeps both pipes
        // open.
        endpoint.validateSSLCertificates();
        assertEquals(2, endpoint.getOpenConnectionCount());

        endpoint.close();
        // Same trusted server, but the expected subject is not localhost, so neither pipe opens.
        assertEquals(0, connect(StandInServer.Tls.VALID, false, "other.example"));
    }

    @Test
    void untrustedServerOpensNoPipe() throws Exception {
        // No trust store properties are set here, so the server's CA is unknown and both pipes
        // fail.
        assertEquals(0, connect(StandInServer.Tls.VALID, false, null));
    }

    @Test
    void expiredCertificateClosesThePipesWhenChecked() throws Exception {
        // Ignoring SSL errors lets the expired certificate pass at connect. The explicit check
        // still throws CertificateExpiredException, closes both pipes and leaves the endpoint
        // unauthenticated.
        assertEquals(2, connect(StandInServer.Tls.EXPIRED, true, null));
        assertThrows(CertificateExpiredException.class, endpoint::validateSSLCertificates);
        assertEquals(0, endpoint.getOpenConnectionCount());
        assertFalse(endpoint.isAuthenticated());
    }
}
