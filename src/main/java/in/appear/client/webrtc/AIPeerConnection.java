/*
 * Manages one WebRTC peer connection to the remote client named by clientId, from ICE setup to
 * teardown. The constructor checks its arguments and turns the ICE configs into servers. start()
 * must then create the native connection, because the other operations log or drop their input
 * while it is absent. SDP negotiation runs in SDPObserver and connection events arrive through
 * PeerConnectionObserver; both call back here, and useSfuConnection decides whether offers,
 * answers and ICE candidates go to the SFU or the signalling server. Most work on the connection
 * is posted to the UI thread, and stats are polled every second until remove() or dispose().
 */
package in.appear.client.webrtc;

import android.support.annotation.IntDef;

import in.appear.client.backend.AppearInBackend;
import in.appear.client.debug.util.DebugSettings;
import in.appear.client.eventbus.EventBus;
import in.appear.client.eventbus.events.PeerStateEvent;
import in.appear.client.model.IceServerConfig;
import in.appear.client.stream.StreamManager;
import in.appear.client.util.ApplicationContext;
import in.appear.client.util.LogUtil;
import in.appear.client.util.UserDefaults;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoRenderer;

public class AIPeerConnection implements PeerConnectionObserver.Callbacks, SDPObserver.Callbacks {
  /**
   * These select how removeStream ends the native connection: close() for remove() and dispose()
   * for dispose(). The IntDef lets lint flag any other int passed as a RemovalMethod.
   */
  private static final int REMOVAL_METHOD__CLOSE = 0;
  private static final int REMOVAL_METHOD__DISPOSE = 1;

  @IntDef({
      REMOVAL_METHOD__CLOSE,
      REMOVAL_METHOD__DISPOSE,
  })
  @Retention(RetentionPolicy.CLASS)
  private @interface RemovalMethod {}


  private final String clientId;
  private PeerConnection peerConnection;
  private VideoRenderer videoRenderer;
  private final WebRtcClient webRtcClient;
  private final StreamManager streamManager;
  /**
   * Fixed at construction. It decides where SDP is sent, whether local ICE candidates are
   * forwarded at all, and whether removal unsubscribes from the SFU.
   */
  private final boolean useSfuConnection;
  /**
   * Built from the configs in the constructor and handed to the native connection in start(). An
   * empty config list gives an empty server list.
   */
  private final List<PeerConnection.IceServer> iceServers;
  /**
   * Remote candidates that arrive before a remote description is set wait here. They are drained
   * once setRemoteDescription has set one.
   */
  private final List<IceCandidate> pendingIceCandidates;
  private final SDPObserver sdpObserver;

  //RTC stats related
  private static final long STATS_INTERVAL_MS = 1000;
  /**
   * One timer per connection. Polling is scheduled on it in start() and the timer is cancelled by
   * remove() or dispose().
   */
  private final Timer statsTimer;

  public AIPeerConnection(String clientId, WebRtcClient webRtcClient, StreamManager streamManager, List<IceServerConfig> iceServerConfigs, boolean useSfuConnection) {
    if (clientId == null) {
      throw new IllegalArgumentException("ClientId can not be null");
    }
    if (webRtcClient == null) {
      throw new IllegalArgumentException("WebRtcClient can not be null");
    }
    if (streamManager == null) {
      throw new IllegalArgumentException("StreamManager can not be null");
    }
    if (iceServerConfigs == null) {
      throw new IllegalArgumentException("IceServerConfigs can not be null");
    }
    this.clientId = clientId;
    this.webRtcClient = webRtcClient;
    this.streamManager = streamManager;
    this.useSfuConnection = useSfuConnection;
    this.iceServers = new ArrayList<PeerConnection.IceServer>();
    this.pendingIceCandidates = new ArrayList<IceCandidate>();
    this.sdpObserver = new SDPObserver(this);
    this.statsTimer = new java.util.Timer();
    initIceServers(iceServerConfigs);
  }

  private void initIceServers(List<IceServerConfig> iceServerConfigs) {
    for (IceServerConfig iceServerConfig : iceServerConfigs) {
      initIceServer(iceServerConfig);
    }
  }

  private void initIceServer(IceServerConfig iceServerConfig) {
    PeerConnection.IceServer iceServer = new PeerConnection.IceServer(
        iceServerConfig.getUrl(),
        iceServerConfig.getUsername(),
        iceServerConfig.getCredential());
    iceServers.add(iceServer);
  }

