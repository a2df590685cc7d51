/*
 * Single-method callback told of an opened endpoint, so a lambda can implement it.
 */
package com.brilabex.communications.common.endpoints;

public interface ICommunicationEndpointObserver {
    void endpointOpened(CommunicationEndpoint endpoint);
}
