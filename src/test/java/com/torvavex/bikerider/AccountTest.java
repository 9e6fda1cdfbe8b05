/*
 * Drives the account screens through Robolectric: registration, OTP verification, login, forgot
 * and reset password, and the in-profile password change. Each test types into fields and clicks
 * buttons, then checks toasts, dialogs, field errors and started intents, and confirms the
 * server's state with direct posts. Multi-screen flows are joined by hand: an intent captured with
 * awaitStarted starts the next screen, and receiveResult hands a result back so the caller can
 * continue. Most tests make fresh users with newUser so their mobiles don't collide on the shared
 * server. Failed local checks are shown to stop before any request dialog appears.
 */
package com.torvavex.bikerider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-up, OTP check, login and the password screens against the server stand-in. */
public class AccountTest extends AppTest {

    /** Waits for the next activity that the screen starts. */
    static Intent awaitStarted(final Activity activity) throws Exception {
        // The lambda can only assign into a captured final array, so the one-element array carries
        // the polled intent out. nextStarted takes intents off the shadow's queue, so each call
        // consumes one started activity.
        final Intent[] started = new Intent[1];
        await(() -> (started[0] = nextStarted(activity)) != null);
        return started[0];
    }

    static String layoutError(Activity activity, int id) {
        // Reads the error set on the TextInputLayout wrapper, unlike AppTest.error, which reads it
        // from the EditText itself.
        CharSequence error = ((TextInputLayout) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    static String className(Intent intent) {
        // Throws NullPointerException for an intent with no component.
        return intent.getComponent().getClassName();
    }

    @Test
    public void registerVerifiesTheMobileThenSignsIn() throws Exception {
        UserRegisteration register = start(UserRegisteration.class, null);
        type(register, R.id.editTextRegisterName, "Asha Rao");
        type(register, R.id.editTextRegisterMobile, "9123456780");
        type(register, R.id.editTextRegisterEmail, "asha@mail.com");
        type(register, R.id.editTextRegisterPassword, "secret1");
        type(register, R.id.editTextRegisterConfirmPassword, "secret1");
        // A valid form does not sign in directly; it opens verification with from=register.
        click(register, R.id.buttonRegisterSubmit);
        Intent verifyIntent = awaitStarted(register);
        assertEquals(VerifyMobileActivity.class.getName(), className(verifyIntent));
        assertEquals("register", verifyIntent.getStringExtra("from"));

        VerifyMobileActivity verify = start(VerifyMobileActivity.class, verifyIntent);
        // The code is taken from the server's record of the last OTP sent to this mobile, so the
        // test needs the in-process server.
        type(verify, R.id.editTextVerifyOTP, server.lastOtp("9123456780"));
        click(verify, R.id.buttonVerifyOTPSubmit);
        await(verify::isFinishing);
        // Verification reports success by finishing with RESULT_OK rather than by starting another
        // screen.
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());

        // Only after RESULT_OK is handed back does registration go on to MainActivity.
        shadowOf(register).receiveResult(verifyIntent, Activity.RESULT_OK, new Intent());
        assertEquals(MainActivity.class.getName(), className(awaitStarted(register)));
        String data = post("userdata.php", "mobile", "9123456780");
        // The session's ID must equal the one the server stores for this mobile, matched as a JSON
        // fragment.
        assertTrue(data.contains("\"ID\":\"" + SessionManager.getId() + "\""));
        assertEquals("Asha Rao", SessionManager.getName());
    }

    @Test
    public void registerStopsAtTheFirstFailedCheckAndShowsTheServersEmailMessage() throws Exception {
        UserRegisteration register = start(UserRegisteration.class, null);
        type(register, R.id.editTextRegisterName, "Ravi");
        type(register, R.id.editTextRegisterMobile, "91234");
        click(register, R.id.buttonRegisterSubmit);
        // The five-digit mobile fails locally. A toast and no dialog show that no request was
        // sent.
        assertEquals("Invalid mobile number", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        String[] user = newUser();
        type(register, R.id.editTextRegisterMobile, "9111111119");
        // newUser registered exactly this email, so the server rejects it even with a different
        // mobile. Its message lands as the EditText's error.
        type(register, R.id.editTextRegisterEmail, "u" + user[1] + "@mail.com");
        type(register, R.id.editTextRegisterPassword, "secret1");
        type(register, R.id.editTextRegisterConfirmPassword, "secret1");
        click(register, R.id.buttonRegisterSubmit);
        await(() -> error(register, R.id.editTextRegisterEmail) != null);
        assertEquals("This email address is already registered", error(register, R.id.editTextRegisterEmail));
    }

    @Test
    public void verifyRejectsWrongAndEmptyOtpAndSendsOneOnlyForOtherCallers() throws Exception {
        String[] user = newUser();
        // SMS counts are compared against this baseline because earlier tests have already logged
        // messages.
        int sent = server.smsLog.size();
        // from=register means registration already sent the OTP, so this screen must not send one
        // itself.
        Intent intent = new Intent().putExtra("from", "register").putExtra("mobile", user[1]);
        VerifyMobileActivity verify = start(VerifyMobileActivity.class, intent);
        click(verify, R.id.buttonVerifyOTPSubmit);
        // An empty OTP is caught locally: the error is on the layout and no dialog opens.
        assertEquals("Please enter verification OTP", layoutError(verify, R.id.textInputLayoutVerifyOTP));
        assertNull(ShadowDialog.getLatestDialog());

        type(verify, R.id.editTextVerifyOTP, "000000x");
        click(verify, R.id.buttonVerifyOTPSubmit);
        await(() -> "Invalid OTP".equals(layoutError(verify, R.id.textInputLayoutVerifyOTP)));
        // The wrong code needed a server round trip, but the SMS count is unchanged, so no OTP was
        // sent for a register caller.
        assertEquals(sent, server.smsLog.size());

        // putExtra changes and returns the same intent. With from=forgot the screen sends its own
        // OTP, so exactly one SMS is added.
        start(VerifyMobileActivity.class, intent.putExtra("from", "forgot"));
        await(() -> server.smsLog.size() == sent + 1);
    }

    @Test
    public void loginSignsInAndRejectsWrongPasswordAndInvalidMobile() throws Exception {
        String[] user = newUser();
        UserLoginActivity login = start(UserLoginActivity.class, null);
        type(login, R.id.editTextLoginMobile, "98765");
        click(login, R.id.buttonLoginSubmit);
        // Unlike registration, which uses a toast, login shows the local mobile error in a dialog.
        assertEquals("Invalid mobile number", dialogMessage());

        type(login, R.id.editTextLoginMobile, user[1]);
        type(login, R.id.editTextLoginPassword, "wrong12");
        click(login, R.id.buttonLoginSubmit);
        // A wrong password is only known after the server replies, hence the wait.
        await(() -> "Wrong password. Please try again.".equals(dialogMessage()));

        type(login, R.id.editTextLoginPassword, "secret1");
        click(login, R.id.buttonLoginSubmit);
        assertEquals(MainActivity.class.getName(), className(awaitStarted(login)));
        assertEquals(user[0], SessionManager.getId());
        // The login is also persisted, so a new SessionManager reports it.
        assertTrue(new SessionManager(login).isLoggedIn());
    }

    @Test
    public void forgotPasswordVerifiesTheMobileThenOpensReset() throws Exception {
        UserForgotPasswordActivity forgot = start(UserForgotPasswordActivity.class, null);
        // newUser only makes mobiles starting with 98, so this number is unregistered.
        type(forgot, R.id.editTextForgotPasswordMobile, "9000099999");
        click(forgot, R.id.buttonForgotPasswordSubmit);
        await(() -> "You are not registered with us. Please sign up.".equals(dialogMessage()));

        String[] user = newUser();
        type(forgot, R.id.editTextForgotPasswordMobile, user[1]);
        click(forgot, R.id.buttonForgotPasswordSubmit);
        Intent verifyIntent = awaitStarted(forgot);
        assertEquals(VerifyMobileActivity.class.getName(), className(verifyIntent));
        assertEquals("forgot", verifyIntent.getStringExtra("from"));

        shadowOf(forgot).receiveResult(verifyIntent, Activity.RESULT_OK, new Intent());
        // The reset screen is read at once, with no await, right after the result is delivered.
        Intent reset = nextStarted(forgot);
        assertEquals(UserResetPasswordActivity.class.getName(), className(reset));
        assertEquals(user[1], reset.getStringExtra("mobile"));
    }

    @Test
    public void resetPasswordChecksTheConfirmationThenTheNewPasswordLogsIn() throws Exception {
        String[] user = newUser();
        // Replays the forgot-password requests directly, in the app's order, so the reset screen
        // starts for a verified mobile.
        post("userforgotpassword.php", "mobile", user[1]);
        post("sendotp.php", "mobile", user[1]);
        post("verifyotp.php", "mobile", user[1], "otp", server.lastOtp(user[1]));
        UserResetPasswordActivity reset = start(UserResetPasswordActivity.class, new Intent().putExtra("mobile", user[1]));
        type(reset, R.id.editTextResetPassword, "newpass1");
        type(reset, R.id.editTextResetPasswordConfirm, "newpass2");
        click(reset, R.id.buttonResetPassword);
        // The mismatch is caught locally on the confirm layout, with no dialog.
        assertEquals("Password and confirm password don't match", layoutError(reset, R.id.textInputLayoutResetPasswordConfirm));
        assertNull(ShadowDialog.getLatestDialog());

        type(reset, R.id.editTextResetPasswordConfirm, "newpass1");
        click(reset, R.id.buttonResetPassword);
        assertEquals(UserLoginActivity.class.getName(), className(awaitStarted(reset)));
        // The server's login reply must contain a "success" key for the new password.
        assertTrue(post("userlogin.php", "mobile", user[1], "password", "newpass1").contains("\"success\""));
    }

    @Test
    public void changePasswordClearsAWrongOldPasswordThenChangesIt() throws Exception {
        // signIn's user has the password "secret1".
        String[] user = signIn();
        UserResetPasswordProfileActivity change = start(UserResetPasswordProfileActivity.class, null);
        type(change, R.id.editTextResetPasswordProfileOld, "notmine");
        type(change, R.id.editTextResetPasswordProfileNew, "changed1");
        type(change, R.id.editTextResetPasswordProfileConfirm, "changed1");
        click(change, R.id.buttonResetPasswordProfileSubmit);
        await(() -> layoutError(change, R.id.textInputLayoutResetPasswordProfileOld) != null);
        assertEquals("Your old password is wrong", layoutError(change, R.id.textInputLayoutResetPasswordProfileOld));
        // A rejected old password also clears that field.
        assertEquals("", text(change, R.id.editTextResetPasswordProfileOld));

        type(change, R.id.editTextResetPasswordProfileOld, "secret1");
        click(change, R.id.buttonResetPasswordProfileSubmit);
        await(change::isFinishing);
        // The screen finishing is the success signal; the login post then confirms the server
        // holds the new password.
        assertTrue(post("userlogin.php", "mobile", user[1], "password", "changed1").contains("\"success\""));
    }
}
