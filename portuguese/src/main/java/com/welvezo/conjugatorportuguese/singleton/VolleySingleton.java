/*
 * Holds one process-wide Volley request queue: the instance is built eagerly, the queue lazily on
 * the first call from the application context, and every later call returns that same queue.
 */
package com.welvezo.conjugatorportuguese.singleton;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.welvezo.conjugatorportuguese.MyApplication;

public class VolleySingleton {
    private static VolleySingleton ourInstance = new VolleySingleton();
    private RequestQueue mRequestQueue;

    public static VolleySingleton getInstance() {
        return ourInstance;
    }

    private VolleySingleton() {
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(MyApplication.getAppContext());
        }
        return mRequestQueue;
    }
}
