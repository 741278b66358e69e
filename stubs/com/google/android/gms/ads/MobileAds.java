/*
 * Stand-in for the Google Mobile Ads SDK entry point (com.google.android.gms.ads.MobileAds).
 * There is no ad network here: it only records that it was initialised, and with which app id.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static String appId;

    public static void initialize(Context context, String appId) {
        MobileAds.appId = appId;
    }

    /** For tests: the app id given to initialize, or null if it was not called. */
    public static String getInitializedAppId() {
        return appId;
    }
}
