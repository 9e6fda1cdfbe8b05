/*
 * Polls a server on a fixed five-second schedule with the current booking id and passes each
 * successful ride status to the rest of the app as a local broadcast. onCreate starts a runnable
 * that reposts itself on the handler. onStartCommand sets bookingId, which each tick checks and
 * each request sends. A success reply becomes a "CheckRide" intent carrying ride and eta extras.
 * onDestroy removes the pending callback so the loop stops.
 */
package com.torvavex.bikerider;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RideService extends Service {

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, which
     * is the main thread, so every tick and its reposting run there.
     */
    private Handler handler = new Handler();

    /**
     * An empty id means no booking is set, and getDataFromUrl sends nothing until onStartCommand
     * supplies one.
     */
    String bookingId="";

    String url = MyConfig.URL + "ridecheck.php";

    Runnable runnable = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Polls the ride status every 5 seconds
        runnable = new Runnable() {
            public void run() {
                try {
                    // Any exception from a tick is swallowed here, so one failed check cannot
                    // break the schedule.
                    getDataFromUrl();
                } catch (Exception e) {
                } finally {
                    // The runnable reposts itself through the field, so the delay is measured from
                    // the end of each tick, not from a fixed clock.
                    handler.postDelayed(runnable, 5000);
                }
            }
        };

        // The first tick runs at once. onCreate comes before onStartCommand, so bookingId is still
        // "" and this tick sends nothing.
        runnable.run();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each start command replaces the booking being polled, and the next tick uses the new id.
        // A sticky restart after the process was killed brings no intent and keeps the id.
        if (intent != null) {
            bookingId = intent.getExtras().getString("bookingId");
        }

        // After the process is killed, the service is restarted with a null intent, and the check
        // above keeps the old id.
        return Service.START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service can only be started.
        return null;
    }

    public void getDataFromUrl(){
        try {
            if (!bookingId.equalsIgnoreCase("")) {
                // The request runs asynchronously and its listeners fire later. Each tick queues a
                // new request whether or not the previous one has answered.
                StringRequest req = new StringRequest(StringRequest.Method.POST,url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.e("OsanRideService",response);
                                try {
                                    JSONArray ja = new JSONArray(response);
                                    // Only the first object of the returned array is read, and a
                                    // missing "code", "ride" or "eta" throws JSONException, which
                                    // the catch below handles.
                                    JSONObject job = ja.getJSONObject(0);
                                    if (job.getString("code").equalsIgnoreCase("success")) {
                                        String ride= job.getString("ride");
                                        String eta= job.getString("eta");
                                        Intent intent= new Intent("CheckRide");
                                        intent.putExtra("ride",ride);
                                        intent.putExtra("eta",eta);
                                        // Receivers registered for the "CheckRide" action in this
                                        // process get the update. Replies with any code other than
                                        // success send nothing.
                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                error.printStackTrace();
                            }
                        })
                {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String,String> map= new HashMap<>();
                        // Volley calls this when it builds the request body, so it reads bookingId
                        // at send time, not at the moment the request was created.
                        map.put("bookingId",bookingId);
                        return map;
                    }
                };

                MySingleton.myGetMySingleton(this).myAddToRequest(req);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("onDestroy","onDestroy");
        // Removing the queued runnable ends the polling. Without it, the handler would keep
        // reposting after the service is gone.
        handler.removeCallbacks(runnable);
    }
}
