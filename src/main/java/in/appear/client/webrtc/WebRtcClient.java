/*
 * Manages one WebRTC peer connection per remote client id, all built from a single
 * PeerConnectionFactory, and shares a StreamManager and the local media stream with them.
 * Signalling commands (offer, remote description, ICE candidate) are routed by client id through
 * the connection map. If a command's connection does not exist yet, the command is queued and
 * replayed after the next connection is added. Connections are created, and the room is torn down,
 * on the UI thread. Commands arriving on callers' threads meet that work on the map's lock.
 * Client-left events remove a connection, and remote mute changes are forwarded to the
 * StreamManager.
 */
package in.appear.client.webrtc;

import com.squareup.otto.Subscribe;

import in.appear.client.backend.socket.incoming.IncomingAudioEnabledEvent;
import in.appear.client.backend.socket.incoming.IncomingVideoEnabledEvent;
import in.appear.client.eventbus.EventBus;
import in.appear.client.eventbus.events.ClientLeftEvent;
import in.appear.client.model.IceServerConfig;
import in.appear.client.stream.StreamManager;
import in.appear.client.ui.inroom.AppearInRoomView;
import in.appear.client.util.ApplicationContext;
import in.appear.client.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

public class WebRtcClient {

    /**
     * Built lazily by setupLocalStream and set back to null by leaveRoom; a connection added
     * before setView gets it only through setupLocalStream's later loop.
     */
    private MediaStream localMediaStream;

    private final PeerConnectionFactory peerConnectionFactory;
    /**
     * Keyed by client id; its monitor also serializes lookups with the queueing and replay of
     * pending tasks.
     */
    private final HashMap<String, AIPeerConnection> aiPeerConnections;
    private final StreamManager streamManager;
    /**
     * Commands for client ids that have no connection yet; guarded by its own monitor and emptied
     * on each replay and on leaveRoom.
     */
    private final List<Runnable> pendingTasks;

    private final String ENABLE_VP9 = "WebRTC-SupportVP9/Enabled/";

    public WebRtcClient() {
        // Field trials and Android globals are set before the factory is constructed, and
        // event-bus registration comes last, after every field is assigned.
        initPeerConnectionFactory();
        peerConnectionFactory = new PeerConnectionFactory();
        aiPeerConnections = new HashMap<>();
        streamManager = new StreamManager();
        pendingTasks = new ArrayList<>();

        EventBus.get().register(this);
    }

    private void initPeerConnectionFactory() {
        PeerConnectionFactory.initializeFieldTrials(ENABLE_VP9);

        // A false return throws, so construction fails before any factory or map is created.
        if (!PeerConnectionFactory.initializeAndroidGlobals(ApplicationContext.get(), true, true, false)) {
            LogUtil.error(getClass(), "Failed to initialise android peer factory globals");
            throw new RuntimeException("Failed to initialise android peer factory globals");
        }
    }

    /**
     * Plain connection: no SFU, with the local stream attached.
     */
    public void addPeerConnection(final String clientId, final List<IceServerConfig> iceServerConfigs) {
        addPeerConnection(clientId, iceServerConfigs, false, true);
    }

    public void addLocalSfuPeerConnection(final String clientId, final List<IceServerConfig> iceServerConfigs) {
        addPeerConnection(clientId, iceServerConfigs, true, true);
    }

    /**
     * Remote SFU connections do not get the local stream attached when they are created.
     */
    public void addRemoteSfuPeerConnection(final String clientId, final List<IceServerConfig> iceServerConfigs) {
        addPeerConnection(clientId, iceServerConfigs, true, false);
    }

