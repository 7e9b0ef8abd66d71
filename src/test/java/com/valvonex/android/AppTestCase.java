package com.valvonex.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Starts each test as a fresh install: the app's own ValvonexApplication.onCreate runs on empty
 * preferences, against the test's own server (or the server named by -Dvalvonex.api.url).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    static final String EXTERNAL_API_URL = System.getProperty("valvonex.api.url");

    TestServer server;

    @Before
    public void startApp() throws Exception {
        server = new TestServer();
        System.setProperty("valvonex.api.url", EXTERNAL_API_URL != null ? EXTERNAL_API_URL : server.url());
        // Settings is a process-wide singleton that outlives Robolectric's per-test application,
        // whose own onCreate may already have written to the preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.valvonex.android.Settings", 0).edit().clear().commit();
        restartApp();
    }

    /** Runs ValvonexApplication.onCreate again on the stored preferences, as a later start does. */
    static void restartApp() throws Exception {
        Field instance = Settings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ((ValvonexApplication) RuntimeEnvironment.getApplication()).onCreate();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Marks the user logged in, as a successful login stores it. */
    static void logIn(String token) {
        Settings.getInstance().getUser().setData("user@valvonex.com", token, true);
        Settings.getInstance().save();
    }

    /** Runs the main looper until the condition holds, while background tasks finish. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("Condition not met in time");
    }

    static String className(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
