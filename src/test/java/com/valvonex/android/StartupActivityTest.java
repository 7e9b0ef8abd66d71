/*
 * Tests the first screen's routing. With no stored session it starts the login screen, which then
 * loads its intro cards. With a saved logged-in user it starts the main screen and registers the
 * user's id with Intercom. Other tests reuse INTRO as their /page/intro reply.
 */
package com.valvonex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import io.intercom.android.sdk.Intercom;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartupActivityTest extends AppTestCase {

    /**
     * Two intro cards and one sign-up card, each without an image.
     */
    static final String INTRO = "{\"status\":\"ok\",\"iphone_cards\":[{\"text\":\"Plan your week\",\"image\":null},"
            + "{\"text\":\"See your team\",\"image\":null}],\"iphone5_signup_cards\":[{\"text\":\"Sign up\",\"image\":null}]}";

    @Test
    public void freshInstallGetsClientIdAndReachesLogin() throws Exception {
        server.answer("/page/intro", INTRO);
        // A client id already exists before any screen starts.
        assertNotNull(Settings.getInstance().getClientId());

        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), className(next));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ViewPager pager = login.findViewById(R.id.pager_slides);
        waitFor(() -> pager.getAdapter().getCount() > 0);
        // Prints the screen reached, the API URL system property and the number of intro cards
        // loaded.
        System.out.println("Screen reached: " + login.getClass().getSimpleName() + " against "
                + System.getProperty("valvonex.api.url") + ", " + pager.getAdapter().getCount() + " intro cards");
    }

    @Test
    public void storedTokenReachesMain() throws Exception {
        server.answer("/menu", "{\"status\":\"ok\"}");
        logIn("T1");
        // The user is saved and the app restarted so the startup screen reads the session back
        // from storage.
        Settings.getInstance().getUser().setId(12);
        Settings.getInstance().save();
        restartApp();
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), className(shadowOf(startup).getNextStartedActivity()));
        // The id 12 set above reaches Intercom as a string.
        assertEquals("12", Intercom.client().getUserId());
    }
}
