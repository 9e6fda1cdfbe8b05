/*
 * Launches the splash screen with the launcher's intent and checks where it leads: register-login
 * when signed out, main when signed in with a stored version code of 1, and register-login with
 * the session cleared once that stored code is 0.
 */
package com.torvavex.bikerider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

    private Intent launchAndWait() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        // Advancing the main looper two seconds runs work the splash posted with a delay up to
        // that long, before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return nextStarted(splash);
    }

    @Test
    public void signedOutLandsOnRegisterLogin() {
        assertEquals(RegisterLoginActivity.class.getName(), launchAndWait().getComponent().getClassName());
    }

    @Test
    public void signedInLandsOnMainAndVersionChangeClearsSession() {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the stored version code is in place before the launch.
        app.getSharedPreferences("version", 0).edit().putInt("versioncode", 1).commit();
        SessionManager session = new SessionManager(app);
        session.createLoginSession("7", "Asha", "9876543210", "a@b.com", "2026-01-01 10:00:00");
        assertEquals(MainActivity.class.getName(), launchAndWait().getComponent().getClassName());

        app.getSharedPreferences("version", 0).edit().putInt("versioncode", 0).commit();
        assertEquals(RegisterLoginActivity.class.getName(), launchAndWait().getComponent().getClassName());
        // The session made before the second launch now reports logged out, so the clearing
        // reaches an existing instance.
        assertFalse(session.isLoggedIn());
    }
}
