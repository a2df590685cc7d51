/*
 * Operations every connection offers: give its id, report whether it is live, check its
 * certificate, send one JSON message, and close.
 */
package com.brilabex.communications.common.connections;

import org.json.JSONObject;

public interface IConnection {
    String getId();

    boolean isConnected();

    boolean isCertificateValid() throws Exception;

    void send(JSONObject message) throws Exception;

    void close();
}
