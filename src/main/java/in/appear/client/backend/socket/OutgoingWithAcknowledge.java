/*
 * Pairs an outgoing event with the Socket.IO Acknowledge callback meant for it, so the two can be
 * passed around as one value. Both references are fixed at construction, and neither is checked
 * for null.
 */
package in.appear.client.backend.socket;

import com.koushikdutta.async.http.socketio.Acknowledge;

import in.appear.client.backend.socket.outgoing.OutgoingEvent;

public class OutgoingWithAcknowledge {
    private final OutgoingEvent outgoingEvent;
    private final Acknowledge acknowledge;

    public OutgoingWithAcknowledge(OutgoingEvent outgoingEvent, Acknowledge acknowledge) {
        this.outgoingEvent = outgoingEvent;
        this.acknowledge = acknowledge;
    }

    public OutgoingEvent getOutgoingEvent() {
        return outgoingEvent;
    }

    public Acknowledge getAcknowledge() {
        return acknowledge;
    }
}
