package com.valvonex.android;

import android.os.AsyncTask;
import android.util.Log;

import com.valvonex.android.Business.ApiStatusResult;
import com.valvonex.android.Business.ValvonexAPI;

import io.intercom.android.sdk.Intercom;

/**
 * Class that keeps information of currently logged in user
 */
public class User {

    private static final String TAG = User.class.getName();

    private String email;
    private String token;
    private int id = 0;
    private boolean isLoggedIn;
    private boolean googleLogin;
    private LogoutTask logoutTask;

    User() {
        isLoggedIn = false;
    }

    public User(String email, String token, boolean isLoggedIn) {
        setData(email, token, isLoggedIn);
    }

    String getEmail() { return email; }

    public String getToken() { return token; }

    void setId(int id) { this.id = id; }

    int getId() { return id; }

    boolean isLoggedIn() { return isLoggedIn; }

    boolean isGoogleLogin() { return googleLogin; }

    void setGoogleLogin(boolean googleLogin) { this.googleLogin = googleLogin; }

    void setData(String email, String token, boolean isLoggedIn) {
        this.email = email;
        this.token = token;
        this.isLoggedIn = isLoggedIn;
    }

    void setEmail(String email) {
        this.email = email;
    }

    /**
     * With notifyServer true the server is also told to log out, unless a logout request is
     * already running. The local token, Google flag and logged-in state are cleared in every case.
     */
    void logout(boolean notifyServer) {
        if (notifyServer && logoutTask == null) {
            logoutTask = new LogoutTask();
            // The token is passed to the task here, before it is nulled below, so the server call
            // still gets the old value.
            logoutTask.execute(token);
        }
        token = null;
        googleLogin = false;
        isLoggedIn = false;

        // Logout from Intercom
        Intercom.client().logout();
    }

    /**
     * Any exception in the request is logged and yields a null result, which onPostExecute skips.
     */
    private class LogoutTask extends AsyncTask<String, Void, ApiStatusResult> {
        String errorMessage;

        @Override
        protected ApiStatusResult doInBackground(String... params) {
            try {
                String token = params[0];
                errorMessage = null;
                return ValvonexAPI.getInstance().logout(token);
            } catch (Exception e) {
                errorMessage = e.getMessage();
                Log.e(TAG, errorMessage, e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ApiStatusResult status) {
            // Clearing the field on completion or cancel lets a later logout(true) start a new
            // request.
            logoutTask = null;
            if (status != null) {
                // Logout does not need to fail on bad status
                Log.d(TAG, String.format("Logout completed with status %s (%s)", status.getStatus(), status.getMessage()));
            }
        }

        @Override
        protected void onCancelled() {
            logoutTask = null;
        }
    }
}
