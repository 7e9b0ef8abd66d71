package com.valvonex.android;

import android.app.Application;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.valvonex.android.Business.ObjectCache;
import com.valvonex.android.Business.ValvonexAPI;

import io.intercom.android.sdk.Intercom;

import java.util.UUID;

/**
 * Application class that initialises settings, the API client and third party services.
 */
public class ValvonexApplication extends Application {

    private static final String TAG = ValvonexApplication.class.getName();

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "Starting up");

        // Must come first: every Settings.getInstance() call below and elsewhere throws until this
        // has run.
        Settings.initializeInstance(getApplicationContext());

        ValvonexAPI.getInstance().setCache(new ObjectCache(getApplicationContext()));
        ValvonexAPI.getInstance().setUserAgentPostfix(String.format("%s/%s", getPackageName(), Constants.getAppVersion(this)));

        // Check if first time running this
        if (Settings.getInstance().isFirstTime()) {
            Settings.getInstance().setFirstTime();
        }

        // Create client identifier if not previously created
        if (Settings.getInstance().getClientId() == null) {
            // Generated only when none is stored; after save() it is loaded on later starts, so
            // the id stays fixed for the install and doubles as the Flurry user id.
            String clientId = UUID.randomUUID().toString();
            Settings.getInstance().setClientId(clientId);
        }

        // Save any changes to settings to persistent store
        Settings.getInstance().save();

        // Init image helper
        UrlImageViewHelper.setUseBitmapScaling(false);

        // Set the Flurry capture level (disable logging because it is very verbose)
        FlurryAgent.setLogEnabled(false);

        // Init Flurry
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.setUserId(Settings.getInstance().getClientId());

        Intercom.initialize(this, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Android does not call onTerminate on production devices; settings are also saved in
        // onCreate.
        Settings.getInstance().save();
    }
}
