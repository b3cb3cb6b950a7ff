/*
 * Builds the 'join_room' socket event from a JoinRoomConfig, sending the room name, the room key
 * and the client's video and audio flags. The flags go into a nested "config" object that sits
 * beside the room fields in the single object of the argument array. All values are read from the
 * config each time getArguments runs.
 */
package in.appear.client.backend.socket.outgoing;

import in.appear.client.model.JoinRoomConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {
 * <p/>
 * eventName: 'join_room',
 * eventData: [
 * {
 * roomName: 'my-super-room',
 * roomKey: 'optional-room-secret-for-protected-rooms',
 * config: {
 * isVideoEnabled: boolean,
 * isAudioEnabled: boolean
 * }
 * }
 * ]
 * }
 */

public class OutgoingJoinRoomEvent extends OutgoingEvent {

    private final JoinRoomConfig joinRoomConfig;

    public OutgoingJoinRoomEvent(JoinRoomConfig joinRoomConfig) {
        if (joinRoomConfig == null) {
            throw new IllegalArgumentException("JoinRoomConfig can not be null");
        }

        this.joinRoomConfig = joinRoomConfig;
    }

    @Override
    public String getName() {
        return "join_room";
    }

    @Override
    public JSONArray getArguments() {
        JSONArray joinRoomEvent = new JSONArray();
        try {
            // Built first because it is nested as "config" inside the room object below.
            JSONObject configValues = new JSONObject()
                    .put("isVideoEnabled", joinRoomConfig.getClientConfig().isVideoEnabled())
                    .put("isAudioEnabled", joinRoomConfig.getClientConfig().isAudioEnabled());

            JSONObject roomValues = new JSONObject()
                    .put("roomName", joinRoomConfig.getRoom().getName())
                    .put("roomKey", joinRoomConfig.getRoom().getKey())
                    .put("config", configValues);

            joinRoomEvent.put(roomValues);
        } catch (JSONException je) {
            // Any JSONException is logged and an empty array is returned.
            handleJsonException(je);
        }
        return joinRoomEvent;
    }

}
