/*
 * Stand-in for the OneSignal push notification SDK (com.onesignal.OneSignal).
 * There is no push service here: it keeps the app id it was started with for tests to read.
 */
package com.onesignal;

import android.content.Context;

public class OneSignal {
    private static Context context;
    private static String appId;

    public static void initWithContext(Context context) {
        OneSignal.context = context;
    }

    public static void setAppId(String appId) {
        OneSignal.appId = appId;
    }

    /** For tests: the app id given to setAppId, or null. */
    public static String getAppId() {
        return appId;
    }

    /** For tests: whether initWithContext was called. */
    public static boolean isInitialized() {
        return context != null;
    }
}
