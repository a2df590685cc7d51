/*
 * Converts request and response fields to and from org.json objects. toJSON writes the request
 * side: the id, method, claims, and the session and endpoint ids when they are set. fromJSON reads
 * the response side: the id, result code, result message, and the session and endpoint ids. The
 * result fields have no setters, so only fromJSON fills them.
 */
package com.brilabex.communications.common.messaging;

import com.brilabex.common.RESTAPIConstants;

import java.util.Map;

import org.json.JSONObject;

/**
 * The fields of one request or response as they travel in a JSON text frame.
 */
public class MessageContext {
    private int requestId;
    private RESTAPIConstants.Method method;
    private Map<String, String> securityClaims;
    private Integer sessionId;
    private Integer endpointId;
    private RESTAPIConstants.StatusCode resultCode;
    private String resultMessage;

    static MessageContext fromJSON(JSONObject json) {
        MessageContext context = new MessageContext();
        // getInt throws JSONException when requestId is missing or not a number, so such a
        // response is rejected here.
        context.requestId = json.getInt("requestId");
        // getEnum throws JSONException when resultCode is absent or is not one of the StatusCode
        // names.
        context.resultCode = json.getEnum(RESTAPIConstants.StatusCode.class, "resultCode");
        // With a null default, resultMessage stays null when the key is absent.
        context.resultMessage = json.optString("resultMessage", null);
        // Checked with has() so that absent keys leave these Integer fields null instead of 0.
        context.sessionId = json.has("sessionId") ? json.getInt("sessionId") : null;
        context.endpointId = json.has("endpointId") ? json.getInt("endpointId") : null;
        return context;
    }

    JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("requestId", requestId);
        json.put("method", method);
        json.put("securityClaims", securityClaims);
        // putOpt writes nothing for a null value, so unset ids are left out of the frame.
        json.putOpt("sessionId", sessionId);
        json.putOpt("endpointId", endpointId);
        return json;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public void setMethod(RESTAPIConstants.Method method) {
        this.method = method;
    }

    public void setSecurityClaims(Map<String, String> securityClaims) {
        this.securityClaims = securityClaims;
    }

    public Integer getSessionId() {
        return sessionId;
    }

    public void setSessionId(Integer sessionId) {
        this.sessionId = sessionId;
    }

    public Integer getEndpointId() {
        return endpointId;
    }

    void setEndpointId(Integer endpointId) {
        this.endpointId = endpointId;
    }

    public RESTAPIConstants.StatusCode getResultCode() {
        return resultCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }
}
