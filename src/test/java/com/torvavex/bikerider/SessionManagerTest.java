/*
 * Checks that booking, ride and fare values written through one SessionManager are read back
 * through another, and that the clear calls reset them to empty strings. Also checks that logout
 * drops the login and booked flag, makes the static id null and starts the register-login screen.
 */
package com.torvavex.bikerider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SessionManagerTest extends AppTest {

    @Test
    public void bookingAndRideDetailsSurviveANewInstanceAndClearToEmpty() {
        Application app = RuntimeEnvironment.getApplication();
        // Each write uses its own throwaway instance, so the reads below pass only if the values
        // outlive the instance that stored them.
        new SessionManager(app).setBookingDetails("BR1", "Ravi", "9000000001", "BIKE", "KA01", "12.9", "77.5",
                "p.png", "5 min", "1234");
        new SessionManager(app).setRideDetails(12.5, 77.25, 13.0, 78.0);

        SessionManager session = new SessionManager(app);
        Bundle booking = session.getBookingDetails();
        assertEquals("BR1", booking.getString("bookingId"));
        assertEquals("1234", booking.getString("otp"));
        assertEquals(12.5, session.getRideDetails().getDouble("origionLat"), 0);
        assertEquals(78.0, session.getRideDetails().getDouble("destLng"), 0);

        session.clearBookingDetails();
        session.clearRideDetails();
        // The fare is set just before it is cleared, so the empty static fare read below shows
        // that clearPriceFare reset it, not that it was never set.
        session.setPriceFare("40", "6", "20", "1", "2");
        session.clearPriceFare();
        // Cleared fields read back as empty strings, not null, unlike the static id after logout.
        assertEquals("", session.getBookingId());
        assertEquals("", session.getBookingDetails().getString("driverName"));
        assertEquals("", SessionManager.getFare());
    }

    @Test
    public void logoutClearsTheSessionAndOpensRegisterLogin() {
        Application app = RuntimeEnvironment.getApplication();
        SessionManager session = new SessionManager(app);
        session.createLoginSession("7", "Asha", "9876543210", "a@b.com", "2026-01-01 10:00:00");
        // Booked is set true first, so the false read after logout shows that logoutUser resets
        // it.
        session.setIsBooked(true);

        session.logoutUser();

        assertFalse(session.isLoggedIn());
        assertFalse(session.getIsBooked());
        assertNull(SessionManager.getId());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(RegisterLoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
