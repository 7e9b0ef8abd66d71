/*
 * Robolectric tests that drive the login screen through its forms, then check three things: what
 * reaches the local test server, what is stored in Settings, and which screen starts next. Most
 * tests build LoginActivity through open, fill fields with submit or field, and wait with waitFor
 * for the background request to finish. Replies are registered with server.answer before the
 * request fires. The helpers and LOGIN_OK are static so other test classes, such as the messaging
 * tests, can reuse them.
 */
package com.valvonex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import io.intercom.android.sdk.Intercom;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestCase {

    /**
     * A successful login reply holding a token, a default page URL and a user with id 5;
     * goodPairStoresSessionAndOpensMain reads each of these back from Settings.
     */
    static final String LOGIN_OK = "{\"status\":\"ok\",\"token\":\"T9\",\"url\":\"http://pages/all\","
            + "\"user\":{\"id\":5,\"email\":\"anna@valvonex.com\",\"name\":\"Anna\",\"company_id\":3,\"type\":\"admin\"}}";

    /**
     * The message is pasted into the JSON unescaped, so it must not contain a double quote or a
     * backslash.
     */
    static String refused(String message) {
        return "{\"status\":\"error\",\"message\":\"" + message + "\"}";
    }

    /**
     * Marks the intro as shown before building, so the screen does not start the help screen for
     * result; the intent lets tests open the register variant.
     */
    LoginActivity open(Intent intent) {
        Settings.getInstance().setIntroShownBefore();
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * String.valueOf turns a missing error into the text "null", so a comparison with a real
     * message fails instead of throwing.
     */
    static String error(Activity activity, int id) {
        return String.valueOf(field(activity, id).getError());
    }

    /**
     * The click runs the form checks at once, which is why tests can assert field errors right
     * after submit without waiting.
     */
    static void submit(LoginActivity activity, String email, String password) {
        field(activity, R.id.email).setText(email);
        field(activity, R.id.password).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
    }

    @Test
    public void failedIntroRequestLeavesNoPages() throws Exception {
        // No answer is registered for /page/intro, so the server replies 404 with an error body.
        LoginActivity login = open(new Intent());
        waitFor(() -> !server.requestsTo("/page/intro").isEmpty());
        // Gives the failed reply about 200 ms (20 rounds of 10 ms) to be handled before checking
        // that no slides were added and the screen stays open.
        for (int i = 0; i < 20; i++) {
            waitFor(() -> true);
            Thread.sleep(10);
        }
        assertEquals(0, ((ViewPager) login.findViewById(R.id.pager_slides)).getAdapter().getCount());
        assertFalse(login.isFinishing());
    }

    @Test
    public void firstRunShowsHelpOnceAndHelpClosesWithOk() throws Exception {
        server.answer("/page/intro", StartupActivityTest.INTRO);
        // Built without open, so the intro flag is not set: the first screen starts HelpActivity
        // for result, and the second, built afterwards, starts nothing, which shows the first run
        // records the flag.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        IntentForResult help = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(HelpActivity.class.getName(), className(help.intent));
        assertNull(shadowOf(Robolectric.buildActivity(LoginActivity.class).setup().get()).getNextStartedActivityForResult());

        HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help.intent).setup().get();
        ViewPager pager = helpActivity.findViewById(R.id.pager_help);
        // INTRO has exactly one sign-up card, so the help pager settles at one page showing that
        // card's text.
        waitFor(() -> pager.getAdapter().getCount() == 1);
        waitFor(() -> pager.findViewById(R.id.text_intro) != null);
        assertEquals("Sign up", ((TextView) pager.findViewById(R.id.text_intro)).getText().toString());
        helpActivity.findViewById(R.id.button_help_done).performClick();
        assertTrue(helpActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(helpActivity).getResultCode());
    }

    @Test
    public void formChecksShowErrorsWithoutRequest() {
        LoginActivity login = open(new Intent());
        // Each submit fails one check in turn (empty email, malformed email, empty password), and
        // none of them sends a request.
        submit(login, "", "secret");
        assertEquals(login.getString(R.string.error_field_required), error(login, R.id.email));
        submit(login, "anna", "secret");
        assertEquals(login.getString(R.string.error_invalid_email), error(login, R.id.email));
        submit(login, "anna@valvonex.com", "");
        assertEquals(login.getString(R.string.error_field_required), error(login, R.id.password));
        assertTrue(server.requestsTo("/login").isEmpty());
    }

    @Test
    public void goodPairStoresSessionAndOpensMain() throws Exception {
        server.answer("/login", LOGIN_OK);
        LoginActivity login = open(new Intent());
        submit(login, "anna@valvonex.com", "secret");
        waitFor(login::isFinishing);

        // Request records keep the raw form body, so the at sign appears percent-encoded.
        assertTrue(server.requestsTo("/login").get(0).contains("email=anna%40valvonex.com&password=secret"));
        User user = Settings.getInstance().getUser();
        assertTrue(user.isLoggedIn());
        assertEquals("T9", user.getToken());
        assertEquals(5, user.getId());
        assertEquals("anna@valvonex.com", user.getEmail());
        assertEquals("http://pages/all", Settings.getInstance().getDefaultUrl());
        assertEquals(MainActivity.class.getName(), className(shadowOf(login).getNextStartedActivity()));
        // The user id 5 from LOGIN_OK reaches Intercom as the string "5".
        assertEquals("5", Intercom.client().getUserId());
    }

    @Test
    public void refusedLoginShowsMessageWhereItsWordsPoint() throws Exception {
        // A message naming the password lands on the password field, one naming the email lands on
        // the email field, and any other opens an alert dialog; the user stays logged out
        // throughout.
        LoginActivity login = open(new Intent());
        // The answer is replaced before each submit so every attempt gets its own refusal.
        server.answer("/login", refused("Wrong password"));
        submit(login, "anna@valvonex.com", "wrong");
        waitFor(() -> "Wrong password".equals(error(login, R.id.password)));

        server.answer("/login", refused("No account for the email anna@valvonex.com"));
        submit(login, "anna@valvonex.com", "secret");
        waitFor(() -> error(login, R.id.email).startsWith("No account"));

        server.answer("/login", refused("Account locked"));
        submit(login, "anna@valvonex.com", "secret");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Account locked", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(Settings.getInstance().getUser().isLoggedIn());
    }

    @Test
    public void registerNeedsPhoneThenFinishesBothScreens() throws Exception {
        server.answer("/register", LOGIN_OK);
        LoginActivity login = open(new Intent());
        field(login, R.id.email).setText("anna@valvonex.com");
        login.findViewById(R.id.textViewRegister).performClick();
        // Clicking register starts the register variant of this same activity for result, carrying
        // the email typed so far.
        IntentForResult register = shadowOf(login).getNextStartedActivityForResult();
        assertTrue(register.intent.getBooleanExtra(LoginActivity.EXTRA_IS_REGISTER, false));

        assertEquals("anna@valvonex.com", register.intent.getStringExtra(LoginActivity.EXTRA_EMAIL));

        // The register screen is a second LoginActivity opened with the captured intent.
        LoginActivity registerScreen = open(register.intent);
        // On this screen the phone field is also required, so a submit with only email and
        // password stops at the phone check before any request.
        submit(registerScreen, "anna@valvonex.com", "secret");
        assertEquals(login.getString(R.string.error_field_required), error(registerScreen, R.id.phone));
        assertTrue(server.requestsTo("/register").isEmpty());

        field(registerScreen, R.id.phone).setText("0401234567");
        registerScreen.findViewById(R.id.sign_in_button).performClick();
        waitFor(registerScreen::isFinishing);
        assertTrue(server.requestsTo("/register").get(0).contains("phone=0401234567"));
        assertEquals(Activity.RESULT_OK, shadowOf(registerScreen).getResultCode());
        assertEquals(MainActivity.class.getName(), className(shadowOf(registerScreen).getNextStartedActivity()));
        assertEquals("anna@valvonex.com", Intercom.client().getAttributes().getEmail());

        // Handing the register screen's OK result back to the first screen makes it finish too, so
        // both screens close after registering.
        shadowOf(login).receiveResult(register.intent, Activity.RESULT_OK, new Intent());
        assertTrue(login.isFinishing());
    }

    @Test
    public void forgotPasswordChecksEmailAndShowsServerMessage() throws Exception {
        LoginActivity login = open(new Intent());
        field(login, R.id.email).setText("anna@valvonex.com");
        login.findViewById(R.id.textViewForgotPassword).performClick();
        // Forgot password starts as a plain activity and carries the typed email, which the next
        // screen prefills.
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(ForgotPasswordActivity.class.getName(), className(intent));

        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, intent).setup().get();
        EditText email = field(forgot, R.id.email);
        assertEquals("anna@valvonex.com", email.getText().toString());
        email.setText("");
        forgot.findViewById(R.id.button_send).performClick();
        assertEquals(forgot.getString(R.string.error_field_required), error(forgot, R.id.email));
        email.setText("anna");
        forgot.findViewById(R.id.button_send).performClick();
        assertEquals(forgot.getString(R.string.error_invalid_email), error(forgot, R.id.email));
        assertTrue(server.requestsTo("/password").isEmpty());

        // A refusal lands on the email field and keeps the screen open; the later ok reply shows
        // its message as a toast and finishes the screen.
        server.answer("/password", refused("No account for the email ann@valvonex.com"));
        email.setText("ann@valvonex.com");
        forgot.findViewById(R.id.button_send).performClick();
        waitFor(() -> error(forgot, R.id.email).startsWith("No account"));
        assertFalse(forgot.isFinishing());

        server.answer("/password", "{\"status\":\"ok\",\"message\":\"Instructions sent\"}");
        email.setText("anna@valvonex.com");
        forgot.findViewById(R.id.button_send).performClick();
        waitFor(forgot::isFinishing);
        assertEquals("Instructions sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googleSignInIsHiddenAndItsCodeLogsIn() throws Exception {
        server.answer("/google", LOGIN_OK);
        LoginActivity login = open(new Intent());
        // The Google button is hidden, so the test calls the sign-in callback directly with a
        // name, an email and a server code.
        assertEquals(View.GONE, login.findViewById(R.id.plus_sign_in_button).getVisibility());

        login.onPlusClientSignIn("Anna", "anna@valvonex.com", "code-1");
        waitFor(login::isFinishing);
        // The code from the callback is sent to /google, and the stored user is flagged as a
        // Google login.
        assertTrue(server.requestsTo("/google").get(0).contains("code=code-1"));
        assertTrue(Settings.getInstance().getUser().isGoogleLogin());
        assertEquals(MainActivity.class.getName(), className(shadowOf(login).getNextStartedActivity()));
    }

    @Test
    public void cancelledGoogleSignInLeavesScreenOpen() {
        LoginActivity login = open(new Intent());
        // A cancelled result for this request code must not close the screen.
        login.onActivityResult(49404, Activity.RESULT_CANCELED, null);
        assertFalse(login.isFinishing());
    }

    @Test
    public void googleSignUpFillsEmailAndRegisterSendsItsCode() throws Exception {
        server.answer("/register", LOGIN_OK);
        LoginActivity register = open(new Intent().putExtra(LoginActivity.EXTRA_IS_REGISTER, true));
        // On the register screen the callback only fills the email field and keeps the code;
        // nothing is sent until the form is submitted.
        register.onPlusClientSignIn("Anna", "anna@valvonex.com", "code-2");
        assertEquals("anna@valvonex.com", field(register, R.id.email).getText().toString());
        assertTrue(server.requestsTo("/register").isEmpty());

        field(register, R.id.password).setText("secret");
        field(register, R.id.phone).setText("0401234567");
        register.findViewById(R.id.sign_in_button).performClick();
        waitFor(register::isFinishing);
        // The register request carries both the form fields and the code kept from the Google
        // callback.
        assertTrue(server.requestsTo("/register").get(0).contains("email=anna%40valvonex.com&password=secret"));
        assertTrue(server.requestsTo("/register").get(0).contains("code=code-2"));
    }

    @Test
    public void invalidCodeAsksForFreshCodeOnceThenShowsDialog() throws Exception {
        // /google refuses every code, so both attempts below are refused.
        server.answer("/google", refused("Invalid code"));
        LoginActivity login = open(new Intent());
        login.onPlusClientSignIn("Anna", "anna@valvonex.com", "old-code");
        // The first refusal starts an activity for result to get a new code instead of showing a
        // dialog; its request code is the one used in cancelledGoogleSignInLeavesScreenOpen.
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        assertEquals(49404, shadowOf(login).getNextStartedActivityForResult().requestCode);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Calling back with the new code stands in for that activity's result; the second refusal
        // shows the dialog and starts nothing more, so the retry happens only once.
        login.onPlusClientSignIn("Anna", "anna@valvonex.com", "fresh-code");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(server.requestsTo("/google").get(1).contains("code=fresh-code"));
        assertEquals("Invalid code", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(login).getNextStartedActivityForResult());
    }
}
