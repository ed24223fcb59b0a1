package com.landetix.www.landetix.net;

import android.content.Context;

import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * Only one instance exists per process. The application Context of the first getInstance call is
 * kept, never an Activity, and later ones are ignored.
 */
public class VolleySingleton {

    private static VolleySingleton instance;
    private RequestQueue requestQueue;
    private static Context context;
    private VolleySingleton(Context context) {
        this.context = context.getApplicationContext();
        requestQueue = getRequestQueue();
    }
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // The application context is used, so the queue is not tied to the caller's lifecycle.
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }
    /**
     * This is synchronized so two threads cannot each create an instance.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton(context);
        }
        return instance;
    }
    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }
}
