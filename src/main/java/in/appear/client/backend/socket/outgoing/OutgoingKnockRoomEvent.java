/*
 * Builds the 'knock_room' socket event for a room name, optionally with a base64 snapshot. The
 * constructor registers the instance on the event bus, and knockerSnapshot keeps the latest
 * KnockSnapshotEvent payload. getArguments adds that payload as "imageUrl" if one has arrived by
 * the time it is called.
 */
package in.appear.client.backend.socket.outgoing;

import com.squareup.otto.Subscribe;

import in.appear.client.eventbus.EventBus;
import in.appear.client.eventbus.events.KnockSnapshotEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {
 * <p/>
 * eventName: 'knock_room',
 * eventData: [
 * {
 * liveVideo: boolean,
 * roomName: "room-name",
 * imageUrl: "<base64 encoded snapshot>"
 * }
 * ]
 * }
 */
public class OutgoingKnockRoomEvent extends OutgoingEvent {

    private final String roomName;

    /**
     * Null until a snapshot event arrives; each later event replaces it.
     */
    private String base64EncodedSnapshot;

    public OutgoingKnockRoomEvent(String roomName) {
        if (roomName == null) {
            throw new IllegalArgumentException("Roomname can not be null");
        }

        this.roomName = roomName;

        // Registration comes only after the name check, so a rejected name leaves nothing
        // registered on the bus.
        EventBus.get().register(this);
    }

    @Override
    public String getName() {
        return "knock_room";
    }

    @Override
    public JSONArray getArguments() {
        JSONArray knockRoomEvent = new JSONArray();
        try {
            JSONObject knockRoomValues =  new JSONObject()
                    .put("liveVideo", true)
                    .put("roomName", roomName);

            if (base64EncodedSnapshot != null) {
                knockRoomValues.put("imageUrl", base64EncodedSnapshot);
            }

            knockRoomEvent.put(knockRoomValues);
        } catch (JSONException ex) {
            handleJsonException(ex);
        }
        return knockRoomEvent;
    }

    @Subscribe
    public void knockerSnapshot(KnockSnapshotEvent snapshot) {
        // A null event clears the snapshot, so the next argument array has no "imageUrl".
        if (snapshot == null) {
            base64EncodedSnapshot = null;
        } else {
            base64EncodedSnapshot = snapshot.getBase64EncodedSnapshot();
        }
    }

}
