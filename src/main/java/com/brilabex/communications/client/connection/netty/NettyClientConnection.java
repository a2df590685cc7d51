/*
 * Bridges one Netty channel to an endpoint. handlerAdded captures the channel and creates the
 * handshake promise, which the factory then waits on. The handshake events, exceptionCaught and
 * channelInactive all settle that promise through try methods, so whichever comes first decides
 * the factory's result. After that, text frames go to the endpoint, idle events drive pings, and
 * send, close and the certificate check act on the captured channel.
 */
package com.brilabex.communications.client.connection.netty;

import com.brilabex.communications.client.connection.IClientConnection;
import com.brilabex.communications.client.endpoints.ClientCommunicationEndpoint;
import com.brilabex.communications.common.security.PeriodicCertificateValidation;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsonorg.JSONArrayDeserializer;
import com.fasterxml.jackson.datatype.jsonorg.JSONObjectDeserializer;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler.ClientHandshakeStateEvent;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.concurrent.ScheduledFuture;

import java.nio.channels.ClosedChannelException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One WebSocket pipe: the last handler of its channel's pipeline. Each text frame carries one JSON
 * object for the endpoint; a ping sent when the pipe is idle must be answered within the ping
 * timeout, or the endpoint is told of a timeout.
 */
class NettyClientConnection extends SimpleChannelInboundHandler<WebSocketFrame> implements IClientConnection {
    private static final Logger _logger = LoggerFactory.getLogger(NettyClientConnection.class);
    /**
     * A shared mapper that is taught to build org.json JSONObject and JSONArray values, so a text
     * frame parses straight into the JSONObject that the endpoint takes.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new SimpleModule()
            .addDeserializer(JSONObject.class, JSONObjectDeserializer.instance)
            .addDeserializer(JSONArray.class, JSONArrayDeserializer.instance));

    private final String id;
    private final int pingTimeout;
    /**
     * Volatile so that a value set from any thread is seen on the event loop thread, which reads
     * it in channelRead0 and pingTimedOut.
     */
    private volatile ClientCommunicationEndpoint endpoint;
    /**
     * Both stay null until handlerAdded runs during pipeline setup, and every method below assumes
     * that has happened.
     */
    private Channel channel;
    private ChannelPromise handshakeFuture;
    /**
     * Used only from event loop callbacks: it is set on idle events and cancelled on a pong or
     * when the channel goes inactive.
     */
    private ScheduledFuture<?> pingTimeoutFuture;

    NettyClientConnection(String id, int pingTimeout) {
        this.id = id;
        this.pingTimeout = pingTimeout;
    }

    ChannelFuture handshakeFuture() {
        return handshakeFuture;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        channel = ctx.channel();
        handshakeFuture = ctx.newPromise();
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt == ClientHandshakeStateEvent.HANDSHAKE_COMPLETE) {
            // trySuccess and tryFailure do nothing once the promise is settled, so a late timeout
            // or close after the handshake is ignored.
            handshakeFuture.trySuccess();
        } else if (evt == ClientHandshakeStateEvent.HANDSHAKE_TIMEOUT) {
            handshakeFuture.tryFailure(new TimeoutException("WebSocket handshake timed out on connection " + id));
        } else if (evt instanceof IdleStateEvent) {
            ctx.writeAndFlush(new PingWebSocketFrame());
            // If an earlier timer is still pending, its deadline stands and is not pushed back. A
            // new timer starts only after the old one has fired or been cancelled.
            if (pingTimeoutFuture == null || pingTimeoutFuture.isDone()) {
                pingTimeoutFuture = ctx.executor().schedule(this::pingTimedOut, pingTimeout, TimeUnit.MILLISECONDS);
            }
        } else {
            ctx.fireUserEventTriggered(evt);
        }
    }

    private void pingTimedOut() {
        _logger.warn("No pong on connection {} within {} ms", id, pingTimeout);
        if (endpoint != null) {
            endpoint.signalTimeoutOccurred();
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) throws Exception {
        if (frame instanceof TextWebSocketFrame) {
            // Text that is not a JSON object makes readValue throw. Netty passes that exception to
            // exceptionCaught, which closes the channel.
            endpoint.handleMessage(MAPPER.readValue(((TextWebSocketFrame) frame).text(), JSONObject.class));
        } else if (frame instanceof PongWebSocketFrame && pingTimeoutFuture != null) {
            pingTimeoutFuture.cancel(false);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // During the handshake the error fails the promise and reaches the factory's caller. After
        // the handshake, tryFailure returns false and the error is only logged.
        if (!handshakeFuture.tryFailure(cause)) {
            _logger.error("Connection {} failed", id, cause);
        }
        ctx.close();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Covers a peer that closes before the handshake finishes, so the factory's wait on the
        // promise does not hang.
        handshakeFuture.tryFailure(new ClosedChannelException());
        if (pingTimeoutFuture != null) {
            pingTimeoutFuture.cancel(false);
        }
        super.channelInactive(ctx);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean isConnected() {
        return channel.isActive();
    }

    @Override
    public boolean isCertificateValid() throws Exception {
        // The result is true whenever this check returns normally. An exception from it propagates
        // to the caller.
        PeriodicCertificateValidation.validateSSLCertificates(channel);
        return true;
    }

    @Override
    public void send(JSONObject message) throws Exception {
        // sync blocks the calling thread until the frame is written and rethrows a write failure.
        channel.writeAndFlush(new TextWebSocketFrame(message.toString())).sync();
    }

    @Override
    public void close() {
        channel.close().awaitUninterruptibly();
    }

    @Override
    public void setCommunicationEndpoint(ClientCommunicationEndpoint endpoint) {
        this.endpoint = endpoint;
    }
}
