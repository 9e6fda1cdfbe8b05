/*
 * Builds one Volley RequestQueue on first use and hands that same queue to every later caller, so
 * all of the app's requests share its worker threads and cache.
 */
package com.torvavex.bikerider;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one Volley RequestQueue, made from the application context.
 */
public class MySingleton {

    private static MySingleton mySingleton;
    private RequestQueue requestQueue;

    private MySingleton(Context context) {
        // Using the application context keeps the queue from holding on to the activity that first
        // asked for it.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized MySingleton myGetMySingleton(Context context) {
        if (mySingleton == null) {
            mySingleton = new MySingleton(context);
        }
        return mySingleton;
    }

    public <T> void myAddToRequest(Request<T> request) {
        requestQueue.add(request);
    }
}
