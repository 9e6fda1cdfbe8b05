/*
 * Collects constants and static helpers used across screens: input checks, a one-button alert
 * dialog, loading an image into an ImageView and reporting the device id. Every request goes
 * through the shared MySingleton queue.
 */
package com.torvavex.bikerider;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * The server's address, the app font and the small helpers that every screen shares.
 */
public class MyConfig {

    /** The server's base; every endpoint is this plus "name.php". */
    public static final String URL = "http://localhost:8080/";

    /** A file under assets/fonts/. */
    public static final String FONT = "DejaVuSans.ttf";

    /** The whole string must be exactly 10 digits, so untrimmed input fails. */
    public static boolean myMobileValid(String mobile) {
        // matches requires the whole string to match, so "9876543210" passes while eleven digits
        // or "+919876543210" fail.
        return mobile.matches("[0-9]{10}");
    }

    public static boolean myEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void myDialogDisplay(AlertDialog.Builder builder) {
        // A null listener means OK simply closes the dialog. The caller's builder keeps its title
        // and message, so a reused builder must set both each time.
        builder.setPositiveButton("OK", null);
        builder.create().show();
    }

    public static void myDialogDisplay(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        myDialogDisplay(builder);
    }

    public static void loadImageFromUrl(String url, final ImageView imageView) {
        ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                imageView.setImageBitmap(bitmap);
            }
        }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed load is only logged, and the ImageView keeps whatever it showed before.
                error.printStackTrace();
            }
        });
        MySingleton.myGetMySingleton(imageView.getContext()).myAddToRequest(request);
    }

    /**
     * Tells the server which device the signed-in user is on. Like VerifyMobileActivity.sendOTP,
     * the reply is not read.
     */
    public static void mysendDeviceId(Context context) {
        // ANDROID_ID may be null; getParams sends an empty string in that case.
        final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL + "userdeviceid.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                // SessionManager.getId is read when the request is sent, so the login session must
                // already exist. UserLoginActivity creates it before calling this.
                map.put("id", SessionManager.getId());
                map.put("deviceId", deviceId == null ? "" : deviceId);
                return map;
            }
        };
        MySingleton.myGetMySingleton(context).myAddToRequest(stringRequest);
    }
}
