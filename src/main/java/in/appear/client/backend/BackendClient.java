/*
 * Contract for the signalling connection: joining and leaving a room, handling knockers, locking
 * the room, moderating other clients, toggling local audio and camera, and passing SDP offers,
 * answers and ICE candidates to a peer named by its client id. AppearInBackend supplies a
 * SocketIoClient as its implementation.
 */
package in.appear.client.backend;

import in.appear.client.backend.sfu.incoming.SfuChallenge;
import in.appear.client.model.Knocker;
import in.appear.client.ui.inroom.AppearInRoomView;
import in.appear.client.ui.util.RoomName;

import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public interface BackendClient {

    void setView(AppearInRoomView view);
    
    void joinRoom(RoomName room);
    void leaveRoom();
    
    void sendChallenge(SfuChallenge challenge);
    
    void knockButtonClicked();
    void acceptKnocker(Knocker knocker);
    void rejectKnocker(Knocker knocker);

    void setLock(boolean locked);

    void inviteClientAsMember(String clientId);
    void blockClient(String blockedClientId);
    void kickClient(String kickClientId);

    void setLocalAudioEnabled(boolean enabled);
    void setLocalCameraEnabled(boolean enabled);

    /**
     * clientId names the remote peer that the offer, answer or candidates are for.
     */
    void sdpOffer(String clientId, SessionDescription sessionDescription);
    void sdpAnswer(String clientId, SessionDescription sessionDescription);
    void sendIceCandidates(String clientId, List<IceCandidate> iceCandidates);
}
