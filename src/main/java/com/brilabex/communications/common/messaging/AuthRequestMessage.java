package com.brilabex.communications.common.messaging;

import org.json.JSONObject;

public class AuthRequestMessage {
    /**
     * The request id stays 0 until set, and the sender waits on that id.
     */
    private final MessageContext requestContext = new MessageContext();

    public MessageContext getRequestContext() {
        return requestContext;
    }

    /**
     * Names the connection group that the connection asks to join.
     */
    public void assignEndpointId(Integer endpointId) {
        requestContext.setEndpointId(endpointId);
    }

    /**
     * Only the context is serialized; the request has no fields of its own.
     */
    public JSONObject toJSON() {
        return requestContext.toJSON();
    }
}
