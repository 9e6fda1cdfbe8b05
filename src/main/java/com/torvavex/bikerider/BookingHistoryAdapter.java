/*
 * Turns each BookingHistory entry into one row of the history list. A row shows the reformatted
 * date and time, a vehicle label with the booking number, the pickup and drop addresses, a status
 * or fare label, and the driver photo. The adapter reads the list it was given by reference, so
 * its count and rows follow whatever the owning activity puts there before notifying it.
 */
package com.torvavex.bikerider;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BookingHistoryAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Kept by reference, not copied, so getCount and getView always reflect the caller's current
     * list.
     */
    private List<BookingHistory> bookingHistoryList;

    public BookingHistoryAdapter(Activity activity, List<BookingHistory> bookingHistoryList) {

        this.activity = activity;
        this.bookingHistoryList = bookingHistoryList;

    }

    @Override
    public int getCount() {
        return bookingHistoryList.size();
    }

    @Override
    public Object getItem(int position) {
        return bookingHistoryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id; the data supplies no stable ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TextView textViewHistoryDataTime, textViewHistoryVehicleBookingNo, textViewHistoryFrom, textViewHistoryDrop, textViewCancelORAmount;
        ImageView imageViewHistoryPhoto;

        // The inflater is fetched on the first row and reused for every later row.
        if (inflater == null) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // Recycled rows are reused as they are. The view lookups below still run on every call
        // because no holder is kept.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.booking_history_layout, null);
        }

        textViewHistoryDataTime = convertView.findViewById(R.id.textViewHistoryDataTime);
        textViewHistoryVehicleBookingNo = convertView.findViewById(R.id.textViewHistoryVehicleBookingNo);
        textViewHistoryFrom = convertView.findViewById(R.id.textViewHistoryFrom);
        textViewHistoryDrop = convertView.findViewById(R.id.textViewHistoryDrop);
        textViewCancelORAmount = convertView.findViewById(R.id.textViewCancelORAmount);
        imageViewHistoryPhoto = convertView.findViewById(R.id.imageViewHistoryPhoto);

        BookingHistory history = bookingHistoryList.get(position);

        // Any exception while binding skips the rest of this row's binding, such as a date or time
        // that fails to parse or a null field. The row is still returned.
        try {

            // Converts yyyy-MM-dd into day, short month name and year in US English. Text that
            // does not match the pattern throws ParseException.
            SimpleDateFormat oldDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String date = history.getBookingDate();
            Date oldDate = oldDateFormat.parse(date);
            SimpleDateFormat newDateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
            date = newDateFormat.format(oldDate);

            // Converts 24-hour H:mm:ss into 12-hour time with AM or PM. For example, 14:05:00
            // becomes 2:05 PM and 9:30:00 becomes 9:30 AM.
            SimpleDateFormat oldTimeFormat = new SimpleDateFormat("H:mm:ss", Locale.US);
            String time = history.getBookingTime();
            Date oldTime = oldTimeFormat.parse(time);
            SimpleDateFormat newTimeFormat = new SimpleDateFormat("h:mm a", Locale.US);
            time = newTimeFormat.format(oldTime);

            textViewHistoryDataTime.setText(date + ", " + time);

            String vehicle = "";

            // Maps the server's vehicle code to a display name. An unknown code leaves vehicle
            // empty, so the label starts with " . " followed by the booking number. A null code
            // throws inside the switch and is caught below.
            switch (history.getVehicle()) {
                case "BIKE": {
                    vehicle = "Bike";
                    break;
                }
                case "BICYCLE" : {
                    vehicle = "Bicycle";
                    break;
                }
                case "CAR" : {
                    vehicle = "Car";
                    break;
                }
                case "ERICKSHAW" : {
                    vehicle = "e-Rickshaw";
                    break;
                }
            }

            textViewHistoryVehicleBookingNo.setText(vehicle + " . " + history.getBookingNumber());
            textViewHistoryFrom.setText(history.getFrom());
            textViewHistoryDrop.setText(history.getDrop());

            // The checks run in order, so a cancelled booking shows Cancelled whatever its ride
            // flags say. With status "1", ride "1" and completed "1", none of the first three
            // branches match, and the amount is shown in the history colour.
            if (history.getBookingStatus().equalsIgnoreCase("0")) {

                textViewCancelORAmount.setText("Cancelled");
                textViewCancelORAmount.setTextColor(ContextCompat.getColor(activity, R.color.textDefaultColor));

            } else if (history.getRide().equalsIgnoreCase("0")) {

                textViewCancelORAmount.setText("Booked");
                textViewCancelORAmount.setTextColor(ContextCompat.getColor(activity, R.color.textDefaultColor));

            } else if (history.getRide().equalsIgnoreCase("1") && history.getCompleted().equalsIgnoreCase("0")) {

                textViewCancelORAmount.setText("Running...");
                textViewCancelORAmount.setTextColor(ContextCompat.getColor(activity, R.color.textDefaultColor));

            } else {

                textViewCancelORAmount.setText(convertView.getResources().getString(R.string.rupeesSymbol) + " " + history.getAmount());
                textViewCancelORAmount.setTextColor(ContextCompat.getColor(activity, R.color.historyTextColor));

            }

            // The app's shared helper loads the driver photo from its URL into this row's image
            // view.
            MyConfig.loadImageFromUrl(history.getDriverPhoto(), imageViewHistoryPhoto);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;

    }
}
