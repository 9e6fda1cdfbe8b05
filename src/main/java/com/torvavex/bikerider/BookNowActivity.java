/*
 * Shows a confirmation dialog for a trip whose pickup, drop, vehicle and estimate arrive as intent
 * extras, centres a map on the pickup point, and posts the booking to the server once the user
 * confirms. onCreate copies the extras into string fields. onMapReady reads those fields to place
 * the camera, and the request's getParams reads them to build the form body. Confirming swaps the
 * confirmation dialog for a non-cancelable waiting dialog while a single POST is in flight. A
 * success response goes back to the caller through setResult with the driver's details, and every
 * other outcome except a network error finishes the activity without setting a result.
 */
package com.torvavex.bikerider;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookNowActivity extends AppCompatActivity implements OnMapReadyCallback {

    Typeface typeface;

    GoogleMap googleMap;

    /**
     * Booking form values sent in getParams. goodsType, quantity, receiverContact, sederContact
     * and receivedBy are not assigned anywhere in this file, so they are posted as empty strings.
     * The rest are overwritten from the intent extras in onCreate.
     */
    String goodsType = "";
    String quantity = "";
    String receiverContact = "";
    String sederContact = "";
    String vehicleType = "";
    String selectedVehicle = "";
    String estimateFare = "";
    String estimateTime = "";
    String receivedBy = "";
    String from = "";
    String drop = "";
    String fromLat = "";
    String fromLng = "";
    String dropLat = "";
    String dropLng = "";
    String distance = "";
    String city = "";
    String state = "";

    /**
     * Endpoint for the booking POST, built from the shared base URL when the activity object is
     * constructed.
     */
    String url = MyConfig.URL + "booknow.php";

    /**
     * dialog is the waiting dialog and request is the booking in flight. Both are set in
     * sendBookingData and read by its callbacks and by the cancel button.
     */
    AlertDialog dialog;
    StringRequest request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Applies the slide animation pair to the transition that opens this screen.
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_now);

        // onMapReady later parses fromLat and fromLng, so those extras must hold decimal numbers.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.fragmentMapView);
        mapFragment.getMapAsync(BookNowActivity.this);

        // getExtras returns null when the starting intent has no extras, so this screen must be
        // started with them. A missing key leaves null in the matching field.
        Bundle data = getIntent().getExtras();

        from = data.getString("from");
        drop = data.getString("drop");
        fromLat = data.getString("fromLat");
        fromLng = data.getString("fromLng");
        dropLat = data.getString("dropLat");
        dropLng = data.getString("dropLng");
        vehicleType = data.getString("vehicleType");
        selectedVehicle = data.getString("selectedVehicle");
        estimateTime = data.getString("estimateTime");
        estimateFare = data.getString("estimateFare");
        distance = data.getString("distance");
        city = data.getString("city");
        state = data.getString("state");

        // The confirmation dialog opens at once, and nothing is sent to the server until the user
        // confirms it.
        showBookingDialog();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the slide animation pair to the closing transition after back navigation
        // finishes the activity.
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Fills the confirmation layout with the fare, estimated time and both addresses, then shows
     * it as a non-cancelable dialog so only its two buttons can close it. Back dismisses it and
     * ends the activity. OK dismisses it and starts sendBookingData. For an estimateFare of "120",
     * the fare line reads "Fare - ", then the rupee symbol string resource, a space and 120.
     */
    public void showBookingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(BookNowActivity.this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_booking_layout, null);

        TextView textViewEstimateFare = dialogView.findViewById(R.id.textViewEstimateFare);
        TextView textViewEstimateTimeArrival = dialogView.findViewById(R.id.textViewEstimateTimeArrival);
        TextView textViewBookSource = dialogView.findViewById(R.id.textViewBookSource);
        TextView textViewBookDrop = dialogView.findViewById(R.id.textViewBookDrop);
        RelativeLayout relativeLayoutBack = dialogView.findViewById(R.id.relativeLayoutBack);
        RelativeLayout relativeLayoutOk = dialogView.findViewById(R.id.relativeLayoutOk);

        textViewEstimateFare.setText("Fare - " + getResources().getString(R.string.rupeesSymbol) + " " + estimateFare);
        textViewEstimateTimeArrival.setText(estimateTime);
        textViewBookSource.setText(from);
        textViewBookDrop.setText(drop);

        builder.setView(dialogView);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();

        relativeLayoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                finish();
            }
        });

        relativeLayoutOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                sendBookingData();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action-bar home item closes the screen the same way the dialog's back button
            // does, without setting a result.
            case android.R.id.home : {
                finish();
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows the waiting dialog and enqueues the booking POST on the app's shared request queue.
     * The response listener, the error listener and the cancel button each dismiss the waiting
     * dialog. Only the success branch sets RESULT_OK.
     */
    public void sendBookingData() {

        AlertDialog.Builder builder = new AlertDialog.Builder(BookNowActivity.this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.booking_waiting_layout, null);

        Button bt_cancelRide = dialogView.findViewById(R.id.bt_cancelRide);

        bt_cancelRide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A click can only arrive after this method has returned, so request is already
                // assigned. Cancelling stops Volley from delivering the reply to the listeners
                // below, so a late answer can no longer finish the activity with a result.
                request.cancel();
                dialog.dismiss();
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // setFlags replaces any flags already on the intent. NO_HISTORY keeps the started
                // MainActivity out of the back stack once the user navigates away from it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                finish();
                startActivity(intent);

            }
        });

        builder.setView(dialogView);
        dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();

        request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.e("osanbooking", response);

                dialog.dismiss();

                try {

                    // An empty body is handled like a refusal: a toast is shown and the activity
                    // finishes without a result.
                    if (!response.isEmpty()) {

                        // The reply is a JSON array whose first object holds the status code and,
                        // on success, the assigned driver and trip details.
                        JSONArray array = new JSONArray(response);
                        JSONObject sub = array.getJSONObject(0);

                        // If any key read below is missing, getString throws JSONException.
                        // Control then lands in the catch, which ends the screen as if no vehicle
                        // were free.
                        if(sub.getString("code").equals("success")) {
                            String bookingId = sub.getString("booking_id");
                            String driverName = sub.getString("driver_name");
                            String mobile = sub.getString("mobile");
                            String v_type = sub.getString("vehicle_type");
                            String v_number = sub.getString("vehicle_no");
                            String driver_lat = sub.getString("driver_lat");
                            String driver_lng = sub.getString("driver_lng");
                            String photo = sub.getString("photo");
                            String eta = sub.getString("eta");
                            String otp = sub.getString("otp");

                            // The result intent has no target. It reaches the starter only if this
                            // screen was started for a result, and the starter reads these
                            // camelCase extra keys.
                            Intent intent = new Intent();
                            intent.putExtra("bookingId", bookingId);
                            intent.putExtra("driverName", driverName);
                            intent.putExtra("mobile", mobile);
                            intent.putExtra("vehicleType", v_type);
                            intent.putExtra("vehicleNumber", v_number);
                            intent.putExtra("driverLat", driver_lat);
                            intent.putExtra("driverLng", driver_lng);
                            intent.putExtra("photo", photo);
                            intent.putExtra("eta", eta);
                            intent.putExtra("otp", otp);
                            setResult(RESULT_OK, intent);
                            finish();
                        }else{
                            Toast.makeText(BookNowActivity.this, "No vehicle available for booking", Toast.LENGTH_LONG).show();
                            finish();
                        }

                    }else{
                        Toast.makeText(BookNowActivity.this, "No vehicle available for booking", Toast.LENGTH_LONG).show();
                        finish();
                    }

                } catch (JSONException e) {
                    // Malformed JSON or a missing field shows the same message as a refusal, then
                    // finishes without a result.
                    Toast.makeText(BookNowActivity.this, "No vehicle available for booking", Toast.LENGTH_LONG).show();
                    finish();
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // On a network error or timeout, the waiting dialog closes but the activity stays
                // open with no dialog showing. The user leaves by back or the home item, and the
                // booking is not sent again.
                error.printStackTrace();
                dialog.dismiss();
                Toast.makeText(BookNowActivity.this, "Try again", Toast.LENGTH_SHORT).show();

            }
        }) {
            // Volley calls this while building the form body, so the fields are read at send time,
            // not when the request object is created. Each value is also written to the error log
            // under its own tag.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                params.put("id", SessionManager.getId());
                Log.e("bookid", SessionManager.getId());
                params.put("userName", SessionManager.getName());
                Log.e("bookuserName", SessionManager.getName());
                params.put("from", from);
                Log.e("bookingFrom", from);
                params.put("drop", drop);
                Log.e("bookingdrop", drop);
                params.put("fromLat", fromLat);
                Log.e("bookingfromLat", fromLat);
                params.put("fromLng", fromLng);
                Log.e("bookingLng", fromLng);
                params.put("dropLat", dropLat);
                Log.e("bookingdropLat", dropLat);
                params.put("dropLng", dropLng);
                Log.e("booking", dropLng);
                params.put("goodsType", goodsType);
                Log.e("bookinggoodsType", goodsType);
                params.put("quantity", quantity);
                Log.e("bookingquantity", quantity);
                params.put("sederContact", sederContact);
                Log.e("bookingsederContact", sederContact);
                params.put("receiverContact", receiverContact);
                Log.e("bookingreceiverCOntact", receiverContact);
                params.put("receivedBy", receivedBy);
                Log.e("bookingreceivedBy", receivedBy);
                params.put("selectedVehicle", selectedVehicle);
                Log.e("bookingselectedVehicle", selectedVehicle);
                params.put("estimateFare", estimateFare);
                Log.e("bookingestimateFare", estimateFare);
                params.put("distance", distance);
                Log.e("bookingDistance", distance);
                params.put("city", city);
                Log.e("bookingcity", city);
                params.put("state", state);
                Log.e("bookingstate", state);

                return params;
            }
        };

        // 5 * 60000 is 300000 ms, a five-minute timeout. The retry count of 0 means a timeout goes
        // straight to the error listener with no second POST.
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.myGetMySingleton(BookNowActivity.this).myAddToRequest(request);

    }


    /**
     * Hides the map's built-in controls and animates to zoom level 15 on the pickup point.
     * parseDouble throws NumberFormatException on text that is not a number, and
     * NullPointerException if the extra was absent.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        this.googleMap.getUiSettings().setZoomControlsEnabled(false);
        this.googleMap.getUiSettings().setCompassEnabled(false);
        LatLng location = new LatLng(Double.parseDouble(fromLat), Double.parseDouble(fromLng));

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(location, 15.0f);
        this.googleMap.animateCamera(cameraUpdate);

    }

}
