/*
 * Caller threads and connection threads share the connection list and the map of waiting requests,
 * so both are concurrent collections. sendConnectionAuthRequest stores a future under the request
 * id, sends the request, and blocks until handleMessage completes that future or the timeout
 * passes. Being authenticated means only that a session id has been stored.
 */
package com.brilabex.communications.common.endpoints;

import com.brilabex.common.utils.UniqueID;
import com.brilabex.communications.common.connections.IConnection;
import com.brilabex.communications.common.messaging.AuthRequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the connections of one endpoint and matches each incoming response to the request that
 * waits for it by request id.
 */
public abstract class CommunicationEndpoint {
    private static Logger _logger = LoggerFactory.getLogger(CommunicationEndpoint.class);

    /**
     * Zero until setId is called. generateID supplies values from the process-wide counter.
     */
    private int id;
    private Integer brilabexSessionId = null;
    private long timeout = 30000;
    private ICommunicationEndpointObserver endpointObserver = null;
    /**
     * Copy-on-write, so the loops in getOpenConnectionCount and close iterate over a snapshot and
     * do not fail while connections are added or removed.
     */
    private final List<IConnection> connections = new CopyOnWriteArrayList<IConnection>();
    private final Map<Integer, CompletableFuture<ResponseMessage>> pendingResponses =
            new ConcurrentHashMap<Integer, CompletableFuture<ResponseMessage>>();

    public static int generateID() {
        return UniqueID.globalCounter();
    }

    public abstract boolean isClientEndpoint();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Integer getBrilabexSessionId() {
        return brilabexSessionId;
    }

    public void setBrilabexSessionId(Integer brilabexSessionId) {
        this.brilabexSessionId = brilabexSessionId;
    }

    public boolean isAuthenticated() {
        return brilabexSessionId != null;
    }

    /**
     * Milliseconds to wait for the response to a request.
     */
    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public boolean hasEndpointObserver() {
        return endpointObserver != null;
    }

    public ICommunicationEndpointObserver getEndpointObserver() {
        return endpointObserver;
    }

    public void setEndpointObserver(ICommunicationEndpointObserver endpointObserver) {
        this.endpointObserver = endpointObserver;
    }

    public List<IConnection> getConnections() {
        return connections;
    }

    public void registerConnection(IConnection connection) {
        connections.add(connection);
    }

    public void unregisterConnection(IConnection connection) {
        connections.remove(connection);
    }

    public int getOpenConnectionCount() {
        int open = 0;
        // Counts only connections whose isConnected is true. For example, three registered
        // connections with one of them closed give 2.
        for (IConnection connection : connections) {
            if (connection.isConnected()) {
                open++;
            }
        }
        return open;
    }

    public boolean isConnected() {
        return getOpenConnectionCount() > 0;
    }

    public void close() {
        // Closes each connection but leaves it registered, so it still appears in getConnections
        // afterwards.
        for (IConnection connection : connections) {
            connection.close();
        }
    }

    protected ResponseMessage sendConnectionAuthRequest(IConnection connection, AuthRequestMessage request, long timeout)
            throws Exception {
        int requestId = request.getRequestContext().getRequestId();
        CompletableFuture<ResponseMessage> response = new CompletableFuture<ResponseMessage>();
        // Stored before the send so that a response arriving at once still finds its future.
        pendingResponses.put(requestId, response);
        try {
            connection.send(request.toJSON());
            // Any message carrying this request id completes the future, whatever its result code.
            return response.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // Replaces the bare timeout with one that names the request, the connection and the
            // wait time.
            throw new TimeoutException(String.format("No response to request %d on connection %s within %d ms",
                    requestId, connection.getId(), timeout));
        } finally {
            // The finally block removes the entry on success, failure and timeout alike, so a
            // response that arrives later is logged as unmatched.
            pendingResponses.remove(requestId);
        }
    }

    /**
     * Called by a connection for each message it receives.
     */
    public void handleMessage(JSONObject message) {
        // A message without a requestId maps to -1, which matches only a request sent with id -1.
        CompletableFuture<ResponseMessage> response = pendingResponses.get(message.optInt("requestId", -1));
        if (response == null) {
            _logger.warn("Endpoint {} received a message that no request waits for: {}", id, message);
            return;
        }
        // complete keeps only the first result, so a duplicate response for the same id that
        // arrives before removal is ignored.
        response.complete(new ResponseMessage(message));
    }
}
