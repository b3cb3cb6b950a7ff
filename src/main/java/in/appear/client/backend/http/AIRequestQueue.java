/*
 * Holds one Volley RequestQueue, built from the application context when the class loads, so every
 * caller shares the same queue.
 */
package in.appear.client.backend.http;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import in.appear.client.util.ApplicationContext;

public class AIRequestQueue {

    private static final RequestQueue requestQueue;

    static {
        requestQueue = Volley.newRequestQueue(ApplicationContext.get());
    }

    private AIRequestQueue() {}

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }

}