  /**
   * The SDP observer is given the same connection so its callbacks can set descriptions and create
   * answers on it.
   */
  public AIPeerConnection start() {
    PeerConnectionObserver pcObserver = new PeerConnectionObserver(this);
    peerConnection = webRtcClient.createPeerConnection(iceServers, sdpObserver.constraints, pcObserver);
    sdpObserver.setPeerConnection(peerConnection);
    enableStatsEvents(true);
    return this;
  }

  public void addIceCandidate(final IceCandidate iceCandidate) {
    if (iceCandidate == null) {
      LogUtil.error(getClass(), "Attempting to add null ice candidate");
      return;
    }
    ApplicationContext.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Before start() or after removal, the candidate is dropped without a log.
        if (peerConnection != null)  {
          // A candidate cannot be applied until a remote description exists, so it is queued here;
          // setRemoteDescription replays the queue.
          if (peerConnection.getRemoteDescription() == null) {
            LogUtil.print(getClass(), "Adding iceCandidate to pending");
            pendingIceCandidates.add(iceCandidate);
          } else {
            peerConnection.addIceCandidate(iceCandidate);
          }
        }
      }
    });
  }

  public void setRemoteDescription(final SessionDescription sessionDescription) {
    if (sessionDescription == null) {
      LogUtil.error(getClass(), "Attempting to setRemoteDescription to null");
      return;
    }
    ApplicationContext.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (peerConnection == null) {
          LogUtil.error(getClass(), "Attempting to setRemoteDescription on null peerconnection");
        } else {
          peerConnection.setRemoteDescription(sdpObserver, sessionDescription);
          // The description is in place when the call returns, on the offering and the answering
          // side alike, so the candidates held until now can be applied.
          List<IceCandidate> heldIceCandidates = new ArrayList<IceCandidate>(pendingIceCandidates);
          // The list is copied and cleared before the replay. Each candidate then goes back
          // through addIceCandidate, which checks the remote description again and may queue it
          // anew, without the list being iterated changing underneath.
          pendingIceCandidates.clear();
          for (IceCandidate heldIceCandidate : heldIceCandidates) {
            addIceCandidate(heldIceCandidate);
          }
        }
      }
    });
  }

  /**
   * When the local offer has been set, SDPObserver calls readyToSendSdpOffer below.
   */
  public void createOffer() {
    sdpObserver.createOffer();
  }

  public void addStream(final MediaStream mediaStream) {
    if (mediaStream == null) {
      LogUtil.error(getClass(), "Attempting to add null mediastream");
      return;
    }
    ApplicationContext.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (peerConnection == null) {
          LogUtil.error(getClass(), "Attempting to addStream on null peerconnection");
        } else {
          peerConnection.addStream(mediaStream);
        }
      }
    });
  }

  public void remove() {
    removeStream(REMOVAL_METHOD__CLOSE);
    enableStatsEvents(false);
  }

  public void dispose() {
    removeStream(REMOVAL_METHOD__DISPOSE);
    enableStatsEvents(false);
  }

  private void removeStream(@RemovalMethod final int removalMethod) {
    ApplicationContext.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The client's remote stream is dropped from StreamManager first, even if the connection
        // was never started.
        streamManager.removeRemoteStream(clientId);
        if (peerConnection != null) {
          if (removalMethod == REMOVAL_METHOD__DISPOSE) {
            peerConnection.dispose();
          } else {
            peerConnection.close();
          }
        }
        // Clearing the observer's reference means any SDP callback that still arrives finds no
        // connection and only logs.
        sdpObserver.dropPeerConnection();
        peerConnection = null;
        // The subscription for this client is ended only over the SFU, and never for the local
        // user's own id.
        if (useSfuConnection && !clientId.equals(UserDefaults.getSelfId())) {
          AppearInBackend.getSfuConnection().unsubscribe(clientId);
        }
      }
    });
  }

  //PeerConnectionObserver callbacks

  @Override
  public void receivedMediaStream(final MediaStream mediaStream) {
    if (mediaStream == null) {
      LogUtil.error(getClass(), "Received and ignoring null media stream.");
      return;
    }
    ApplicationContext.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Only a stream with exactly one video track is handled. An audio-only stream, or one with
        // several video tracks, is neither rendered nor registered with StreamManager.
        if (mediaStream.videoTracks.size() == 1) {
          // The renderer is made once per connection and reused for later streams. If
          // StreamManager yields null, the track gets no renderer but the stream is still
          // registered.
          if (videoRenderer == null) {
            videoRenderer = streamManager.generateRemoteStream(clientId);
          }
          if (videoRenderer != null) {
            mediaStream.videoTracks.getFirst().addRenderer(videoRenderer);
          }
          streamManager.setMediaStreamForClient(clientId, mediaStream);
        }
      }
    });
  }

  @Override
  public void removeMediaStream(final MediaStream mediaStream) {
    if (mediaStream == null) {
      LogUtil.error(getClass(), "Ignoring removal of null media stream.");
      return;
    }
    // As in addIceCandidate, the field is read on the UI thread, where removeStream nulls it.
    ApplicationContext.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (peerConnection != null) {
          peerConnection.removeStream(mediaStream);
        }
      }
    });
  }

  @Override
  public void receivedIceCandidates(List<IceCandidate> iceCandidates) {
    if (iceCandidates == null || iceCandidates.size() == 0) {
      LogUtil.error(getClass(), "Received and ignoring null ice candidates.");
      return;
    }
    // Over the SFU, local candidates are not forwarded from here. Otherwise the whole batch
    // gathered by PeerConnectionObserver goes to the signalling server in one call.
    if (!useSfuConnection) {
      AppearInBackend.getSignallingServerConnection().sendIceCandidates(clientId, iceCandidates);
    }
  }

  @Override
  public void iceConnectionChange(PeerConnection.IceConnectionState newState) {
    EventBus.postOnUiThread(new PeerStateEvent(clientId, newState));
  }

  //SDPObserver callbacks

  @Override
  public void readyToSendSdpOffer(final SessionDescription originalSdp) {
    if (originalSdp == null) {
      LogUtil.error(getClass(), "SessionDescription null when trying to sendSdpOffer");
      return;
    }
    SessionDescription sdp = originalSdp;
    // In low-data mode only the description sent out is rewritten, to cap video frame rate and
    // size. The local description already set on the connection stays as created; answers below
    // get the same treatment.
    if (DebugSettings.get().isLowDataModeEnabled()) {
      sdp = new SessionDescriptionMangler(originalSdp).requestSmallerVideoStream();
    }
    if (useSfuConnection) {
      AppearInBackend.getSfuConnection().sdpOffer(clientId, sdp);
    } else {
      AppearInBackend.getSignallingServerConnection().sdpOffer(clientId, sdp);
    }
  }

  @Override
  public void readyToSendSdpAnswer(final SessionDescription originalSdp) {
    if (originalSdp == null) {
      LogUtil.error(getClass(), "SessionDescription null when trying to sendSdpAnswer");
      return;
    }
    SessionDescription sdp = originalSdp;
    if (DebugSettings.get().isLowDataModeEnabled()) {
      sdp = new SessionDescriptionMangler(originalSdp).requestSmallerVideoStream();
    }
    if (useSfuConnection) {
      AppearInBackend.getSfuConnection().sdpAnswer(clientId, sdp);
    } else {
      AppearInBackend.getSignallingServerConnection().sdpAnswer(clientId, sdp);
    }
  }

  //Internal
  private void enableStatsEvents(boolean enable)
  {
    // The first poll runs at once and then every STATS_INTERVAL_MS, each one through a
    // StatsTimerTask.
    if (enable) {
      statsTimer.schedule(new StatsTimerTask(this), 0, STATS_INTERVAL_MS);
    } else {
      // A cancelled Timer takes no new tasks, so stats stay off for the rest of this connection.
      statsTimer.cancel();
    }
  }

  /**
   * Called from a thread started by StatsTimerTask, not from the UI thread. The report arrives
   * later in onComplete and is passed to StreamManager under this client's id. Nothing is
   * requested while the connection is missing.
   */
  final void getStats() {
    if (peerConnection != null) {
      boolean success = peerConnection.getStats(new StatsObserver() {
        @Override
        public void onComplete(final StatsReport[] reports) {
          streamManager.updateStatsReport(clientId, reports);
        }
      }, null);
      if (!success) LogUtil.error(getClass(), "getStats() returns false!");
    }
  }
}
