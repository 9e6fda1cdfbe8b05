/*
 * Covers Book Later, the booking history list and its detail screen, the empty history, and
 * RideService polling. Bookings are made either through the screens or by posting to booklater.php
 * and booknow.php, with their state then set through rideupdate.php. History rows are read by
 * building each row with the list adapter's getView. RideService runs under a ServiceController,
 * and a LocalBroadcastManager receiver collects its CheckRide broadcasts.
 */
package com.torvavex.bikerider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Service;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Book Later, the booking history with its detail screen, and the ride-status service. */
public class HistoryTest extends AppTest {

    static String rowText(View row, int id) {
        // Throws NullPointerException if the row lacks that view.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static BookingHistoryActivity openHistory() throws Exception {
        BookingHistoryActivity history = start(BookingHistoryActivity.class, null);
        // Loading shows a dialog; the wait ends once it is no longer showing, so reads see the
        // loaded list.
        await(() -> !history.isFinishing() && !ShadowDialog.getLatestDialog().isShowing());
        return history;
    }

    @Test
    public void bookLaterChecksTheFormInOrderAndSendsThePickedDateAndTime() throws Exception {
        signIn();
        MainActivity main = start(MainActivity.class, null);
        BookNowTest.fillTrip(main, R.id.radioButtonMainBike);
        click(main, R.id.buttonMainBookLater);
        // Book Later uses a plain startActivity, not one for result, so AccountTest.awaitStarted
        // catches it.
        Intent intent = AccountTest.awaitStarted(main);
        BookLaterActivity later = start(BookLaterActivity.class, intent);
        // Dismisses the dialog the screen shows on opening.
        BookNowTest.clickInDialog(R.id.relativeLayoutOk);

        type(later, R.id.editTextBookLaterGoodsType, "Books");
        click(later, R.id.buttonBookLaterBook);
        // The date is checked first, before time and contact, even with goods filled.
        assertEquals("Please enter date", error(later, R.id.editTextBookLaterDate));

        click(later, R.id.editTextBookLaterDate);
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at 0, so 0 is January and the field shows month 01.
        datePicker.updateDate(2027, 0, 15);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the main-thread work posted after the positive click runs before the next tap.
        shadowOf(Looper.getMainLooper()).idle();
        click(later, R.id.editTextBookLaterTime);
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(14, 30);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("15/01/2027", text(later, R.id.editTextBookLaterDate));
        click(later, R.id.buttonBookLaterBook);
        // With date and time set, the receiver contact is the next field required.
        assertEquals("Please enter receiver contact", error(later, R.id.editTextBLReceiverContact));

        // Contacts are not trimmed, so a trailing space makes the number invalid.
        type(later, R.id.editTextBLReceiverContact, "9123456789 ");
        click(later, R.id.buttonBookLaterBook);
        assertEquals("Invalid mobile number", error(later, R.id.editTextBLReceiverContact));
        type(later, R.id.editTextBLReceiverContact, "9123456789");
        ((RadioButton) later.findViewById(R.id.radioButtonReceiverBookLater)).setChecked(true);
        click(later, R.id.buttonBookLaterBook);
        await(later::isFinishing);
        assertEquals("Successfully booked your vehicle", ShadowToast.getTextOfLatestToast());

        BookingHistoryActivity history = openHistory();
        ListView list = history.findViewById(R.id.listViewBookingHistory);
        View row = list.getAdapter().getView(0, null, list);
        // The picked 14:30 is shown in 12-hour form as 2:30 PM.
        assertEquals("15 Jan 2027, 2:30 PM", rowText(row, R.id.textViewHistoryDataTime));
        assertTrue(rowText(row, R.id.textViewHistoryVehicleBookingNo).startsWith("Bike . BR"));
        assertEquals("Booked", rowText(row, R.id.textViewCancelORAmount));
        String sent = post("bookinghistory.php", "userId", SessionManager.getId());
        // Only the prefix up to the minutes is checked, since the seconds are not fixed here.
        assertTrue(sent.contains("\"pickup_time\":\"2027-01-15 14:30:"));
        assertTrue(sent.contains("\"received_by\":\"Receiver\""));
    }

