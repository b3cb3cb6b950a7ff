/*
 * Sends two POST calls to Constants.API_HOST, one for device credentials and one for a random room
 * name. Each builds an AIJsonObjectRequest with no body and no credentials and places it on the
 * shared AIRequestQueue. Results come back asynchronously through the given listeners. A null
 * listener falls back to the Builder's no-op.
 */
package in.appear.client.backend.http;

import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONObject;
import in.appear.client.util.Constants;

public class ApiClient {

    private static final String DEVICE_CREDENTIALS_ENDPOINT = "/devices";
    private static final String RANDOM_ROOM_NAME_ENDPOINT = "/random-room-name";

    public ApiClient() {}

    public void getDeviceCredentials(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
        final String deviceCredentialsUrl = Constants.API_HOST + DEVICE_CREDENTIALS_ENDPOINT;
        // No credentials are attached, so this request carries no Authorization header.
        AIJsonObjectRequest.Builder builder = new AIJsonObjectRequest.Builder(Request.Method.POST, deviceCredentialsUrl)
                .setSuccessListener(successListener)
                .setErrorListener(errorListener);

        dispatch(builder.build());
    }

    public void getRandomRoomName(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
        final String randomRoomNameUrl = Constants.API_HOST + RANDOM_ROOM_NAME_ENDPOINT;
        AIJsonObjectRequest.Builder builder = new AIJsonObjectRequest.Builder(Request.Method.POST, randomRoomNameUrl)
                .setSuccessListener(successListener)
                .setErrorListener(errorListener);

        dispatch(builder.build());
    }

    /**
     * The call returns as soon as the request is queued, and Volley later calls the request's
     * listeners.
     */
    private static void dispatch(Request request) {
        AIRequestQueue.getRequestQueue().add(request);
    }

}
