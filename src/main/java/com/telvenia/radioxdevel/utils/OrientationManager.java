/*
 * Keeps one lazily created instance bound to the application context. It turns raw sensor angles
 * into quarter turns and notifies listeners only when the quarter changes. The sensor is enabled
 * on every register and disabled once the last listener is removed.
 */
package com.telvenia.radioxdevel.utils;

import android.content.Context;
import android.view.OrientationEventListener;

import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports the device's rotation, rounded to 0, 90, 180 or 270 degrees, to the registered
 * listeners whenever it changes.
 */
public class OrientationManager extends OrientationEventListener {

    public interface OrientationListener {
        void onOrientationChange(int degrees);
    }

    private static OrientationManager instance;
    private final List<OrientationListener> listeners = new ArrayList<>();
    /**
     * -1 never equals a rounded value, so the first known reading always reaches the listeners.
     */
    private int degrees = -1;

    private OrientationManager(Context context) {
        super(context);
    }

    public static OrientationManager getInstance() {
        if (instance == null) {
            instance = new OrientationManager(RadioTelveniaApplication.getContext());
        }
        return instance;
    }

    public void register(OrientationListener listener) {
        // Registering a listener twice keeps one entry, so that listener is called only once per
        // change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        enable();
    }

    public void unregister(OrientationListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            disable();
        }
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) return;
        // Rounds to the nearest quarter turn. For example, 44 gives 0, 46 gives 90, and 316 gives
        // (361 / 90 = 4) % 4 = 0, so 316 is 0 rather than 360.
        int rounded = ((orientation + 45) / 90 % 4) * 90;
        if (rounded != degrees) {
            degrees = rounded;
            // The loop iterates over a copy, so a listener may unregister itself during its
            // callback without changing the list being iterated.
            for (OrientationListener listener : new ArrayList<>(listeners)) {
                listener.onOrientationChange(rounded);
            }
        }
    }
}
