/*
 * Fetches the signed-in user's past bookings from the server and shows them as a list. onCreate
 * binds an adapter to bookingHistoryList and then calls getBookingHistory. Its response listener
 * refills that same list in place and notifies the adapter. A status of success fills the list and
 * makes rows tappable to open their details. empty_list puts a centred message on the screen, and
 * any other status, a parse failure or a network error shows an error dialog. onDestroy cancels
 * the pending request and closes the progress dialog.
 */
package com.torvavex.bikerider;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingHistoryActivity extends AppCompatActivity {

    private RelativeLayout activity_booking_history;
    private ListView listViewBookingHistory;
    /**
     * The adapter holds this same list object, so it must be changed in place with clear and add,
     * not replaced. A replaced list would never reach the list view.
     */
    private List<BookingHistory> bookingHistoryList = new ArrayList<>();
    private BookingHistoryAdapter adapter;
    Typeface typeface;

    private ProgressDialog progressDialog;
    private StringRequest request;

    /**
     * Endpoint for the history POST, built from the shared base URL.
     */
    String url = MyConfig.URL + "bookinghistory.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_history);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Wraps the title in a span that uses the app font. The span covers the whole string, from
        // index 0 to its length.
        SpannableString s = new SpannableString("Booking History");
        s.setSpan(new TypefaceSpan(this, MyConfig.FONT), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(s);

        activity_booking_history = findViewById(R.id.activity_booking_history);
        listViewBookingHistory = findViewById(R.id.listViewBookingHistory);
        // The same font file, loaded as a Typeface for the empty-list message that is built in
        // code.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/"+MyConfig.FONT);

        // The adapter starts with an empty list; rows appear only after the response listener
        // fills it.
        adapter = new BookingHistoryAdapter(BookingHistoryActivity.this, bookingHistoryList);
        listViewBookingHistory.setAdapter(adapter);

        getBookingHistory();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home : {
                finish();
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        // request and progressDialog are both assigned in getBookingHistory, which onCreate calls,
        // so neither is null by the time the screen is destroyed.
        super.onDestroy();
        // A new screen, after rotation too, loads the history again in onCreate.
        request.cancel();
        // Volley runs no listeners for a cancelled request, and dismissing here keeps the progress
        // dialog from outliving the activity's window.
        progressDialog.dismiss();
    }

    /**
     * Shows a progress dialog and posts the session user's id. The final false makes the dialog
     * non-cancelable, so it stays until a listener or onDestroy dismisses it.
     */
    public void getBookingHistory() {

        progressDialog = ProgressDialog.show(this, null, "processing...", false, false);

        request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.e("bookingHistory", response);
                progressDialog.dismiss();

                try {

                    // Element 0 is a status object, not a booking, so bookings start at index 1.
                    // An array of length 4 therefore gives three rows, taken from indices 1, 2 and
                    // 3.
                    JSONArray array = new JSONArray(response);
                    JSONObject object = array.getJSONObject(0);
                    String status = object.getString("code");

                    if (status.equalsIgnoreCase("success")) {

                        // Cleared first so a repeated fetch replaces the rows instead of appending
                        // to them.
                        bookingHistoryList.clear();

                        for (int i = 1; i < array.length(); i++) {

                            JSONObject arrayObject = array.getJSONObject(i);
                            BookingHistory bookingHistory = new BookingHistory();

                            // Every field is read with getString, which throws when a key is
                            // missing. The whole response then falls to the catch and its error
                            // dialog.
                            bookingHistory.setId(arrayObject.getString("id"));
                            bookingHistory.setBookingNumber(arrayObject.getString("booking_id"));
                            bookingHistory.setBookingDate(arrayObject.getString("booking_date"));
                            bookingHistory.setBookingTime(arrayObject.getString("booking_time"));
                            bookingHistory.setDriverName(arrayObject.getString("driver_name"));
                            bookingHistory.setDriverPhoto(arrayObject.getString("driver_photo"));
                            bookingHistory.setVehicle(arrayObject.getString("vehicle"));
                            bookingHistory.setVehicleNo(arrayObject.getString("vehicle_no"));
                            bookingHistory.setGoods(arrayObject.getString("goods"));
                            bookingHistory.setQuantity(arrayObject.getString("quantity"));
                            bookingHistory.setSenderContact(arrayObject.getString("sender_contact"));
                            bookingHistory.setReceiverContact(arrayObject.getString("receiver_contact"));
                            bookingHistory.setFrom(arrayObject.getString("from"));
                            bookingHistory.setDrop(arrayObject.getString("drop"));
                            bookingHistory.setFromLat(arrayObject.getString("from_lat"));
                            bookingHistory.setFromLng(arrayObject.getString("from_lng"));
                            bookingHistory.setDropLat(arrayObject.getString("drop_lat"));
                            bookingHistory.setDropLng(arrayObject.getString("drop_lng"));
                            bookingHistory.setPickupTime(arrayObject.getString("pickup_time"));
                            bookingHistory.setDropTime(arrayObject.getString("drop_time"));
                            bookingHistory.setDistance(arrayObject.getString("distance"));
                            bookingHistory.setAmount(arrayObject.getString("amount"));
                            bookingHistory.setOtp(arrayObject.getString("otp"));
                            bookingHistory.setBookingStatus(arrayObject.getString("booking_status"));
                            bookingHistory.setRide(arrayObject.getString("ride"));
                            bookingHistory.setCompleted(arrayObject.getString("completed"));
                            bookingHistory.setRating(arrayObject.getString("rating"));
                            bookingHistory.setDriverMobile(arrayObject.getString("driver_mobile"));
                            bookingHistory.setDriverLat(arrayObject.getString("driver_lat"));
                            bookingHistory.setDriverLng(arrayObject.getString("driver_lng"));

                            bookingHistoryList.add(bookingHistory);

                        }

                        // Tells the list view that the shared list changed, so it redraws from the
                        // new rows.
                        adapter.notifyDataSetChanged();

                        // Set only on success, so rows become tappable only after a successful
                        // load. position indexes bookingHistoryList directly because the adapter
                        // serves the same list in the same order.
                        listViewBookingHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                BookingHistory ent = bookingHistoryList.get(position);
                                Intent bookingDetails = new Intent(getApplicationContext(), BookingHistoryProfileActivity.class);
                                // The whole entry travels as one Gson JSON string under details,
                                // so BookingHistory's field names define the format of that extra.
                                bookingDetails.putExtra("details", new Gson().toJson(ent));
                                startActivity(bookingDetails);

                            }
                        });

                    } else if (status.equalsIgnoreCase("empty_list")) {

                        // The message view is built in code, centred in the root layout over the
                        // empty list, and drawn in the asset font loaded in onCreate.
                        TextView textView = new TextView(BookingHistoryActivity.this);
                        textView.setText("You have not booked any vehicle");
                        textView.setTextColor(ContextCompat.getColor(BookingHistoryActivity.this, R.color.textDefaultColor));
                        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        textView.setLayoutParams(relativeParams);
                        textView.setTypeface(typeface);
                        activity_booking_history.addView(textView);

                    } else {
                        // Any other status empties the list and detaches the adapter, so no stale
                        // rows stay visible behind the error dialog.
                        bookingHistoryList.clear();
                        listViewBookingHistory.setAdapter(null);
                        MyConfig.myDialogDisplay(BookingHistoryActivity.this, "Error!", "Sorry, Something went wrong. Please try after sometimes.");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    MyConfig.myDialogDisplay(BookingHistoryActivity.this, "Error!", "Sorry, Something went wrong. Please try after sometimes.");
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A network failure or timeout closes the progress dialog and reports the failure.
                // The list keeps whatever it held before.
                progressDialog.dismiss();
                MyConfig.myDialogDisplay(BookingHistoryActivity.this, "Failed!", "Sorry, Something went wrong. Please try again");
                error.printStackTrace();

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                params.put("userId", SessionManager.getId());

                return params;
            }
        };

        // 50000 ms is a 50-second timeout. With 0 retries, a timeout reaches the error listener
        // after a single attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.myGetMySingleton(BookingHistoryActivity.this).myAddToRequest(request);

    }
}
