/*
 * Bridges a WebRTC client and an SFU websocket. Incoming JSON frames go through SfuJsonToPojo,
 * which hands offers and ICE candidates to WebRtcClient keyed by node and forwards challenges to
 * the signalling server. Outgoing calls wrap client ids or session descriptions in event objects
 * and send their JSON over the one SfuWebsocketConnection, which queues them until its socket is
 * open. connect must run before any frame can leave, and the local user is published automatically
 * whenever the socket reports connected.
 */
package in.appear.client.backend.sfu;

import in.appear.client.backend.AppearInBackend;
import in.appear.client.backend.sfu.incoming.SfuCandidate;
import in.appear.client.backend.sfu.incoming.SfuChallenge;
import in.appear.client.backend.sfu.incoming.SfuJsonToPojo;
import in.appear.client.backend.sfu.incoming.SfuOffer;
import in.appear.client.backend.sfu.outgoing.SfuPublishEvent;
import in.appear.client.backend.sfu.outgoing.SfuSdpAnswerEvent;
import in.appear.client.backend.sfu.outgoing.SfuSdpOfferEvent;
import in.appear.client.backend.sfu.outgoing.SfuSubscribeEvent;
import in.appear.client.backend.sfu.outgoing.SfuUnpublishEvent;
import in.appear.client.backend.sfu.outgoing.SfuUnsubscribeEvent;
import in.appear.client.util.UserDefaults;
import in.appear.client.webrtc.WebRtcClient;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class SfuClient {


    /**
     * Declared before the two fields built from it so that they receive a non-null listener; its
     * body reads sfuJsonToPojo only when a message arrives, after construction has finished.
     */
    private final SfuWebsocketConnection.Listener websocketListener = new SfuWebsocketConnection.Listener() {
        @Override
        public void onJsonMessage(String jsonString) {
            sfuJsonToPojo.convert(jsonString);
        }

        @Override
        public void onReconnecting() {
        }

        @Override
        public void onConnected() {
            // Runs on every connected callback from the socket, not only on the first connect.
            publish(UserDefaults.getSelfId());
        }
    };

    private final SfuJsonToPojo.OnPojoListener pojoListener = new SfuJsonToPojo.OnPojoListener() {
        @Override
        public void onReceivedOffer(SfuOffer offer) {
            // The offer's type string, such as "offer", is mapped to a SessionDescription.Type
            // before the remote description is set for that offer's node.
            SessionDescription sessionDescription =
                    new SessionDescription(SessionDescription.Type.fromCanonicalForm(offer.getType()), offer.getSdp());
                webRtcClient.setRemoteDescription(offer.getNode(), sessionDescription);
        }

        @Override
        public void onReceivedCandidate(SfuCandidate candidate) {
            IceCandidate iceCandidate =
                    new IceCandidate(candidate.getSdpMid(), candidate.getSdpMLineIndex(), candidate.getCandidate());
            webRtcClient.addIceCandidate(candidate.getNode(), iceCandidate);
        }

        @Override
        public void onReceivedChallenge(SfuChallenge challenge) {
            AppearInBackend.getSignallingServerConnection().sendChallenge(challenge);
        }
    };

    private final SfuWebsocketConnection webSocketConnection= new SfuWebsocketConnection(websocketListener);
    private final SfuJsonToPojo sfuJsonToPojo = new SfuJsonToPojo(pojoListener);

    private final WebRtcClient webRtcClient;

    public SfuClient(WebRtcClient webRtcClient) {
        this.webRtcClient = webRtcClient;
    }

    public final void connect(String wssUrl) {
        if(!wssUrl.startsWith("wss://")){
            wssUrl = "wss://".concat(wssUrl);
        }
        webSocketConnection.init(wssUrl);
    }


    public final void leaveRoom() {

        webSocketConnection.disconnect();
    }

    public void sdpAnswer(String clientId, SessionDescription sessionDescription) {
        // A null description sends nothing and queues nothing.
        if (sessionDescription != null) {
            SfuSdpAnswerEvent answerEvent = new SfuSdpAnswerEvent(clientId, sessionDescription);
            webSocketConnection.sendMessage(answerEvent.toJson());
        }
    }

    public void sdpOffer(String clientId, SessionDescription sessionDescription) {
        if (sessionDescription != null) {
            SfuSdpOfferEvent offerEvent = new SfuSdpOfferEvent(clientId, sessionDescription);
            webSocketConnection.sendMessage(offerEvent.toJson());
        }
    }

    public void subscribe(String currentClientId) {
        SfuSubscribeEvent subscribeEvent = new SfuSubscribeEvent(currentClientId);
        webSocketConnection.sendMessage(subscribeEvent.toJson());
    }

    /**
     * Sends the same subscribe event as the single-argument form, but with a token added.
     */
    public void subscribe(String currentClientId, String token) {
        SfuSubscribeEvent subscribeEvent = new SfuSubscribeEvent(currentClientId, token);
        webSocketConnection.sendMessage(subscribeEvent.toJson());
    }

    public void unsubscribe(String currentClientId) {
        SfuUnsubscribeEvent unsubscribeEvent = new SfuUnsubscribeEvent(currentClientId);
        webSocketConnection.sendMessage(unsubscribeEvent.toJson());
    }

    /**
     * Withdraws the local user's stream, using the same self id that publish sends on connect.
     */
    public void unpublish() {
        SfuUnpublishEvent unpublishEvent = new SfuUnpublishEvent(UserDefaults.getSelfId());
        webSocketConnection.sendMessage(unpublishEvent.toJson());

    }

    private void publish(String currentClientId) {
        SfuPublishEvent publishEvent = new SfuPublishEvent(currentClientId);
        webSocketConnection.sendMessage(publishEvent.toJson());
    }
}
