/*
 * Starts push notifications: it initialises OneSignal with the application context derived from
 * the given one, then sets the app id from a string resource.
 */
package com.telvenia.radioxdevel.utils;

import android.content.Context;

import com.onesignal.OneSignal;
import com.telvenia.radiosantateresa.R;

/**
 * Starts push notifications with the app's OneSignal id.
 */
public class MyOneSignal {
    private final Context context;

    public MyOneSignal(Context context) {
        this.context = context;
    }

    public void init() {
        OneSignal.initWithContext(context.getApplicationContext());
        OneSignal.setAppId(context.getString(R.string.onesignal_app_id));
    }
}
