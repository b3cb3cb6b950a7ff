/*
 * Volley JSON request created through a Builder, whose listeners start as no-ops and are only
 * replaced by non-null arguments. Every request adds the platform header, and it adds an
 * Authorization header built from the device credentials when they were set. When the response is
 * parsed, a 2xx reply with an empty body becomes a successful null result instead of going to JSON
 * parsing. Any other reply is handled by JsonObjectRequest.
 */
package in.appear.client.backend.http;

import android.support.annotation.NonNull;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import in.appear.client.model.deviceCredentials.DeviceCredentials;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import in.appear.client.util.Constants;

public class AIJsonObjectRequest extends JsonObjectRequest {

    public static class Builder {
        private final int method;
        private final String url;
        private JSONObject body = null;
        private DeviceCredentials deviceCredentials = null;
        /**
         * Volley always gets a listener to call, even when the caller supplies none.
         */
        private Response.Listener<JSONObject> successListener = getNoopSuccessListener();
        private Response.ErrorListener errorListener = getNoopErrorListener();

        public Builder(int method, String url) {
            // The null check fails at construction, before the request ever reaches the queue.
            if (url == null)
                throw new NullPointerException("url cannot be null");

            this.method = method;
            this.url = url;
        }

        public Builder setDeviceCredentials(DeviceCredentials deviceCredentials) {
            this.deviceCredentials = deviceCredentials;
            return this;
        }

        public Builder setSuccessListener(Response.Listener<JSONObject> successListener) {
            // A null argument is ignored, so the no-op default stays in place.
            if (successListener != null)
                this.successListener = successListener;

            return this;
        }

        public Builder setErrorListener(Response.ErrorListener errorListener) {
            if (errorListener != null)
                this.errorListener = errorListener;

            return this;
        }

        public Builder setBody(JSONObject body) {
            this.body = body;
            return this;
        }

        public AIJsonObjectRequest build() {
            return new AIJsonObjectRequest(this);
        }
    }

    private static final String AUTHORIZATION_HEADER = "Authorization";
    private final DeviceCredentials deviceCredentials;

    public AIJsonObjectRequest(Builder builder) {
        super(builder.method, builder.url, builder.body, builder.successListener, builder.errorListener);
        this.deviceCredentials = builder.deviceCredentials;
    }

    @NonNull
    private static Response.Listener<JSONObject> getNoopSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        };
    }

    @NonNull
    private static Response.ErrorListener getNoopErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The headers are copied into a new map because the map returned by super may be
        // unmodifiable.
        Map<String, String> headers = new HashMap<String, String>();
        headers.putAll(super.getHeaders());
        headers.put(Constants.PLATFORM_HEADER, Constants.PLATFORM_VALUE);
        // Without credentials no Authorization header is sent.
        if (deviceCredentials != null)
            headers.put(AUTHORIZATION_HEADER, deviceCredentials.getAuthorizationHeaderString());

        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // Integer division groups the status codes: 204 / 100 = 2 with no data takes the
        // null-success path, while a 200 with a body or a 404 goes to super for normal JSON
        // parsing.
        int statusCode = response.statusCode;

        // A 2xx response without a body counts as a successful null result
        return statusCode / 100 == 2 && (response.data == null || response.data.length == 0) ?
                Response.success(null, HttpHeaderParser.parseCacheHeaders(response)) :
                super.parseNetworkResponse(response);
    }

}
