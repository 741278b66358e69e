/*
 * Stand-in for the Facebook SDK's app event logger (com.facebook.appevents.AppEventsLogger).
 * Nothing is sent anywhere: the events are kept in a list that tests can read.
 */
package com.facebook.appevents;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppEventsLogger {
    private static final List<String> loggedEvents = Collections.synchronizedList(new ArrayList<String>());

    private AppEventsLogger() {
    }

    /**
     * appId is ignored here; the SDK logs under it.
     */
    public static AppEventsLogger newLogger(Context context, String appId) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        loggedEvents.add(eventName);
    }

    /** For tests: every event name logged so far (clear it between tests if needed). */
    public static List<String> getLoggedEvents() {
        return loggedEvents;
    }
}
