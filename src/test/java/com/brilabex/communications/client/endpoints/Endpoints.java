/*
 * Builds endpoints for these tests: a ClientConfigurator with the URI, the appKey security claim
 * and the pipe count, wrapped in an empty anonymous subclass of ClientCommunicationEndpoint.
 */
package com.brilabex.communications.client.endpoints;

import com.brilabex.communications.client.ClientConfigurator;

final class Endpoints {
    static final String APP_KEY = "test-app-key";

    private Endpoints() {
    }

    static ClientCommunicationEndpoint newEndpoint(String uri, String appKey, int pipeCount) throws Exception {
        ClientConfigurator config = new ClientConfigurator();
        config.setUri(uri);
        config.getSecurityClaims().put("appKey", appKey);
        config.setPipeCount(pipeCount);
        return new ClientCommunicationEndpoint(config) {};
    }
}
