/*
 * Runs the signed-in home screen in two phases. Before a booking, checkForm reads and validates
 * pickup, drop, city, state and vehicle and computes the straight-line distance. getFare then
 * posts vehicle and distance to fare.php, stores the fare data in SessionManager and opens
 * BookNowActivity or BookLaterActivity with the trip as extras. When BookNowActivity returns a
 * booking, onActivityResult saves it in the session, shows it and starts RideService; local
 * CheckRide broadcasts then update the shown eta or mark the ride as started. The instance fields
 * carry state between these steps, so checkForm must succeed before getFare, and onActivityResult
 * reads the coordinates that checkForm last stored.
 */
package com.torvavex.bikerider;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in home: takes pickup, drop and vehicle, asks the server for the fare and starts Book
 * Now or Book Later; shows the current booking and follows its ride through RideService.
 */
public class MainActivity extends AppCompatActivity {

    EditText editTextMainFrom, editTextMainFromLatLng, editTextMainDrop, editTextMainDropLatLng, editTextMainCity, editTextMainState;
    RadioGroup radioGroupMainVehicle;
    Button buttonMainBookNow, buttonMainBookLater, buttonMainBookingHistory, buttonMainChangePassword, buttonMainLogout;
    TextView textViewMainBooking;
    SessionManager sessionManager;
    ProgressDialog progressDialog;
    /**
     * Every checkForm call overwrites the four text fields, even when it fails. selectedVehicle,
     * vehicleType and distance change only once it gets past the field checks.
     */
    String from = "", drop = "", city = "", state = "", vehicleType = "", selectedVehicle = "", distance = "";
    /**
     * Each is {lat, lng} from myParseLatLng, or null when the last checkForm found the text
     * unparsable.
     */
    double[] fromLatLng, dropLatLng;
    /** The booking shown, kept so that a new eta can be shown with it. */
    Bundle booking;
    /**
     * The reply is read as a JSON array whose first object holds code, fare, time and the price
     * parts saved in SessionManager.
     */
    String fareUrl = MyConfig.URL + "fare.php";

    /**
     * Handles local broadcasts with action CheckRide. An intent with ride 1 marks the session as
     * riding and adds a started line. Any other intent replaces the shown eta.
     */
    BroadcastReceiver rideReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before any booking is shown are dropped, since there is no
            // booking text to redraw.
            if (booking == null) {
                return;
            }
            if ("1".equals(intent.getStringExtra("ride"))) {
                sessionManager.setIsRide(true);
                textViewMainBooking.setText(myBookingText(booking) + "\nYour ride has started");
            } else {
                // This writes into the same Bundle that myShowBooking stored, so every later
                // redraw from it shows the newest eta.
                booking.putString("eta", intent.getStringExtra("eta"));
                textViewMainBooking.setText(myBookingText(booking));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        editTextMainFrom = findViewById(R.id.editTextMainFrom);
        editTextMainFromLatLng = findViewById(R.id.editTextMainFromLatLng);
        editTextMainDrop = findViewById(R.id.editTextMainDrop);
        editTextMainDropLatLng = findViewById(R.id.editTextMainDropLatLng);
        editTextMainCity = findViewById(R.id.editTextMainCity);
        editTextMainState = findViewById(R.id.editTextMainState);
        radioGroupMainVehicle = findViewById(R.id.radioGroupMainVehicle);
        buttonMainBookNow = findViewById(R.id.buttonMainBookNow);
        buttonMainBookLater = findViewById(R.id.buttonMainBookLater);
        buttonMainBookingHistory = findViewById(R.id.buttonMainBookingHistory);
        buttonMainChangePassword = findViewById(R.id.buttonMainChangePassword);
        buttonMainLogout = findViewById(R.id.buttonMainLogout);
        textViewMainBooking = findViewById(R.id.textViewMainBooking);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/" + MyConfig.FONT);
        textViewMainBooking.setTypeface(typeface);
        buttonMainBookNow.setTypeface(typeface);
        buttonMainBookLater.setTypeface(typeface);
        buttonMainBookingHistory.setTypeface(typeface);
        buttonMainChangePassword.setTypeface(typeface);
        buttonMainLogout.setTypeface(typeface);

        sessionManager = new SessionManager(this);
        // The receiver stays registered for the activity's whole life, not only while it is
        // visible, and is unregistered in onDestroy. Ride updates therefore still reach the text
        // view while another screen is on top.
        LocalBroadcastManager.getInstance(this).registerReceiver(rideReceiver, new IntentFilter("CheckRide"));
        buttonListener();

        // On a fresh start with a booking already saved, the booking is shown from the session and
        // RideService is started again for the same booking id.
        if (sessionManager.getIsBooked()) {
            myShowBooking(sessionManager.getBookingDetails());
            myStartRideService(sessionManager.getBookingId());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rideReceiver);
    }

