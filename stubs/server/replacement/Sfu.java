// Replacement for the app's servers: a stand-in that runs on this machine, because the real
// services can't be reached here. This file is the SFU's websocket (netty 4.0, TLS with a
// certificate made at start, subprotocol "appearin-sfu#v3"). A real SFU forwards media; this one
// does the signalling part only, as the WebRTC engine stand-in does: it answers publish with an
// offer to receive, challenges subscribes until they carry the token the signalling issued for the
// challenge, and offers each subscriber the tracks the publisher's answer named.
package replacement;

import com.google.gson.JsonObject;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.ssl.SslHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

final class Sfu {
    static final String PROTOCOL = "appearin-sfu#v3";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern MSID = Pattern.compile("^a=(?:ssrc:\\d+ )?msid:(\\S+) (\\S+)$");
    private static final String[] KINDS = {"audio", "video"};

    /** One websocket. */
    private static final class Session {
        final Channel channel;
        final int number;
        /** Node -> the challenges sent for it not yet answered; a subscribe's token must answer one. */
        final Map<String, Set<String>> challenges = new HashMap<>();
        final Set<String> subscriptions = new LinkedHashSet<>();

        Session(Channel channel, int number) {
            this.channel = channel;
            this.number = number;
        }
    }

    private static final class Publisher {
        final Session session;
        /** {kind, stream label, track id} named in its answer; null until it answers. */
        List<String[]> tracks;

        Publisher(Session session) {
            this.session = session;
        }
    }

    private final Store store;
    private final String host;
    private final int requestedPort;
    private final Process keytool;
    private final File keyStore;
    private final File trustStore;
    private final String storePassword;
    private final Map<Channel, Session> sessions = new HashMap<>();
    private final Map<String, Publisher> publishers = new HashMap<>();
    private EventLoopGroup group;
    private int port;
    private int sessionCount;

