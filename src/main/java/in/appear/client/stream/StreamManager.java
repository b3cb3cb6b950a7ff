/*
 * Manages the on-screen video views for a call in a room. It builds renderers for the local camera
 * and for each remote client, places them in a grid, and applies per-client audio, video,
 * metadata, sticker, connection and typing state that arrives through the event bus. Remote
 * StreamViews are keyed by client id in streams. Audio, video and metadata state that arrives
 * before a client's view exists is parked in the pending maps and applied when
 * generateNewRemoteStream creates that view. setView must run first: generateLocalStream throws
 * without a view, and remote stream creation returns null without one. reset disposes the views
 * and the local stream and releases the EGL base.
 */
package in.appear.client.stream;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.squareup.otto.Subscribe;

import in.appear.client.backend.socket.incoming.IncomingPlayClientStickerEvent;
import in.appear.client.backend.socket.incoming.IncomingVideoStickerEvent;
import in.appear.client.eventbus.EventBus;
import in.appear.client.eventbus.events.CameraLockedEvent;
import in.appear.client.eventbus.events.ClientMetadataChangedEvent;
import in.appear.client.eventbus.events.NewClientEvent;
import in.appear.client.eventbus.events.PeerStateEvent;
import in.appear.client.eventbus.events.RemoteAudioTrackEnabledEvent;
import in.appear.client.eventbus.events.RemoteChatStateEvent;
import in.appear.client.eventbus.events.RoomJoinedEvent;
import in.appear.client.model.Client;
import in.appear.client.model.ClientMetadata;
import in.appear.client.model.VideoSticker;
import in.appear.client.ui.inroom.AppearInRoomView;
import in.appear.client.ui.inroom.ShareRoomView;
import in.appear.client.ui.inroom.SquareGridLayout;
import in.appear.client.ui.inroom.StreamView;
import in.appear.client.util.LogUtil;
import in.appear.client.util.SoundManager;
import in.appear.client.util.UserDefaults;

import java.util.HashMap;

import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.StatsReport;
import org.webrtc.VideoRenderer;

public final class StreamManager {

  // Number of remote streams at which the local stream moves into the grid
  private final int localSnapPoint = 3;

