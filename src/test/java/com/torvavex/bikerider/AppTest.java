/*
 * Base for the app tests. A static block starts one BikeRiderServer on port 8080 for the whole
 * JVM, and helpers start activities, type, click and read errors, dialogs and started intents.
 * await drives the main looper until a condition holds. post sends form-encoded requests straight
 * to MyConfig.URL, so tests can set up or check server state without the UI; newUser and signIn
 * build on it.
 */
package com.torvavex.bikerider;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.BikeRiderServer;

/** Runs the app's screens against the server stand-in on MyConfig.URL's port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static BikeRiderServer server;
    /**
     * Incremented only by newUser and never reset, so each new user within a run gets a distinct
     * mobile.
     */
    static int users;

    static {
        try {
            server = new BikeRiderServer(8080);
            server.start();
        } catch (BindException e) {
            // A stand-in started by hand (README) already serves MyConfig.URL: the screens use it,
            // and only the tests that read its SMS need their own.
        } catch (IOException e) {
            // Any other I/O failure aborts loading the class, and with it every test.
            throw new IllegalStateException(e);
        }
    }

    /** Idles the main looper until the condition holds, for 10 s at most. */
    static void await(Callable<Boolean> condition) throws Exception {
        // 500 rounds of a 20 ms sleep come to about 10 s. Idling first runs main-thread work
        // posted by background requests, and the condition is checked before sleeping, so a
        // condition that already holds returns after one idle.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    static String post(String endpoint, String... keyValues) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            // Arguments come in key/value pairs, and an odd count throws
            // ArrayIndexOutOfBoundsException. Only values are URL-encoded: ("mobile", "98 1")
            // gives "mobile=98+1".
            body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(MyConfig.URL + endpoint).openConnection();
        // Enabling output makes HttpURLConnection send a POST.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The "\A" delimiter returns the whole body as one token. An empty body throws
            // NoSuchElementException, and an HTTP error status makes getInputStream throw.
            return s.useDelimiter("\\A").next();
        }
    }

    /** A new verified user on the server: {id, mobile}; the password is "secret1". */
    static String[] newUser() throws Exception {
        // %08d zero-pads the count: for the first user, users=1 gives "9800000001", ten digits.
        String mobile = "98" + String.format("%08d", ++users);
        post("userregister.php", "name", "User " + users, "mobile", mobile, "email", "u" + mobile + "@mail.com",
                "password", "secret1");
        // Verifies with the OTP the registration just sent, so the user counts as verified.
        post("verifyotp.php", "mobile", mobile, "otp", server.lastOtp(mobile));
        String data = post("userdata.php", "mobile", mobile);
        // Keeps only the ID digits: {"ID":"42",...} becomes "42". Because .* is greedy, the last
        // "ID" wins when there are several, and a reply with no match is returned whole.
        return new String[]{data.replaceAll(".*\"ID\":\"([0-9]+)\".*", "$1"), mobile};
    }

    /** Signs a new user in as the app does after login. */
    static String[] signIn() throws Exception {
        String[] user = newUser();
        // Only the id and mobile come from the server; the other session fields are fixed.
        new SessionManager(RuntimeEnvironment.getApplication()).createLoginSession(user[0], "User", user[1], "u@mail.com", "2026-01-01 10:00:00");
        return user;
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start and resume to visible. A null intent
        // gives the default launch intent.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        // performClick returns false when the view has no click listener, which fails the test.
        assertTrue(activity.findViewById(id).performClick());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /** The message of the newest dialog, or null while none is showing. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog still returns a dismissed dialog, so isShowing decides.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        // Only dialogs that use android.R.id.message yield text; others give null.
        return message == null ? null : message.getText().toString();
    }

    static Intent nextStarted(Activity activity) {
        // Consumes the intent it returns, so a second call gets the next one or null.
        return shadowOf(activity).getNextStartedActivity();
    }
}
