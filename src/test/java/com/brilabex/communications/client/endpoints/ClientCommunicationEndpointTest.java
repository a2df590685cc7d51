/*
 * Runs a real ClientCommunicationEndpoint against a StandInServer on a free loopback port and
 * checks what both the endpoint and the server observe. Each test stores its endpoint in the field
 * so that stop can close it before the server. Tests that call newEndpoint directly assign the
 * field themselves for the same reason. The cases cover connecting with a pipe count and
 * compression, a rejected app key, refilling pipes into the same or a new session, a refused join,
 * ping timeouts, and a connect timeout.
 */
package com.brilabex.communications.client.endpoints;

import static com.brilabex.communications.client.endpoints.Endpoints.APP_KEY;
import static com.brilabex.communications.client.endpoints.Endpoints.newEndpoint;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.common.exceptions.UnauthorizedAppKeyException;
import com.brilabex.communications.client.ClientConfigurator;
import com.brilabex.communications.client.connection.IClientConnection;
import com.brilabex.communications.client.connection.IClientConnectionFactory;
import com.brilabex.communications.common.connections.IConnection;
import com.brilabex.standin.StandInServer;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ClientCommunicationEndpointTest {
    private StandInServer server;
    private ClientCommunicationEndpoint endpoint;

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back; a fresh server per
        // test makes session and pipe counts start from zero.
        server = new StandInServer(0, APP_KEY, StandInServer.Tls.NONE, null);
    }

    @AfterEach
    void stop() {
        // Null when a test failed before it created an endpoint.
        if (endpoint != null) {
            endpoint.close();
        }
        server.close();
    }

    private ClientCommunicationEndpoint endpointOnServer(String appKey, int pipeCount) throws Exception {
        endpoint = newEndpoint("ws://localhost:" + server.getPort() + "/", appKey, pipeCount);
        return endpoint;
    }

    @Test
    void connectOpensCompressedPipesOfOneSession() throws Exception {
        endpointOnServer(APP_KEY, 3);
        // Compression is switched on after construction but before connect. The server counts a
        // pipe as compressed only when its handshake negotiated an extension.
        endpoint.getClientConfigurator().setCompressionEnabled(true);
        AtomicInteger opened = new AtomicInteger();
        endpoint.setEndpointObserver(openedEndpoint -> opened.incrementAndGet());

        endpoint.connect();

        assertEquals(3, endpoint.getOpenConnectionCount());
        assertEquals(1, server.sessionCount());
        assertEquals(3, server.compressedPipeCount());
        assertTrue(endpoint.isAuthenticated());
        // The observer fires once per connect, not once per pipe, so three pipes still give one.
        assertEquals(1, opened.get());
        assertEquals("EP_" + endpoint.getId(), endpoint.getClientConfigurator().getName());
        assertTrue(endpoint.toString().contains("open connections=3, max connections=3"), endpoint.toString());

        // The generated configurator must be independent. Renaming it and editing its claims map
        // must leave the endpoint's own name and app key as they were.
        ClientConfigurator copy = endpoint.generateClientConfigurator();
        copy.setName("copy");
        copy.getSecurityClaims().put("appKey", "other");
        assertEquals("EP_" + endpoint.getId(), endpoint.getClientConfigurator().getName());
        assertEquals(APP_KEY, endpoint.getClientConfigurator().getSecurityClaims().get("appKey"));
    }

    @Test
    void wrongAppKeyThrowsAndOpensNoPipe() throws Exception {
        endpointOnServer("wrong-key", 3);
        // The server answers STATUS_UNAUTHORIZED, which connect must turn into this exception
        // without leaving any pipe open.
        assertThrows(UnauthorizedAppKeyException.class, endpoint::connect);
        assertEquals(0, endpoint.getOpenConnectionCount());
        assertFalse(endpoint.isAuthenticated());
    }

    @Test
    void refillJoinsTheSessionAndStartsOverWhenNoPipeIsLeft() throws Exception {
        endpointOnServer(APP_KEY, 3).connect();
        Integer sessionId = endpoint.getBrilabexSessionId();

        // With one of three pipes closed, refill joins the remaining session, so the session id
        // stays the same and the server still holds one session.
        endpoint.getConnections().get(0).close();
        endpoint.refillConnections();
        assertEquals(3, endpoint.getOpenConnectionCount());
        assertEquals(3, endpoint.getConnections().size());
        assertEquals(sessionId, endpoint.getBrilabexSessionId());
        assertEquals(1, server.sessionCount());

        // With every pipe closed there is nothing left to join, so refill starts a new session and
        // the server now holds two.
        for (IConnection connection : endpoint.getConnections()) {
            connection.close();
        }
        endpoint.refillConnections();
        assertEquals(3, endpoint.getOpenConnectionCount());
        assertNotEquals(sessionId, endpoint.getBrilabexSessionId());
        assertEquals(2, server.sessionCount());
    }

    @Test
    void joinRefusedByTheServerClosesThePipeUnregistered() throws Exception {
        endpointOnServer(APP_KEY, 2).connect();
        List<IClientConnection> created = new ArrayList<IClientConnection>();
        IClientConnectionFactory factory = endpoint.getClientConnectionFactory();
        // Wraps the endpoint's own factory to record each pipe that refill creates, so the refused
        // pipe can be inspected after it is dropped.
        endpoint.setClientConnectionFactory((id, uri, idlePingRate, ignoreSSLErrors) -> {
            IClientConnection connection = factory.createConnection(id, uri, idlePingRate, ignoreSSLErrors);
            created.add(connection);
            return connection;
        });
        // The server does not know session -1 and answers the join with STATUS_NOT_FOUND. The
        // refused pipe is closed and not counted, leaving one of two open, and the id stays -1.
        endpoint.setBrilabexSessionId(-1);
        endpoint.getConnections().get(0).close();

        endpoint.refillConnections();

        assertEquals(1, endpoint.getOpenConnectionCount());
        assertEquals(-1, endpoint.getBrilabexSessionId());
        assertFalse(created.get(0).isConnected());
    }

    @Test
    void unansweredPingsReachTheReconnectThreshold() throws Exception {
        // The server drops every ping frame, so each idle ping times out. With a 100 ms rate and
        // timeout and a threshold of 2, shouldReconnect should turn true after about two missed
        // pings, well inside five seconds.
        server.setAnswerPings(false);
        endpointOnServer(APP_KEY, 1);
        ClientConfigurator config = endpoint.getClientConfigurator();
        config.setIdlePingRate(100);
        config.setPingTimeout(100);
        config.setTimeoutCountReconnectionThreshold(2);
        endpoint.connect();

        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            while (!endpoint.shouldReconnect()) {
                Thread.sleep(20);
            }
        });
        // Resetting the counter brings it back under the threshold.
        endpoint.resetTimeoutCounter();
        assertFalse(endpoint.shouldReconnect());
    }

    @Test
    void answeredPingsCountNoTimeout() throws Exception {
        endpointOnServer(APP_KEY, 1);
        endpoint.getClientConfigurator().setIdlePingRate(100);
        endpoint.getClientConfigurator().setPingTimeout(100);
        endpoint.connect();

        // 800 ms covers about eight ping cycles at 100 ms. Answered pings must leave the counter
        // at zero and the pipe open.
        Thread.sleep(800);
        assertEquals(0, endpoint.getTimeoutCounter());
        assertEquals(1, endpoint.getOpenConnectionCount());
    }

    @Test
    void silentServerFailsThePipeWithinTheConnectTimeout() throws Exception {
        // A plain socket accepts TCP but never answers the WebSocket handshake. With a 300 ms
        // connect timeout, connect must give up on both pipes within three seconds instead of
        // hanging.
        try (ServerSocket silent = new ServerSocket(0)) {
            endpoint = newEndpoint("ws://localhost:" + silent.getLocalPort() + "/", APP_KEY, 2);
            endpoint.getClientConfigurator().setConnectTimeout(300);
            assertTimeoutPreemptively(Duration.ofSeconds(3), endpoint::connect);
            assertEquals(0, endpoint.getOpenConnectionCount());
        }
    }
}
