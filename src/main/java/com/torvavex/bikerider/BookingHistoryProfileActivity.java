/*
 * Displays one past booking without editing. onCreate decodes the JSON in the details extra into a
 * BookingHistory and writes its fields into eight text views. The action bar's up button closes
 * the screen.
 */
package com.torvavex.bikerider;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.gson.Gson;

/**
 * Shows one booking of the history, handed over by BookingHistoryActivity as Gson JSON in the
 * "details" extra.
 */
public class BookingHistoryProfileActivity extends AppCompatActivity {

    TextView textViewProfileBookingNumber, textViewProfileDateTime, textViewProfileVehicle, textViewProfileDriver,
            textViewProfileFrom, textViewProfileDrop, textViewProfileGoods, textViewProfileDistanceAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_history_profile);

        // The activity's theme must provide an action bar, because the calls below use it with no
        // null check.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        SpannableString s = new SpannableString("Booking Details");
        // The span runs from index 0 to the title's length, so the whole title is drawn in
        // MyConfig.FONT.
        s.setSpan(new TypefaceSpan(this, MyConfig.FONT), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(s);

        textViewProfileBookingNumber = findViewById(R.id.textViewProfileBookingNumber);
        textViewProfileDateTime = findViewById(R.id.textViewProfileDateTime);
        textViewProfileVehicle = findViewById(R.id.textViewProfileVehicle);
        textViewProfileDriver = findViewById(R.id.textViewProfileDriver);
        textViewProfileFrom = findViewById(R.id.textViewProfileFrom);
        textViewProfileDrop = findViewById(R.id.textViewProfileDrop);
        textViewProfileGoods = findViewById(R.id.textViewProfileGoods);
        textViewProfileDistanceAmount = findViewById(R.id.textViewProfileDistanceAmount);

        // The details extra must be present and hold BookingHistory JSON. Gson returns null for a
        // null string, and the setText calls below would then throw. Fields absent from the JSON
        // stay null and show as the word null.
        BookingHistory history = new Gson().fromJson(getIntent().getStringExtra("details"), BookingHistory.class);

        textViewProfileBookingNumber.setText("Booking No: " + history.getBookingNumber());
        textViewProfileDateTime.setText(history.getBookingDate() + ", " + history.getBookingTime());
        textViewProfileVehicle.setText(history.getVehicle() + " " + history.getVehicleNo());
        textViewProfileDriver.setText("Driver: " + history.getDriverName() + " (" + history.getDriverMobile() + ")");
        textViewProfileFrom.setText("From: " + history.getFrom());
        textViewProfileDrop.setText("Drop: " + history.getDrop());
        textViewProfileGoods.setText("Goods: " + history.getGoods() + " x " + history.getQuantity());
        // With distance 4.20 and amount 85, this shows 4.20 km, then the rupeesSymbol string, a
        // space and 85.
        textViewProfileDistanceAmount.setText(history.getDistance() + " km, "
                + getResources().getString(R.string.rupeesSymbol) + " " + history.getAmount());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow, enabled in onCreate, finishes this screen so the previous one shows again.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
