/*
 * Collects an e-mail address, prefilled from the LoginActivity.EXTRA_EMAIL extra, and sends it to
 * ValvonexAPI.password on a background AsyncTask. attemptSend validates the field and starts at
 * most one PasswordTask at a time, because mPasswordTask stays set until onPostExecute clears it.
 * On success the server's message is shown as a toast and the screen finishes. On failure the
 * e-mail field shows the server's message, or a local network error text when no response arrived.
 */
package com.valvonex.android;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.valvonex.android.Business.ApiPasswordResult;
import com.valvonex.android.Business.ValvonexAPI;

/**
 * Asks the server to send password reset instructions to an e-mail address.
 */
public class ForgotPasswordActivity extends Activity {

    private static final String TAG = ForgotPasswordActivity.class.getName();

    private EditText mEmailView;
    /**
     * Non-null while a request runs, which is what keeps a second tap from sending again.
     */
    private PasswordTask mPasswordTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        mEmailView = findViewById(R.id.email);
        mEmailView.setText(getIntent().getStringExtra(LoginActivity.EXTRA_EMAIL));

        findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSend();
            }
        });
    }

    /**
     * Checks the e-mail as the login form does, then sends the request unless one is running.
     */
    private void attemptSend() {
        String email = mEmailView.getText().toString();
        // Clears any earlier error first, so an address that passes both checks shows no stale
        // message.
        mEmailView.setError(null);
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
        } else if (!email.contains("@")) {
            mEmailView.setError(getString(R.string.error_invalid_email));
        } else if (mPasswordTask == null) {
            mPasswordTask = new PasswordTask();
            mPasswordTask.execute(email);
        }
    }

    private class PasswordTask extends AsyncTask<String, Void, ApiPasswordResult> {
        private String errorMessage;

        @Override
        protected ApiPasswordResult doInBackground(String... params) {
            try {
                return ValvonexAPI.getInstance().password(params[0]);
            } catch (Exception e) {
                errorMessage = "Request failed with server or network error :(";
                Log.e(TAG, e.getMessage(), e);
                return null;
            }
        }

        /**
         * The server's message is shown; an "ok" status closes the screen.
         */
        @Override
        protected void onPostExecute(ApiPasswordResult result) {
            // Cleared before anything else, so the user can send again after a failure.
            mPasswordTask = null;
            if (result != null && "ok".equalsIgnoreCase(result.getStatus())) {
                Toast.makeText(ForgotPasswordActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
                finish();
            } else {
                // A null result means doInBackground caught an exception and set errorMessage;
                // otherwise the server's own message explains the refusal.
                mEmailView.setError(result != null ? result.getMessage() : errorMessage);
                mEmailView.requestFocus();
            }
        }
    }
}
