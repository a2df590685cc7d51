/*
 * Builds one Netty channel per call. It picks TLS and a default port from the URI scheme, builds
 * the pipeline (optional proxy, optional TLS, HTTP codec and aggregator, optional compression,
 * WebSocket protocol handler, idle detector, connection handler), connects, and waits for the
 * WebSocket handshake. For verified TLS it then checks the peer certificate's subject and issuer
 * fields against the Builder's required values. Any failure after the TCP connect closes the
 * channel before the exception reaches the caller.
 */
package com.brilabex.communications.client.connection.netty;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.communications.client.IPasswordCallback;
import com.brilabex.communications.client.connection.IClientConnection;
import com.brilabex.communications.client.connection.IClientConnectionFactory;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolConfig;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketClientCompressionHandler;
import io.netty.handler.proxy.HttpProxyHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.resolver.NoopAddressResolverGroup;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetSocketAddress;
import java.net.URI;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.security.auth.x500.X500Principal;

/**
 * Opens WebSocket pipes with Netty. All factories share one group of daemon event loop threads,
 * so an open pipe never keeps the JVM alive. A factory keeps the settings of the builder that made it.
 */
public class NettyClientConnectionFactory implements IClientConnectionFactory {
    /**
     * Created once when the class loads, and every channel from every factory is registered on it.
     */
    private static final EventLoopGroup EVENT_LOOP_GROUP = new MultiThreadIoEventLoopGroup(
            new DefaultThreadFactory("brilabex-client", true), NioIoHandler.newFactory());

    /**
     * This is the Builder itself, not a snapshot, because its fields are read on each
     * createConnection call. Changing the Builder after build() therefore changes the factories it
     * built.
     */
    private final Builder settings;

    private NettyClientConnectionFactory(Builder settings) {
        this.settings = settings;
    }

