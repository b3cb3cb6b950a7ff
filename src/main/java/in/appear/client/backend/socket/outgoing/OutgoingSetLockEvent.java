/*
 * Builds the 'set_lock' socket event, sending the lock flag given at construction as "locked" in
 * the single object of the argument array.
 */
package in.appear.client.backend.socket.outgoing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {
 * <p/>
 * eventName: 'set_lock',
 * eventData: [
 * {
 * locked: boolean
 * }
 * ]
 * }
 */
public class OutgoingSetLockEvent extends OutgoingEvent {

    private final boolean isLocked;

    public OutgoingSetLockEvent(boolean isLocked) {
        this.isLocked = isLocked;
    }

    @Override
    public String getName() {
        return "set_lock";
    }

    @Override
    public JSONArray getArguments() {
        JSONArray setLockEvent = new JSONArray();
        try {
            setLockEvent.put(new JSONObject()
                            .put("locked", isLocked)
            );
        } catch (JSONException je) {
            // On a JSONException the error is logged and the empty array is returned.
            handleJsonException(je);
        }
        return setLockEvent;
    }

}
