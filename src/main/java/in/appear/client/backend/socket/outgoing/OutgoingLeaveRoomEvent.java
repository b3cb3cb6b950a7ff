/*
 * Builds the 'leave_room' socket event, whose argument array is always a new, empty array.
 */
package in.appear.client.backend.socket.outgoing;

import org.json.JSONArray;

public class OutgoingLeaveRoomEvent extends OutgoingEvent {

    @Override
    public String getName() {
        return "leave_room";
    }

    @Override
    public JSONArray getArguments() {
        return new JSONArray();
    }

}