    /** Starts making the certificate, which takes keytool a few seconds; start() waits for it. */
    Sfu(Store store, String host, int port) throws IOException {
        this.store = store;
        this.host = host;
        this.requestedPort = port;
        storePassword = token(16);
        File dir = Files.createTempDirectory("replacement-tls").toFile();
        dir.deleteOnExit();
        keyStore = new File(dir, "sfu.p12");
        trustStore = new File(dir, "trust.p12");
        keyStore.deleteOnExit();
        trustStore.deleteOnExit();
        String san = "ip:127.0.0.1,dns:localhost";
        if (!host.equals("127.0.0.1") && !host.equals("localhost")) {
            san += (host.matches("[0-9.]+|.*:.*") ? ",ip:" : ",dns:") + host;
        }
        keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "sfu", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "7",
                "-dname", "CN=localhost", "-ext", "SAN=" + san, "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", storePassword, "-keypass", storePassword)
                .redirectErrorStream(true).start();
    }

    /**
     * The self-signed certificate keytool made, for 127.0.0.1, localhost and the host, as a TLS
     * context; and a truststore holding it, for clients.
     */
    private SSLContext tls() throws IOException {
        try {
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            char[] password = storePassword.toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                keys.load(in, password);
            }
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("sfu", keys.getCertificate("sfu"));
            try (OutputStream out = new FileOutputStream(trustStore)) {
                trust.store(out, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    void start() throws IOException, InterruptedException {
        SSLContext tls = tls();
        group = new NioEventLoopGroup(1);
        Channel server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        SSLEngine engine = tls.createSSLEngine();
                        engine.setUseClientMode(false);
                        // netty 4.0 predates TLS 1.3
                        engine.setEnabledProtocols(new String[] {"TLSv1.2"});
                        channel.pipeline().addLast(new SslHandler(engine), new HttpServerCodec(),
                                new HttpObjectAggregator(65536),
                                new WebSocketServerProtocolHandler("/", PROTOCOL), new Frames());
                    }
                })
                .bind(host, requestedPort).sync().channel();
        port = ((InetSocketAddress) server.localAddress()).getPort();
    }

    void stop() {
        if (group != null) {
            group.shutdownGracefully();
        }
    }

    int port() {
        return port;
    }

    /** What a room's sfuServer.url says: host and port, without the scheme the client adds. */
    String url() {
        return host + ":" + port;
    }

    File trustStore() {
        return trustStore;
    }

    String storePassword() {
        return storePassword;
    }

    private final class Frames extends SimpleChannelInboundHandler<TextWebSocketFrame> {
        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object event) throws Exception {
            if (event == WebSocketServerProtocolHandler.ServerHandshakeStateEvent.HANDSHAKE_COMPLETE) {
                synchronized (Sfu.this) {
                    Session session = new Session(ctx.channel(), ++sessionCount);
                    sessions.put(ctx.channel(), session);
                    ReplacementServer.log("SFU " + session.number + " connect");
                }
            }
            super.userEventTriggered(ctx, event);
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame) {
            synchronized (Sfu.this) {
                Session session = sessions.get(ctx.channel());
                if (session != null) {
                    receive(session, Json.parse(frame.text()));
                }
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            synchronized (Sfu.this) {
                Session session = sessions.remove(ctx.channel());
                if (session != null) {
                    ReplacementServer.log("SFU " + session.number + " disconnect");
                    for (Map.Entry<String, Publisher> entry : new ArrayList<>(publishers.entrySet())) {
                        if (entry.getValue().session == session) {
                            unpublish(session, entry.getKey());
                        }
                    }
                }
            }
            super.channelInactive(ctx);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            ReplacementServer.log("SFU channel error " + cause);
            ctx.close();
        }
    }

    // ---- messages ----

    private void receive(Session session, JsonObject message) {
        String type = Json.str(message, "type");
        String node = Json.str(message, "node");
        String token = Json.str(message, "token");
        ReplacementServer.log("SFU " + session.number + " " + type + " " + node + (token == null ? "" : " token"));
        if (type == null || node == null) {
            return;
        }
        switch (type) {
            case "publish": publish(session, node); break;
            case "answer": answer(session, node, Json.str(message, "sdp")); break;
            case "subscribe": subscribe(session, node, token); break;
            case "unsubscribe": session.subscriptions.remove(node); break;
            case "unpublish":
                Publisher publisher = publishers.get(node);
                if (publisher != null && publisher.session == session) {
                    unpublish(session, node);
                }
                break;
            default:
                ReplacementServer.log("SFU " + session.number + " unknown message " + type);
        }
    }

    /** A publish is never challenged. The offer asks the client to send. */
    private void publish(Session session, String node) {
        publishers.put(node, new Publisher(session));
        offer(session, node, null);
    }

    private void answer(Session session, String node, String sdp) {
        Publisher publisher = publishers.get(node);
        if (publisher != null && publisher.session == session && sdp != null) {
            publisher.tracks = tracksOf(sdp);
            for (Session subscriber : sessions.values()) {
                if (subscriber.subscriptions.contains(node)) {
                    offer(subscriber, node, publisher.tracks);
                }
            }
        } else if (session.subscriptions.contains(node)) {
            ReplacementServer.log("SFU " + session.number + " answered subscription " + node);
        }
    }

    private void subscribe(Session session, String node, String token) {
        Set<String> issued = session.challenges.computeIfAbsent(node, n -> new HashSet<>());
        String answered = token == null ? null : issued.stream().filter(c -> MessageDigest.isEqual(
                token.getBytes(StandardCharsets.UTF_8), store.hmac("sfu:" + c).getBytes(StandardCharsets.UTF_8)))
                .findFirst().orElse(null);
        if (answered == null) {
            String challenge = token(24);
            issued.add(challenge);
            send(session, Json.obj("type", "challenge", "node", node, "challenge", challenge));
            return;
        }
        issued.remove(answered);
        session.subscriptions.add(node);
        Publisher publisher = publishers.get(node);
        // Until the publisher has answered there is nothing to forward; the offer follows its answer.
        if (publisher != null && publisher.tracks != null) {
            offer(session, node, publisher.tracks);
        }
    }

    /**
     * The client learns that a publisher left from the signalling's client_left: the SFU has no
     * message for it. Its subscriptions are dropped.
     */
    private void unpublish(Session session, String node) {
        publishers.remove(node);
        for (Session subscriber : sessions.values()) {
            if (subscriber.subscriptions.remove(node)) {
                ReplacementServer.log("SFU " + subscriber.number + " subscription ended " + node);
            }
        }
    }

    private void send(Session session, Map<String, Object> message) {
        ReplacementServer.log("SFU -> " + session.number + " " + message.get("type") + " " + message.get("node"));
        session.channel.writeAndFlush(new TextWebSocketFrame(Json.write(message)));
    }

    /**
     * Sends an offer for node and then one candidate per m-line. tracks null: the offer to a
     * publisher, receiving audio and video. Otherwise the offer to a subscriber, sending those
     * tracks under the publisher's stream label; a kind it does not send is inactive.
     */
    private void offer(Session session, String node, List<String[]> tracks) {
        String ufrag = token(4);
        StringBuilder sdp = new StringBuilder();
        line(sdp, "v=0");
        line(sdp, "o=- " + (RANDOM.nextLong() & Long.MAX_VALUE) + " 1 IN IP4 " + host);
        line(sdp, "s=-");
        line(sdp, "t=0 0");
        line(sdp, "a=group:BUNDLE audio video");
        line(sdp, "a=ice-ufrag:" + ufrag);
        line(sdp, "a=ice-pwd:" + token(24));
        line(sdp, "a=ice-lite");
        line(sdp, "a=fingerprint:sha-256 " + fingerprint());
        for (String kind : KINDS) {
            boolean audio = kind.equals("audio");
            line(sdp, "m=" + kind + " 9 UDP/TLS/RTP/SAVPF " + (audio ? "111" : "100"));
            line(sdp, "c=IN IP4 0.0.0.0");
            line(sdp, "a=rtcp:9 IN IP4 0.0.0.0");
            line(sdp, "a=setup:actpass");
            line(sdp, "a=mid:" + kind);
            List<String[]> sent = new ArrayList<>();
            if (tracks != null) {
                tracks.stream().filter(t -> t[0].equals(kind)).forEach(sent::add);
            }
            line(sdp, "a=" + (tracks == null ? "recvonly" : sent.isEmpty() ? "inactive" : "sendonly"));
            line(sdp, "a=rtcp-mux");
            line(sdp, audio ? "a=rtpmap:111 opus/48000/2" : "a=rtpmap:100 VP8/90000");
            line(sdp, audio ? "a=fmtp:111 minptime=10;useinbandfec=1" : "a=rtcp-fb:100 nack pli");
            for (String[] track : sent) {
                long ssrc = 1 + RANDOM.nextInt(Integer.MAX_VALUE - 1);
                line(sdp, "a=ssrc:" + ssrc + " cname:" + node);
                line(sdp, "a=ssrc:" + ssrc + " msid:" + track[1] + " " + track[2]);
                line(sdp, "a=msid:" + track[1] + " " + track[2]);
            }
        }
        send(session, Json.obj("type", "offer", "node", node, "sdp", sdp.toString()));
        for (int i = 0; i < KINDS.length; i++) {
            // Each candidate names a random port from 10000 to 59999 (10000 plus nextInt(50000)),
            // and this stub opens no socket on it, so ICE checks sent there get no answer. An SFU
            // that forwards media names the ports it listens on for media.
            int mediaPort = 10000 + RANDOM.nextInt(50000);
            send(session, Json.obj("type", "candidate", "node", node, "sdpMid", KINDS[i], "sdpMLineIndex", i,
                    "candidate", "candidate:1 1 udp 2130706431 " + host + " " + mediaPort
                            + " typ host generation 0 ufrag " + ufrag));
        }
    }

    /**
     * {kind, stream label, track id} for each track an SDP sends (a=msid, or a=ssrc ... msid, in an
     * m-section that is sendrecv or sendonly).
     */
    private static List<String[]> tracksOf(String sdp) {
        Map<String, String[]> tracks = new LinkedHashMap<>();
        List<String[]> section = new ArrayList<>();
        String kind = null;
        boolean sends = false;
        for (String line : (sdp + "\nm=end").split("\r?\n")) {
            line = line.trim();
            Matcher msid = MSID.matcher(line);
            if (line.startsWith("m=")) {
                if (sends) {
                    section.forEach(t -> tracks.putIfAbsent(t[0] + " " + t[2], t));
                }
                section.clear();
                sends = true;
                kind = line.substring(2).split(" ")[0];
            } else if (line.equals("a=recvonly") || line.equals("a=inactive")) {
                sends = false;
            } else if (kind != null && msid.matches()) {
                section.add(new String[] {kind, msid.group(1), msid.group(2)});
            }
        }
        return new ArrayList<>(tracks.values());
    }

    private static void line(StringBuilder sdp, String line) {
        sdp.append(line).append("\r\n");
    }

    private static String token(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return token.toString();
    }

    /**
     * The fingerprint is 32 random bytes, and a new set is made for each offer, so it is not the
     * SHA-256 of any certificate. An SFU that forwards media gives the hash of the certificate it
     * presents in the DTLS handshake, and the peer checks that certificate against this line.
     */
    private static String fingerprint() {
        StringBuilder fingerprint = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            fingerprint.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
        }
        return fingerprint.toString();
    }
}