    public void buttonListener() {
        buttonMainBookNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkForm()) {
                    getFare(BookNowActivity.class);
                }
            }
        });

        buttonMainBookLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkForm()) {
                    getFare(BookLaterActivity.class);
                }
            }
        });

        buttonMainBookingHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, BookingHistoryActivity.class));
            }
        });

        buttonMainChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, UserResetPasswordProfileActivity.class));
            }
        });

        buttonMainLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RideService is stopped before logoutUser, so it does not keep following a
                // booking of the signed-out user.
                stopService(new Intent(MainActivity.this, RideService.class));
                sessionManager.logoutUser();
            }
        });
    }

    /** "lat,lng" as two numbers, or null when it does not parse. */
    public static double[] myParseLatLng(String text) {
        // "12.97, 77.59" gives {12.97, 77.59}. "12.97" gives a single part and so null. "1,2,"
        // gives {1.0, 2.0}, because split drops trailing empty strings.
        String[] parts = text.split(",");
        if (parts.length != 2) {
            return null;
        }
        // The trims allow spaces around either number. Text such as "a,b" throws
        // NumberFormatException and yields null.
        try {
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Sets the error on the first empty or unparsable field and stops there. */
    public boolean checkForm() {
        from = editTextMainFrom.getText().toString().trim();
        drop = editTextMainDrop.getText().toString().trim();
        city = editTextMainCity.getText().toString().trim();
        state = editTextMainState.getText().toString().trim();
        fromLatLng = myParseLatLng(editTextMainFromLatLng.getText().toString());
        dropLatLng = myParseLatLng(editTextMainDropLatLng.getText().toString());

        // Only one field is flagged per click, checked in screen order. With both pickup and drop
        // empty, only pickup gets the error.
        EditText failed = null;
        String error = null;
        if (from.isEmpty()) {
            failed = editTextMainFrom;
            error = "Please enter pickup address";
        } else if (fromLatLng == null) {
            failed = editTextMainFromLatLng;
            error = "Please enter pickup coordinates as lat,lng";
        } else if (drop.isEmpty()) {
            failed = editTextMainDrop;
            error = "Please enter drop address";
        } else if (dropLatLng == null) {
            failed = editTextMainDropLatLng;
            error = "Please enter drop coordinates as lat,lng";
        } else if (city.isEmpty()) {
            failed = editTextMainCity;
            error = "Please enter city";
        } else if (state.isEmpty()) {
            failed = editTextMainState;
            error = "Please enter state";
        }
        if (failed != null) {
            failed.setError(error);
            failed.requestFocus();
            return false;
        }

        // When no button is checked the id is -1, which falls to the default case and stops with a
        // toast.
        int checked = radioGroupMainVehicle.getCheckedRadioButtonId();
        switch (checked) {
            case R.id.radioButtonMainBike:
                selectedVehicle = "BIKE";
                break;
            case R.id.radioButtonMainBicycle:
                selectedVehicle = "BICYCLE";
                break;
            case R.id.radioButtonMainCar:
                selectedVehicle = "CAR";
                break;
            case R.id.radioButtonMainERickshaw:
                selectedVehicle = "ERICKSHAW";
                break;
            default:
                Toast.makeText(this, "Please select a vehicle", Toast.LENGTH_SHORT).show();
                return false;
        }
        // vehicleType is the visible label of the checked button and is passed on as an extra.
        // selectedVehicle is the code that fare.php receives.
        vehicleType = ((RadioButton) findViewById(checked)).getText().toString();

        float[] meters = new float[1];
        // distanceBetween gives the straight-line distance over the earth's surface in meters, not
        // a road distance.
        Location.distanceBetween(fromLatLng[0], fromLatLng[1], dropLatLng[0], dropLatLng[1], meters);
        // Meters become kilometers with two decimals. Locale.US keeps a dot as the separator in
        // every device locale, so 4215.7 m gives "4.22".
        distance = String.format(Locale.US, "%.2f", meters[0] / 1000);
        return true;
    }

    /**
     * next decides where a successful fare leads. Callers run checkForm first, because the
     * listener and the request parameters read the fields it filled.
     */
    public void getFare(final Class<?> next) {
        // The dialog cannot be cancelled and blocks further clicks until one of the two listeners
        // dismisses it.
        progressDialog = ProgressDialog.show(this, null, "processing...", false, false);
        StringRequest request = new StringRequest(Request.Method.POST, fareUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    // The reply must be a JSON array with an object first. An empty array, a
                    // missing key or non-JSON text raises JSONException and shows the failure
                    // dialog.
                    JSONObject object = new JSONArray(response).getJSONObject(0);
                    if (object.getString("code").equalsIgnoreCase("success")) {
                        String fare = object.getString("fare");
                        String time = object.getString("time");
                        sessionManager.setTravelData(distance, time);
                        sessionManager.setPriceFare(fare, object.getString("perKmPrice"), object.getString("basePrice"),
                                object.getString("waitingPrice"), object.getString("minimumKm"));

                        Intent intent = new Intent(MainActivity.this, next);
                        intent.putExtra("from", from);
                        intent.putExtra("drop", drop);
                        intent.putExtra("fromLat", String.valueOf(fromLatLng[0]));
                        intent.putExtra("fromLng", String.valueOf(fromLatLng[1]));
                        intent.putExtra("dropLat", String.valueOf(dropLatLng[0]));
                        intent.putExtra("dropLng", String.valueOf(dropLatLng[1]));
                        intent.putExtra("vehicleType", vehicleType);
                        intent.putExtra("selectedVehicle", selectedVehicle);
                        intent.putExtra("estimateTime", time);
                        intent.putExtra("estimateFare", fare);
                        intent.putExtra("distance", distance);
                        intent.putExtra("city", city);
                        intent.putExtra("state", state);
                        // Only Book Now is started for a result, with request code 1, so only it
                        // leads back to onActivityResult. Book Later runs on its own.
                        if (next == BookNowActivity.class) {
                            startActivityForResult(intent, 1);
                        } else {
                            startActivity(intent);
                        }
                    } else {
                        MyConfig.myDialogDisplay(MainActivity.this, "Failed!", "Sorry, something went wrong. Please try again.");
                    }
                } catch (JSONException e) {
                    MyConfig.myDialogDisplay(MainActivity.this, "Failed!", "Sorry, something went wrong. Please try again.");
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                MyConfig.myDialogDisplay(MainActivity.this, "Failed!", "Sorry, something went wrong. Please try again.");
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("vehicleType", selectedVehicle);
                params.put("distance", distance);
                return params;
            }
        };
        // A 30 second timeout with no retries: a timeout goes straight to the error listener
        // instead of resending the POST.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.myGetMySingleton(this).myAddToRequest(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the Book Now request from getFare. Any other result, such as the user backing
        // out, leaves the session untouched.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Bundle b = data.getExtras();
            sessionManager.setBookingDetails(b.getString("bookingId"), b.getString("driverName"), b.getString("mobile"),
                    b.getString("vehicleType"), b.getString("vehicleNumber"), b.getString("driverLat"),
                    b.getString("driverLng"), b.getString("photo"), b.getString("eta"), b.getString("otp"));
            sessionManager.setIsBooked(true);
            // The ride's end points come from the coordinates the last checkForm stored, which
            // belong to the fare that started this Book Now.
            sessionManager.setRideDetails(fromLatLng[0], fromLatLng[1], dropLatLng[0], dropLatLng[1]);
            myShowBooking(b);
            myStartRideService(b.getString("bookingId"));
        }
    }

    /**
     * Keys missing from the Bundle print as null. With bookingId 42 and eta 5 min, the first line
     * reads Booking 42 and the last reads ETA: 5 min.
     */
    public String myBookingText(Bundle b) {
        return "Booking " + b.getString("bookingId") + "\nDriver: " + b.getString("driverName") + " (" + b.getString("mobile") + ")"
                + "\nVehicle: " + b.getString("vehicleType") + " " + b.getString("vehicleNumber")
                + "\nOTP: " + b.getString("otp") + "\nETA: " + b.getString("eta");
    }

    public void myShowBooking(Bundle b) {
        booking = b;
        textViewMainBooking.setText(myBookingText(b));
    }

    /**
     * Calling startService on a service that is already running does not create a second one; the
     * new intent with this bookingId is delivered to the running service.
     */
    public void myStartRideService(String bookingId) {
        Intent intent = new Intent(this, RideService.class);
        intent.putExtra("bookingId", bookingId);
        startService(intent);
    }
}
