package com.brilabex.communications.client.connection;

import java.net.URI;

/**
 * Each call opens a separate pipe to the given URI.
 */
public interface IClientConnectionFactory {
    /**
     * Returns only once the connection is open and ready to carry messages.
     */
    IClientConnection createConnection(String id, URI uri, int idlePingRate, boolean ignoreSSLErrors) throws Exception;
}
