/*
 * Covers the home screen's trip checks, Book Now through driver assignment, and how home follows a
 * saved booking. fillTrip completes the home form, and awaitForResult captures the BookNowActivity
 * intent started for result. That screen is then started separately, driven through its dialogs
 * with clickInDialog, and its result is passed back to MainActivity with receiveResult. Home then
 * saves the booking in SessionManager and starts RideService. Tests that create bookings close
 * them at the end by posting completed=1 to rideupdate.php.
 */
package com.torvavex.bikerider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Home screen, Book Now and the ride status that follows. */
public class BookNowTest extends AppTest {

    static void fillTrip(MainActivity main, int vehicle) {
        type(main, R.id.editTextMainFrom, "MG Road");
        type(main, R.id.editTextMainFromLatLng, "12.9716,77.5946");
        type(main, R.id.editTextMainDrop, "Indiranagar");
        // The drop coordinates have a space after the comma. The destLat check later shows this
        // form is parsed too.
        type(main, R.id.editTextMainDropLatLng, "12.9784, 77.6408");
        type(main, R.id.editTextMainCity, "Bengaluru");
        type(main, R.id.editTextMainState, "Karnataka");
        ((RadioButton) main.findViewById(vehicle)).setChecked(true);
    }

    static ShadowActivity.IntentForResult awaitForResult(final MainActivity main) throws Exception {
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Same polling pattern as awaitStarted, but for activities started for result.
        await(() -> (started[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    static String dialogText(int id) {
        // Reads from the newest dialog and throws NullPointerException if none was shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void homeChecksTheTripInOrder() throws Exception {
        signIn();
        MainActivity main = start(MainActivity.class, null);
        type(main, R.id.editTextMainFrom, "MG Road");
        type(main, R.id.editTextMainFromLatLng, "12.9716");
        click(main, R.id.buttonMainBookNow);
        // A lone number with no comma fails the pickup-coordinates format check, reported on that
        // field.
        assertEquals("Please enter pickup coordinates as lat,lng", error(main, R.id.editTextMainFromLatLng));

        fillTrip(main, R.id.radioButtonMainBike);
        ((RadioGroup) main.findViewById(R.id.radioGroupMainVehicle)).clearCheck();
        click(main, R.id.buttonMainBookNow);
        assertEquals("Please select a vehicle", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void bookNowFromHomeSavesTheDriverAndStartsTheRideService() throws Exception {
        signIn();
        MainActivity main = start(MainActivity.class, null);
        fillTrip(main, R.id.radioButtonMainBike);
        click(main, R.id.buttonMainBookNow);
        ShadowActivity.IntentForResult bookNowIntent = awaitForResult(main);
        Intent intent = bookNowIntent.intent;
        assertEquals(BookNowActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("BIKE", intent.getStringExtra("selectedVehicle"));
        // selectedVehicle carries the upper-case code, and vehicleType the display name.
        assertEquals("Bike", intent.getStringExtra("vehicleType"));
        assertEquals("12.9716", intent.getStringExtra("fromLat"));
        String fare = post("fare.php", "vehicleType", "BIKE", "distance", intent.getStringExtra("distance"));
        // The server's fare for this vehicle and distance must equal the estimate passed in the
        // intent and stored in the session.
        assertTrue(fare.contains("\"fare\":\"" + intent.getStringExtra("estimateFare") + "\""));
        assertEquals(intent.getStringExtra("estimateFare"), SessionManager.getFare());

        BookNowActivity bookNow = start(BookNowActivity.class, intent);
        MapFragment map = (MapFragment) bookNow.getFragmentManager().findFragmentById(R.id.fragmentMapView);
        // Waits until the map view's text shows the pickup to six decimals: 12.9716 becomes
        // 12.971600.
        await(() -> ((TextView) map.getView()).getText().toString().contains("12.971600, 77.594600"));
        assertEquals("Fare - \u20b9 " + intent.getStringExtra("estimateFare"), dialogText(R.id.textViewEstimateFare));
        assertEquals("MG Road", dialogText(R.id.textViewBookSource));
        assertEquals("Indiranagar", dialogText(R.id.textViewBookDrop));
        // Confirming the fare dialog sends the booking request.
        clickInDialog(R.id.relativeLayoutOk);
        await(bookNow::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(bookNow).getResultCode());
        Intent result = shadowOf(bookNow).getResultIntent();
        assertEquals("Ravi Kumar", result.getStringExtra("driverName"));
        // The ride OTP returned to home is four characters long.
        assertEquals(4, result.getStringExtra("otp").length());

        // Hands the booking result back to home, which saves it and starts tracking.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, result);
        SessionManager session = new SessionManager(main);
        assertTrue(session.getIsBooked());
        assertEquals(result.getStringExtra("bookingId"), session.getBookingId());
        // Compared with a 1e-9 tolerance, since destLat is stored as a double.
        assertEquals(12.9784, session.getRideDetails().getDouble("destLat"), 1e-9);
        assertTrue(text(main, R.id.textViewMainBooking).contains("Ravi Kumar"));
        // Pops the newest started service, which must be RideService carrying the booking's id.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RideService.class.getName(), service.getComponent().getClassName());
        assertEquals(result.getStringExtra("bookingId"), service.getStringExtra("bookingId"));
        post("rideupdate.php", "bookingId", session.getBookingId(), "completed", "1");
    }

    @Test
    public void noFreeDriverGivesNoResultAndCancelDropsTheWaitingRequest() throws Exception {
        String[] user = signIn();
        // A car booked directly beforehand; the screen's own car request then gets no driver, as
        // the toast below checks.
        String taken = post("booknow.php", "id", user[0], "fromLat", "12.97", "fromLng", "77.59", "selectedVehicle", "CAR");
        MainActivity main = start(MainActivity.class, null);
        fillTrip(main, R.id.radioButtonMainCar);
        click(main, R.id.buttonMainBookNow);
        Intent intent = awaitForResult(main).intent;
        BookNowActivity bookNow = start(BookNowActivity.class, intent);
        clickInDialog(R.id.relativeLayoutOk);
        await(() -> "No vehicle available for booking".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(bookNow.isFinishing());
        // No free driver finishes the screen without RESULT_OK, so home gets no booking.
        assertNotEquals(Activity.RESULT_OK, shadowOf(bookNow).getResultCode());

        // The same intent opens a second screen, which is cancelled while it waits.
        BookNowActivity waiting = start(BookNowActivity.class, intent);
        clickInDialog(R.id.relativeLayoutOk);
        clickInDialog(R.id.bt_cancelRide);
        assertTrue(waiting.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Cancelling dismisses the waiting dialog, finishes the screen and returns to
        // MainActivity.
        assertEquals(MainActivity.class.getName(), nextStarted(waiting).getComponent().getClassName());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // After waiting and idling, only the earlier "No vehicle" toast has been shown, so the
        // cancelled request posts no late toast.
        assertEquals(1, ShadowToast.shownToastCount());
        // \w+ takes the booking_id of the direct booking, letters, digits or underscores, so that
        // booking can be closed.
        post("rideupdate.php", "bookingId", taken.replaceAll(".*\"booking_id\":\"(\\w+)\".*", "$1"), "completed", "1");
    }

    @Test
    public void homeShowsTheSavedBookingAndFollowsTheRide() throws Exception {
        signIn();
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        session.setBookingDetails("BR7", "Ravi", "9000000001", "BIKE", "KA01", "12.9", "77.5", "p.png", "9 min", "1234");
        // A saved booking with the booked flag set makes home resume tracking on launch.
        session.setIsBooked(true);
        MainActivity main = start(MainActivity.class, null);
        // On launch, home starts RideService for the saved booking id.
        assertEquals("BR7", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("bookingId"));

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(main);
        // A CheckRide broadcast with ride "0" only updates the ETA line; ride "1" marks the ride
        // as started, both in the session and on screen.
        broadcasts.sendBroadcast(new Intent("CheckRide").putExtra("ride", "0").putExtra("eta", "3 min"));
        await(() -> text(main, R.id.textViewMainBooking).contains("ETA: 3 min"));
        broadcasts.sendBroadcast(new Intent("CheckRide").putExtra("ride", "1").putExtra("eta", "0 min"));
        await(session::getIsRide);
        assertTrue(text(main, R.id.textViewMainBooking).endsWith("Your ride has started"));
    }

    static void clickInDialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Clicks a view inside the newest dialog and fails if it has no click listener.
        assertTrue(dialog.findViewById(id).performClick());
    }
}
