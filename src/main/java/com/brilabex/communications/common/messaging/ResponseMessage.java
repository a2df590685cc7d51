package com.brilabex.communications.common.messaging;

import org.json.JSONObject;

/**
 * One context carries the result and the session data of a response.
 */
public class ResponseMessage {
    private final MessageContext context;

    public ResponseMessage(JSONObject json) {
        context = MessageContext.fromJSON(json);
    }

    /**
     * Both getters return the same context object, so a change made through one shows through the
     * other.
     */
    public MessageContext getResponseContext() {
        return context;
    }

    public MessageContext getContext() {
        return context;
    }
}