    private void addPeerConnection(final String clientId, final List<IceServerConfig> iceServerConfigs,
                                   final boolean useSfuConnection, final boolean addStreamToConnection) {
        // A null id is logged and ignored, and an id already in the map is not replaced; this
        // check runs on the caller's thread, before the UI-thread build.
        if (clientId == null) {
            LogUtil.error(getClass(), "Attempt to addPeerConnection with null clientId");
            return;
        } else if (aiPeerConnections.get(clientId) != null) {
            LogUtil.print(WebRtcClient.class, "Client already exists - not adding client again. " + clientId);
            return;
        }

        // The connection is built on the UI thread, so callers return before it exists; commands
        // sent meanwhile are queued as pending tasks. They look a connection up and queue under the
        // lock that the put and the replay below hold, or one queued just after the replay would never run.
        ApplicationContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (aiPeerConnections) {
                    final AIPeerConnection aiPeerConnection = new AIPeerConnection(clientId, WebRtcClient.this, streamManager,
                            iceServerConfigs, useSfuConnection).start();

                    // localMediaStream is still null here until setView has run; setupLocalStream
                    // later adds the stream to every connection in the map at that time.
                    if (addStreamToConnection) {
                        aiPeerConnection.addStream(localMediaStream);
                    }

                    aiPeerConnections.put(clientId, aiPeerConnection);
                    // Replay happens while holding the map lock; each queued command re-enters
                    // that reentrant monitor and finds its connection if this is the id it was
                    // waiting for.
                    processPendingTasks();
                }
            }
        });
    }

    /**
     * Otto delivers ClientLeftEvent here because the constructor registered this instance.
     */
    @Subscribe
    public void onClientLeft(final ClientLeftEvent clientLeftEvent) {
        if (clientLeftEvent != null) {
            final String clientId = clientLeftEvent.getClientId();
            removePeerConnection(clientId);
        }
    }

    /**
     * Returns false and logs for an unknown id; otherwise it ends the connection first and then
     * drops it from the map. onClientLeft ignores the result.
     */
    private boolean removePeerConnection(String clientId) {
        final boolean peerConnectionRemoved;
        final AIPeerConnection aiPeerConnection = aiPeerConnections.get(clientId);

        if (aiPeerConnection == null) {
            LogUtil.error(getClass(), "Attempt to removePeerConnection on invalid clientId");
            peerConnectionRemoved = false;
        } else {
            aiPeerConnection.remove();
            synchronized (aiPeerConnections) {
                aiPeerConnections.remove(clientId);
                peerConnectionRemoved = true;
            }
        }

        return peerConnectionRemoved;
    }

    public void setRemoteDescription(final String clientId, final SessionDescription sessionDescription) {
        synchronized (aiPeerConnections) {
            final AIPeerConnection aiPeerConnection = aiPeerConnections.get(clientId);

            if (aiPeerConnection == null) {
                LogUtil.error(getClass(), "Attempt to setRemoteDescription on invalid clientId");
                // The queued task calls this method again, so on replay it either applies the
                // description or queues itself again. Example: a description for B arrives while B
                // is absent, so it is queued. A is added and the replay runs, but B is still
                // absent, so the task goes back into the list. When B is added, the next replay
                // applies it.
                addNewPendingTask(new Runnable() {
                    @Override
                    public void run() {
                        setRemoteDescription(clientId, sessionDescription);
                    }
                });
            } else {
                aiPeerConnection.setRemoteDescription(sessionDescription);
            }
        }
    }

    /**
     * Same queue-or-apply pattern as setRemoteDescription: an offer requested before the
     * connection exists is created on the replay after that connection is added.
     */
    public void createOffer(final String clientId) {
        synchronized (aiPeerConnections) {
            final AIPeerConnection aiPeerConnection = aiPeerConnections.get(clientId);

            if (aiPeerConnection == null) {
                LogUtil.print(getClass(), "Attempt to createOffer but client does not exist");
                addNewPendingTask(new Runnable() {
                    @Override
                    public void run() {
                        createOffer(clientId);
                    }
                });
            } else {
                aiPeerConnection.createOffer();
            }
        }
    }

    private void addNewPendingTask(Runnable newPendingTask) {
        synchronized (pendingTasks) {
            pendingTasks.add(newPendingTask);
        }
    }

    /**
     * Called only from addPeerConnection's UI-thread block, while the map lock is held.
     */
    private void processPendingTasks() {
        final List<Runnable> tasksToProcess;

        if (pendingTasks.size() == 0) {
            return;
        } else {
            tasksToProcess = new ArrayList<>();
        }

        // Copies and clears before running anything, because a task whose connection is still
        // missing adds itself back to pendingTasks. Iterating the live list would therefore modify
        // it mid-loop; after the clear, the task lands in the emptied list for the next replay.
        synchronized (pendingTasks) {
            for (Runnable pendingTask : pendingTasks) {
                tasksToProcess.add(pendingTask);
            }
            pendingTasks.clear();
        }
        for (Runnable taskToProcess : tasksToProcess) {
            taskToProcess.run();
        }
    }

    /**
     * Candidates that arrive before their connection are queued in arrival order and replayed in
     * that order.
     */
    public void addIceCandidate(final String clientId, final IceCandidate iceCandidate) {
        synchronized (aiPeerConnections) {
            final AIPeerConnection aiPeerConnection = aiPeerConnections.get(clientId);

            if (aiPeerConnection == null) {
                LogUtil.error(getClass(), "Attempt to addIceCandidate on invalid clientId");
                addNewPendingTask(new Runnable() {
                    @Override
                    public void run() {
                        addIceCandidate(clientId, iceCandidate);
                    }
                });
            } else {
                aiPeerConnection.addIceCandidate(iceCandidate);
            }
        }
    }

    /**
     * Exposes the single factory, so every connection uses the field trials and globals set up in
     * the constructor.
     */
    public PeerConnection createPeerConnection(final List<PeerConnection.IceServer> iceServers, final MediaConstraints mediaConstraints,
                                               final PeerConnectionObserver peerConnectionObserver) {
        return peerConnectionFactory.createPeerConnection(iceServers, mediaConstraints, peerConnectionObserver);
    }

    /**
     * Nulling the stream makes the next setView generate a fresh one, since setupLocalStream only
     * generates when the field is null. Clearing pendingTasks keeps commands from the old room
     * from replaying when later connections are added.
     */
    public void leaveRoom() {
        ApplicationContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dropAllPeerConnections();
                streamManager.reset();
                localMediaStream = null;
                synchronized (pendingTasks) {
                    pendingTasks.clear();
                }
            }
        });
    }

    /**
     * Removes each connection and clears the map under the lock, so a concurrent command either
     * finds its connection or queues itself.
     */
    public void dropAllPeerConnections() {
        synchronized (aiPeerConnections) {
            for (AIPeerConnection peer : aiPeerConnections.values()) {
                peer.remove();
            }
            aiPeerConnections.clear();
        }
    }

    /**
     * Hands the view to the StreamManager before the local stream is generated and attached.
     */
    public void setView(AppearInRoomView view) {
        streamManager.setView(view);
        setupLocalStream();
    }

    private void setupLocalStream() {
        if (localMediaStream == null) {
            localMediaStream = streamManager.generateLocalStream(peerConnectionFactory);
        }

        // Attaches the stream to every connection already in the map, including ones added before
        // the view was set.
        for (AIPeerConnection peer : aiPeerConnections.values()) {
            peer.addStream(localMediaStream);
        }
    }

    /**
     * Applied on the caller's thread, unlike remote audio and video changes, which are posted to
     * the UI thread.
     */
    public void setLocalAudioEnabled(boolean isEnabledAudio) {
        streamManager.setLocalAudioEnabled(isEnabledAudio);
    }

    /**
     * Null events and null sender ids are ignored; the StreamManager update is posted to the UI
     * thread.
     */
    public void handleAudioEnabledChange(IncomingAudioEnabledEvent audioEnabledEvent) {
        if (audioEnabledEvent != null) {
            final String clientId = audioEnabledEvent.getSenderId();
            final boolean enabledState = audioEnabledEvent.getEnabledState();
            setAudioEnabledState(clientId, enabledState);
        }
    }

    private void setAudioEnabledState(final String clientId, final boolean enabledState) {
        if (clientId != null) {
            ApplicationContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    streamManager.setAudioState(clientId, enabledState);
                }
            });
        }
    }

    /**
     * Same flow as handleAudioEnabledChange, updating the sender's video state instead.
     */
    public void handleVideoEnabledChange(IncomingVideoEnabledEvent videoEnabledEvent) {
        if (videoEnabledEvent != null) {
            final String clientId = videoEnabledEvent.getSenderId();
            final boolean enabledState = videoEnabledEvent.getEnabledState();
            setVideoEnabledState(clientId, enabledState);
        }
    }

    private void setVideoEnabledState(final String clientId, final boolean enabledState) {
        if (clientId != null) {
            ApplicationContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    streamManager.setVideoState(clientId, enabledState);
                }
            });
        }
    }

    /**
     * Applied directly on the caller's thread, like setLocalAudioEnabled.
     */
    public void setLocalCameraEnabled(boolean isEnabledCamera) {
        streamManager.setLocalCameraEnabled(isEnabledCamera);
    }
}
