package com.brilabex.standin;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolConfig;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.codec.http.websocketx.extensions.WebSocketExtensionDecoder;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketServerCompressionHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.pkitesting.CertificateBuilder;
import io.netty.pkitesting.X509Bundle;
import io.netty.util.ReferenceCountUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Stand-in for a Brilabex server, for the tests and the example only: it is not a Brilabex server.
 * A WebSocket server on localhost that answers authentication requests of the wire format with
 * org.json: a right app key opens a new session and connection group, a join to a known session
 * gets the same ids back. Over TLS it serves a localhost certificate, valid or expired, made at
 * start; the CA that issued it is written to a PKCS12 trust store for clients.
 */
public final class StandInServer implements AutoCloseable {
    public enum Tls {
        NONE, VALID, EXPIRED
    }

    public static final String TRUST_STORE_PASSWORD = "changeit";

    private final EventLoopGroup group = new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory());
    private final String appKey;
    private final Map<Integer, Integer> groupsBySession = new ConcurrentHashMap<Integer, Integer>();
    private final AtomicInteger lastId = new AtomicInteger(100);
    private final AtomicInteger compressedPipes = new AtomicInteger();
    private final Channel serverChannel;
    private volatile boolean answerPings = true;

    public StandInServer(int port, String appKey, Tls tls, File trustStore) throws Exception {
        this.appKey = appKey;
        SslContext sslContext = tls == Tls.NONE ? null : newSslContext(tls == Tls.EXPIRED, trustStore);
        WebSocketServerProtocolConfig webSocketConfig = WebSocketServerProtocolConfig.newBuilder().websocketPath("/")
                .checkStartsWith(true).allowExtensions(true).build();
        serverChannel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ChannelPipeline pipeline = ch.pipeline();
                        if (sslContext != null) {
                            pipeline.addLast(sslContext.newHandler(ch.alloc()));
                        }
                        pipeline.addLast(new HttpServerCodec(), new HttpObjectAggregator(65536),
                                new WebSocketServerCompressionHandler(), new PingFilter(),
                                new WebSocketServerProtocolHandler(webSocketConfig), new RequestHandler());
                    }
                }).bind(InetAddress.getLoopbackAddress(), port).sync().channel();
    }

    private static SslContext newSslContext(boolean expired, File trustStore) throws Exception {
        X509Bundle authority = new CertificateBuilder().subject("CN=Stand-in CA, O=Stand-in, OU=Testing")
                .setIsCertificateAuthority(true).buildSelfSigned();
        CertificateBuilder server = new CertificateBuilder().subject("CN=localhost, O=Stand-in, OU=Server")
                .addSanDnsName("localhost");
        if (expired) {
            server.notBefore(Instant.now().minus(Duration.ofDays(30))).notAfter(Instant.now().minus(Duration.ofDays(1)));
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("stand-in-ca", authority.getCertificate());
        try (OutputStream out = new FileOutputStream(trustStore)) {
            store.store(out, TRUST_STORE_PASSWORD.toCharArray());
        }
        return SslContextBuilder.forServer(server.buildIssuedBy(authority).toKeyManagerFactory()).build();
    }

    public int getPort() {
        return ((InetSocketAddress) serverChannel.localAddress()).getPort();
    }

    public int sessionCount() {
        return groupsBySession.size();
    }

    public int compressedPipeCount() {
        return compressedPipes.get();
    }

    public void setAnswerPings(boolean answerPings) {
        this.answerPings = answerPings;
    }

    @Override
    public void close() {
        serverChannel.close().syncUninterruptibly();
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
    }

    private JSONObject answer(JSONObject request) {
        JSONObject response = new JSONObject().put("requestId", request.getInt("requestId"));
        if (request.has("sessionId")) {
            int sessionId = request.getInt("sessionId");
            Integer groupId = groupsBySession.get(sessionId);
            if (groupId == null || groupId != request.optInt("endpointId", groupId)) {
                return response.put("resultCode", "STATUS_NOT_FOUND").put("resultMessage", "Unknown session " + sessionId);
            }
            return response.put("resultCode", "STATUS_SUCCESS").put("sessionId", sessionId).put("endpointId", groupId);
        }
        if (!appKey.equals(request.getJSONObject("securityClaims").optString("appKey"))) {
            return response.put("resultCode", "STATUS_UNAUTHORIZED").put("resultMessage", "Unknown application key");
        }
        int sessionId = lastId.incrementAndGet();
        int groupId = lastId.incrementAndGet();
        groupsBySession.put(sessionId, groupId);
        return response.put("resultCode", "STATUS_SUCCESS").put("sessionId", sessionId).put("endpointId", groupId);
    }

    private final class PingFilter extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (!answerPings && msg instanceof PingWebSocketFrame) {
                ReferenceCountUtil.release(msg);
            } else {
                ctx.fireChannelRead(msg);
            }
        }
    }

    private final class RequestHandler extends SimpleChannelInboundHandler<TextWebSocketFrame> {
        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
            if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete && ctx.pipeline().toMap().values()
                    .stream().anyMatch(handler -> handler instanceof WebSocketExtensionDecoder)) {
                compressedPipes.incrementAndGet();
            }
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame) {
            ctx.writeAndFlush(new TextWebSocketFrame(answer(new JSONObject(frame.text())).toString()));
        }
    }

    /**
     * Arguments: port, app key, and ws, wss or wss-expired. Over TLS the trust store is written to
     * target/stand-in-truststore.p12.
     */
    public static void main(String[] args) throws Exception {
        Tls tls = args[2].equals("ws") ? Tls.NONE : args[2].equals("wss") ? Tls.VALID : Tls.EXPIRED;
        File trustStore = new File("target/stand-in-truststore.p12");
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), args[1], tls, trustStore);
        System.out.printf("Stand-in server listening on %s://localhost:%d/%s%n", tls == Tls.NONE ? "ws" : "wss",
                server.getPort(), tls == Tls.NONE ? "" : ", trust store " + trustStore + " (password changeit)");
        server.serverChannel.closeFuture().sync();
    }
}
