/*
 * Keeps the app's settings as one shared instance, loaded from a private SharedPreferences file
 * the first time initializeInstance runs. Getters and setters then read and change only the
 * in-memory fields, and changes reach storage when save() is called. The one exception is
 * setFirstTime, which writes its flag straight to storage. The User is rebuilt from the "user.*"
 * keys at load time.
 */
package com.valvonex.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Singleton class caching the settings
 */
public class Settings {
    private final SharedPreferences preferences;
    private static final String PREFS_NAME = "com.valvonex.android.Settings";
    private static Settings instance;

    private String clientId;
    private String messagingRegId;
    private boolean isRunBefore = false;
    private boolean isIntroShownBefore;
    private int badgeNumber;
    private User user;
    private int appVersion = Integer.MIN_VALUE;
    private boolean messagingRegIdSent;
    private String defaultUrl;



    private Settings(Context context) {
        // Each read below uses the field's current value as its default, so a missing key leaves
        // messagingRegId as this empty string, clientId and defaultUrl null, the booleans false,
        // badgeNumber 0 and appVersion Integer.MIN_VALUE.
        messagingRegId = "";
        // Create our shared preferences
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Load settings with defaults from preferences with defaults from model.
        clientId = preferences.getString("clientId", clientId);
        messagingRegId = preferences.getString("messagingRegId", messagingRegId);
        isRunBefore = preferences.getBoolean("isRunBefore", isRunBefore);
        isIntroShownBefore = preferences.getBoolean("isIntroShownBefore", isIntroShownBefore);
        badgeNumber = preferences.getInt("badgeNumber", badgeNumber);
        appVersion = preferences.getInt("appVersion", appVersion);
        messagingRegIdSent = preferences.getBoolean("messagingRegIdSent", messagingRegIdSent);
        defaultUrl = preferences.getString("defaultUrl", defaultUrl);

        // The new User starts with null email and token, id 0 and no Google login, and these are
        // the defaults for a missing key. It counts as logged in only when the stored token is
        // non-null and non-empty, so a token of "" gives a logged-out user.
        user = new User();
        // load user info
        user.setData(
                preferences.getString("user.email", user.getEmail()),
                preferences.getString("user.token", user.getToken()),
                preferences.getString("user.token", user.getToken()) != null && preferences.getString("user.token", user.getToken()).length() > 0);
        user.setGoogleLogin(preferences.getBoolean("user.google", user.isGoogleLogin()));
        user.setId(preferences.getInt("user.id", user.getId()));
    }


    /**
     * Throws until initializeInstance has run, which ValvonexApplication.onCreate does first.
     */
    public static synchronized Settings getInstance() {
        if (instance == null) {
            throw new IllegalStateException(Settings.class.getSimpleName() + " is not initialized.");
        }
        return instance;
    }

    /**
     * Initialises settings
     * @param context context
     */
    static synchronized void initializeInstance(Context context) {
        // Only the first call builds the instance and any later context is ignored; synchronized
        // keeps two concurrent first calls from creating two instances.
        if (instance == null) {
            instance = new Settings(context);
        }
    }


    public String getClientId() {
        return clientId;
    }

    void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getMessagingRegId() {
        return messagingRegId;
    }

    void setMessagingRegId(String messagingRegId) {
        this.messagingRegId = messagingRegId;
    }

    public boolean isFirstTime() {
        return ! isRunBefore;
    }

    /**
     * Writes true straight to storage but leaves isRunBefore unchanged, so isFirstTime keeps
     * returning true for the rest of this process and turns false only when settings are loaded on
     * a later start.
     */
    void setFirstTime() {
        preferences.edit().putBoolean("isRunBefore", true).apply();
    }

    boolean isIntroShownBefore() {
        return isIntroShownBefore;
    }

    /**
     * Changes memory only; the flag is stored by the next save().
     */
    void setIntroShownBefore() {
        this.isIntroShownBefore = true;
    }

    int getBadgeNumber() { return badgeNumber; }

    void setBadgeNumber(int badgeNumber) { this.badgeNumber = badgeNumber; }

    void setMessagingRegIdSent() {
        this.messagingRegIdSent = true;
    }

    public User getUser() { return user; }

    public String getDefaultUrl() { return defaultUrl; }

    void setDefaultUrl(String url) { defaultUrl = url; }

    /**
     * Writes every field but isRunBefore, which only setFirstTime() stores, including the user's
     * email, token, Google flag and id, in one editor; apply() stores asynchronously, so values may
     * not be on disk when save() returns.
     */
    void save() {
        SharedPreferences.Editor editor  = preferences.edit();
        editor.putString("clientId", clientId);
        editor.putString("messagingRegId", messagingRegId);
        editor.putBoolean("isIntroShownBefore", isIntroShownBefore);
        editor.putInt("badgeNumber", badgeNumber);
        editor.putString("user.email", user.getEmail());
        editor.putString("user.token", user.getToken());
        editor.putBoolean("user.google", user.isGoogleLogin());
        editor.putInt("user.id", user.getId());
        editor.putInt("appVersion", appVersion);
        editor.putBoolean("messagingRegIdSent", messagingRegIdSent);
        editor.putString("defaultUrl", defaultUrl);
        editor.apply();
    }
}
