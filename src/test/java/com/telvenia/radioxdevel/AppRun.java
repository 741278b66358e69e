package com.telvenia.radioxdevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.utils.OrientationManager;
import com.un4seen.bass.BASS;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import radioserver.RadioServer;

/**
 * Runs the real app under Robolectric against the radio server stand-in, as the tests and the
 * start use it: launch, wait on the main looper, close.
 */
public class AppRun {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /**
     * Static, so services started during a run are kept until close destroys and clears them.
     */
    private static final List<ServiceController<? extends Service>> services = new ArrayList<>();

    public AppRun() {
        // The server is started before the app, which reaches it at launch.
        RadioServer.start();
        // Static player state outlives a run in the same JVM. Each launch resets it to a new
        // process's values.
        PlayFragment.sServiceRunning = false;
        PlayFragment.sForeground = false;
        PlayFragment.sBuffering = false;
        PlayFragment.sCurrentSong = null;
        PlayFragment.sCoverBitmap = null;
        PlayFragment.setVideoMode(false);
        PlayVideoActivity.videoView = null;
        // the orientation listener of an earlier launch listens to that launch's sensors
        ReflectionHelpers.setStaticField(OrientationManager.class, "instance", null);
        RadioTelveniaApplication.currentPodcast = null;
        MainActivity.defaultVolumeStep = 2;
        // the receivers of an earlier test's play services would hear this test's broadcasts
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // a new process has no media session yet, and nothing shown on it or in the car
        ReflectionHelpers.setStaticField(MainActivity.class, "mediaSession", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "lastTitle", "");
        ReflectionHelpers.setStaticField(MainActivity.class, "lastPlaybackState", -1);
        MyAndroidAutoMusicService.currentTitle = "";
        MyAndroidAutoMusicService.playbackState = -1;
        // setup runs the activity through create, start and resume; the idle lets its first posted
        // tasks run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(500);
    }

    /**
     * Lets the main looper run for the given time, in small steps, while background threads work.
     */
    public static void idle(long millis) {
        // Wall-clock time, since the stream and network threads run in real time, not on the
        // looper's clock.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    private static void step() {
        // The looper's clock moves 20 ms each step, more than the 10 ms slept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Services asked for during a step are created at once, so a wait can see them.
        startServices();
        sleep(10);
    }

    /**
     * Idles the main looper until the condition holds, failing after the timeout.
     */
    public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        // A condition already true returns at once, without running the looper.
        while (!condition.getAsBoolean()) {
            // The timeout is checked only between steps; a condition that blocks is not
            // interrupted.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            step();
        }
    }

    /**
     * Starts the services that the app asked for, as the system would.
     */
    @SuppressWarnings("unchecked")
    private static void startServices() {
        Intent intent;
        // Drains every pending request, including those made by a service this loop just started.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // startIds count up from 1 until close clears the list.
                services.add(Robolectric.buildService(type, intent).create().startCommand(0, services.size() + 1));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The last started service of the given type.
     */
    public static <T extends Service> T service(Class<T> type) {
        // Newest first, so a restarted service yields its latest instance.
        for (int i = services.size() - 1; i >= 0; i--) {
            if (type.isInstance(services.get(i).get())) return type.cast(services.get(i).get());
        }
        return null;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching cleared.
            Thread.currentThread().interrupt();
        }
    }

    public void close() {
        // stops the streams first, and lets the threads that post to the app end while it still
        // lives
        BASS.BASS_Free();
        // Lets the ending threads post their last work while the activity is still alive.
        idle(1500);
        // the metadata provider's poller sleeps 5 s between requests and ends on finding the stream
        // stopped; a next launch's stream would keep it polling for this closed app
        PlayFragment player = (PlayFragment) activity.findFragment(MainActivity.playTabIndex);
        if (player != null) {
            waitFor("the metadata poller to end", 10000, () -> {
                // The lock is free only once the poller has let it go.
                if (!player.metadataLock.tryLock()) return false;
                player.metadataLock.unlock();
                return true;
            });
        }
        // the checks that the player posts a few seconds ahead run while it is still attached
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        controller.pause().stop().destroy();
        // Services are destroyed after the activity, then forgotten.
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        services.clear();
        // the process ends: what the app posted for later (some tasks seconds ahead, never
        // removed) does not run into a next launch in the same test
        shadowOf(Looper.getMainLooper().getQueue()).reset();
    }
}
