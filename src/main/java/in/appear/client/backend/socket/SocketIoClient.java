/*
 * Bridges the app and a Socket.IO signalling server: calls from the room screen and events from
 * the app's event bus become named socket events, and server events are parsed with Gson and
 * passed to the WebRTC client, the client store, the chat log or the UI bus. The first connect()
 * opens the socket and attaches every server-event handler once; later connects reuse that socket
 * through reconnect(), whose callback identifies the device and flushes the outgoing queues.
 * Anything sent while disconnected waits in two pending lists. A room join waits until the server
 * confirms the device identity, then goes out from the stored join config. State flows in both
 * directions through the shared currentJoinRoomConfig, identifiedState and socket fields.
 */
package in.appear.client.backend.socket;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.DisconnectCallback;
import com.koushikdutta.async.http.socketio.ErrorCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.ReconnectCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import in.appear.client.backend.AppearInBackend;
import in.appear.client.backend.BackendClient;
import in.appear.client.backend.http.ApiClient;
import in.appear.client.backend.sfu.incoming.SfuChallenge;
import in.appear.client.backend.socket.incoming.IncomingAudioEnabledEvent;
import in.appear.client.backend.socket.incoming.IncomingChatMessageEvent;
import in.appear.client.backend.socket.incoming.IncomingChatReadStateEvent;
import in.appear.client.backend.socket.incoming.IncomingChatStateEvent;
import in.appear.client.backend.socket.incoming.IncomingClientLeftEvent;
import in.appear.client.backend.socket.incoming.IncomingClientMetadataReceivedEvent;
import in.appear.client.backend.socket.incoming.IncomingClientReadyEvent;
import in.appear.client.backend.socket.incoming.IncomingIceCandidateEvent;
import in.appear.client.backend.socket.incoming.IncomingKnockAcceptedEvent;
import in.appear.client.backend.socket.incoming.IncomingKnockerLeftEvent;
import in.appear.client.backend.socket.incoming.IncomingMemberInviteEvent;
import in.appear.client.backend.socket.incoming.IncomingNewClientEvent;
import in.appear.client.backend.socket.incoming.IncomingPlayClientStickerEvent;
import in.appear.client.backend.socket.incoming.IncomingRoomJoinedEvent;
import in.appear.client.backend.socket.incoming.IncomingRoomKnockedEvent;
import in.appear.client.backend.socket.incoming.IncomingRoomLockedEvent;
import in.appear.client.backend.socket.incoming.IncomingSdpEvent;
import in.appear.client.backend.socket.incoming.IncomingTokenEvent;
import in.appear.client.backend.socket.incoming.IncomingVideoEnabledEvent;
import in.appear.client.backend.socket.incoming.IncomingVideoStickerEvent;
import in.appear.client.backend.socket.outgoing.OutgoingAcceptKnockEvent;
import in.appear.client.backend.socket.outgoing.OutgoingAudioEnabledEvent;
import in.appear.client.backend.socket.outgoing.OutgoingBlockClientEvent;
import in.appear.client.backend.socket.outgoing.OutgoingChatMessageEvent;
import in.appear.client.backend.socket.outgoing.OutgoingChatReadStateEvent;
import in.appear.client.backend.socket.outgoing.OutgoingChatStateEvent;
import in.appear.client.backend.socket.outgoing.OutgoingClientMetadataEvent;
import in.appear.client.backend.socket.outgoing.OutgoingEvent;
import in.appear.client.backend.socket.outgoing.OutgoingIceCandidateEvent;
import in.appear.client.backend.socket.outgoing.OutgoingIdentifyEvent;
import in.appear.client.backend.socket.outgoing.OutgoingInviteClientAsMemberEvent;
import in.appear.client.backend.socket.outgoing.OutgoingJoinRoomEvent;
import in.appear.client.backend.socket.outgoing.OutgoingKickClientEvent;
import in.appear.client.backend.socket.outgoing.OutgoingKnockRoomEvent;
import in.appear.client.backend.socket.outgoing.OutgoingLeaveRoomEvent;
import in.appear.client.backend.socket.outgoing.OutgoingReadyToReceiveOffer;
import in.appear.client.backend.socket.outgoing.OutgoingRejectKnockEvent;
import in.appear.client.backend.socket.outgoing.OutgoingSdpAnswerEvent;
import in.appear.client.backend.socket.outgoing.OutgoingSdpOfferEvent;
import in.appear.client.backend.socket.outgoing.OutgoingSetLockEvent;
import in.appear.client.backend.socket.outgoing.OutgoingSfuTokenEvent;
import in.appear.client.backend.socket.outgoing.OutgoingVideoEnabledEvent;
import in.appear.client.backend.socket.outgoing.OutgoingVideoStickerEvent;
import in.appear.client.chat.ChatLog;
import in.appear.client.eventbus.EventBus;
import in.appear.client.eventbus.events.ChatStateEvent;
import in.appear.client.eventbus.events.ClientLeftEvent;
import in.appear.client.eventbus.events.ConnectionStateChangeEvent;
import in.appear.client.eventbus.events.FollowersUpdatedEvent;
import in.appear.client.eventbus.events.KickedFromRoomEvent;
import in.appear.client.eventbus.events.KnockRequiredEvent;
import in.appear.client.eventbus.events.KnockerLeftEvent;
import in.appear.client.eventbus.events.LocalClientReadChatEvent;
import in.appear.client.eventbus.events.RemoteChatReadStateEvent;
import in.appear.client.eventbus.events.RemoteChatStateEvent;
import in.appear.client.eventbus.events.RoomFullEvent;
import in.appear.client.eventbus.events.RoomJoinedEvent;
import in.appear.client.eventbus.events.RoomKnockedEvent;
import in.appear.client.eventbus.events.RoomLockedEvent;
import in.appear.client.eventbus.events.SendMessageEvent;
import in.appear.client.eventbus.events.StickerClickedEvent;
import in.appear.client.model.Client;
import in.appear.client.model.ClientMetadata;
import in.appear.client.model.IceServerConfig;
import in.appear.client.model.JoinRoomConfig;
import in.appear.client.model.Knocker;
import in.appear.client.model.Room;
import in.appear.client.model.UserData;
import in.appear.client.model.deviceCredentials.DeviceCredentials;
import in.appear.client.model.deviceCredentials.SocketDeviceCredentials;
import in.appear.client.stores.ClientStore;
import in.appear.client.ui.inroom.AppearInRoomView;
import in.appear.client.ui.util.RoomName;
import in.appear.client.user.LoggedInUser;
import in.appear.client.util.ApplicationContext;
import in.appear.client.util.LogUtil;
import in.appear.client.util.UserDefaults;
import in.appear.client.webrtc.WebRtcClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import in.appear.client.util.Constants;

/**
 * Both the BackendClient calls and the bus subscribers funnel into the two emitEvent overloads, so
 * every outgoing message either goes out now or is queued until the next successful connect or
 * reconnect.
 */
