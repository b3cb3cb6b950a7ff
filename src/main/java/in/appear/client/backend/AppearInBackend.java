/*
 * Lazily creates one WebRtcClient and gives that same object to an SfuClient and a SocketIoClient,
 * exposing all three through static getters. Whichever getter runs first calls the constructor,
 * which fills all three static fields at once, so the other getters then return the clients
 * already built. reset() drops only the instance marker, so the next getter call builds a fresh
 * set.
 */
package in.appear.client.backend;

import android.support.annotation.VisibleForTesting;

import in.appear.client.backend.sfu.SfuClient;
import in.appear.client.backend.socket.SocketIoClient;
import in.appear.client.webrtc.WebRtcClient;

public final class AppearInBackend {

    private static AppearInBackend instance = null;
    private static BackendClient signallingClient = null;
    private static SfuClient sfuClient = null;
    private static WebRtcClient webRtcClient = null;

    private AppearInBackend() {
        webRtcClient = new WebRtcClient();
        sfuClient = new SfuClient(webRtcClient);
        // The WebRtcClient must exist before these two lines because both clients are handed that
        // object.
        signallingClient = new SocketIoClient(webRtcClient);
    }

    public static BackendClient getSignallingServerConnection() {
        if (instance == null) {
            instance = new AppearInBackend();
        }
        return signallingClient;
    }
    
    public static SfuClient getSfuConnection() {
        if (instance == null) {
            instance = new AppearInBackend();
        }
        return sfuClient;
    }

    public static WebRtcClient getWebRtcClient() {
        if (instance == null) {
            instance = new AppearInBackend();
        }
        return webRtcClient;
    }

    @VisibleForTesting
    public static void reset() {
        // The static clients are kept until the next getter call rebuilds them.
        instance = null;
    }
}
