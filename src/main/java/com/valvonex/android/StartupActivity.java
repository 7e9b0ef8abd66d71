/*
 * Picks the first screen at launch and then finishes itself, so Back does not return to it. A
 * logged-in user is registered with Intercom under their numeric id as a string and sent to
 * MainActivity, and anyone else is sent to LoginActivity.
 */
package com.valvonex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

public class StartupActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;
        if (Settings.getInstance().getUser().isLoggedIn()) {
            Registration registration = Registration.create().withUserId(Integer.toString(Settings.getInstance().getUser().getId()));
            Intercom.client().registerIdentifiedUser(registration);
            intent = new Intent(this, MainActivity.class);
        }
        else {
            intent = new Intent(this, LoginActivity.class);
        }

        startActivity(intent);
        finish();
    }
}
