package ru.caltaria.stosps.Core;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley queue, made on the application context at first use.
 */
public class VolleySingleton {
    private static VolleySingleton mInstance;
    private final RequestQueue requestQueue;

    private VolleySingleton() {
        requestQueue = Volley.newRequestQueue(AppController.getAppContext());
    }

    public static synchronized VolleySingleton getInstance() {
        if (mInstance == null) {
            mInstance = new VolleySingleton();
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