    @Override
    public IClientConnection createConnection(String id, URI uri, int idlePingRate, boolean ignoreSSLErrors)
            throws Exception {
        // Only a "wss" scheme, in any letter case, turns TLS on. Every other scheme, including a
        // missing one, is treated as plain.
        boolean secure = "wss".equalsIgnoreCase(uri.getScheme());
        String host = uri.getHost();
        int port = uri.getPort() != -1 ? uri.getPort() : (secure ? 443 : 80);
        boolean useProxy = !StringUtilities.isNullOrEmpty(settings.proxyHost);
        SslContext sslContext = secure ? newSslContext(ignoreSSLErrors) : null;
        // The handshake timeout reuses connectTimeout. Pongs are kept so NettyClientConnection can
        // cancel its ping timer, and extensions are allowed only when compression is on.
        WebSocketClientProtocolConfig webSocketConfig = WebSocketClientProtocolConfig.newBuilder().webSocketUri(uri)
                .allowExtensions(settings.compressionEnabled).dropPongFrames(false)
                .handshakeTimeoutMillis(settings.connectTimeout).build();
        // Created before the pipeline so the factory keeps a reference to the handler whose
        // handshake promise it waits on.
        NettyClientConnection connection = new NettyClientConnection(id, settings.pingTimeout);

        Bootstrap bootstrap = new Bootstrap().group(EVENT_LOOP_GROUP).channel(NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, settings.connectTimeout)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        ChannelPipeline pipeline = ch.pipeline();
                        // The proxy handler goes first so it handles the raw connection, and TLS
                        // and HTTP then run through the tunnel it opens.
                        if (useProxy) {
                            pipeline.addLast(newProxyHandler());
                        }
                        if (secure) {
                            // The handler is named so the certificate can be looked up after the
                            // handshake.
                            pipeline.addLast("client-ssl-handler", newSslHandler(sslContext, ch, host, port));
                        }
                        // The aggregator joins the HTTP handshake response into one message of at
                        // most 65536 bytes for the WebSocket handshaker.
                        pipeline.addLast(new HttpClientCodec(), new HttpObjectAggregator(65536));
                        if (settings.compressionEnabled) {
                            pipeline.addLast(new WebSocketClientCompressionHandler(0));
                        }
                        // The two zeros disable reader and writer idle checks, so only all-idle
                        // events fire, after idlePingRate ms with neither a read nor a write. An
                        // idlePingRate of 0 or less turns pings off.
                        pipeline.addLast(new WebSocketClientProtocolHandler(webSocketConfig),
                                new IdleStateHandler(0, 0, idlePingRate, TimeUnit.MILLISECONDS), connection);
                    }
                });
        if (useProxy) {
            // With a proxy, the unresolved target name is handed to the proxy instead of being
            // looked up locally.
            bootstrap.resolver(NoopAddressResolverGroup.INSTANCE);
        }

        Channel channel = bootstrap.connect(InetSocketAddress.createUnresolved(host, port)).sync().channel();
        try {
            // Waits on the promise that NettyClientConnection settles: it succeeds on
            // HANDSHAKE_COMPLETE and fails on handshake timeout, on an exception or on close.
            connection.handshakeFuture().sync();
            // The subject and issuer checks are skipped for plain connections and when SSL errors
            // are ignored.
            if (secure && !ignoreSSLErrors) {
                SslHandler sslHandler = (SslHandler) channel.pipeline().get("client-ssl-handler");
                // Index 0 of the peer chain is the server's own certificate.
                X509Certificate certificate =
                        (X509Certificate) sslHandler.engine().getSession().getPeerCertificates()[0];
                checkRequiredFields("subject", certificate.getSubjectX500Principal(), settings.requiredSubject);
                checkRequiredFields("issuer", certificate.getIssuerX500Principal(), settings.requiredIssuer);
            }
        } catch (Exception e) {
            // Closes the channel without waiting and then rethrows the same exception.
            channel.close();
            throw e;
        }
        return connection;
    }

    private static SslContext newSslContext(boolean ignoreSSLErrors) throws Exception {
        SslContextBuilder builder = SslContextBuilder.forClient();
        if (ignoreSSLErrors) {
            // InsecureTrustManagerFactory accepts any server certificate. Without this line, the
            // default trust managers decide.
            builder.trustManager(InsecureTrustManagerFactory.INSTANCE);
        }
        return builder.build();
    }

    private SslHandler newSslHandler(SslContext sslContext, Channel channel, String host, int port) {
        SslHandler sslHandler = sslContext.newHandler(channel.alloc(), host, port);
        SSLEngine engine = sslHandler.engine();
        SSLParameters parameters = engine.getSSLParameters();
        // SNI sends the host name, and the HTTPS identification algorithm makes the TLS handshake
        // also check that the certificate matches that host.
        parameters.setServerNames(List.of(new SNIHostName(host)));
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        engine.setSSLParameters(parameters);
        // The TLS handshake is bounded by the same connectTimeout.
        sslHandler.setHandshakeTimeoutMillis(settings.connectTimeout);
        return sslHandler;
    }

    private HttpProxyHandler newProxyHandler() {
        InetSocketAddress proxyAddress = new InetSocketAddress(settings.proxyHost, settings.proxyPort);
        // Credentials are used only when a proxy user is given. In that case the callback must be
        // non-null, and it is asked each time a channel is initialised.
        HttpProxyHandler proxyHandler = StringUtilities.isNullOrEmpty(settings.proxyUser)
                ? new HttpProxyHandler(proxyAddress)
                : new HttpProxyHandler(proxyAddress, settings.proxyUser,
                        new String(settings.proxyPassCallback.getPassword()));
        proxyHandler.setConnectTimeoutMillis(settings.connectTimeout);
        return proxyHandler;
    }

    private static void checkRequiredFields(String part, X500Principal principal, Map<String, String> required)
            throws Exception {
        Map<String, String> actual = new HashMap<String, String>();
        // Keys are the upper-cased attribute types, so for example CN=host1,O=Org1 gives
        // {CN=host1, O=Org1}. An attribute type that occurs twice keeps only one of its values.
        for (Rdn rdn : new LdapName(principal.getName()).getRdns()) {
            actual.put(rdn.getType().toUpperCase(), rdn.getValue().toString());
        }
        // Values must match exactly, including letter case. A missing attribute gives null and
        // fails any requirement for it, while an empty required map lets every certificate pass.
        for (Map.Entry<String, String> field : required.entrySet()) {
            if (!field.getValue().equals(actual.get(field.getKey()))) {
                throw new CertificateException(String.format("Server certificate %s %s is '%s', required '%s'",
                        part, field.getKey(), actual.get(field.getKey()), field.getValue()));
            }
        }
    }

    /**
     * Defaults are 10000 ms for both the connect and ping timeouts, no proxy, no required
     * certificate fields, and compression off.
     */
    public static class Builder {
        private int connectTimeout = 10000;
        private int pingTimeout = 10000;
        private String proxyHost;
        private int proxyPort;
        private String proxyUser;
        private IPasswordCallback proxyPassCallback;
        private final Map<String, String> requiredSubject = new HashMap<String, String>();
        private final Map<String, String> requiredIssuer = new HashMap<String, String>();
        private boolean compressionEnabled = false;

        /**
         * Each connection pings at the rate handed to createConnection; this value is not used.
         */
        public Builder setIdlePingRate(int idlePingRate) {
            return this;
        }

        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder setPingTimeout(int pingTimeout) {
            this.pingTimeout = pingTimeout;
            return this;
        }

        /**
         * A blank host leaves the proxy out; a blank user sends no credentials.
         */
        public Builder useHttpProxy(String host, int port, String user, IPasswordCallback passCallback) {
            proxyHost = host;
            proxyPort = port;
            proxyUser = user;
            proxyPassCallback = passCallback;
            return this;
        }

        public Builder requireSubjectCN(String value) {
            return require(requiredSubject, "CN", value);
        }

        public Builder requireSubjectO(String value) {
            return require(requiredSubject, "O", value);
        }

        public Builder requireSubjectOU(String value) {
            return require(requiredSubject, "OU", value);
        }

        public Builder requireIssuerCN(String value) {
            return require(requiredIssuer, "CN", value);
        }

        public Builder requireIssuerO(String value) {
            return require(requiredIssuer, "O", value);
        }

        public Builder requireIssuerOU(String value) {
            return require(requiredIssuer, "OU", value);
        }

        private Builder require(Map<String, String> fields, String type, String value) {
            // A null or empty value adds nothing and leaves any earlier requirement for that type
            // in place. A later non-empty value replaces the earlier one.
            if (!StringUtilities.isNullOrEmpty(value)) {
                fields.put(type, value);
            }
            return this;
        }

        public Builder compressionEnabled(boolean compressionEnabled) {
            this.compressionEnabled = compressionEnabled;
            return this;
        }

        public NettyClientConnectionFactory build() {
            return new NettyClientConnectionFactory(this);
        }
    }
}
