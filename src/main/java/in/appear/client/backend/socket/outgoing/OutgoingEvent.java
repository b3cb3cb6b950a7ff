package in.appear.client.backend.socket.outgoing;

import in.appear.client.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base for messages sent over the socket: an event name plus an argument array.
 */
public abstract class OutgoingEvent {

    /**
     * Return the Socket event name
     */
    public abstract String getName();

    /**
     * Return the event arguments
     */
    public abstract JSONArray getArguments();

    /**
     * Common error logging in case of JSONException
     */
    protected void handleJsonException(JSONException je) {
        // A null exception is ignored.
        if (je != null) {
            LogUtil.print(getClass(), "Error parsing message " + je.toString());
        }
    }

}
