// Replacement for the app's servers: a stand-in that runs on this machine, because the real
// services can't be reached here. This file is the signalling server (socket.io 0.9, through
// netty-socketio 1.6.5): who is connected, who is in which room, knockers, and the relay of
// WebRTC negotiation between the clients of a room. Lasting room state is in the Store.
// It stands for servers across a network: its socket.io handshake answer goes out after
// HANDSHAKE_DELAY_MS, as a real server's would after a few round trips. On loopback the whole
// exchange took 1-3 ms, short enough for AndroidAsync's connect race (README, "Known limit") to
// lose about one connect in 400; the delay leaves it as rare as against a real server.
package replacement;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.ExceptionListenerAdapter;
import com.corundumstudio.socketio.messages.AuthorizeMessage;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

final class Signalling {
    private static final int MAX_PAYLOAD = 16 * 1024 * 1024;
    /** About the time a handshake takes to a server across a network. */
    private static final long HANDSHAKE_DELAY_MS = 100;

    /** One socket. Its id is the clientId the other clients see. */
    private static final class Conn {
        final SocketIOClient socket;
        final String id;
        String deviceId;
        String room;
        String knocking;
        /** Set by enable_audio / enable_video; within a room they win over its join's config. */
        Boolean audio;
        Boolean video;
        boolean configAudio = true;
        boolean configVideo = true;
        Map<String, Object> metadata;

        Conn(SocketIOClient socket) {
            this.socket = socket;
            this.id = socket.getSessionId().toString();
        }

        boolean audioEnabled() {
            return audio != null ? audio : configAudio;
        }

        boolean videoEnabled() {
            return video != null ? video : configVideo;
        }
    }

    private static final class Knock {
        final Conn conn;
        final boolean liveVideo;
        final String imageUrl;

        Knock(Conn conn, boolean liveVideo, String imageUrl) {
            this.conn = conn;
            this.liveVideo = liveVideo;
            this.imageUrl = imageUrl;
        }
    }

    private interface Handler {
        void handle(Conn conn, Map<String, Object> data, AckRequest ack);
    }

    private final Store store;
    private final SocketIOServer server;
    private final Map<UUID, Conn> conns = new HashMap<>();
    /** Room name -> its clients in joining order. */
    private final Map<String, LinkedHashMap<String, Conn>> clients = new HashMap<>();
    /** Room name -> its knockers in knocking order. */
    private final Map<String, LinkedHashMap<String, Knock>> knockers = new HashMap<>();

    /**
     * The SFU websocket URL for a room, or null for a peer-to-peer room (set from --sfu-rooms by
     * ReplacementServer). A room with a URL gets room.sfuServer {url} in room_joined.
     */
    Function<String, String> sfuUrl = room -> null;