public class SocketIoClient implements BackendClient {
  private final String backendUrl;
  /**
   * Receives the peer-connection work for incoming signalling (peers, SDP, ICE, audio and video
   * flags), and is told to drop every peer connection on disconnect and on an accepted knock.
   */
  private final WebRtcClient webRtcClient;
  /**
   * Plain outgoing events queued while no connected socket exists. processPendingEvents drains
   * this list in insertion order; nothing bounds its size, so it grows for as long as the socket
   * stays down.
   */
  private final List<OutgoingEvent> pendingEvents;
  /**
   * Queued events that carry an acknowledge callback, kept apart from pendingEvents. On flush they
   * are sent after all plain events, whatever order they were queued in.
   */
  private final List<OutgoingWithAcknowledge> pendingAcknowledgeEvents;
  /**
   * Collects valid incoming chat messages; its history is cleared both when this client leaves a
   * room and when the server sends chat_history_cleared.
   */
  private final ChatLog chatLog;
  /**
   * Reset to UNIDENTIFIED on each connect attempt and set to IDENTIFIED by device_identified;
   * joinRoom only emits while it is not UNIDENTIFIED.
   */
  @IdentifiedState
  private int identifiedState = UNIDENTIFIED;
  /**
   * Null until the first successful connect; after that it is kept and reused, so the handlers
   * attached in connectToBackend stay with it.
   */
  private SocketIOClient socket;
  /**
   * True while the first connection is being opened, so that another connect() waits for it
   * instead of opening a second socket.
   */
  private volatile boolean isConnecting;
  /**
   * The room the user is in or trying to join. Set by joinRoom before identification so it can be
   * replayed after device_identified, updated with the server's Room on room_joined, and set to
   * null by leaveRoom.
   */
  private JoinRoomConfig currentJoinRoomConfig;

  public SocketIoClient(final WebRtcClient webRtcClient) {
    this.webRtcClient = webRtcClient;
    pendingEvents = new ArrayList<OutgoingEvent>();
    pendingAcknowledgeEvents = new ArrayList<OutgoingWithAcknowledge>();
    chatLog = new ChatLog();
    // The URL is built once from the shared constants as host, colon, port and is used only for
    // the first connect.
    backendUrl = Constants.BACKEND_HOST + ":" + Constants.BACKEND_PORT;

    EventBus.get().register(this);
  }

  /**
   * Connected means a socket exists and the library reports it connected; a socket that exists but
   * has dropped counts as not connected.
   */
  private boolean isConnected() {
    return socket != null && socket.isConnected();
  }

  /**
   * Null-safe accessor used by the room-lock paths, which may run before any join or after
   * leaveRoom.
   */
  private Room getRoom() {
    return currentJoinRoomConfig == null ? null : currentJoinRoomConfig.getRoom();
  }

  /**
   * Does nothing while already connected. A socket that exists but has dropped is reused through
   * reconnect(), which keeps the handlers attached on the first connect. A fresh connection is
   * opened only when no socket was ever obtained and none is being opened.
   */
  public void connect() {
    if (!isConnected()) {
      // Identification is forced to start over because the server must see identify again on the
      // new connection before a join is emitted.
      identifiedState = UNIDENTIFIED;
      if (socket != null) {
        socket.reconnect();
      } else if (!isConnecting) {
        isConnecting = true;
        connectToBackend();
      }
    }
  }

