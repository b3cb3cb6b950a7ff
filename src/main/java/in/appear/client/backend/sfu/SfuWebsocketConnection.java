/*
 * Owns one nv-websocket-client socket to the SFU, speaking the appearin-sfu#v3 subprotocol, and
 * turns its callbacks into the three Listener events. init builds and opens the socket,
 * sendMessage either writes text or queues it, and the connected callback flushes the queue.
 * disconnect nulls the socket, which also stops any pending retry. The connected flag only decides
 * whether init may build a new socket, while sending checks the socket's own state.
 */
package in.appear.client.backend.sfu;

import android.os.Handler;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import in.appear.client.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Frames sent while the socket is not open wait in a queue. After an unrequested disconnect or a
 * failed connect it retries every 10 seconds.
 */
class SfuWebsocketConnection {
    private WebSocket webSocket;
    private boolean connected = false;
    private final List<String> pendingWebSocketFrames;
    private final WebSocketFactory wsFactory = new WebSocketFactory();
    private static final String WEBSOCKET_PROTOCOL = "appearin-sfu#v3";

    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that constructs
     * this object and runs retries there; that thread must have a Looper.
     */
    private final Handler reconnectHandler = new Handler();

    private final Listener listener;

    SfuWebsocketConnection(Listener listener) {
        this.listener = listener;
        pendingWebSocketFrames = new ArrayList<>();
    }

    /**
     * Does nothing while connected; otherwise any old socket is closed and stripped of its
     * listeners first, so its callbacks can no longer change this object's state.
     */
    public void init(String webSocketUrl) {
        if (!connected) {
            if (webSocket != null) {
                webSocket.disconnect();
                webSocket.clearListeners();
            }

            try {
                webSocket = wsFactory.createSocket(webSocketUrl);
            } catch (IOException e) {
                LogUtil.error(getClass(), "Connect failed. " + e);
                // Only the listener hears of this failure; no delayed retry is posted from here.
                listener.onReconnecting();
                return;
            }
            webSocket.addProtocol(WEBSOCKET_PROTOCOL);
            webSocket.addListener(new WebSocketAdapter() {
                @Override
                public void onConnected(WebSocket webSocket, Map<String, List<String>> headers) throws Exception {
                    LogUtil.print(getClass(), "Connected");
                    // The listener runs before connected is set, but sendMessage tests the socket
                    // state, which is already OPEN, so the publish it triggers is sent at once
                    // rather than queued.
                    listener.onConnected();
                    connected = true;
                    // Sends a ping every 15000 ms, that is every 15 seconds, to keep the open
                    // connection alive.
                    webSocket.setPingInterval(15000);
                    sendPendingWebSocketFrames();
                }

                @Override
                public void onConnectError(WebSocket websocket, WebSocketException cause) throws Exception {
                    LogUtil.error(getClass(), "Connected Error");
                    connected = false;
                    // A connect that fails, at first or on a retry, is retried like a lost connection.
                    reconnect();
                }

                @Override
                public void onDisconnected(WebSocket websocket,
                                           WebSocketFrame serverCloseFrame,
                                           WebSocketFrame clientCloseFrame,
                                           boolean closedByServer) throws Exception {
                    LogUtil.error(getClass(), "Disconnected");
                    connected = false;
                    // reconnect calls onReconnecting as well, so the listener hears of each drop
                    // twice.
                    listener.onReconnecting();
                    reconnect();
                }

                @Override
                public void onTextMessage(WebSocket websocket, String phrase) throws Exception {
                    listener.onJsonMessage(phrase);
                }
            });

            webSocket.connectAsynchronously();
        }
    }

    void disconnect() {
        LogUtil.error(getClass(), "disconnect");
        if (webSocket != null) {
            connected = false;
            // Once the socket is nulled, a pending retry exits and later sends go to the queue;
            // frames already queued are kept and go out after the next connect.
            webSocket.disconnect();
            webSocket.clearListeners();
            webSocket = null;
        }
    }

    /**
     * Each failed recreate or connect schedules another attempt 10 seconds later, with no limit.
     */
    private void reconnect() {
        LogUtil.error(getClass(), "reconnect");
        listener.onReconnecting();
        reconnectHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The connection may have been closed on purpose while waiting
                if (webSocket == null) {
                    return;
                }
                try {
                    // recreate copies the old socket's settings into a new socket, which replaces
                    // the field; a failed recreate schedules another try.
                    webSocket = webSocket.recreate().connectAsynchronously();
                } catch (IOException e) {
                    LogUtil.error(getClass(), "Reconnect failed. " + e);
                    reconnect();
                }
            }
        }, 10000);
    }

    private void sendPendingWebSocketFrames() {
        if (webSocket == null || !isConnected()) {
            return;
        }

        // Works on a copy and clears the list first, because sendMessage may add a frame back if
        // the socket leaves OPEN mid-loop, which would change the list being iterated.
        List<String> pendingWebSocketFramesCopy = new ArrayList<>(pendingWebSocketFrames);
        pendingWebSocketFrames.clear();

        for(String pendingWebSocketFrame : pendingWebSocketFramesCopy){
            sendMessage(pendingWebSocketFrame);
        }
    }

    void sendMessage(String message) {
        if (webSocket != null && isConnected()) {
            LogUtil.print(getClass(), "Outgoing: " + message);
            webSocket.sendText(message);
        } else {
            LogUtil.print(getClass(), "Queuing outgoing: " + message);
            pendingWebSocketFrames.add(message);
        }
    }

    private boolean isConnected() {
        // CLOSING counts as connected, so a frame sent during the close handshake goes to sendText
        // instead of the queue.
        return webSocket.getState() == WebSocketState.OPEN || webSocket.getState() == WebSocketState.CLOSING;
    }

    /**
     * Events reported to the owner; onReconnecting fires on a failed socket creation, on each drop
     * or connect error, and on every scheduled retry.
     */
    interface Listener {
        void onJsonMessage(String jsonMessage);
        void onReconnecting();
        void onConnected();
    }
}