    @Test
    public void historyShowsEachStateAndOpensTheTappedBooking() throws Exception {
        String[] user = signIn();
        // Each row holds a vehicle code and three key/value pairs for rideupdate.php: completed
        // with an amount shows the fare, ride started but not completed shows Running..., and
        // booking_status 0 shows Cancelled.
        String[][] states = {
                {"ERICKSHAW", "ride", "1", "completed", "1", "amount", "95"},
                {"CAR", "ride", "1", "completed", "0", "amount", "60"},
                {"BICYCLE", "booking_status", "0", "ride", "1", "amount", "30"}};
        for (String[] state : states) {
            String booked = post("booklater.php", "id", user[0], "dateTime", "2027-02-01 09:05:00",
                    "selectedVehicle", state[0], "goodsType", "Chairs", "quantity", "4");
            String bookingId = booked.replaceAll(".*\"booking_id\":\"(\\w+)\".*", "$1");
            post("rideupdate.php", "bookingId", bookingId, state[1], state[2], state[3], state[4], state[5], state[6]);
        }
        BookingHistoryActivity history = openHistory();
        ListView list = history.findViewById(R.id.listViewBookingHistory);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            shown.add(rowText(row, R.id.textViewCancelORAmount) + " " + rowText(row, R.id.textViewHistoryVehicleBookingNo).split(" ")[0]);
        }
        // Rows appear newest first, the reverse of the posting order. The first word of the
        // vehicle line is the display name, so ERICKSHAW shows as e-Rickshaw.
        assertEquals("[Cancelled Bicycle, Running... Car, \u20b9 95 e-Rickshaw]", shown.toString());

        // Position 2 is the oldest booking, the completed e-rickshaw with amount 95.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        Intent details = shadowOf(history).getNextStartedActivity();
        BookingHistoryProfileActivity profile = start(BookingHistoryProfileActivity.class, details);
        assertEquals("Goods: Chairs x 4", text(profile, R.id.textViewProfileGoods));
        assertTrue(text(profile, R.id.textViewProfileDistanceAmount).endsWith("\u20b9 95"));
    }

    @Test
    public void emptyHistorySaysSoAndALeftLoadDropsItsDialog() throws Exception {
        signIn();
        // Destroying the screen while it is still loading must dismiss the loading dialog.
        Robolectric.buildActivity(BookingHistoryActivity.class).create().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        BookingHistoryActivity history = openHistory();
        View root = history.findViewById(R.id.activity_booking_history);
        // With no bookings, the message is added as the root's second child.
        await(() -> ((ViewGroup) root).getChildCount() == 2);
        TextView message = (TextView) ((ViewGroup) root).getChildAt(1);
        assertEquals("You have not booked any vehicle", message.getText().toString());
    }

    @Test
    public void rideServicePollsEveryFiveSecondsUntilDestroyed() throws Exception {
        String[] user = signIn();
        String booked = post("booknow.php", "id", user[0], "fromLat", "12.93", "fromLng", "77.62", "selectedVehicle", "BIKE");
        String bookingId = booked.replaceAll(".*\"booking_id\":\"(\\w+)\".*", "$1");
        // Setting ride=1 makes the service's poll report a started ride.
        post("rideupdate.php", "bookingId", bookingId, "ride", "1");
        final List<String> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getStringExtra("ride") + " " + intent.getStringExtra("eta"));
            }
        }, new IntentFilter("CheckRide"));

        // startCommand passes flags 0 and start id 1, with the booking id in the intent.
        ServiceController<RideService> service = Robolectric.buildService(RideService.class,
                new Intent().putExtra("bookingId", bookingId)).create().startCommand(0, 1);
        // Advancing the looper clock by 5 s fires the first scheduled poll; await then waits for
        // the server's reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> received.size() == 1);
        // The broadcast carries ride "1" and the eta from the booknow.php reply.
        assertEquals("1 " + booked.replaceAll(".*\"eta\":\"([^\"]+)\".*", "$1"), received.get(0));

        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // After destroy, another 10 s of clock brings no new broadcast, so polling has stopped.
        assertEquals(1, received.size());
        post("rideupdate.php", "bookingId", bookingId, "completed", "1");

        // A sticky service restarted after its process was killed gets no intent.
        ServiceController<RideService> restarted = Robolectric.buildService(RideService.class).create();
        // With a null intent the service still returns START_STICKY instead of failing.
        assertEquals(Service.START_STICKY, restarted.get().onStartCommand(null, Service.START_FLAG_RETRY, 1));
        restarted.destroy();
    }
}
