/*
 * Runs one client session from the command line: fills a configurator from the URI, app key and
 * pipe count, wraps it in an endpoint, connects, prints the endpoint, its open pipe count, session
 * id and library version, may validate certificates, then closes. A failed connect prints the
 * error and returns at once, so the endpoint is closed only after a successful connect.
 */
package com.brilabex.example;

import com.brilabex.common.utils.VersionInfo;
import com.brilabex.communications.client.ClientConfigurator;
import com.brilabex.communications.client.endpoints.ClientCommunicationEndpoint;
import com.brilabex.communications.common.security.PeriodicCertificateValidation;
import com.brilabex.communications.common.security.PeriodicCertificateValidationParameters;

/**
 * The library's caller: opens a connection group, prints it, checks its certificates when due and
 * closes it. Arguments: URI, app key, pipe count.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        ClientConfigurator config = new ClientConfigurator();
        config.setUri(args[0]);
        // The claims map is the configurator's own live map, so this put is how the app key gets
        // into the configuration.
        config.getSecurityClaims().put("appKey", args[1]);
        // Fewer than three arguments throw ArrayIndexOutOfBoundsException; a non-numeric count
        // makes parseInt throw NumberFormatException.
        config.setPipeCount(Integer.parseInt(args[2]));
        // The empty braces create an anonymous subclass.
        ClientCommunicationEndpoint endpoint = new ClientCommunicationEndpoint(config) {};
        endpoint.setEndpointObserver(opened -> System.out.println("Endpoint opened: " + opened));
        try {
            endpoint.connect();
        } catch (Exception e) {
            System.out.println("Connecting failed: " + e);
            return;
        }
        System.out.println(endpoint);
        System.out.printf("Open pipes: %d, session id: %s%n", endpoint.getOpenConnectionCount(),
                endpoint.getBrilabexSessionId());
        System.out.println("Library version: " + VersionInfo.toString(true));

        PeriodicCertificateValidationParameters params = new PeriodicCertificateValidationParameters();
        params.setIgnoreSSLErrors(config.ignoreSSLErrors());
        // startsWith is case-sensitive, so only a URI that begins with lowercase "wss" turns
        // periodic validation on.
        params.setPeriodicCertificateValidationEnabled(config.getUri().startsWith("wss"));
        params.setPeriodicCertificateValidationInterval(60000);
        if (PeriodicCertificateValidation.isItTimeToValidateSSLCertificates(params)) {
            try {
                endpoint.validateSSLCertificates();
                System.out.printf("Certificates of %d pipes are valid%n", endpoint.getOpenConnectionCount());
            } catch (Exception e) {
                // A failed check is only printed; execution still reaches close below.
                System.out.println("Certificate check failed: " + e);
            }
        }
        endpoint.close();
    }
}
