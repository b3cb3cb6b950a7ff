/*
 * String-response counterpart of AIJsonObjectRequest. It has the same Builder defaults, where
 * listeners are no-ops unless a non-null one is given, and it sends the same headers: the platform
 * value always and Authorization only when credentials exist. It has no body setter, and its
 * response parsing is inherited unchanged from StringRequest.
 */
package in.appear.client.backend.http;

import android.support.annotation.NonNull;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import in.appear.client.model.deviceCredentials.DeviceCredentials;

import java.util.HashMap;
import java.util.Map;
import in.appear.client.util.Constants;

public class AIStringRequest extends StringRequest {

    public static class Builder {
        private final int method;
        private final String url;
        private DeviceCredentials builderDeviceCredentials = null;
        /**
         * The no-op defaults mean the superclass always receives non-null listeners.
         */
        private Response.Listener<String> builderSuccessListener = getNoopSuccessListener();
        private Response.ErrorListener builderErrorListener = getNoopErrorListener();

        public Builder(int method, String url) {
            // The url is checked eagerly, so a missing url is reported at construction, not when
            // the request is queued.
            if (url == null)
                throw new NullPointerException("url cannot be null");

            this.method = method;
            this.url = url;
        }

        public Builder setDeviceCredentials(DeviceCredentials deviceCredentials) {
            builderDeviceCredentials = deviceCredentials;
            return this;
        }

        public Builder setSuccessListener(Response.Listener<String> successListener) {
            // A null listener leaves the default in place instead of clearing it.
            if (successListener != null)
                builderSuccessListener = successListener;

            return this;
        }

        public Builder setErrorListener(Response.ErrorListener errorListener) {
            if (errorListener != null)
                builderErrorListener = errorListener;

            return this;
        }

        public AIStringRequest build() {
            return new AIStringRequest(this);
        }
    }

    private static final String AUTHORIZATION_HEADER = "Authorization";
    private final DeviceCredentials deviceCredentials;

    /**
     * The constructor is private, so build() is the only way to create a request.
     */
    private AIStringRequest(Builder builder) {
        super(builder.method, builder.url, builder.builderSuccessListener, builder.builderErrorListener);
        this.deviceCredentials = builder.builderDeviceCredentials;
    }

    @NonNull
    private static Response.Listener<String> getNoopSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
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
        // The result of super is copied into a new map before anything is added, because that map
        // may not accept writes.
        Map<String, String> headers = new HashMap<String, String>();
        headers.putAll(super.getHeaders());
        headers.put(Constants.PLATFORM_HEADER, Constants.PLATFORM_VALUE);
        // Credentials are optional, and a request without them carries only the platform header.
        if (deviceCredentials != null)
            headers.put(AUTHORIZATION_HEADER, deviceCredentials.getAuthorizationHeaderString());

        return headers;
    }

}
