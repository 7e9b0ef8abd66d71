/*
 * Stand-in for the Intercom SDK, whose packages don't resolve here: it keeps the registered user,
 * the last attributes and whether the user logged out, and sends nothing anywhere.
 */
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

public class Intercom {
    private static Intercom client;

    private String userId;
    private UserAttributes attributes;
    private boolean loggedOut;

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        client = new Intercom();
    }

    public static synchronized Intercom client() {
        if (client == null) {
            throw new IllegalStateException("Intercom is not initialized.");
        }
        return client;
    }

    public void registerIdentifiedUser(Registration registration) {
        userId = registration.getUserId();
        loggedOut = false;
    }

    public void updateUser(UserAttributes userAttributes) { attributes = userAttributes; }

    public void logout() {
        userId = null;
        attributes = null;
        loggedOut = true;
    }

    public String getUserId() { return userId; }

    public UserAttributes getAttributes() { return attributes; }

    public boolean isLoggedOut() { return loggedOut; }
}
