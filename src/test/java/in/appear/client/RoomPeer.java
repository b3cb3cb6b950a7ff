package in.appear.client;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Another participant, for tests: a device of its own on the replacement server, a socket.io 0.9
 * connection (a plain websocket) and WebRTC stand-in connections that answer the app's signalling
 * as a real peer does. It keeps every event it receives, in order; waiting runs the main looper.
 */
public final class RoomPeer {
    private final List<Object[]> events = new ArrayList<>(); // {name, JSONObject}
    private final Map<String, Integer> taken = new HashMap<>();
    private final PeerConnectionFactory factory = new PeerConnectionFactory();
    private final MediaConstraints constraints = new MediaConstraints();
    private final Map<String, PeerConnection> connections = new ConcurrentHashMap<>();
    /** The stream each other client sends this peer, by client id. */
    public final Map<String, MediaStream> remoteStreams = new ConcurrentHashMap<>();
    private final WebSocket socket;
    private MediaStream local;
    private JSONObject metadata;
    /** This peer's client id in the room it joined last. */
    public volatile String id;

    /** A new device, connected and identified. */
    public RoomPeer() throws Exception {
        JSONObject credentials = new JSONObject(post(System.getProperty("api.host") + "/devices"));
        String server = System.getProperty("backend.host") + ":" + System.getProperty("backend.port");
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        String sid = post(server + "/socket.io/1/").split(":")[0];
        socket = new WebSocketFactory().createSocket(server.replaceFirst("^http", "ws") + "/socket.io/1/websocket/" + sid);
        socket.addListener(new WebSocketAdapter() {
            @Override
            public void onTextMessage(WebSocket websocket, String text) throws Exception {
                receive(text);
            }
        });
        socket.connect();
        waitFor("connect");
        emit("identify_device", json("deviceCredentials", credentials));
        waitFor("device_identified");
    }

    /** Sends client metadata as a logged-in client does: on joining and whenever someone joins. */
    public RoomPeer loggedInAs(String displayName, String avatarUrl) {
        metadata = json("type", "UserData", "payload", json("displayName", displayName, "avatarUrl", avatarUrl));
        return this;
    }

    /** Joins with camera and microphone on; returns room_joined (which may hold an error). */
    public JSONObject join(String room) {
        emit("join_room", json("roomName", "/" + room, "roomKey", "",
                "config", json("isVideoEnabled", true, "isAudioEnabled", true)));
        JSONObject joined = waitFor("room_joined");
        if (metadata != null) {
            emit("send_client_metadata", metadata);
        }
        return joined;
    }

    public void leave() {
        emit("leave_room", json());
        connections.values().forEach(PeerConnection::close);
        connections.clear();
        remoteStreams.clear();
    }

    /** Leaves, disconnects and lets the camera go. */
    public void close() {
        leave();
        socket.disconnect();
        if (local != null) {
            local.dispose();
        }
    }

    public void emit(String name, JSONObject data) {
        socket.sendText("5:::" + json("name", name, "args", new JSONArray().put(data)));
    }

    /** A JSON object of these keys and values. */
    public static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    /** Waits for the next event of that name that no earlier waitFor returned, and returns its data. */
    public JSONObject waitFor(String name) {
        int index = taken.getOrDefault(name, 0);
        Wait.until(name, () -> received(name).size() > index);
        taken.put(name, index + 1);
        return received(name).get(index);
    }

    /** Every event of that name received so far. */
    public List<JSONObject> received(String name) {
        synchronized (events) {
            return events.stream().filter(event -> event[0].equals(name)).map(event -> (JSONObject) event[1])
                    .collect(Collectors.toList());
        }
    }

