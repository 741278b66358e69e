/*
 * Drives the video station on the play tab and in full screen through the real app. Before each
 * test the stream's URL is registered with Robolectric's MediaPlayer shadow as an hour-long source
 * that prepares after a delay and then reports its first rendered frame. The ShownVideoView shadow
 * sends surface callbacks when the view enters or leaves a window, so VideoView opens and releases
 * its player as on a device. Helpers find views and fragments, wait for playback, pick the video
 * station from the channel dialog, tap the video and tilt the phone through an accelerometer.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.telvenia.radiosantateresa.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.VideoPlanningFragment;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The video station's jobs on the play tab and full screen. Its stream plays in the real VideoView
 * over Robolectric's MediaPlayer, which the tests give the stream's media.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoTest.ShownVideoView.class)
public class VideoTest {
    /**
     * The same URL is registered with the MediaPlayer shadow in setUp and expected as the full
     * screen intent's stream extra.
     */
    private static final String STREAM = "http://127.0.0.1:47110/video/tv";
    private static final long WAIT = 10000;
    private AppRun run;

    /** Lets VideoView run for real; its surface exists while it is in a window, as on a device. */
    @Implements(VideoView.class)
    public static class ShownVideoView extends ShadowSurfaceView {
        @Implementation
        protected void onAttachedToWindow() {
            // Each registered callback, including the one VideoView adds to its holder, hears
            // surfaceCreated; that is what lets the view open its player once attached.
            for (SurfaceHolder.Callback callback : getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(getFakeSurfaceHolder());
            }
        }

        @Implementation
        protected void onDetachedFromWindow() {
            // The destroy is reported the same way, so leaving the window lets VideoView release
            // its player.
            for (SurfaceHolder.Callback callback : getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceDestroyed(getFakeSurfaceHolder());
            }
        }
    }

    @Before
    public void setUp() {
        // a live stream: it is ready 300 ms after it is asked for, and shows its first picture
        // 500 ms after it starts
        ShadowMediaPlayer.MediaInfo stream = new ShadowMediaPlayer.MediaInfo(3600000, 300);
        stream.scheduleInfoAtOffset(500, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), stream);
    }

    @After
    public void tearDown() {
        if (run != null) run.close();
    }

    private View view(int id) {
        return run.activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private PlayFragment play() {
        return (PlayFragment) run.activity.findFragment(MainActivity.playTabIndex);
    }

    private void waitPlaying(String what) {
        // Playing counts only once the video card is shown too, and the spinner must be hidden by
        // then, so a player that reports playing while still buffering fails.
        AppRun.waitFor(what, WAIT, () -> shown(R.id.play_video_card_view) && play().isVideoPlaying());
        assertFalse(shown(R.id.play_video_circle_progress_bar));
    }

    private void chooseVideoStation() {
        view(R.id.play_channels_cardview).performClick();
        // Item 2 of the channel list is the video station, the same index whose planning address
        // one test rewrites in the config's station list.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
        AppRun.idle(100);
        assertTrue(PlayFragment.isVideoMode());
    }

    private void tapVideo() {
        long now = SystemClock.uptimeMillis();
        // Only a down event at (10, 10) is sent; the idle after it lets the resulting changes
        // reach the views.
        view(R.id.play_video_frame_layout).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        AppRun.idle(100);
    }

    private static Intent nextActivity() {
        // Each call removes the oldest intent the app has started and returns it, or null when
        // none is left, so a test sees each started activity once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private Fragment anchored() {
        return run.activity.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point);
    }

    private static SensorManager sensors() {
        return RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
    }

    /** Holds the phone still with gravity along x (landscape) or y (portrait). */
    private static void turn(float x, float y) {
        // The values are x, y and z in m/s², and 9.81 on one axis is standard gravity; the 400 ms
        // idle gives the app time to react before the test checks.
        Sensor accelerometer = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {x, y, 0}).build());
        AppRun.idle(400);
    }

    @Test
    public void theVideoStationPlaysInVideoModeAndATapStopsAndStartsIt() {
        run = new AppRun();
        chooseVideoStation();
        assertTrue(shown(R.id.play_video_layout));
        assertFalse(shown(R.id.play_audio_layout));
        AppRun.waitFor("buffering", WAIT, () -> shown(R.id.play_video_circle_progress_bar));
        waitPlaying("playing");

        // The first tap pauses the stream and shows the progress card; the second must bring
        // playback back.
        tapVideo();
        assertFalse(play().isVideoPlaying());
        assertTrue(shown(R.id.play_video_progress_card_view));
        tapVideo();
        waitPlaying("playing again");
    }

    @Test
    public void previousEntersTheVideoStationAndNextLeavesItForAnAudioStation() {
        run = new AppRun();
        view(R.id.play_prev_button).performClick();
        waitPlaying("the video station");
        assertEquals("Santa Teresa TV", text(R.id.main_textview_title));

        AppRun.idle(1600);
        view(R.id.play_video_next_button).performClick();
        AppRun.waitFor("Radio One", WAIT, () -> "Radio One".equals(PlayFragment.sStationName));
        assertFalse(PlayFragment.isVideoMode());
        assertFalse(play().isVideoPlaying());
        assertTrue(shown(R.id.play_audio_layout));
        assertFalse(shown(R.id.play_video_layout));
        // Back in audio mode the sound goes through BASS, so the check asks BASS whether the play
        // fragment's stream handle is active.
        AppRun.waitFor("the audio", WAIT, () -> BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING);
    }

    @Test
    public void theVolumeButtonUnmutesAndMutes() {
        run = new AppRun();
        chooseVideoStation();
        // Robolectric's music stream starts silent
        assertEquals(0, MainActivity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // One press raises the music stream from 0 to 2 and shows the volume_3 icon; the second
        // returns it to 0 with the volume_0 icon.
        view(R.id.play_video_volume_button).performClick();
        assertEquals(2, MainActivity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_3_24dp, volumeIcon());
        view(R.id.play_video_volume_button).performClick();
        assertEquals(0, MainActivity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_0_24dp, volumeIcon());
    }

    private int volumeIcon() {
        return shadowOf(((ImageView) view(R.id.play_video_volume_button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shareSendsTheStation() {
        run = new AppRun();
        chooseVideoStation();
        view(R.id.play_video_share_button).performClick();
        // Share starts a chooser, so the message is the send intent carried in its EXTRA_INTENT;
        // its text is "Watching", the station name, a line break and the station's site address.
        Intent send = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Watching Santa Teresa TV\nhttp://127.0.0.1:47110/site", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void thePlanningLineNamesTheShowOnNowAndATapOpensIt() {
        run = new AppRun();
        chooseVideoStation();
        // planning.txt splits every day at noon; the line refreshes every 10 s, also across noon
        AppRun.waitFor("the show on now", 2 * WAIT, () -> showOnNow().equals(text(R.id.play_video_title)));
        // The expected times follow the noon split: at 09:30 they are 00:00 - 11:59, at 15:00 they
        // are 12:00 - 23:59.
        String times = LocalDateTime.now().getHour() < 12 ? "00:00 - 11:59" : "12:00 - 23:59";
        assertEquals(times, text(R.id.play_video_date_range));

        String title = text(R.id.play_video_title);
        view(R.id.play_video_title_layout).performClick();
        AppRun.waitFor("the show's page", WAIT, () -> anchored() instanceof VideoPlanningFragment && anchored().getView() != null);
        View page = anchored().getView();
        assertEquals(title, ((TextView) page.findViewById(R.id.video_planning_title)).getText().toString());
        // The title starts with the day name, so its first word is what the page's day field must
        // show.
        assertEquals(title.split(" ")[0], ((TextView) page.findViewById(R.id.video_planning_day)).getText().toString());
        assertEquals(times, ((TextView) page.findViewById(R.id.video_planning_times)).getText().toString());
    }

    /** The show of planning.txt on the air now. */
    private static String showOnNow() {
        // Built the way the planning names its shows: on a Tuesday at 14:00 this gives Tuesday
        // Evening, and the US locale keeps day names in English whatever the JVM locale is.
        LocalDateTime now = LocalDateTime.now();
        return now.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US) + (now.getHour() < 12 ? " Morning" : " Evening");
    }

    @Test
    public void aPlanningWithNoShowOnNowLeavesTheLineEmpty() {
        // a planning that lists other days and not today
        String station = PlayFragment.getDayKey().equals("mon") ? "sundays" : "mondays";
        // Index 2 is the video station; the shared config is changed before launching so the app
        // reads the new address.
        RadioTelveniaApplication.getConfig().getStations().get(2).planningUrl = "http://127.0.0.1:47110/planning/" + station;
        run = new AppRun();
        chooseVideoStation();
        // the refresh loop holds the lock once the planning has come
        AppRun.waitFor("the planning", WAIT, () -> ((ReentrantLock) play().planningLock).isLocked());
        AppRun.idle(200);
        assertEquals("", text(R.id.play_video_title));
        view(R.id.play_video_title_layout).performClick();
        AppRun.idle(200);
        assertNull(anchored());
    }

    @Test
    public void closingTheAppInVideoModeEndsThePlanningRefresh() {
        run = new AppRun();
        chooseVideoStation();
        // The lock is taken while the fragment is still reachable, because play() has nothing to
        // find once the app is closed.
        ReentrantLock refresh = (ReentrantLock) play().planningLock;
        AppRun.waitFor("the planning", WAIT, refresh::isLocked);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler catches uncaught exceptions from any thread, including the refresh
        // as it ends, and the previous handler comes back in finally even when the wait times out.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            run.close();
            run = null;
            AppRun.waitFor("the refresh to end", 2 * WAIT, () -> !refresh.isLocked());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals(List.of(), crashes);
    }

    @Test
    public void landscapeWhilePlayingAndTheFullScreenButtonOpenTheStreamFullScreen() {
        // Robolectric's sensor manager gets an accelerometer before the app starts, so
        // getDefaultSensor in turn returns one.
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        run = new AppRun();
        chooseVideoStation();
        waitPlaying("playing");
        // Tapping first pauses the video, and a landscape turn while paused must start no
        // activity.
        tapVideo();
        turn(9.81f, 0);
        assertNull(nextActivity());
        turn(0, 9.81f);
        // Back in portrait a tap resumes playback, and only then does landscape open full screen
        // with the stream URL as its VideoLive extra.
        tapVideo();
        waitPlaying("playing");
        turn(9.81f, 0);
        Intent intent = nextActivity();
        assertEquals(PlayVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(STREAM, intent.getStringExtra("VideoLive"));

        // full screen plays the stream; when it closes, the play tab goes on playing
        run.controller.pause();
        ActivityController<PlayVideoActivity> full = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup();
        AppRun.waitFor("full screen playing", WAIT, () -> PlayVideoActivity.videoView.isPlaying());
        full.get().finish();
        full.pause();
        run.controller.resume();
        full.stop().destroy();
        waitPlaying("playing on the play tab");
        assertNull(PlayVideoActivity.getWasPlaying());

        view(R.id.play_video_fullscreen_button).performClick();
        AppRun.idle(400);
        assertEquals(STREAM, nextActivity().getStringExtra("VideoLive"));
    }
}
