/*
 * Extends IConnection with a way to attach the client endpoint that receives what the connection
 * reads.
 */
package com.brilabex.communications.client.connection;

import com.brilabex.communications.client.endpoints.ClientCommunicationEndpoint;
import com.brilabex.communications.common.connections.IConnection;

public interface IClientConnection extends IConnection {
    void setCommunicationEndpoint(ClientCommunicationEndpoint endpoint);
}
