/*
 * Stand-in for the Flurry analytics SDK, which can't be had here: it keeps what the app hands it
 * and sends nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
    private static boolean logEnabled;
    private static String apiKey;
    private static String userId;

    private FlurryAgent() {}

    public static void setLogEnabled(boolean enabled) { logEnabled = enabled; }

    public static void init(Context context, String key) { apiKey = key; }

    public static void setUserId(String id) { userId = id; }

    public static boolean isLogEnabled() { return logEnabled; }

    public static String getApiKey() { return apiKey; }

    public static String getUserId() { return userId; }
}