  /**
   * Opens the first connection. On failure socket stays null and TYPE__DISCONNECTED is posted, so
   * the next connect() call starts over here. On success the handlers are attached once for the
   * life of this socket.
   */
  private void connectToBackend() {
    // The library's shared AsyncHttpClient performs the connect; the callback runs once with
    // either an exception or a connected client.
    SocketIOClient.connect(AsyncHttpClient.getDefaultInstance(), backendUrl,
            new ConnectCallback() {
              @Override
              public void onConnectCompleted(Exception ex, SocketIOClient client) {
                if (ex != null) {
                  LogUtil.error(SocketIoClient.class, "Completely unable to connect: " + ex);
                  EventBus.postOnUiThread(new ConnectionStateChangeEvent(
                          ConnectionStateChangeEvent.TYPE__DISCONNECTED));
                } else {
                  // The socket is stored before the handlers are attached and before
                  // handleOnConnect, because both read this field rather than the callback
                  // argument.
                  socket = client;

                  // Handlers go on only here, once per socket; the reconnect path in connect()
                  // never reattaches them, so none are registered twice.
                  attachHandlers();
                  handleOnConnect();
                }
                // Cleared on both success and failure, so after a failure a later connect() can
                // open a fresh connection.
                isConnecting = false;
              }

              private void attachHandlers() {
                // The server confirms identity here; its handler marks the device identified and
                // replays any room join that was waiting.
                socket.on("device_identified", new EventCallback() {
                  @Override
                  public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                    handleDeviceIdentified(argument);
                  }
                });
                socket.on("room_joined", new EventCallback() {
                  @Override
                  public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                    handleRoomJoined(argument);
                  }
                });
                socket.on("room_locked", new EventCallback() {
                  @Override
                  public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                    handleRoomLocked(argument);
                  }
                });
                socket.on("client_ready", new EventCallback() {
                  @Override
                  public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                    handleClientReady(argument);
                  }
                });
                socket.on("new_client", new EventCallback() {
                  @Override
                  public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                    handleNewClient(argument);
                  }
                });
                socket.on("client_metadata_received", new EventCallback() {
                  @Override
                  public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                    handleClientMetadataReceived(argument);
                  }
                });
                socket.on("ready_to_receive_offer", new EventCallback() {
                  @Override
                  public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                    handleReadyToReceiveOffer(argument);
                  }
                });
                // sdp_offer and sdp_answer share one handler because the payload's own type field
                // selects the SessionDescription type.
                socket.on("sdp_offer", new EventCallback() {
                  @Override
                  public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                    handleIncomingSdp(argument);
                  }
                });
                socket.on("sdp_answer", new EventCallback() {
                  @Override
                  public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                    handleIncomingSdp(argument);
                  }
                });
                socket.on("ice_candidate", new EventCallback() {
                  @Override
                  public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                    handleIceCandidate(argument);
                  }
                });
                socket.on("client_left", new EventCallback() {
                  @Override
                  public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                    handleClientLeft(argument);
                  }
                });
                // The kick payload is ignored; being kicked always applies to this client.
                socket.on("client_kicked", new EventCallback() {
                  @Override
                  public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                    handleClientKicked();
                  }
                });
                socket.on("audio_enabled", new EventCallback() {
                  @Override
                  public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                    handleAudioEnabled(argument);
                  }
                });
                socket.on("video_enabled", new EventCallback() {
                  @Override
                  public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                    handleVideoEnabled(argument);
                  }
                });
                socket.on("chat_message", new EventCallback() {
                  @Override
                  public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                    handleChatMessage(argument);
                  }
                });
                socket.on("chat_state", new EventCallback() {
                  @Override
                  public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                    handleChatState(argument);
                  }
                });
                socket.on("chat_history_cleared", new EventCallback() {
                  @Override
                  public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                    handleChatHistoryCleared(argument);
                  }
                });
                socket.on("chat_read_state", new EventCallback() {
                  @Override
                  public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                    handleChatReadState(argument);
                  }
                });
                socket.on("knock_accepted", new EventCallback() {
                  @Override
                  public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                    handleKnockAccepted(argument);
                  }
                });
                socket.on("room_knocked", new EventCallback() {
                  @Override
                  public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                    handleRoomKnocked(argument);
                  }
                });
                socket.on("knocker_left", new EventCallback() {
                  @Override
                  public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                    handleKnockerLeft(argument);
                  }
                });
                socket.on("video_sticker", new EventCallback() {
                  @Override
                  public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                    handleVideoSticker(argument);
                  }
                });
                socket.on("followers_updated", new EventCallback() {
                  @Override
                  public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                    handleFollowersUpdated(argument);
                  }
                });
                socket.on("member_invite", new EventCallback() {
                  @Override
                  public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                    handleMemberInvite(argument);
                  }
                });
                socket.on("play_client_sticker", new EventCallback() {
                  @Override
                  public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                    handlePlayClientSticker(argument);
                  }
                });
                socket.on("block_added", new EventCallback() {
                  @Override
                  public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                    handleBlockAdded(argument);
                  }
                });
                socket.on("block_removed", new EventCallback() {
                  @Override
                  public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                    handleBlockRemoved(argument);
                  }
                });

                // Socket errors are only logged; connection loss is handled by the disconnect
                // callback below.
                socket.setErrorCallback(new ErrorCallback() {
                  @Override
                  public void onError(String error) {
                    LogUtil.error(SocketIoClient.class, "Error: " + error);
                  }
                });
                // After a reconnect started by connect(), this runs the same identify-and-flush
                // sequence as a first connect.
                socket.setReconnectCallback(new ReconnectCallback() {
                  @Override
                  public void onReconnect() {
                    handleOnConnect();
                  }
                });
                // Posts the disconnected state, tears down all peer connections, then calls
                // connect(), which finds socket non-null and calls socket.reconnect(); success
                // there comes back through the reconnect callback above.
                socket.setDisconnectCallback(new DisconnectCallback() {
                  @Override
                  public void onDisconnect(Exception e) {
                    LogUtil.error(SocketIoClient.class, "Disconnected: " + e);
                    EventBus.postOnUiThread(new ConnectionStateChangeEvent(
                            ConnectionStateChangeEvent.TYPE__DISCONNECTED));
                    // Peer connections are dropped because the server treats the reconnected
                    // socket as a new client, so peers are rebuilt from the next join.
                    webRtcClient.dropAllPeerConnections();
                    connect();
                  }
                });
              }
            });
  }

  /**
   * Otto calls this when a subscriber registers, so a late subscriber still gets the current
   * state. It returns TYPE__RECONNECTED when the socket is connected, otherwise
   * TYPE__DISCONNECTED, the same values posted on connect and on failure or disconnect.
   */
  @Produce
  public ConnectionStateChangeEvent produceConnectionStateEvent() {
    // Mirrors isConnected() inline: disconnected unless a socket exists and reports connected.
    int state = ConnectionStateChangeEvent.TYPE__DISCONNECTED;
    if (socket != null && socket.isConnected()) {
      state = ConnectionStateChangeEvent.TYPE__RECONNECTED;
    }
    return new ConnectionStateChangeEvent(state);
  }

  /**
   * Order matters: identify is emitted before the queue is flushed, so queued events reach the
   * server after the identify event. TYPE__RECONNECTED is posted only when the socket really is
   * connected.
   */
  private void handleOnConnect() {
    // Guards the reconnect callback, which may fire on a socket that is no longer connected; in
    // that case nothing is sent and no reconnected state is posted.
    if (socket.isConnected()) {
      identifyDevice();
      processPendingEvents();

      EventBus.postOnUiThread(
          new ConnectionStateChangeEvent(ConnectionStateChangeEvent.TYPE__RECONNECTED));
    }
  }

  /**
   * Sends the locally stored credentials. The device_identified reply overwrites them. A fresh
   * install opened by a room link has none yet, so they are fetched first.
   */
  private void identifyDevice() {
    DeviceCredentials deviceCredential = UserDefaults.getDeviceCredentials();
    // A null credential means none is stored; the HTTP fetch stores the response and calls this
    // method again, which then finds credentials and emits identify.
    if (deviceCredential == null) {
      new ApiClient().getDeviceCredentials(new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
          // The HTTP response is mapped with Gson straight into DeviceCredentials, so its JSON
          // field names must match that class.
          UserDefaults.setDeviceCredentials(new Gson().fromJson(response.toString(), DeviceCredentials.class));
          identifyDevice();
        }
      }, null);
      return;
    }
    SocketDeviceCredentials socketDeviceCredentials = new SocketDeviceCredentials(deviceCredential);
    // The identify event goes through emitEvent, so if the socket drops between here and the send
    // it is queued like any other event.
    OutgoingIdentifyEvent outgoingEvent = new OutgoingIdentifyEvent(socketDeviceCredentials);

    emitEvent(outgoingEvent);
  }

  @Override
  public void joinRoom(RoomName roomName) {
    // A join from a room name starts with an empty key; the knock-accepted path supplies a real
    // key instead.
    JoinRoomConfig config = new JoinRoomConfig(roomName, "");
    joinRoom(config);
  }

  /**
   * The config is stored even when it cannot be sent yet, so handleDeviceIdentified can replay it;
   * a null config clears the stored join and sends nothing.
   */
  private void joinRoom(JoinRoomConfig config) {
    currentJoinRoomConfig = config;

    // Before identification the join is only remembered. For example, a join made while
    // identifiedState is UNIDENTIFIED emits nothing; when device_identified arrives,
    // joinRoom(currentJoinRoomConfig) sends it.
    if (identifiedState != UNIDENTIFIED && config != null) {
      OutgoingJoinRoomEvent joinRoomEvent = new OutgoingJoinRoomEvent(config);
      emitEvent(joinRoomEvent);
    }
  }

  @Override
  public void leaveRoom() {
    ApplicationContext.getAnalytics().sendLeftRoom();

    // The WebRTC teardown is posted to the UI thread while the leave event below is emitted at
    // once on the caller's thread, so the server can receive the leave before the local peers are
    // gone.
    ApplicationContext.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        webRtcClient.leaveRoom();
      }
    });
    OutgoingLeaveRoomEvent leaveRoomEvent = new OutgoingLeaveRoomEvent();
    emitEvent(leaveRoomEvent);

    // Clearing the config means a later device_identified on reconnect will not rejoin this room.
    currentJoinRoomConfig = null;
    ClientStore.get().removeAllClients();
    // The next room starts with an empty chat.
    chatLog.clearHistory();
  }

  @Override
  public void sendIceCandidates(String clientId, List<IceCandidate> iceCandidates) {
    // Each candidate becomes its own socket event, all addressed to the same client; a null list
    // sends nothing.
    if (iceCandidates != null) {
      for (IceCandidate iceCandidate : iceCandidates) {
        OutgoingIceCandidateEvent iceCandidateEvent =
                new OutgoingIceCandidateEvent(clientId, iceCandidate);
        emitEvent(iceCandidateEvent);
      }
    }
  }

  @Override
  public void sdpAnswer(String clientId, SessionDescription sdp) {
    // A null description is ignored, so nothing is sent for a failed SDP creation.
    if (sdp != null) {
      OutgoingSdpAnswerEvent sdpAnswerEvent = new OutgoingSdpAnswerEvent(clientId, sdp);
      emitEvent(sdpAnswerEvent);
    }
  }

  @Override
  public void sdpOffer(String clientId, SessionDescription sdp) {
    if (sdp != null) {
      OutgoingSdpOfferEvent sdpOfferEvent = new OutgoingSdpOfferEvent(clientId, sdp);
      emitEvent(sdpOfferEvent);
    }
  }

  @Override
  public void setView(AppearInRoomView view) {
    webRtcClient.setView(view);

    // Initialize the view
    EventBus.postOnUiThread(
        new ConnectionStateChangeEvent(ConnectionStateChangeEvent.TYPE__DISCONNECTED));
    // connect() returns at once when already connected or connecting, so repeated setView calls do
    // not open another socket.
    connect();
  }

  @Override
  public void setLocalAudioEnabled(boolean enabled) {
    webRtcClient.setLocalAudioEnabled(enabled);

    // The preference stores the inverse of the flag: enabling audio records false for
    // switched-off, disabling records true.
    UserDefaults.setUserHasSwitchedOffMicrophone(!enabled);

    OutgoingAudioEnabledEvent audioEnabledEvent = new OutgoingAudioEnabledEvent(enabled);
    emitEvent(audioEnabledEvent);
    ApplicationContext.getAnalytics().sendToggledMicrophone(enabled);
  }

  @Override
  public void setLocalCameraEnabled(boolean enabled) {
    webRtcClient.setLocalCameraEnabled(enabled);

    // Same inversion as for audio: enabled true stores switched-off false.
    UserDefaults.setUserHasSwitchedOffCamera(!enabled);

    OutgoingVideoEnabledEvent videoEnabledEvent = new OutgoingVideoEnabledEvent(enabled);
    emitEvent(videoEnabledEvent);
    ApplicationContext.getAnalytics().sendToggledCamera(enabled);
  }

  @Override
  public void setLock(boolean isLocked) {
    // The local room state is not changed here; it is updated only when the server replies with
    // room_locked.
    OutgoingSetLockEvent setLockEvent = new OutgoingSetLockEvent(isLocked);
    emitEvent(setLockEvent);
    ApplicationContext.getAnalytics().sendSetLock(isLocked);
  }

  @Override
  public void acceptKnocker(Knocker knocker) {
    if (knocker != null) {
      OutgoingAcceptKnockEvent event = new OutgoingAcceptKnockEvent(knocker.getClientId());
      emitEvent(event);
    }
  }

  @Override
  public void rejectKnocker(Knocker knocker) {
    if (knocker != null) {
      OutgoingRejectKnockEvent event = new OutgoingRejectKnockEvent(knocker.getClientId());
      emitEvent(event);
    }
  }

  @Override
  public void kickClient(String clientId) {
    // Empty or null ids are ignored, so no kick is sent and no local leave is posted.
    if (!TextUtils.isEmpty(clientId)) {
      OutgoingKickClientEvent socketEvent = new OutgoingKickClientEvent(clientId);
      emitEvent(socketEvent);

      // The local ClientLeftEvent is posted right after the kick is emitted, without waiting for
      // the server's client_left.
      ClientLeftEvent internalEvent = new ClientLeftEvent(clientId);
      EventBus.postOnUiThread(internalEvent);
    }
  }

  @Override
  public void blockClient(String clientId) {
    if (!TextUtils.isEmpty(clientId)) {
      OutgoingBlockClientEvent socketEvent = new OutgoingBlockClientEvent(clientId);
      emitEvent(socketEvent);

      // As with kick, the blocked client is removed from the UI locally at once.
      ClientLeftEvent internalEvent = new ClientLeftEvent(clientId);
      EventBus.postOnUiThread(internalEvent);
    }
  }

  @Override
  public void knockButtonClicked() {
    // A knock needs a stored join config; with none, the click sends nothing. The room name comes
    // from that config's Room.
    if (currentJoinRoomConfig != null) {
      OutgoingKnockRoomEvent event =
          new OutgoingKnockRoomEvent(currentJoinRoomConfig.getRoom().getName());
      emitEvent(event);
    }
  }

  @Override
  public void inviteClientAsMember(@NonNull String clientId) {
    if (!TextUtils.isEmpty(clientId)) {
      OutgoingInviteClientAsMemberEvent event = new OutgoingInviteClientAsMemberEvent(clientId);
      emitEvent(event);
    }
  }

  @Override
  public void sendChallenge(final SfuChallenge challenge) {
    // The SFU challenge string goes out, and the token comes back through the acknowledge callback
    // rather than as a separate server event.
    OutgoingSfuTokenEvent event = new OutgoingSfuTokenEvent(challenge.getChallenge());
    // When the server acknowledges, the reply array is parsed into a token, and the SFU connection
    // subscribes on the challenge's node with that token.
    Acknowledge acknowledge = new Acknowledge() {
      @Override
      public void acknowledge(JSONArray jsonArray) {
        LogUtil.print(getClass(), "Incoming token received");
        IncomingTokenEvent event = new IncomingTokenEvent(jsonArray);
        AppearInBackend.getSfuConnection().subscribe(challenge.getNode(), event.getToken());
      }
    };
    // Pairing the event with its callback lets the acknowledged form be queued intact if the
    // socket is down.
    OutgoingWithAcknowledge frame = new OutgoingWithAcknowledge(event, acknowledge);
    emitEvent(frame);
  }

  /**
   * Answers client_ready so that the remote side, on receiving ready_to_receive_offer, creates the
   * offer.
   */
  public void readyToReceiveOffer(final IncomingClientReadyEvent clientReadyEvent) {
    OutgoingReadyToReceiveOffer readyToReceiveOffer =
            new OutgoingReadyToReceiveOffer(clientReadyEvent);
    emitEvent(readyToReceiveOffer);
  }

  @Subscribe
  public void onSendChatMessageEvent(SendMessageEvent event) {
    // Each bus subscriber logs and drops a null event instead of emitting, so a bad post never
    // reaches the socket.
    if (event == null) {
      LogUtil.error(SocketIoClient.class, "onSendChatMessageEvent passed a null event");
    } else {
      OutgoingChatMessageEvent chatMessageEvent =
              new OutgoingChatMessageEvent(event.getMessage());
      emitEvent(chatMessageEvent);
      ApplicationContext.getAnalytics().sendChatMessageSent();
    }
  }

  @Subscribe
  public void onSendChatStateEvent(ChatStateEvent event) {
    if (event == null) {
      LogUtil.error(SocketIoClient.class, "onSendChatStateEvent passed a null event");
    } else {
      OutgoingChatStateEvent chatStateEvent = new OutgoingChatStateEvent(event.getChatState());
      emitEvent(chatStateEvent);
    }
  }

  @Subscribe
  public void onLocalClientReadChatEvent(LocalClientReadChatEvent event) {
    if (event == null) {
      LogUtil.error(SocketIoClient.class, "onLocalClientReadChatEvent passed a null event");
    } else {
      OutgoingChatReadStateEvent chatReadStateEvent =
              new OutgoingChatReadStateEvent(event.getTimestamp());
      emitEvent(chatReadStateEvent);
    }
  }

  @Subscribe
  public void onSendVideoStickerEvent(StickerClickedEvent event) {
    if (event == null) {
      LogUtil.error(SocketIoClient.class, "onSendVideoStickerEvent passed a null event");
    } else {
      OutgoingVideoStickerEvent videoStickerEvent =
          new OutgoingVideoStickerEvent(event.getVideoSticker());
      emitEvent(videoStickerEvent);
    }
  }

  /**
   * Sends now only when the socket exists and is connected; otherwise the event is appended to
   * pendingEvents, to be flushed by handleOnConnect.
   */
  private void emitEvent(OutgoingEvent event) {
    if (socket != null && socket.isConnected()) {
      LogUtil.print(SocketIoClient.class, "Outgoing: " + event.getName() + " " +
                  event.getArguments());

      socket.emit(event.getName(), event.getArguments());
    } else {
      pendingEvents.add(event);
    }
  }

  /**
   * Same rule as the plain overload, but keeps the acknowledge callback attached both when sent
   * and when queued.
   */
  private void emitEvent(OutgoingWithAcknowledge event) {
    if (socket != null && socket.isConnected()) {
      LogUtil.print(SocketIoClient.class, "Outgoing: " + event.getOutgoingEvent().getName() + " " +
                    event.getOutgoingEvent().getArguments());
      socket.emit(event.getOutgoingEvent().getName(),
                  event.getOutgoingEvent().getArguments(), event.getAcknowledge());
    } else {
      pendingAcknowledgeEvents.add(event);
    }
  }

  /**
   * Called only from handleOnConnect, after identify, so flushed events follow the identify event
   * on the wire.
   */
  private void processPendingEvents() {
    if (socket != null && socket.isConnected()) {
      // The list is copied and cleared before emitting because emitEvent may add to the same list
      // if the socket drops mid-flush; iterating the original would then change it during the
      // loop, and the re-queued events stay for the next flush.
      List<OutgoingEvent> eventsToProcess = new ArrayList<OutgoingEvent>(pendingEvents);
      pendingEvents.clear();
      for (OutgoingEvent eventToProcess : eventsToProcess) {
        emitEvent(eventToProcess);
      }
      // Acknowledged events are flushed second. For example, queued join, SFU token
      // (acknowledged), then chat message go out as join, chat message, SFU token.
      List<OutgoingWithAcknowledge> eventsWithAcknowledgeToProcess =
              new ArrayList<OutgoingWithAcknowledge>(pendingAcknowledgeEvents);
      pendingAcknowledgeEvents.clear();
      for (OutgoingWithAcknowledge eventWithAcknowledgeToProcess : eventsWithAcknowledgeToProcess) {
        emitEvent(eventWithAcknowledgeToProcess);
      }
    } else {
      LogUtil.error(SocketIoClient.class, "Attempt to processPendingEvents but socket is still " +
              "null");
    }
  }

  /**
   * The payload's first element carries fresh credentials from the server, which replace the
   * stored ones.
   */
  private void handleDeviceIdentified(JSONArray argument) {
    LogUtil.print(SocketIoClient.class, "Incoming: Device has been identified");

    try {
      // The state becomes IDENTIFIED before parsing, so a malformed payload still leaves the
      // device marked identified, though the stored join is then not replayed.
      identifiedState = IDENTIFIED;

      Gson gson = new Gson();
      SocketDeviceCredentials socketDeviceCredentials =
              gson.fromJson(argument.getJSONObject(0).toString(), SocketDeviceCredentials.class);

      UserDefaults.setDeviceCredentials(socketDeviceCredentials.getDeviceCredentials());

      // Replays the join stored while unidentified; with no stored config nothing is sent.
      joinRoom(currentJoinRoomConfig);
    } catch (JSONException e) {
      LogUtil.error(SocketIoClient.class, "Problem parsing DEVICE_IDENTIFIED data");
    }
  }

  /**
   * Parses the join reply and branches: full room, knock required, or a real join that fills the
   * client store, sends metadata and sets up SFU when enabled.
   */
  private void handleRoomJoined(JSONArray argument) {
    LogUtil.print(SocketIoClient.class, "Incoming: Room joined");
    try {
      Gson gson = new Gson();
      IncomingRoomJoinedEvent roomJoinedEvent =
          gson.fromJson(argument.get(0).toString(), IncomingRoomJoinedEvent.class);

      // Full is checked first, so a reply marked both full and knock-required is reported as full.
      if (roomJoinedEvent.isFull()) {
        handleRoomFull();
      } else  if (roomJoinedEvent.isKnockRequired()) {
        handleKnockRequired();

      } else {

        // A successful reply without a Room does nothing further: no store update, no bus events,
        // no SFU setup.
        Room room = roomJoinedEvent.getRoom();
        if (room != null) {
          // The server's Room replaces the one built from the room name, so later lock state,
          // knockers and the SFU address come from the server.
          currentJoinRoomConfig.setRoom(roomJoinedEvent.getRoom());

          ApplicationContext.getAnalytics().sendRoomJoined(roomJoinedEvent);

          ClientStore.get().addClients(roomJoinedEvent.getClients());

          // Own metadata is sent once on joining; new_client sends it again for each newcomer.
          emitClientMetadata();

          UserDefaults.setSelfId(roomJoinedEvent.getSelfId());
          EventBus.postOnUiThread(new RoomJoinedEvent(room));
          // The lock state is posted right after the join so the UI starts from the server's
          // value.
          EventBus.postOnUiThread(new RoomLockedEvent(room.isLocked()));

          // Knockers already waiting when this client joins are posted one RoomKnockedEvent each,
          // the same event a live room_knocked produces.
          if (room.hasKnockers()) {
            handleKnockersOnJoin(room);
          }

          // In SFU rooms the local upstream connection is created with this client's own id from
          // the reply and the room's ICE servers.
          if (currentJoinRoomConfig.isRoomSfuEnabled()) {
            webRtcClient.addLocalSfuPeerConnection(roomJoinedEvent.getSelfId(),
                    room.getIceServerConfigs());
          }
        }
      }
    } catch (JSONException e) {
      LogUtil.error(SocketIoClient.class, "Problem parsing room_joined data. " + argument);
    }
  }

  private void handleKnockersOnJoin(Room room) {
    for (Knocker knocker : room.getKnockers()) {
      EventBus.postOnUiThread(new RoomKnockedEvent(knocker));
    }
  }

  /**
   * Answers late subscribers with the current lock state; with no room it reports unlocked.
   */
  @Produce
  public RoomLockedEvent produceRoomLockedEvent() {
    Room room = getRoom();
    return new RoomLockedEvent(room != null && room.isLocked());
  }

  /**
   * Analytics and the bus event take the room name from the stored config, which holds the room
   * being joined.
   */
  private void handleKnockRequired() {
    ApplicationContext.getAnalytics().sendRoomLocked(currentJoinRoomConfig.getRoom().getName());
    EventBus.postOnUiThread(new KnockRequiredEvent());
  }

  private void handleRoomFull() {
    ApplicationContext.getAnalytics().sendRoomFull(currentJoinRoomConfig.getRoom().getName());
    EventBus.postOnUiThread(new RoomFullEvent());
  }

  /**
   * Handles replies to setLock and lock changes made by others in the room.
   */
  private void handleRoomLocked(JSONArray argument) {
    LogUtil.print(SocketIoClient.class, "Incoming: Room locked");
    try {
      Gson gson = new Gson();
      IncomingRoomLockedEvent roomLockedEvent = gson.fromJson(argument.get(0).toString(),
          IncomingRoomLockedEvent.class);
      // An error in the reply marks the change as failed.
      boolean wasError = roomLockedEvent.getError() != null;
      Room room = getRoom();
      if (room != null) {
        if (!wasError) {
          // On error the room's locked flag is left as it was, and the event below still reports
          // that unchanged value with the error flag set, so the UI can show the real state.
          room.setLocked(roomLockedEvent.isLocked());
        }
        EventBus.postOnUiThread(new RoomLockedEvent(room.isLocked(), wasError, true));
      }
    } catch (JSONException e) {
      LogUtil.error(SocketIoClient.class, "Problem parsing room_locked data. " + argument);
    }
  }

  /**
   * The server reports a peer ready; this side creates the peer connection, then answers with
   * ready_to_receive_offer, and the remote side makes the offer.
   */
  private void handleClientReady(JSONArray argument) {
    LogUtil.print(SocketIoClient.class, "Incoming: Client Ready");
    try {
      Gson gson = new Gson();
      final IncomingClientReadyEvent clientReadyEvent =
          gson.fromJson(argument.get(0).toString(), IncomingClientReadyEvent.class);

      String clientId = clientReadyEvent.getClientId();
      List<IceServerConfig> iceServerConfigs = clientReadyEvent.getIceServerConfigs();

      // In SFU rooms the peer is reached through the SFU: a remote SFU connection is added, the
      // SFU server at the room's address is connected and the client's stream subscribed;
      // otherwise a direct peer connection is made.
      if (currentJoinRoomConfig.isRoomSfuEnabled()) {
        webRtcClient.addRemoteSfuPeerConnection(clientId, iceServerConfigs);
        AppearInBackend.getSfuConnection().connect(currentJoinRoomConfig.getRoom().getSfuServerAddress());
        AppearInBackend.getSfuConnection().subscribe(clientId);
      } else {
        webRtcClient.addPeerConnection(clientId, iceServerConfigs);
      }

      // Sent in both SFU and direct modes.
      readyToReceiveOffer(clientReadyEvent);

      ApplicationContext.getAnalytics().sendInAConversation();
    } catch (JSONException e) {
      LogUtil.error(SocketIoClient.class, "Problem parsing client_ready data. " + argument);
    }
  }

  /**
   * Adds a joining client to the store and sends own metadata so the newcomer receives it.
   */
  private void handleNewClient(JSONArray argument) {
    LogUtil.print(SocketIoClient.class, "Incoming: New Client");
    Gson gson = new Gson();
    try {
      IncomingNewClientEvent newClientEvent = gson.fromJson(argument.get(0).toString(),
                                                            IncomingNewClientEvent.class);
      Client client = newClientEvent.getClient();
      // A payload without a client returns at once, so no metadata is sent for it.
      if (client == null) {
        return;
      }
      ClientStore.get().addClient(client);
    } catch (JSONException e) {
      // A parse failure only prints a stack trace; execution continues and metadata is still
      // emitted below.
      e.printStackTrace();
    }

    emitClientMetadata();
  }

  /**
   * Nothing is sent when no logged-in user data exists.
   */
  private void emitClientMetadata() {
    UserData loggedInUserData = LoggedInUser.get().getUserData();
    if (loggedInUserData != null) {
      OutgoingClientMetadataEvent event = new OutgoingClientMetadataEvent(loggedInUserData);
      emitEvent(event);
    }
  }

  /**
   * Hands metadata from another client to the store.
   */
  private void handleClientMetadataReceived(JSONArray argument) {
    LogUtil.print(SocketIoClient.class, "Incoming: client_metadata_received");
    try {
      Gson gson = new Gson();
      IncomingClientMetadataReceivedEvent clientMetadataEvent =
          gson.fromJson(argument.get(0).toString(), IncomingClientMetadataReceivedEvent.class);
      
      ClientMetadata metadata = clientMetadataEvent.getClientMetaData();
      ClientStore.get().updateClientWithMetadata(metadata);
    } catch (JSONException e) {
      LogUtil.error(SocketIoClient.class,
                    "Problem parsing client_metadata_received data. " + argument);
    }
  }

  /**
   * Counterpart to handleClientReady on the side that creates the offer: the same peer setup, then
   * createOffer instead of a reply.
   */
  private void handleReadyToReceiveOffer(JSONArray argument) {
    LogUtil.print(SocketIoClient.class, "Incoming: ready_to_receive_offer");
    try {
      Gson gson = new Gson();
      final IncomingClientReadyEvent clientReadyEvent =
          gson.fromJson(argument.get(0).toString(), IncomingClientReadyEvent.class);

      String clientId = clientReadyEvent.getClientId();
      List<IceServerConfig> iceServerConfigs = clientReadyEvent.getIceServerConfigs();

      if (currentJoinRoomConfig.isRoomSfuEnabled()) {
        webRtcClient.addRemoteSfuPeerConnection(clientId, iceServerConfigs);
        AppearInBackend.getSfuConnection().connect(currentJoinRoomConfig.getRoom().getSfuServerAddress());
        AppearInBackend.getSfuConnection().subscribe(clientId);
      } else {
        webRtcClient.addPeerConnection(clientId, iceServerConfigs);
      }

      // The offer is created only for direct connections; in SFU rooms the subscription above
      // replaces it.
      if (!currentJoinRoomConfig.isRoomSfuEnabled()) {
        webRtcClient.createOffer(clientId);
      }

      ApplicationContext.getAnalytics().sendInAConversation();
    } catch (JSONException e) {
      LogUtil.error(SocketIoClient.class,
          "Problem parsing ready_to_receive_offer data. " + argument);
    }
  }

  /**
   * Handles both offers and answers; the type string from the payload becomes the WebRTC
   * SessionDescription type.
   */
  private void handleIncomingSdp(JSONArray argument) {
    try {
      Gson gson = new Gson();
      IncomingSdpEvent sdpEvent = gson.fromJson(argument.get(0).toString(), IncomingSdpEvent.class);

      String clientId = sdpEvent.getClientId();

      String sdpType = sdpEvent.getType();
      String sdp = sdpEvent.getSdp();
      // fromCanonicalForm maps the lower-case type text, such as offer or answer, to the enum
      // value.
      SessionDescription sessionDescription =
          new SessionDescription(SessionDescription.Type.fromCanonicalForm(sdpType), sdp);

      LogUtil.print(SocketIoClient.class, "Incoming: sdp_" + sdpType);

      webRtcClient.setRemoteDescription(clientId, sessionDescription);
    } catch (JSONException e) {
      LogUtil.error(SocketIoClient.class, "Problem parsing sdp data. " + argument);
    }
  }

  /**
   * Rebuilds a WebRTC IceCandidate from the payload's mid, line index and candidate text, and
   * routes it to that client's peer connection.
   */
  private void handleIceCandidate(JSONArray argument) {
    LogUtil.print(SocketIoClient.class, "Incoming: ice_candidate");

    try {
      Gson gson = new Gson();
      IncomingIceCandidateEvent iceCandidateEvent =
              gson.fromJson(argument.get(0).toString(), IncomingIceCandidateEvent.class);

      String clientId = iceCandidateEvent.getClientId();
      String sdpMid = iceCandidateEvent.getSdpMid();
      int sdpMLineIndex = iceCandidateEvent.getSdpMLineIndex();
      String candidate = iceCandidateEvent.getCandidate();

      IceCandidate iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex,
              candidate);
      webRtcClient.addIceCandidate(clientId, iceCandidate);
    } catch (JSONException e) {
      LogUtil.error(SocketIoClient.class, "Problem parsing ice_candidate data. " + argument);
    }
  }

  /**
   * Removes the client from the store; an empty or missing id leaves the store unchanged.
   */
  private void handleClientLeft(JSONArray argument) {
    LogUtil.print(SocketIoClient.class, "Incoming: client_left");
    try {
      Gson gson = new Gson();
      IncomingClientLeftEvent clientLeftEvent =
          gson.fromJson(argument.get(0).toString(), IncomingClientLeftEvent.class);
      
      String clientId = clientLeftEvent.getClientId();
      if (!TextUtils.isEmpty(clientId)) {
        ClientStore.get().removeClient(clientId);
      }
    } catch (JSONException e) {
      LogUtil.error(SocketIoClient.class, "Problem parsing client_left data. " + argument);
    }
  }

  /**
   * Unlike leaveRoom, this sends no leave event and keeps the stored join config and the chat log;
   * it only tears down media, empties the store and tells the UI.
   */
  private void handleClientKicked() {
    LogUtil.print(SocketIoClient.class, "Incoming: client_kicked");
    // All three steps run together on the UI thread, in this order: WebRTC leave, store cleared,
    // then the kicked event posted.
    ApplicationContext.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        webRtcClient.leaveRoom();
        ClientStore.get().removeAllClients();
        EventBus.postOnUiThread(new KickedFromRoomEvent());
      }
    });
  }

  private void handleAudioEnabled(JSONArray argument) {
    LogUtil.print(SocketIoClient.class, "Incoming: audio_enabled");
    try {
      Gson gson = new Gson();
      IncomingAudioEnabledEvent audioEnabledEvent =
          gson.fromJson(argument.get(0).toString(), IncomingAudioEnabledEvent.class);

      webRtcClient.handleAudioEnabledChange(audioEnabledEvent);
    } catch (JSONException e) {
      LogUtil.error(SocketIoClient.class, "Problem parsing audio_enabled data. " + argument);
    }
  }

  private void handleVideoEnabled(JSONArray argument) {
    LogUtil.print(SocketIoClient.class, "Incoming: video_enabled");
    try {
      Gson gson = new Gson();
      IncomingVideoEnabledEvent videoEnabledEvent =
          gson.fromJson(argument.get(0).toString(), IncomingVideoEnabledEvent.class);

      webRtcClient.handleVideoEnabledChange(videoEnabledEvent);
    } catch (JSONException e) {
      LogUtil.error(SocketIoClient.class, "Problem parsing video_enabled data. " + argument);
    }
  }

  /**
   * Only messages that pass isValid reach the chat log; invalid ones are dropped silently.
   */
  private void handleChatMessage(JSONArray argument) {
    LogUtil.print(SocketIoClient.class, "Incoming: chat_message");
    try {
      Gson gson = new Gson();
      IncomingChatMessageEvent chatMessageEvent =
              gson.fromJson(argument.get(0).toString(), IncomingChatMessageEvent.class);

      if (chatMessageEvent.isValid()) {
        chatLog.addChatMessage(chatMessageEvent);
      }
    } catch (JSONException e) {
      LogUtil.error(getClass(), "Error parsing chat_message");
    }
  }

  /**
   * Other clients' typing state is passed on to the UI as a bus event, keyed by their client id.
   */
  private void handleChatState(JSONArray argument) {
    LogUtil.print(SocketIoClient.class, "Incoming: chat_state");
    try {
      Gson gson = new Gson();
      IncomingChatStateEvent chatStateEvent =
              gson.fromJson(argument.get(0).toString(), IncomingChatStateEvent.class);

      EventBus.postOnUiThread(new RemoteChatStateEvent(chatStateEvent.getClientId(),
              chatStateEvent.getChatState()));
    } catch (JSONException e) {
      LogUtil.error(getClass(), "Error parsing chat_state");
    }
  }

  /**
   * The payload is ignored; any chat_history_cleared empties the whole local history.
   */
  private void handleChatHistoryCleared(JSONArray argument) {
    LogUtil.print(SocketIoClient.class, "Incoming: chat_history_cleared");
    chatLog.clearHistory();
  }

  /**
   * Passes on another client's read position, with its id and timestamp, to the UI.
   */
  private void handleChatReadState(JSONArray argument) {
    LogUtil.print(SocketIoClient.class, "Incoming: chat_read_state");
    try {
      Gson gson = new Gson();
      IncomingChatReadStateEvent chatReadStateEvent =
              gson.fromJson(argument.get(0).toString(), IncomingChatReadStateEvent.class);

      EventBus.postOnUiThread(new RemoteChatReadStateEvent(chatReadStateEvent.getClientId(),
              chatReadStateEvent.getTimestamp()));
    } catch (JSONException e) {
      LogUtil.error(getClass(), "Error parsing chat_read_state");
    }
  }

  /**
   * Being let in after a knock causes a fresh join with the room name and key the server supplies.
   */
  private void handleKnockAccepted(JSONArray argument) {
    LogUtil.print(SocketIoClient.class, "Incoming: knock_accepted");
    try {
      Gson gson = new Gson();
      final IncomingKnockAcceptedEvent knockAcceptedEvent =
          gson.fromJson(argument.get(0).toString(), IncomingKnockAcceptedEvent.class);
      // The drop and the rejoin run together on the UI thread, so old peer connections are gone
      // before the new join is emitted.
      ApplicationContext.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          webRtcClient.dropAllPeerConnections();
          JoinRoomConfig joinRoomConfig =
              new JoinRoomConfig(knockAcceptedEvent.getRoomName(), knockAcceptedEvent.getRoomKey());
          // Replaces the stored join config; if the device is identified the join is sent at once,
          // otherwise it waits for device_identified.
          joinRoom(joinRoomConfig);
        }
      });
    } catch (JSONException e) {
      LogUtil.error(SocketIoClient.class, "Problem parsing knock_accepted data. " + argument);
    }
  }

  /**
   * A knock reply is parsed twice: once to check for an error, and again from the same JSON into a
   * Knocker for the UI.
   */
  private void handleRoomKnocked(JSONArray argument) {
    LogUtil.print(SocketIoClient.class, "Incoming: Room knocked");
    try {
      Gson gson = new Gson();
      IncomingRoomKnockedEvent roomKnockedEvent =
          gson.fromJson(argument.get(0).toString(), IncomingRoomKnockedEvent.class);
      // A reply with an error posts nothing.
      if (roomKnockedEvent.getError() == null) {
        Knocker knocker = gson.fromJson(argument.get(0).toString(), Knocker.class);
        EventBus.postOnUiThread(new RoomKnockedEvent(knocker));
      }
    } catch (JSONException e) {
      LogUtil.error(SocketIoClient.class, "Problem parsing room_knocked data. " + argument);
    }
  }

  /**
   * Tells the UI which knocker left, by client id.
   */
  private void handleKnockerLeft(JSONArray argument) {
    LogUtil.print(SocketIoClient.class, "Incoming: Knocker left");
    try {
      Gson gson = new Gson();
      IncomingKnockerLeftEvent knockerLeftEvent =
          gson.fromJson(argument.get(0).toString(), IncomingKnockerLeftEvent.class);

      EventBus.postOnUiThread(new KnockerLeftEvent(knockerLeftEvent.getClientId()));
    } catch (JSONException e) {
      LogUtil.error(SocketIoClient.class, "Problem parsing knocker_left data. " + argument);
    }
  }

  /**
   * The parsed incoming event object itself is posted on the bus, and analytics records its
   * sticker id.
   */
  private void handleVideoSticker(JSONArray argument) {
    LogUtil.print(SocketIoClient.class, "Incoming: video_sticker");
    try {
      Gson gson = new Gson();
      IncomingVideoStickerEvent videoStickerEvent =
          gson.fromJson(argument.get(0).toString(), IncomingVideoStickerEvent.class);

      EventBus.postOnUiThread(videoStickerEvent);
      ApplicationContext.getAnalytics().sendReceivedVideoSticker(videoStickerEvent.getStickerId());
    } catch (JSONException e) {
      LogUtil.error(SocketIoClient.class, "Problem parsing video_stickerdata. " + argument);
    } catch (IllegalArgumentException e) {
      LogUtil.error(SocketIoClient.class,
          "Could not create sticker from incoming sticker event" + "video_sticker. " + argument);
    }
  }

  /**
   * The payload is ignored; the UI is only told to refresh.
   */
  private void handleFollowersUpdated(JSONArray argument) {
    LogUtil.print(SocketIoClient.class, "Incoming: followers_updated");

    EventBus.postOnUiThread(new FollowersUpdatedEvent());
  }

  /**
   * Block changes reuse the followers refresh event, so the UI reloads the same data for all three
   * server events.
   */
  private void handleBlockAdded(JSONArray unused) {
    LogUtil.print(SocketIoClient.class, "Incoming: block_added");

    EventBus.postOnUiThread(new FollowersUpdatedEvent());
  }

  private void handleBlockRemoved(JSONArray unused) {
    LogUtil.print(SocketIoClient.class, "Incoming: block_removed");

    EventBus.postOnUiThread(new FollowersUpdatedEvent());
  }

  /**
   * Unlike the other handlers, the event is built straight from the first JSONObject instead of
   * through Gson.
   */
  private void handleMemberInvite(JSONArray arguments) {
    LogUtil.print(SocketIoClient.class, "Incoming: member_invite");

    try {
      IncomingMemberInviteEvent event = new IncomingMemberInviteEvent(arguments.getJSONObject(0));
      EventBus.postOnUiThread(event);

    } catch (JSONException e) {
      LogUtil.error(getClass(), "Problem parsing member_invite data: " + arguments);
    }
  }

  /**
   * Posts the parsed event on the bus, then records the sticker id nested inside it.
   */
  private void handlePlayClientSticker(JSONArray argument) {
    LogUtil.print(SocketIoClient.class, "Incoming: play_client_sticker");

    try {
      Gson gson = new Gson();
      IncomingPlayClientStickerEvent event =
          gson.fromJson(argument.get(0).toString(), IncomingPlayClientStickerEvent.class);
      EventBus.postOnUiThread(event);

      ApplicationContext.getAnalytics().sendReceivedVideoSticker(event.getSticker().getStickerId());
    } catch (JSONException e) {
      LogUtil.error(getClass(), "Problem parsing play_client_sticker data: " + argument);
    }
  }

  /**
   * Lint's IntDef limits the annotated identifiedState field to the two constants below.
   */
  @IntDef({ IDENTIFIED, UNIDENTIFIED })
  private @interface IdentifiedState {
  }

  /**
   * IDENTIFIED is 0 and UNIDENTIFIED is 1; the field starts as UNIDENTIFIED, and joinRoom compares
   * only against UNIDENTIFIED.
   */
  @VisibleForTesting
  public static final int IDENTIFIED = 0;
  @VisibleForTesting
  public static final int UNIDENTIFIED = 1;
}
