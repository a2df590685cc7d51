/*
 * Starts a real tinyproxy process with basic authentication in front of a StandInServer. It checks
 * that an endpoint opens both pipes through the proxy with the right password and none with a
 * wrong one. The proxy's config and log go to a temporary folder, and the process is destroyed in
 * finally even when an assertion fails. ProcessBuilder looks tinyproxy up on the PATH, so start
 * throws if it is not installed.
 */
package com.brilabex.communications.client.endpoints;

import static com.brilabex.communications.client.endpoints.Endpoints.APP_KEY;
import static com.brilabex.communications.client.endpoints.Endpoints.newEndpoint;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brilabex.communications.client.ClientConfigurator;
import com.brilabex.standin.StandInServer;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProxyTest {
    @TempDir
    Path dir;

    @Test
    void pipesGoThroughTinyproxyWithTheRightPasswordOnly() throws Exception {
        int proxyPort;
        // Binding port 0 and closing the socket again yields a port that was free a moment ago,
        // for the proxy to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            proxyPort = free.getLocalPort();
        }
        Path conf = Files.writeString(dir.resolve("tinyproxy.conf"), "Port " + proxyPort
                + "\nListen 127.0.0.1\nTimeout 30\nBasicAuth proxyuser secret\nAllow 127.0.0.1\n");
        Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("tinyproxy.log").toFile()).start();
        try (StandInServer server = new StandInServer(0, APP_KEY, StandInServer.Tls.NONE, null)) {
            // Waits up to 50 times 100 ms, about five seconds, for the proxy to accept a
            // connection. If it never does, the loop simply ends and the assertions below fail.
            for (int attempt = 0; attempt < 50; attempt++) {
                try (Socket probe = new Socket("127.0.0.1", proxyPort)) {
                    break;
                } catch (java.io.IOException notYet) {
                    Thread.sleep(100);
                }
            }
            assertEquals(2, connectThroughProxy(server, proxyPort, "secret"));
            assertEquals(0, connectThroughProxy(server, proxyPort, "wrong"));
        } finally {
            proxy.destroy();
        }
    }

    private static int connectThroughProxy(StandInServer server, int proxyPort, String password) throws Exception {
        ClientCommunicationEndpoint endpoint = newEndpoint("ws://localhost:" + server.getPort() + "/", APP_KEY, 2);
        ClientConfigurator config = endpoint.getClientConfigurator();
        config.setProxyHost("127.0.0.1");
        config.setProxyPort(proxyPort);
        config.setProxyUser("proxyuser");
        // The password is handed over as a callback returning a char array.
        config.setProxyPassCallback(password::toCharArray);
        endpoint.connect();
        int open = endpoint.getOpenConnectionCount();
        // Closing here releases both pipes before the next call connects to the same server again.
        endpoint.close();
        return open;
    }
}