    Signalling(Store store, String host, int port) {
        this.store = store;
        Configuration config = new Configuration();
        config.setHostname(host);
        config.setPort(port);
        config.setMaxFramePayloadLength(MAX_PAYLOAD);
        config.setMaxHttpContentLength(MAX_PAYLOAD);
        // netty-socketio sends the handshake answer before it records the session id; with more
        // than one worker thread the client's websocket, on a new connection, could be served by
        // another thread before that and be closed as "Unauthorized". One thread serves in order.
        config.setWorkerThreads(1);
        config.setExceptionListener(new ExceptionListenerAdapter() {
            @Override
            public void onEventException(Exception e, List<Object> args, SocketIOClient client) {
                ReplacementServer.log("SIO " + client.getSessionId() + " error " + e);
            }

            @Override
            public boolean exceptionCaught(ChannelHandlerContext ctx, Throwable e) {
                ReplacementServer.log("SIO channel error " + e);
                return false; // netty-socketio's own handling goes on
            }
        });
        server = new SocketIOServer(config);
        server.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void initChannel(Channel channel) throws Exception {
                super.initChannel(channel);
                channel.pipeline().addAfter(HTTP_ENCODER, "connectionClose", new ConnectionClose());
                channel.pipeline().addAfter(SOCKETIO_ENCODER, "handshakeDelay", new HandshakeDelay());
            }
        });
        server.addConnectListener(socket -> {
            synchronized (store) {
                Conn conn = new Conn(socket);
                conns.put(socket.getSessionId(), conn);
                ReplacementServer.log("SIO " + conn.id + " connect");
            }
        });
        server.addDisconnectListener(socket -> {
            synchronized (store) {
                Conn conn = conns.remove(socket.getSessionId());
                if (conn != null) {
                    ReplacementServer.log("SIO " + conn.id + " disconnect");
                    leave(conn);
                }
            }
        });
        on("identify_device", this::identifyDevice);
        on("join_room", this::joinRoom);
        on("leave_room", (conn, data, ack) -> leave(conn));
        on("enable_audio", (conn, data, ack) -> {
            conn.audio = Json.bool(data, "enabled", true);
            toOthers(conn, "audio_enabled", Json.obj("clientId", conn.id, "isAudioEnabled", conn.audio));
        });
        on("enable_video", (conn, data, ack) -> {
            conn.video = Json.bool(data, "enabled", true);
            toOthers(conn, "video_enabled", Json.obj("clientId", conn.id, "isVideoEnabled", conn.video));
        });
        on("set_lock", this::setLock);
        on("knock_room", this::knockRoom);
        on("accept_knock", (conn, data, ack) -> answerKnock(conn, Json.str(data, "clientId"), true));
        on("reject_knock", (conn, data, ack) -> answerKnock(conn, Json.str(data, "clientId"), false));
        on("kick_client", (conn, data, ack) -> removeClient(conn, Json.str(data, "clientId"), false));
        on("block_client", (conn, data, ack) -> removeClient(conn, Json.str(data, "clientId"), true));
        on("invite_client_as_member", this::inviteAsMember);
        on("ready_to_receive_offer", (conn, data, ack) -> relay(conn, data, "ready_to_receive_offer"));
        on("sdp_offer", (conn, data, ack) -> relay(conn, data, "sdp_offer"));
        on("sdp_answer", (conn, data, ack) -> relay(conn, data, "sdp_answer"));
        on("ice_candidate", (conn, data, ack) -> relay(conn, data, "ice_candidate"));
        on("send_client_metadata", this::clientMetadata);
        on("chat_message", this::chatMessage);
        on("chat_state", (conn, data, ack) -> toOthers(conn, "chat_state",
                Json.obj("clientId", conn.id, "chatState", Json.str(data, "chatState"))));
        on("chat_read_state", (conn, data, ack) -> toOthers(conn, "chat_read_state",
                Json.obj("clientId", conn.id, "timestamp", Json.str(data, "timestamp"))));
        on("video_sticker", this::videoSticker);
        on("sfu_token", this::sfuToken);
    }

    /**
     * netty-socketio closes the connection after each plain HTTP answer (the handshake) while
     * saying "Connection: keep-alive"; a client that reuses that connection for the websocket
     * upgrade then fails. Saying "close" makes it open a new one.
     */
    private static final class ConnectionClose extends ChannelOutboundHandlerAdapter {
        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            if (msg instanceof HttpResponse
                    && !HttpResponseStatus.SWITCHING_PROTOCOLS.equals(((HttpResponse) msg).getStatus())) {
                ((HttpResponse) msg).headers().set(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.CLOSE);
            }
            super.write(ctx, msg, promise);
        }
    }

    /**
     * Holds the handshake answer (netty-socketio's AuthorizeMessage) for HANDSHAKE_DELAY_MS on the
     * channel's event loop, which meanwhile serves the other connections.
     */
    private static final class HandshakeDelay extends ChannelOutboundHandlerAdapter {
        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            if (msg instanceof AuthorizeMessage) {
                ctx.executor().schedule(() -> ctx.writeAndFlush(msg, promise), HANDSHAKE_DELAY_MS, TimeUnit.MILLISECONDS);
            } else {
                super.write(ctx, msg, promise);
            }
        }
    }

    void start() {
        server.start();
    }

    void stop() {
        server.stop();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void on(String event, Handler handler) {
        server.addEventListener(event, Map.class, (socket, data, ack) -> {
            synchronized (store) {
                Conn conn = conns.get(socket.getSessionId());
                if (conn != null) {
                    ReplacementServer.log("SIO " + conn.id + " " + event + " " + Json.brief(data == null ? "" : data));
                    handler.handle(conn, data == null ? Collections.emptyMap() : (Map<String, Object>) data, ack);
                }
            }
        });
    }

    // ---- sending ----

    private void emit(Conn to, String event, Object data) {
        ReplacementServer.log("SIO -> " + to.id + " " + event);
        to.socket.sendEvent(event, data);
    }

    private List<Conn> clientsOf(String room) {
        LinkedHashMap<String, Conn> inRoom = room == null ? null : clients.get(room);
        return inRoom == null ? new ArrayList<>() : new ArrayList<>(inRoom.values());
    }

    /** To every client in the room. Also used by the REST API after role, block or mute changes. */
    void toRoom(String room, String event, Object data) {
        for (Conn conn : clientsOf(room)) {
            emit(conn, event, data);
        }
    }

    private void toOthers(Conn from, String event, Object data) {
        for (Conn conn : clientsOf(from.room)) {
            if (conn != from) {
                emit(conn, event, data);
            }
        }
    }

    // ---- state as JSON ----

    private static Map<String, Object> iceServers() {
        return Json.obj("iceServers", new ArrayList<>());
    }

    private String userIdOf(Conn conn) {
        return conn.deviceId == null ? null : store.userIdOf(conn.deviceId);
    }

    private Map<String, Object> clientJson(Conn conn) {
        String role = store.roleOf(store.room(conn.room), userIdOf(conn));
        return Json.obj("id", conn.id, "role", Json.obj("roleName", role == null ? "visitor" : role),
                "isOwner", Store.OWNER.equals(role), "isMember", Store.MEMBER.equals(role),
                "isAudioEnabled", conn.audioEnabled(), "isVideoEnabled", conn.videoEnabled(),
                "metadata", conn.metadata);
    }

    private static Map<String, Object> knockerJson(Knock knock) {
        // imageUrl is always a string: the client decodes it without a null check
        return Json.obj("clientId", knock.conn.id, "liveVideo", knock.liveVideo,
                "imageUrl", knock.imageUrl == null ? "" : knock.imageUrl);
    }

    private Map<String, Object> roomJson(Store.Room room, String key) {
        List<Map<String, Object>> clientList = new ArrayList<>();
        clientsOf(room.name).forEach(conn -> clientList.add(clientJson(conn)));
        List<Map<String, Object>> knockerList = new ArrayList<>();
        knockers.getOrDefault(room.name, new LinkedHashMap<>()).values()
                .forEach(knock -> knockerList.add(knockerJson(knock)));
        String sfu = sfuUrl.apply(room.name);
        return Json.obj("name", room.name, "key", key, "isClaimed", room.isClaimed(), "isLocked", room.locked,
                "clients", clientList, "knockers", knockerList, "iceServers", iceServers(),
                "sfuServer", sfu == null ? null : Json.obj("url", sfu));
    }

    // ---- events ----

    private void identifyDevice(Conn conn, Map<String, Object> data, AckRequest ack) {
        Map<String, Object> credentials = Json.map(data, "deviceCredentials");
        Store.Device device = store.verify(Json.str(Json.map(credentials, "credentials"), "uuid"),
                Json.str(credentials, "hmac"));
        if (device == null) {
            ReplacementServer.log("SIO " + conn.id + " identify_device rejected: invalid credentials");
            return;
        }
        conn.deviceId = device.id;
        emit(conn, "device_identified", Json.obj("deviceCredentials", store.credentialsJson(device)));
    }

    private void joinRoom(Conn conn, Map<String, Object> data, AckRequest ack) {
        String name = Json.roomName(Json.str(data, "roomName"));
        if (conn.deviceId == null || name == null) {
            ReplacementServer.log("SIO " + conn.id + " join_room ignored: " + (name == null ? "no room name" : "not identified"));
            return;
        }
        Map<String, Object> config = Json.map(data, "config");
        conn.configAudio = Json.bool(config, "isAudioEnabled", true);
        conn.configVideo = Json.bool(config, "isVideoEnabled", true);
        conn.audio = conn.video = null;
        leave(conn);

        Store.Room room = store.room(name);
        String role = store.roleOf(room, userIdOf(conn));
        String key = Json.str(data, "roomKey");
        if (store.isBlocked(room, conn.deviceId)) {
            emit(conn, "room_joined", Json.obj("error", "room_locked"));
            return;
        }
        if (clientsOf(name).size() >= store.maxClients) {
            emit(conn, "room_joined", Json.obj("error", "room_full"));
            return;
        }
        boolean keyUsed = false;
        if (room != null && room.locked && role == null && !room.admittedDevices.contains(conn.deviceId)) {
            if (key == null || !conn.deviceId.equals(room.knockKeys.get(key))) {
                emit(conn, "room_joined", Json.obj("error", "room_locked"));
                return;
            }
            room.knockKeys.remove(key);
            keyUsed = true;
        }
        room = store.touchRoom(name);
        if (room.locked) {
            room.admittedDevices.add(conn.deviceId);
        }
        conn.room = name;
        clients.computeIfAbsent(name, n -> new LinkedHashMap<>()).put(conn.id, conn);
        emit(conn, "room_joined", Json.obj("selfId", conn.id, "room", roomJson(room, keyUsed ? key : "")));
        for (Conn other : clientsOf(name)) {
            if (other != conn) {
                emit(other, "new_client", Json.obj("client", clientJson(conn)));
                // only the clients already there are told; they ask the newcomer for offers
                emit(other, "client_ready", Json.obj("clientId", conn.id, "iceServers", iceServers()));
            }
        }
    }

    /** Leaves the room and stops knocking, telling the others. */
    private void leave(Conn conn) {
        if (conn.knocking != null) {
            stopKnocking(conn);
        }
        String name = conn.room;
        if (name == null) {
            return;
        }
        conn.room = null;
        LinkedHashMap<String, Conn> inRoom = clients.get(name);
        if (inRoom != null) {
            inRoom.remove(conn.id);
            if (inRoom.isEmpty()) {
                clients.remove(name);
                Store.Room room = store.room(name);
                if (room != null && !room.isClaimed() && room.locked) {
                    // nobody is left to let anyone in
                    room.locked = false;
                    room.admittedDevices.clear();
                    room.knockKeys.clear();
                }
            }
        }
        toRoom(name, "client_left", Json.obj("clientId", conn.id));
    }

    private void stopKnocking(Conn conn) {
        String room = conn.knocking;
        conn.knocking = null;
        LinkedHashMap<String, Knock> waiting = knockers.get(room);
        if (waiting != null && waiting.remove(conn.id) != null) {
            toRoom(room, "knocker_left", Json.obj("clientId", conn.id));
        }
    }

    /** The client's room if it may moderate it (unclaimed room: anybody; claimed: owner and members). */
    private Store.Room moderatedRoom(Conn conn, String action) {
        Store.Room room = store.room(conn.room);
        if (room == null || !store.hasRights(room, store.devices.get(conn.deviceId))) {
            ReplacementServer.log("SIO " + conn.id + " " + action + " refused: no rights");
            return null;
        }
        return room;
    }

    private void setLock(Conn conn, Map<String, Object> data, AckRequest ack) {
        if (conn.room == null) {
            return;
        }
        Store.Room room = moderatedRoom(conn, "set_lock");
        if (room == null) {
            emit(conn, "room_locked", Json.obj("error", "not_authorized", "isLocked", store.room(conn.room).locked));
            return;
        }
        room.locked = Json.bool(data, "locked", false);
        room.admittedDevices.clear();
        room.knockKeys.clear();
        if (room.locked) {
            clientsOf(room.name).forEach(c -> room.admittedDevices.add(c.deviceId));
        }
        toRoom(room.name, "room_locked", Json.obj("isLocked", room.locked));
    }

    private void knockRoom(Conn conn, Map<String, Object> data, AckRequest ack) {
        String name = Json.roomName(Json.str(data, "roomName"));
        if (conn.deviceId == null || name == null || name.equals(conn.room)) {
            return;
        }
        if (store.isBlocked(store.room(name), conn.deviceId)) {
            emit(conn, "room_knocked", Json.obj("error", "blocked"));
            return;
        }
        if (conn.knocking != null) {
            stopKnocking(conn);
        }
        Knock knock = new Knock(conn, Json.bool(data, "liveVideo", false), Json.str(data, "imageUrl"));
        knockers.computeIfAbsent(name, n -> new LinkedHashMap<>()).put(conn.id, knock);
        conn.knocking = name;
        toRoom(name, "room_knocked", knockerJson(knock));
    }

    private void answerKnock(Conn conn, String knockerId, boolean accept) {
        if (conn.room == null || moderatedRoom(conn, accept ? "accept_knock" : "reject_knock") == null) {
            return;
        }
        LinkedHashMap<String, Knock> waiting = knockers.get(conn.room);
        Knock knock = waiting == null ? null : waiting.remove(knockerId);
        if (knock == null) {
            return;
        }
        knock.conn.knocking = null;
        if (accept) {
            String key = store.randomKey();
            store.room(conn.room).knockKeys.put(key, knock.conn.deviceId);
            emit(knock.conn, "knock_accepted", Json.obj("roomName", conn.room, "roomKey", key));
        }
        toRoom(conn.room, "knocker_left", Json.obj("clientId", knockerId));
    }

    /** kick_client and block_client. */
    private void removeClient(Conn conn, String targetId, boolean block) {
        String action = block ? "block_client" : "kick_client";
        Conn target = clientsOf(conn.room).stream().filter(c -> c.id.equals(targetId)).findFirst().orElse(null);
        Store.Room room = conn.room == null ? null : moderatedRoom(conn, action);
        if (room == null || target == null || target == conn) {
            return;
        }
        String targetUser = userIdOf(target);
        if (Store.OWNER.equals(store.roleOf(room, targetUser))) {
            ReplacementServer.log("SIO " + conn.id + " " + action + " refused: the owner cannot be removed");
            return;
        }
        if (!block) {
            kick(target);
            return;
        }
        Store.Block added = store.findBlock(room, target.deviceId, targetUser);
        if (added == null) {
            added = store.addBlock(room, target.deviceId, targetUser, userIdOf(conn));
        }
        if (targetUser != null) {
            room.roles.remove(targetUser);
        }
        enforceBlock(room, added);
    }

    private void kick(Conn target) {
        emit(target, "client_kicked", Json.obj("clientId", target.id));
        leave(target);
    }

    /** Removes the blocked user's or device's clients from the room, then tells the room. */
    void enforceBlock(Store.Room room, Store.Block block) {
        for (Conn conn : clientsOf(room.name)) {
            String userId = userIdOf(conn);
            if (conn.deviceId.equals(block.deviceId) || (userId != null && userId.equals(block.userId))) {
                kick(conn);
            }
        }
        toRoom(room.name, "block_added", Json.obj("blockId", block.id));
    }

    private void inviteAsMember(Conn conn, Map<String, Object> data, AckRequest ack) {
        Store.Room room = store.room(conn.room);
        String inviter = userIdOf(conn);
        if (room == null || !Store.OWNER.equals(store.roleOf(room, inviter))) {
            ReplacementServer.log("SIO " + conn.id + " invite_client_as_member refused: not the owner");
            return;
        }
        String targetId = Json.str(data, "clientId");
        Conn target = clientsOf(conn.room).stream().filter(c -> c.id.equals(targetId)).findFirst().orElse(null);
        if (target == null || target == conn) {
            return;
        }
        String key = store.randomKey();
        store.invites.put(key, new Store.Invite(room.name, target.deviceId, inviter));
        Map<String, Object> inviteKey = Json.obj("type", "member", "roomName", room.name,
                "timestamp", Json.now(), "clientId", target.id, "key", key);
        emit(target, "member_invite", Json.obj("inviteMemberKey", inviteKey, "inviter", Json.obj("userId", inviter)));
    }

    /** Passes a message to receiverId in the same room, as {clientId: sender, ...the rest}. */
    private void relay(Conn conn, Map<String, Object> data, String event) {
        String receiverId = Json.str(data, "receiverId");
        Conn receiver = clientsOf(conn.room).stream().filter(c -> c.id.equals(receiverId)).findFirst().orElse(null);
        if (receiver == null) {
            ReplacementServer.log("SIO " + conn.id + " " + event + " dropped: " + receiverId + " is not in the room");
            return;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("clientId", conn.id);
        data.forEach((k, v) -> {
            if (!k.equals("receiverId") && !k.equals("clientId")) {
                out.put(k, v);
            }
        });
        emit(receiver, event, out);
    }

    private void clientMetadata(Conn conn, Map<String, Object> data, AckRequest ack) {
        Map<String, Object> payload = Json.map(data, "payload");
        conn.metadata = Json.obj("clientId", conn.id, "displayName", Json.str(payload, "displayName"),
                "avatarUrl", Json.str(payload, "avatarUrl"));
        String type = Json.str(data, "type");
        toOthers(conn, "client_metadata_received",
                Json.obj("type", type == null ? "UserData" : type, "payload", conn.metadata));
    }

    private void chatMessage(Conn conn, Map<String, Object> data, AckRequest ack) {
        String text = Json.str(data, "text");
        if (conn.room == null || text == null || text.trim().isEmpty()) {
            return;
        }
        toRoom(conn.room, "chat_message", Json.obj("senderId", conn.id, "userId", userIdOf(conn), "text", text,
                "avatar", Json.str(data, "avatar"), "timestamp", Json.now(), "roomName", conn.room,
                "messageType", "message"));
    }

    private void videoSticker(Conn conn, Map<String, Object> data, AckRequest ack) {
        String stickerId = Json.str(data, "stickerId");
        Map<String, Object> sticker = store.stickers.find(stickerId);
        if (conn.room == null || sticker == null) {
            ReplacementServer.log("SIO " + conn.id + " video_sticker dropped: unknown sticker " + stickerId);
            return;
        }
        toRoom(conn.room, "video_sticker", Json.obj("senderId", conn.id, "stickerId", stickerId,
                "contentType", "html", "stickerUrl", sticker.get("url")));
    }

    /**
     * SFU subscription token for a challenge the SFU sent. The SFU (Sfu) accepts a subscribe
     * whose token equals store.hmac("sfu:" + challenge).
     */
    private void sfuToken(Conn conn, Map<String, Object> data, AckRequest ack) {
        String challenge = Json.str(data, "challenge");
        if (conn.room == null || challenge == null || !ack.isAckRequested()) {
            return;
        }
        ack.sendAckData(null, Json.obj("token", store.hmac("sfu:" + challenge)));
    }
}