    private void receive(String text) throws JSONException {
        String[] parts = text.split(":", 4);
        if (parts[0].equals("2")) {
            socket.sendText("2::"); // heartbeat
        } else if (parts[0].equals("1")) {
            synchronized (events) {
                events.add(new Object[] {"connect", json()}); // the server has taken the socket
            }
        }
        if (!parts[0].equals("5")) {
            return;
        }
        JSONObject event = new JSONObject(parts[3]);
        JSONArray args = event.optJSONArray("args");
        JSONObject data = args == null || args.optJSONObject(0) == null ? json() : args.getJSONObject(0);
        String name = event.getString("name");
        synchronized (events) {
            events.add(new Object[] {name, data});
        }
        String from = data.optString("clientId");
        JSONObject message = data.optJSONObject("message");
        if (name.equals("room_joined")) {
            id = data.optString("selfId", null);
        } else if (name.equals("new_client") && metadata != null) {
            emit("send_client_metadata", metadata);
        } else if (name.equals("client_ready")) { // a newcomer, who makes the offer
            connection(from);
            emit("ready_to_receive_offer", json("receiverId", from, "iceServers", json("iceServers", new JSONArray())));
        } else if (name.equals("ready_to_receive_offer")) {
            connection(from).createOffer(negotiation(from), constraints);
        } else if (name.equals("sdp_offer") || name.equals("sdp_answer")) {
            connection(from).setRemoteDescription(negotiation(from), new SessionDescription(
                    SessionDescription.Type.fromCanonicalForm(message.getString("type")), message.getString("sdp")));
        } else if (name.equals("ice_candidate")) {
            connection(from).addIceCandidate(new IceCandidate(message.optString("sdpMid"),
                    message.optInt("sdpMLineIndex"), message.getString("candidate")));
        } else if (name.equals("client_left") && connections.containsKey(from)) {
            connections.remove(from).close();
            remoteStreams.remove(from);
        }
    }

    /** The connection with that client, sending this peer's camera and microphone, made on first use. */
    private synchronized PeerConnection connection(String to) {
        if (connections.containsKey(to)) {
            return connections.get(to);
        }
        if (local == null) {
            local = factory.createLocalMediaStream("peer");
            local.addTrack(factory.createAudioTrack("peera0", factory.createAudioSource(null)));
            local.addTrack(factory.createVideoTrack("peerv0",
                    factory.createVideoSource(VideoCapturer.create(VideoCapturer.BACK_CAMERA), null)));
        }
        PeerConnection.Observer observer = (PeerConnection.Observer) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {PeerConnection.Observer.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onIceCandidate")) {
                        IceCandidate candidate = (IceCandidate) args[0];
                        emit("ice_candidate", json("receiverId", to, "message", json("candidate", candidate.sdp,
                                "sdpMid", candidate.sdpMid, "sdpMLineIndex", candidate.sdpMLineIndex)));
                    } else if (method.getName().equals("onIceGatheringChange")
                            && args[0] == PeerConnection.IceGatheringState.COMPLETE) {
                        send(to, SessionDescription.Type.ANSWER);
                    } else if (method.getName().equals("onAddStream")) {
                        remoteStreams.put(to, (MediaStream) args[0]);
                    }
                    return null;
                });
        PeerConnection connection = factory.createPeerConnection(Collections.emptyList(), constraints, observer);
        connection.addStream(local);
        connections.put(to, connection);
        return connection;
    }

    /**
     * Sends the local description if it is of that type. An answer goes once the ICE candidates are
     * out, as the app's may when its main thread is busy.
     */
    private void send(String to, SessionDescription.Type type) {
        SessionDescription sdp = connections.containsKey(to) ? connections.get(to).getLocalDescription() : null;
        if (sdp != null && sdp.type == type) {
            emit("sdp_" + type.canonicalForm(), json("receiverId", to,
                    "message", json("type", type.canonicalForm(), "sdp", sdp.description)));
        }
    }

    /** Sets what it creates as the local description; sends an offer once set; answers a remote offer. */
    private SdpObserver negotiation(String to) {
        return (SdpObserver) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SdpObserver.class},
                (self, method, args) -> {
                    PeerConnection connection = connections.get(to);
                    if (method.getName().endsWith("Failure")) {
                        throw new IllegalStateException((String) args[0]);
                    } else if (method.getName().equals("onCreateSuccess")) {
                        connection.setLocalDescription((SdpObserver) self, (SessionDescription) args[0]);
                    } else if (connection.signalingState() == PeerConnection.SignalingState.HAVE_REMOTE_OFFER) {
                        connection.createAnswer((SdpObserver) self, constraints);
                    } else if (connection.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                        send(to, SessionDescription.Type.OFFER);
                    }
                    return null;
                });
    }

    private static String post(String url) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestMethod("POST");
        http.setRequestProperty("X-Appearin-Device-Platform", "android");
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