  /**
   * Attached to the local view in setView. Taps only switch camera once generateLocalStream has
   * created the local stream, so earlier taps do nothing.
   */
  private final View.OnClickListener changeCamera = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (localMediaStream != null) {
        localMediaStream.switchCamera();
      }
    }
  };

  private final AIEglBase rootEglBase;
  /**
   * Remote views keyed by client id. Its size decides when the local view moves into or out of the
   * grid.
   */
  private final HashMap<String, StreamView> streams;
  /**
   * Flags received for a client before its view was created. trySetPendingStates consumes and
   * removes them, so only the latest value per client survives.
   */
  private final HashMap<String, Boolean> pendingAudioStates;
  private final HashMap<String, Boolean> pendingVideoStates;
  private final HashMap<String, ClientMetadata> pendingClientMetadata;

  private LocalMediaStream localMediaStream;
  private AppearInRoomView view;
  private StreamView localStreamView;
  private SquareGridLayout streamsGrid;
  private ShareRoomView shareRoomView;

  public StreamManager() {
    rootEglBase = new AIEglBase();
    streams = new HashMap<>();
    pendingAudioStates = new HashMap<>();
    pendingVideoStates = new HashMap<>();
    pendingClientMetadata = new HashMap<>();
    EventBus.get().register(this);
  }

  /**
   * Only the first non-null view is accepted. Later calls are logged and ignored until reset sets
   * view back to null. The grid, share and local views are captured here and reused by every other
   * method.
   */
  public void setView(AppearInRoomView v) {
    if (v == null) {
      LogUtil.error(getClass(), "Attempt to setView to null");
    } else if (view != null) {
      LogUtil.print(getClass(), "Attempt to setView but view already set");
    } else {
      view = v;
      streamsGrid = view.getStreamsGrid();
      shareRoomView = view.getShareView();
      localStreamView = view.getLocalStreamView();
      localStreamView.addClickListener(changeCamera);
    }
  }

  public MediaStream generateLocalStream(PeerConnectionFactory factory) {
    if (factory == null) {
      throw new IllegalArgumentException("Attempt to generateLocalStream but PeerConnectionFactory"
          + " is null");
    }
    if (view == null) {
      throw new IllegalStateException("Attempt to generateLocalStream but view has not been set");
    }
    // The local stream is created once and reused, so a later call with another factory still
    // returns the stream built with the first one.
    if (localMediaStream == null) {
      localMediaStream = new LocalMediaStream(generateNewLocalStream(), factory);
    }

    // A locked camera is reflected in the local view on every call. This branch only disables the
    // camera and never re-enables it.
    if (localMediaStream.isCameraLocked()) {
      localStreamView.setCameraEnabled(false);
    }

    return localMediaStream.asNativeMediaStream();
  }

  private VideoRenderer generateNewLocalStream() {
    AISurfaceViewRenderer glView = localStreamView.getGlView();
    glView.init(null, null);
    glView.markAsLocalStreamView();
    return new VideoRenderer(glView);
  }

  public VideoRenderer generateRemoteStream(String clientId) {
    VideoRenderer result = null;
    if (clientId == null) {
      LogUtil.error(getClass(), "Attempt to generate remote stream with null clientId.");
    } else {
      // Sound played when a remote participant joins
      SoundManager.get().playSound(SoundManager.SOUND_ENTER);
      // The enter sound has already played by this point, even when the result is null because
      // view or grid is unset.
      result = generateNewRemoteStream(clientId);
    }
    return result;
  }

  private VideoRenderer generateNewRemoteStream(String clientId) {
    if (view == null) {
      return null;
    }
    StreamView streamView = new StreamView(view.getContext());
    AISurfaceViewRenderer glView = streamView.getGlView();
    glView.init(null, null);
    VideoRenderer result = new VideoRenderer(glView);
    // If the grid is missing, the renderer built above is dropped and nothing is recorded for the
    // client.
    if (streamsGrid == null) {
      return null;
    }
    // The view must be in streams before trySetPendingStates runs, because setAudioState and
    // setVideoState look it up there. In the other order, the pending values would just be parked
    // again.
    streams.put(clientId, streamView);
    streamsGrid.addView(streamView);
    trySetPendingStates(clientId);

    // Equality means the local view moves only once, when the third remote stream arrives. For
    // example, going from 2 streams to 3 moves it, while going from 3 to 4 leaves it where it is.
    if (streams.size() == localSnapPoint) {
      view.detachLocalStreamView();
      streamsGrid.addView(localStreamView);
    }

    // Any remote stream hides the share prompt. removeRemoteStream shows it again when the count
    // drops to zero.
    shareRoomView.hide();
    streamView.setClientId(clientId);
    streamView.getGlView().setOnTouchListener(view.getStreamOnTouchListener());
    return result;
  }

  /**
   * Does nothing until the local stream exists, so the mute state is not recorded for later.
   */
  public void setLocalAudioEnabled(boolean enabled) {
    if (localMediaStream != null) {
      localMediaStream.setAudioEnabled(enabled);
      localStreamView.setAudioEnabled(enabled);
    }
  }

  /**
   * Unknown clients get their flag queued. A second call before the view exists overwrites the
   * first value.
   */
  public void setAudioState(String clientId, boolean enabled) {
    StreamView streamView = streams.get(clientId);
    if (streamView == null) {
      pendingAudioStates.put(clientId, enabled);
    } else {
      streamView.setAudioEnabled(enabled);
    }
  }

  public void setVideoState(String clientId, boolean enabled) {
    StreamView streamView = streams.get(clientId);
    if (streamView == null) {
      pendingVideoStates.put(clientId, enabled);
    } else {
      streamView.setCameraEnabled(enabled);
    }
  }

  private void trySetPendingStates(String clientId) {
    trySetPendingAudioState(clientId);
    trySetPendingVideoState(clientId);
    trySetPendingClientMetadata(clientId);
  }

  private void trySetPendingAudioState(String clientId) {
    Boolean enabledState = pendingAudioStates.get(clientId);
    if (enabledState != null) {
      // The view is registered by now, so this takes the direct branch instead of queuing again.
      // The entry is removed afterwards so it is applied only once.
      setAudioState(clientId, enabledState);
      pendingAudioStates.remove(clientId);
    }
  }

  private void trySetPendingVideoState(String clientId) {
    Boolean enabledState = pendingVideoStates.get(clientId);
    if (enabledState != null) {
      setVideoState(clientId, enabledState);
      pendingVideoStates.remove(clientId);
    }
  }

  private void trySetPendingClientMetadata(String clientId) {
    ClientMetadata clientMetadata = pendingClientMetadata.get(clientId);
    StreamView streamView = streams.get(clientId);
    // HashMap accepts a null key, so the explicit clientId check keeps a null id from matching a
    // null-keyed entry.
    if (clientId != null
        && clientMetadata != null
        && streamView != null) {
      streamView.setClientMetadata(clientMetadata);
      pendingClientMetadata.remove(clientId);
    }
  }

  @Subscribe
  public void handleVideoSticker(IncomingVideoStickerEvent event) {
    String senderId = event.getSenderId();
    VideoSticker sticker = VideoSticker.fromEvent(event);
    showSticker(senderId, sticker);
  }

  @Subscribe
  public void handleClientSticker(IncomingPlayClientStickerEvent event) {
    String senderId = event.getClientId();
    VideoSticker sticker = event.getSticker();
    showSticker(senderId, sticker);
  }

  /**
   * A null sender or the own id routes the sticker to the local view. A sticker from a remote
   * sender without a view is dropped, not queued.
   */
  private void showSticker(String senderId, VideoSticker sticker) {
    if (senderId != null && !senderId.equals(UserDefaults.getSelfId())) {
      StreamView streamView = streams.get(senderId);
      if (streamView != null) {
        streamView.showSticker(sticker);
      }
    } else {
      localStreamView.showSticker(sticker);
    }
  }

  @Subscribe
  public void handleRoomJoined(RoomJoinedEvent event) {
    if (shareRoomView != null) {
      shareRoomView.show();
    }
  }

  @Subscribe
  public void handlePeerStateChange(PeerStateEvent event) {
    String peerId = event.getClientId();
    StreamView streamView = streams.get(peerId);
    if (streamView == null) {
      return;
    }
    streamView.setBadConnectionVisibility(event.getVisibilityForState());
  }

  @Subscribe
  public void handleRemoteChatStateChange(RemoteChatStateEvent event) {
    if (event == null) {
      return;
    }

    String peerId = event.getClientId();
    StreamView streamView = streams.get(peerId);
    if (streamView == null) {
      return;
    }
    streamView.setTypingIndicatorVisibility(event.getTypingIndicatorVisibility());
  }

  @Subscribe
  public void handleNewClient(NewClientEvent event) {
    if (event == null) {
      return;
    }
    Client client = event.getClient();
    if (client == null) {
      return;
    }
    // Initial flags go through the setters so they are queued if the client's view has not been
    // created yet.
    setAudioState(client.getId(), client.isAudioEnabled());
    setVideoState(client.getId(), client.isVideoEnabled());
  }

  @Subscribe
  public void handleClientMetadataChangedEvent(ClientMetadataChangedEvent event) {
    if (event == null) {
      return;
    }
    Client client = event.getClient();
    if (client == null) {
      return;
    }
    StreamView streamView = streams.get(client.getId());
    if (streamView == null) {
      // Kept until the view exists. trySetPendingClientMetadata applies it and then clears it.
      pendingClientMetadata.put(client.getId(), client.getMetadata());
    } else {
      streamView.setClientMetadata(client.getMetadata());
    }
  }

  @Subscribe
  public void onRemoteAudioTrackEnabled(@NonNull RemoteAudioTrackEnabledEvent event) {
    StreamView peer = streams.get(event.getClientId());
    if (peer != null) {
      peer.setRemoteAudioTrackEnabled(event.isEnabled());
    }
  }

  @Subscribe
  public void handleCameraLockedEvent(CameraLockedEvent event) {
    // Only a lock reacts here. An unlock leaves the camera disabled until
    // setLocalCameraEnabled(true) is called.
    if (event.isCameraLocked()) {
      setLocalCameraEnabled(false);
    }
  }

  public void setLocalCameraEnabled(boolean enabled) {
    // Both the view and the stream are updated, but only after a local stream exists.
    if (localMediaStream != null) {
      localStreamView.setCameraEnabled(enabled);
      localMediaStream.setCameraEnabled(enabled);
    }
  }

  public void removeRemoteStream(String clientId) {
    if (clientId == null) {
      LogUtil.error(getClass(), "Attempt to remove remote stream with null clientId.");
    } else {
      StreamView streamView = streams.get(clientId);
      if (streamView != null) {
        streams.remove(clientId);
        if (streamsGrid != null) {
          streamsGrid.removeView(streamView);
        }
        // A size of 2 after removal means the count fell from 3, the snap point, so the local view
        // is reattached outside the grid. Going from 1 to 0 shows the share prompt instead.
        if (streams.size() == localSnapPoint - 1) {
          view.reattachLocalStreamView();
        } else if (streams.size() == 0) {
          shareRoomView.show();
        }
        // Sound played when a remote participant leaves
        SoundManager.get().playSound(SoundManager.SOUND_LEAVE);
        // The view is disposed last, after it has left the map and the grid, and after the leave
        // sound has been triggered.
        streamView.dispose();
      }
    }
  }

  /**
   * Clearing view lets a later setView accept a new view. The local view is disposed only when a
   * view was set, and the EGL base is released on every call.
   */
  public void reset() {
    if (view != null) {
      view = null;
      streamsGrid = null;
      localStreamView.dispose();
      localStreamView = null;
    }
    if (localMediaStream != null) {
      localMediaStream.dispose();
      localMediaStream = null;
    }
    for (StreamView streamView : streams.values()) {
      streamView.dispose();
    }

    rootEglBase.release();
    // The map is cleared only after each remote view has been disposed by the loop above.
    streams.clear();
  }

  public void updateStatsReport(String clientId, StatsReport[] reports) {
    if (clientId == null) {
      LogUtil.error(getClass(), "Attempt to updateStatsReport with null clientId.");
    } else {
      StreamView streamView = streams.get(clientId);
      if (streamView != null) {
        streamView.updateStatsReport(reports);
      }
    }
  }

  /**
   * Attaches only to an existing remote view. Unlike audio and video state, the stream is not
   * queued, so this must follow generateRemoteStream for that client. An empty id is rejected as
   * well as null.
   */
  public void setMediaStreamForClient(@NonNull String clientId,
                                      @NonNull MediaStream mediaStream) {
    if (TextUtils.isEmpty(clientId)) {
      LogUtil.error(getClass(), "A null clientId does not make sense, returning quietly");
    } else if (mediaStream == null) {
      LogUtil.error(getClass(), "Cannot set a null mediaStream to clientId: " + clientId);
    } else {
      StreamView streamView = streams.get(clientId);
      if (streamView == null) {
        LogUtil.error(getClass(), "Attempted to set MediaStream for non-existent clientId: "
            + clientId);
      } else {
        streamView.setMediaStream(mediaStream);
      }
    }
  }
}
