/*
 * Client-side endpoint that keeps a configured number of outgoing connections open and
 * authenticated. refillConnections drops disconnected connections, then creates new ones through a
 * lazily built connection factory. Each new connection is authenticated with
 * authenticateConnection before it is registered. The session id and connection group id from a
 * successful authentication are stored on the endpoint and reused by later auth requests.
 * clearAuthentication wipes that shared state on close, on connect and whenever no connection
 * remains open. An atomic timeout counter, compared with a configured threshold, tells callers
 * when to reconnect, and validateSSLCertificates closes connections whose certificate check
 * throws.
 */
package com.brilabex.communications.client.endpoints;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.UnauthorizedAppKeyException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.UniqueID;
import com.brilabex.communications.client.ClientConfigurator;
import com.brilabex.communications.client.connection.IClientConnection;
import com.brilabex.communications.client.connection.IClientConnectionFactory;
import com.brilabex.communications.client.connection.netty.NettyClientConnectionFactory;
import com.brilabex.communications.common.ObjectToString;
import com.brilabex.communications.common.connections.IConnection;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.messaging.AuthRequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ClientCommunicationEndpoint extends CommunicationEndpoint {
    private static Logger _logger = LoggerFactory.getLogger(ClientCommunicationEndpoint.class);

    /**
     * Group id stored from a successful auth response; while it is null, auth requests carry no
     * endpoint id.
     */
    private Integer _connectionGroupId = null;
    /**
     * Stays null until setClientConnectionFactory sets it or getClientConnectionFactory builds the
     * default one.
     */
    private IClientConnectionFactory connectionFactory = null;
    private ClientConfigurator _config;

    /**
     * Counts timeouts reported since the last reset; it is atomic, so reports from several threads
     * are each counted.
     */
    private AtomicInteger timeoutCounter;

    /**
     * Sets the id before the name check so a default name can use it: with id 12 and an empty
     * configured name, the name becomes "EP_12". That name is written into the passed configurator
     * object itself.
     */
    protected ClientCommunicationEndpoint(int id, ClientConfigurator config) throws Exception 
    {
        super();
        _config = config;
        setId(id);
        if (StringUtilities.isNullOrEmpty(getClientConfigurator().getName())) {
            getClientConfigurator().setName(String.format("EP_%d", getId()));
        }
        timeoutCounter = new AtomicInteger(0);
    }

    /**
     * Takes its id from the base class generator.
     */
    protected ClientCommunicationEndpoint(ClientConfigurator config) throws Exception {
        this(CommunicationEndpoint.generateID(), config);
    }

    public ClientConfigurator getClientConfigurator() {
        return _config;
    }

    public ClientConfigurator generateClientConfigurator() {
        return getClientConfigurator().copyConfiguration();
    }

    public void signalTimeoutOccurred() {
    	int currentCount = this.timeoutCounter.incrementAndGet();
    	_logger.debug("Endpoint timeout counter [id: {}]: {}, max: {}", getId(), currentCount, _config.getTimeoutCountReconnectionThreshold());
    }

    public void resetTimeoutCounter() {
    	this.timeoutCounter.set(0);
	}

    public int getTimeoutCounter() {
    	return this.timeoutCounter.get();
    }
    
    /**
     * With a threshold of 3, this turns true on the third signalTimeoutOccurred call and stays
     * true until resetTimeoutCounter sets the count back to zero.
     */
    public boolean shouldReconnect() {
    	return (this.timeoutCounter.get() >= _config.getTimeoutCountReconnectionThreshold());
    }
    
    /**
     * Full reconnect: the current connections are closed and the stored session and group ids are
     * dropped before refilling, so the new authentication does not send the old session.
     */
    public void connect() throws Exception  {
		close();
		clearAuthentication();
		refillConnections();
    }

    /**
     * Authentication data is also cleared here, so a closed endpoint keeps no session id or group
     * id.
     */
    @Override
    public void close()
    {
        super.close();
        clearAuthentication();
    }

    /**
     * Nulls both ids that authenticateConnection reuses; it runs whenever the endpoint is left
     * with no open connection.
     */
    private void clearAuthentication() {
    	if (_logger.isDebugEnabled()) {
    		_logger.debug("Clearing endpoint authentication data [id: {}]", getId());
    	}
    	setConnectionGroupId(null);
    	setBrilabexSessionId(null);
    }
    
    /**
     * An authenticated endpoint sends its stored session id, plus the group id when one is known;
     * otherwise only the configured security claims are sent. On success the ids from the response
     * replace the stored ones, so later connections join the same session. On failure it throws
     * and leaves the stored ids as they were.
     */
    private void authenticateConnection(IClientConnection connection) throws TimeoutException, Exception {
	       AuthRequestMessage authRequest = null;

	        if (isAuthenticated()) {
	            authRequest = new AuthRequestMessage();
	            authRequest.getRequestContext().setMethod(RESTAPIConstants.Method.AUTHREQUEST);
	            authRequest.getRequestContext().setSecurityClaims(getClientConfigurator().getSecurityClaims());
	            authRequest.getRequestContext().setSessionId(getBrilabexSessionId());

	            if (useConnectionGroup()) {
	                authRequest.assignEndpointId(getConnectionGroupId());
	            }

	            if (_logger.isInfoEnabled()) {
	                _logger.info("Preparing additional Connection Authentication Request [connection group id: {}] {}",
	                             getConnectionGroupId(), this);
	            }
	        } else {
	        	authRequest = new AuthRequestMessage();
	            authRequest.getRequestContext().setMethod(RESTAPIConstants.Method.AUTHREQUEST);
	            authRequest.getRequestContext().setSecurityClaims(getClientConfigurator().getSecurityClaims());

	            if (_logger.isInfoEnabled()) {
	                _logger.info("Preparing new Connection Authentication Request: {}", this);
	            }
	        }

	        // Each request is tagged with a fresh id from the shared global counter before it is
	        // sent.
	        int requestId = UniqueID.globalCounter();
	        authRequest.getRequestContext().setRequestId(requestId);
	        ResponseMessage authResponse = sendConnectionAuthRequest(connection, authRequest, getTimeout());

	        RESTAPIConstants.StatusCode rc = authResponse.getResponseContext().getResultCode();
	        if (rc == RESTAPIConstants.StatusCode.STATUS_SUCCESS) {
	            Integer sessionId = authResponse.getContext().getSessionId();
	            Integer connectionGroupId = authResponse.getContext().getEndpointId();

	            setBrilabexSessionId(sessionId);
	            setConnectionGroupId(connectionGroupId);

	            if (_logger.isInfoEnabled()) {
	                _logger.info("Authentication Request was SUCCESSFUL [tworx session id: {}, connection group id: {}]",
	                             sessionId, connectionGroupId);
	            }
	        } else {
	            // The server's result message is added to the error text only when it is
	            // non-empty.
	            String errorMsg = String.format("Connection authentication/registration FAILED [code: %s]", rc.name());
	            String reason = authResponse.getResponseContext().getResultMessage();
	            if (!StringUtilities.isNullOrEmpty(reason)) {
	                errorMsg = String.format("Connection authentication/registration FAILED [code: %s, reason: %s]",
	                                         rc.name(), reason);
	            }
	            _logger.error("Authentication Failed!");
	            // An unauthorized result throws the app key exception, any other failure a plain one,
	            // so the caller does not register the connection.
	            if(rc == RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED){
	                throw new UnauthorizedAppKeyException(errorMsg);
	            }
	            throw new Exception(errorMsg);
	        }
    }
    
    /**
     * Serves both the first connect and topping up a partly failed endpoint. New connections are
     * numbered from the current open count: with endpoint id 5, pipe count 3 and one open
     * connection, it creates "5-1" and "5-2". If the open count already reaches the pipe count,
     * nothing is created.
     */
    public void refillConnections() throws Exception
    {
        // clean up the actual connection array
        HashSet<IConnection> connectionsToRemove = new HashSet<IConnection>();
        // Disconnected connections are collected first and unregistered in a second loop, so the
        // connection list is not changed while it is iterated.
        for (IConnection connection : getConnections()) {
            if (!connection.isConnected()) {
                connectionsToRemove.add(connection);
            }
        }

        for (IConnection connection : connectionsToRemove) {
            if (_logger.isInfoEnabled()) {
                _logger.info("Connection {} in endpoint {} was no longer valid - unregistering it", connection.getId(),
                             getId());
            }

            unregisterConnection(connection);
        }

        // This count after cleanup also decides, at the end, whether an open event is raised.
        int active = getOpenConnectionCount();
        if (active == 0) {
            // if all of the pipes are disconnected, all previous authentication
            // data is considered invalid
            clearAuthentication();
        }
        
        if (active != getMaxPipeCount()) {
            if (_logger.isInfoEnabled()) {
                _logger.info("Needed to refill connections on client endpoint [id: {}] : [active: {}, max: {}]",
                             getId(), active, getMaxPipeCount());
            }

            boolean ignoreSSLErrors = getClientConfigurator().ignoreSSLErrors();
            IClientConnectionFactory currentConnectionFactory = this.getClientConnectionFactory();
            String uri = getClientConfigurator().getUri();
            for (int i = active; i < getMaxPipeCount(); i++) {
                String connectionId = getId() + "-" + i;

                try {
                    // The URI is parsed on each attempt; an invalid configured URI fails here and
                    // ends the loop through the generic catch.
                    IClientConnection connection = currentConnectionFactory.createConnection(connectionId, new URI(uri), getClientConfigurator().getIdlePingRate(), ignoreSSLErrors);
                    connection.setCommunicationEndpoint(this);
                    // A connection that fails authentication is closed before the exception moves
                    // on, so it is never registered.
                    try {
                        authenticateConnection(connection);
                    } catch (Exception e) {
                        connection.close();
                        throw e;
                    }
                    registerConnection(connection);
                } 
                catch (InterruptedException | RejectedExecutionException e) {
                    _logger.error("Task cannot be Executed - Channel has been shut down", e);
                    throw e;
                }
                catch (UnauthorizedAppKeyException e) {
                    _logger.error("Refilling connections on [endpoint {}, uri: {}] failed : {}", getId(), uri, e.getMessage());
                    _logger.error("Invalid application key:", e);
                    throw e;
                } 
                catch (Exception e) {
                    _logger.error("Refilling connections on [endpoint {}, uri: {}] failed : {}", getId(), uri, e.getMessage());
                    _logger.error("Exception refilling connections was:", e);
                    break; /* no joy connecting */
                }
            }
        }

        // the endpoint went from no open connections to at least one
        if (active == 0 && getOpenConnectionCount() != 0) {
            if (_logger.isInfoEnabled()) {
                _logger.info("Successfully reconnected client endpoint [id: {}] : [active: {}, max: {}]", getId(), getOpenConnectionCount(), getMaxPipeCount());
            }
            // The observer is told of an open only when the count goes from zero to at least one.
            // An exception it throws is logged and does not fail the refill.
            if (hasEndpointObserver()) {
                try {
                    getEndpointObserver().endpointOpened(this);
                } catch (Exception e) {
                    if (_logger.isInfoEnabled())
                        _logger.info("Error notifying CommunicationEndpoint Observer of Open on Endpoint [id: {}]",
                                     getId());
                }
            }
        }
    }

    private void setConnectionGroupId(Integer value) {
        _connectionGroupId = value;
    }

    private Integer getConnectionGroupId() {
        return _connectionGroupId;
    }

    /**
     * True once a group id has been stored; authenticateConnection then adds it to the request.
     */
    private boolean useConnectionGroup() {
        return (_connectionGroupId != null);
    }

    @Override
    public boolean isClientEndpoint() {
        return true;
    }

    public void setClientConnectionFactory(IClientConnectionFactory factory){
        connectionFactory = factory;
    }

    /**
     * On the first call, builds a Netty websocket factory from the current configuration and
     * caches it, so later configuration changes do not reach it. Calling
     * setClientConnectionFactory before the first refill replaces it.
     */
    public IClientConnectionFactory getClientConnectionFactory(){
        if(connectionFactory == null){
            _logger.info("Creating NETTY client websocket connection factory");
            ClientConfigurator config = getClientConfigurator();
            connectionFactory = new NettyClientConnectionFactory.Builder()
                    .setIdlePingRate(config.getIdlePingRate())
                    .setConnectTimeout(config.getConnectTimeout())
                    .setPingTimeout(config.getPingTimeout())
                    .useHttpProxy(config.getProxyHost(), config.getProxyPort(), config.getProxyUser(),
                            config.getProxyPassCallback())
                    .requireSubjectCN(config.getSubjectCN())
                    .requireSubjectO(config.getSubjectO())
                    .requireSubjectOU(config.getSubjectOU())
                    .requireIssuerCN(config.getIssuerCN())
                    .requireIssuerO(config.getIssuerO())
                    .requireIssuerOU(config.getIssuerOU())
                    .compressionEnabled(config.isCompressionEnabled()).build();
        }
        return connectionFactory;
    }

    /**
     * Read from the configurator on each call, so the target count follows the current
     * configuration.
     */
    private int getMaxPipeCount() {
        return getClientConfigurator().getPipeCount();
    }

    @Override
    public String toString() {
        ObjectToString buf = new ObjectToString(getClass().getSimpleName());
        buf.append("id", getId());
        buf.append("isConnected", isConnected());
        buf.append("open connections", getOpenConnectionCount());
        buf.append("max connections", getMaxPipeCount());
        return buf.toString();
    }
    
    /**
     * Checks each connection's peer certificates, and only an exception from isCertificateValid
     * counts as a failure. Failing connections are closed after the loop. Only the last exception
     * caught is rethrown, so callers see one failure even when several connections failed.
     */
    public void validateSSLCertificates() throws Exception{
    	Exception certificateException = null;
		List<IConnection> connectionsToRemove = new ArrayList<IConnection>();
    	for(IConnection connection: getConnections()){
    		try{
				_logger.info("Validating Peer SSL Certificates. Connection: {}. Endpoint: {}.", connection.getId(), toString());
				connection.isCertificateValid();
    		}
    		catch(Exception e){
    			_logger.error("Failed to validate SSL certificates.", e);
				certificateException = e;
				connectionsToRemove.add(connection);
    		}
    	}
    	if(null != certificateException){
			// Close connections with invalid SSL certs
			for(IConnection connection: connectionsToRemove) {
				_logger.info("Closing connection {} in endpoint {} because SSL certificates are invalid", connection.getId(), getId());
				try {
					connection.close();
				} catch (Exception e) {
					_logger.error("Error attempting to close connection {}.", connection.getId(), e);
				}
			}

			// clear authentication if no open connections remain
			int active = getOpenConnectionCount();
			// Stored ids are cleared only when the closes leave no open connection, the same rule
			// refillConnections applies.
			if (0 == active) {
				clearAuthentication();
			} else {
				_logger.debug("Skip clearing endpoint authentication data because of active connections: {}", active);
			}

			throw certificateException;
    	}
    }
}
