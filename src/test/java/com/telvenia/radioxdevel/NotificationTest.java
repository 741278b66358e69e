/*
 * Checks the playback notification, its actions and what tapping it does, and the media sessions
 * that controllers, Bluetooth A2DP and car mode read. Most tests launch the app and wait for a
 * song on the BASS stream before acting. The notification is read back from the shadow
 * NotificationManager under id 530, and its actions are found by title. Session commands are sent
 * by reflection into the session's callback stub, and session metadata is read from private
 * fields. tearDown closes the app and the car service and puts the server's song length back to
 * 6000 ms.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.SeekBar;

import com.telvenia.radiosantateresa.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

import radioserver.RadioServer;

/**
 * The player's notification and its actions, the media session, Bluetooth and Android Auto.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * Time limit in ms for each wait, since streams and song metadata arrive from RadioServer
     * after a delay.
     */
    private static final long WAIT = 20000;
    private final Application app = RuntimeEnvironment.getApplication();
    private AppRun run;
    private ServiceController<MyAndroidAutoMusicService> car;

    @After
    public void tearDown() {
        if (run != null) run.close();
        if (car != null) car.destroy();
        // songMillis is static, so a test that lengthens songs would otherwise change the timing
        // of the tests after it.
        RadioServer.songMillis = 6000;
    }

    private void launchAndWaitForTheSong() {
        run = new AppRun();
        // A song counts as playing once sCurrentSong is set, buffering has ended and the BASS
        // channel is active.
        AppRun.waitFor("a song playing", WAIT, () -> PlayFragment.sCurrentSong != null && !PlayFragment.sBuffering
                && BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING);
    }

    private Notification notification() {
        // 530 is the id the play service passes for its foreground notification, as the first test
        // asserts.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(530);
    }

    private static Notification.Action action(Notification notification, String title) {
        for (Notification.Action action : notification.actions) {
            if (action.title.equals(title)) return action;
        }
        throw new AssertionError("no action " + title);
    }

    private int icon(String action) {
        return action(notification(), action).getIcon().getResId();
    }

    private void tap(String action) throws Exception {
        // send fires the action's PendingIntent as a tap would; the idle lets its handler run and
        // rebuild the notification before it is read.
        action(notification(), action).actionIntent.send();
        AppRun.idle(300);
    }

    private static MediaSessionCompat appSession() {
        // mediaSession is a private static field of MainActivity, so it is read by reflection.
        return ReflectionHelpers.getStaticField(MainActivity.class, "mediaSession");
    }

    /** What the session shows; Robolectric's system media service keeps nothing of it. */
    private static MediaMetadataCompat metadata(MediaSessionCompat session) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mImpl"), "mMetadata");
    }

    /** A controller's command (onPlay, onNext, ...), as the system's media service hands it on. */
    private static void press(MediaSessionCompat session, String command, ClassParameter<?>... arguments) {
        // Each stub method takes a caller name and two ints before the command's own arguments. So
        // onPlayFromMediaId is called as ("controller", 0, 0, "1", null).
        List<ClassParameter<?>> all = new ArrayList<>(List.of(from(String.class, "controller"), from(int.class, 0), from(int.class, 0)));
        all.addAll(List.of(arguments));
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session.getMediaSession(), "mCbStub"), command,
                all.toArray(new ClassParameter<?>[0]));
    }

    private static boolean shows(MediaMetadataCompat metadata, String album) {
        // True when the session shows the current song's title and artist and the given album;
        // callers pass the station name as the album.
        return PlayFragment.sCurrentSong != null && metadata != null
                && PlayFragment.sCurrentSong.title.equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                && PlayFragment.sCurrentSong.artist.equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
                && album.equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
    }

    private static boolean stationPlays(String name) {
        return name.equals(PlayFragment.sStationName) && !PlayFragment.sBuffering
                && BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING;
    }

    @Test
    public void playingPutsThePlayServiceInTheForegroundWithTheNotificationAndStopTakesItOut() {
        launchAndWaitForTheSong();
        // While playing, the play service is in the foreground with notification 530; stopping
        // from the play button takes it out.
        ShadowService service = shadowOf(AppRun.service(PlayFragment.PlayService.class));
        assertEquals(530, service.getLastForegroundNotificationId());
        assertFalse(service.isForegroundStopped());
        AppRun.waitFor("the song in the notification", WAIT, () ->
                PlayFragment.sCurrentSong.title.equals(notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString()));
        assertEquals(PlayFragment.sCurrentSong.artist, notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        List<String> actions = new ArrayList<>();
        for (Notification.Action action : notification().actions) actions.add(action.title.toString());
        // The actions come in this fixed order, and the play action shows the pause icon while the
        // stream plays.
        assertEquals(List.of("favor", "prev", "play", "next", "vol"), actions);
        assertEquals(R.drawable.ic_if_notification_pause, icon("play"));

        run.activity.findViewById(R.id.play_play_pause_button).performClick();
        AppRun.idle(300);
        assertTrue(service.isForegroundStopped());
    }

    @Test
    public void eachNotificationActionWorks() throws Exception {
        // Songs last 600000 ms here, so the song cannot change between the two favourite taps.
        // Each wait checks both the song's flag and the rebuilt icon.
        RadioServer.songMillis = 600000;
        launchAndWaitForTheSong();
        tap("favor");
        AppRun.waitFor("a favourite", WAIT, () -> PlayFragment.sCurrentSong.isFavorite() && icon("favor") == R.drawable.ic_ms_heart_filled);
        tap("favor");
        AppRun.waitFor("no favourite", WAIT, () -> !PlayFragment.sCurrentSong.isFavorite() && icon("favor") == R.drawable.ic_ms_heart);

        ((SeekBar) run.activity.findViewById(R.id.play_volume_seek_bar)).setProgress(5);
        tap("vol");
        AppRun.waitFor("muted", WAIT, () -> MainActivity.currentVolume == 0 && icon("vol") == R.drawable.ic_volume_0_24dp);
        tap("vol");
        AppRun.waitFor("unmuted", WAIT, () -> MainActivity.currentVolume == 5 && icon("vol") == R.drawable.ic_volume_3_24dp);

        tap("next");
        AppRun.waitFor("station two", WAIT, () -> stationPlays("Radio Two"));
        // Prev comes 1.6 s after next and takes the player back from Radio Two to Radio One.
        AppRun.idle(1600);
        tap("prev");
        AppRun.waitFor("station one", WAIT, () -> stationPlays("Radio One"));
        // Play while playing stops the stream outright, and the action then shows the play icon.
        tap("play");
        AppRun.waitFor("stopped", WAIT, () -> BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle()) == BASS.BASS_ACTIVE_STOPPED
                && icon("play") == R.drawable.ic_if_notification_play);
    }

    @Test
    public void tappingTheNotificationBringsTheAppBack() throws Exception {
        launchAndWaitForTheSong();
        // contentIntent opens NotificationPlayerActivity. Set up with that intent, it starts
        // MainActivity with REORDER_TO_FRONT and finishes itself, so the running activity comes
        // back instead of a new one.
        notification().contentIntent.send();
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<NotificationPlayerActivity> opened = Robolectric.buildActivity(NotificationPlayerActivity.class, intent).setup();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(opened.get().isFinishing());
    }

    @Test
    public void theMediaSessionsButtonsDriveThePlayer() {
        launchAndWaitForTheSong();
        // The session's onPause leaves the channel stopped rather than paused; onPlay brings back
        // Radio One, and onNext moves on to Radio Two.
        press(appSession(), "onPause");
        AppRun.waitFor("stopped", WAIT, () -> BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle()) == BASS.BASS_ACTIVE_STOPPED);
        press(appSession(), "onPlay");
        AppRun.waitFor("playing", WAIT, () -> stationPlays("Radio One"));
        press(appSession(), "onNext");
        AppRun.waitFor("station two", WAIT, () -> stationPlays("Radio Two"));
    }

    @Test
    public void withBluetoothA2dpTheSessionCarriesTheSong() {
        run = new AppRun();
        // Turning A2DP on after launch makes the app's session carry the playing song, with the
        // station as its album.
        MainActivity.audioManager.setBluetoothA2dpOn(true);
        AppRun.waitFor("the song in the session", WAIT, () -> shows(metadata(appSession()), "Radio One"));
    }

    @Test
    public void inCarModeTheServiceFollowsTheSongAndPlaysTheChosenStation() {
        // Car mode is set before launch; the car service created next mirrors the song and a
        // PLAYING state in its own session.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        run = new AppRun();
        car = Robolectric.buildService(MyAndroidAutoMusicService.class).create();
        MediaSessionCompat session = ReflectionHelpers.getField(car.get(), "session");
        AppRun.waitFor("the song in the car", WAIT, () -> shows(metadata(session), "Radio One")
                && session.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);

        List<MediaBrowserCompat.MediaItem> stations = new ArrayList<>();
        // bindService for the service's component is wired to the binder it returns for the browse
        // action, so MediaBrowserCompat can connect inside the test.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyAndroidAutoMusicService.class),
                car.get().onBind(new Intent("android.media.browse.MediaBrowserService")));
        MediaBrowserCompat browser = new MediaBrowserCompat(app, new ComponentName(app, MyAndroidAutoMusicService.class),
                new MediaBrowserCompat.ConnectionCallback() {}, null);
        browser.connect();
        AppRun.waitFor("the car's connection", WAIT, browser::isConnected);
        // The root's children are the stations, delivered to the callback; the second is Radio
        // Two, with media id "1" matching its position.
        browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                stations.addAll(children);
            }
        });
        AppRun.waitFor("the stations", WAIT, () -> stations.size() == 2);
        assertEquals("Radio Two", stations.get(1).getDescription().getTitle().toString());
        assertEquals("1", stations.get(1).getMediaId());
        // onPlayFromMediaId with id "1" switches the player to Radio Two, and the car session then
        // shows that station's song.
        press(session, "onPlayFromMediaId", from(String.class, "1"), from(Bundle.class, null));
        AppRun.waitFor("station two", WAIT, () -> stationPlays("Radio Two"));
        AppRun.waitFor("station two's song in the car", WAIT, () -> shows(metadata(session), "Radio Two"));
    }
}
