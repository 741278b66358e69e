/*
 * Exercises the live player on the play tab and the play bar against RadioServer: play and stop,
 * buffering, station changes, a stream that cannot be opened, both stream-title forms, the news
 * ticker, the level meter, volume, a dropped stream and audio focus. State is read from the views
 * and straight from the BASS channel handle that PlayFragment exposes. Some tests change the
 * shared config or RadioServer.songMillis before launching; tearDown restores the song length.
 * Waits allow 20 s because streams start asynchronously.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radiosantateresa.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.Station;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

import radioserver.RadioServer;

/**
 * The player's jobs, through PlayFragment as MainActivity hosts it, against the radio server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final long WAIT = 20000;
    private AppRun run;

    @After
    public void tearDown() {
        if (run != null) run.close();
        RadioServer.songMillis = 6000;
    }

    private static int state() {
        return BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
    }

    private void waitPlaying() {
        // The channel state and the player's buffering flag must both say playing before a test
        // goes on.
        AppRun.waitFor("playing", WAIT, () -> state() == BASS.BASS_ACTIVE_PLAYING && !PlayFragment.sBuffering);
    }

    private <T extends View> T view(int id) {
        return run.activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int icon(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        view(id).performClick();
        // The short idle after each click lets immediate effects such as a stop be asserted right
        // away.
        AppRun.idle(100);
    }

    /** The title part of the stream's last metadata block. */
    private static String streamTitle() {
        // The META tag reads like StreamTitle='A - B'; and the part between StreamTitle=' and the
        // first '; is kept, here A - B. Without a tag the method returns an empty string instead.
        String tag = (String) BASS.BASS_ChannelGetTags(PlayFragment.getStreamHandle(), BASS.BASS_TAG_META);
        return tag == null ? "" : tag.substring("StreamTitle='".length(), tag.indexOf("';"));
    }

    @Test
    public void playShowsBufferingThenPlayingWithTheStreamTitleAndCoverThenStops() {
        run = new AppRun();
        waitPlaying();
        click(R.id.play_play_pause_button);
        // Stop acts at once: after the click's idle the channel is stopped and the button shows
        // the play icon.
        assertEquals(BASS.BASS_ACTIVE_STOPPED, state());
        assertEquals(R.drawable.ic_ms_play, icon(R.id.play_play_pause_button));

        // This press has no idle after it, so the spinner and the buffering flag can be caught
        // before the stream plays.
        view(R.id.play_play_pause_button).performClick();
        AppRun.waitFor("buffering", WAIT, () -> view(R.id.play_circle_progress_bar).getVisibility() == View.VISIBLE);
        assertTrue(PlayFragment.sBuffering);
        waitPlaying();
        assertEquals(View.GONE, view(R.id.play_circle_progress_bar).getVisibility());
        assertEquals(R.drawable.ic_ms_pause, icon(R.id.play_play_pause_button));

        // The loaded cover is set as a Bitmap tag on the logo view, and the stored cover is 64 px
        // wide.
        AppRun.waitFor("the song's cover", WAIT, () -> view(R.id.logo_radio).getTag() instanceof Bitmap);
        // The artist and title views joined with " - " must equal the stream's title, so station
        // one's form is split into its two parts.
        AppRun.waitFor("the stream's title", WAIT, () -> streamTitle().equals(text(R.id.play_artist_text_view) + " - " + text(R.id.play_title_text_view)));
        assertEquals(64, PlayFragment.sCoverBitmap.getWidth());
        assertEquals(text(R.id.play_title_text_view), text(R.id.playbar_title_text_view));
    }

    @Test
    public void thePlayBarPlaysAndStopsOnTheOtherTabs() {
        run = new AppRun();
        waitPlaying();
        ((TabLayout) view(R.id.tbl)).getTabAt(MainActivity.chartTabIndex).select();
        AppRun.idle(500);
        assertEquals(View.VISIBLE, view(R.id.play_bar_view).getVisibility());
        click(R.id.playbar_play_pause_button);
        assertEquals(BASS.BASS_ACTIVE_STOPPED, state());
        assertEquals(R.drawable.ic_ms_play, icon(R.id.playbar_play_pause_button));
        click(R.id.playbar_play_pause_button);
        waitPlaying();
        assertEquals(R.drawable.ic_ms_pause, icon(R.id.playbar_play_pause_button));
    }

    @Test
    public void nextPreviousAndTheChannelDialogChangeStation() {
        run = new AppRun();
        waitPlaying();
        // The old handle is kept so the wait requires a new stream and not just the new station
        // name.
        int firstStream = PlayFragment.getStreamHandle();
        click(R.id.play_next_button);
        AppRun.waitFor("station two", WAIT, () -> "Radio Two".equals(PlayFragment.sStationName) && PlayFragment.getStreamHandle() != firstStream);
        waitPlaying();
        assertEquals("Radio Two", text(R.id.main_textview_title));

        AppRun.idle(1600);
        click(R.id.play_prev_button);
        AppRun.waitFor("station one", WAIT, () -> "Radio One".equals(PlayFragment.sStationName));
        waitPlaying();

        // The channel card opens a dialog of three rows; clicking row 1 picks Radio Two.
        click(R.id.play_channels_cardview);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, dialog.getListView().getCount());
        shadowOf(dialog.getListView()).performItemClick(1);
        AppRun.waitFor("station two from the dialog", WAIT, () -> "Radio Two".equals(PlayFragment.sStationName));
        waitPlaying();
    }

    @Test
    public void anAddressThatCannotBeOpenedShowsTheErrorAndTheStoppedState() {
        // Before launch the default station's stream address is pointed at a path that cannot be
        // opened, so the first play fails. The dialog's message begins with the can't-play text
        // and ends with the offline text.
        Station station = RadioTelveniaApplication.getConfig().getDefaultStation();
        station.streamUrl = "http://127.0.0.1:" + RadioServer.PORT + "/stream/none";
        run = new AppRun();
        AppRun.waitFor("the error dialog", WAIT, () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Context context = RuntimeEnvironment.getApplication();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message.startsWith(context.getString(R.string.cant_play_error_msg)));
        assertTrue(message.endsWith(context.getString(R.string.radio_offline_msg)));
        // After the error the player settles as stopped: channel stopped, buffering off and the
        // play icon shown.
        AppRun.idle(300);
        assertEquals(BASS.BASS_ACTIVE_STOPPED, state());
        assertFalse(PlayFragment.sBuffering);
        assertEquals(R.drawable.ic_ms_play, icon(R.id.play_play_pause_button));
    }

    @Test
    public void bothStreamTitleFormsGiveArtistAndTitle() {
        // station one sends "Artist - Title", station two "Artist~Title~Album~"
        RadioTelveniaApplication.getConfig().getStations().get(1).metadataProviderUrl = "";
        // With 2000 ms songs a new title arrives soon after each station starts; station two's
        // metadataProviderUrl was emptied just above, so its views must match its stream tag.
        RadioServer.songMillis = 2000;
        run = new AppRun();
        waitPlaying();
        for (String station : new String[]{"one", "two"}) {
            AppRun.waitFor("a song from station " + station, WAIT, () -> {
                // Splits on "~" for station two and " - " for station one; for example "A~B~C~"
                // gives A and B, which must equal the artist and title views.
                String[] parts = streamTitle().split(station.equals("two") ? "~" : " - ");
                return parts.length > 1 && parts[0].equals(text(R.id.play_artist_text_view)) && parts[1].equals(text(R.id.play_title_text_view));
            });
            if (station.equals("one")) {
                click(R.id.play_next_button);
                AppRun.waitFor("station two", WAIT, () -> "Radio Two".equals(PlayFragment.sStationName));
                waitPlaying();
            }
        }
    }

    @Test
    public void theNewsTickerShowsTheStationsNews() throws Exception {
        run = new AppRun();
        // The wait looks for the || separator; then every line of news.txt not starting with #
        // must appear in the ticker.
        AppRun.waitFor("the news", WAIT, () -> text(R.id.play_audio_news_scroll_textview).contains("||"));
        for (String line : Files.readAllLines(Paths.get("stubs/radioserver/news.txt"))) {
            if (!line.startsWith("#")) assertTrue(text(R.id.play_audio_news_scroll_textview).contains(line));
        }
        assertEquals(View.VISIBLE, view(R.id.play_audio_news_scroll_layout).getVisibility());
    }

    @Test
    public void theLevelMeterFollowsTheStream() {
        run = new AppRun();
        waitPlaying();
        ProgressBar left = view(R.id.db_level_progress_bar_left);
        ProgressBar right = view(R.id.db_level_progress_bar_right);
        // Both meters rise above 0 while the stream plays and fall back to exactly 0 once it is
        // stopped.
        AppRun.waitFor("levels", WAIT, () -> left.getProgress() > 0 && right.getProgress() > 0);
        click(R.id.play_play_pause_button);
        AppRun.waitFor("a still meter", WAIT, () -> left.getProgress() == 0 && right.getProgress() == 0);
    }

    @Test
    public void theVolumeSeekBarSetsTheVolumeAndItsIcon() {
        run = new AppRun();
        AudioManager audio = (AudioManager) run.activity.getSystemService(Context.AUDIO_SERVICE);
        SeekBar seekBar = view(R.id.play_volume_seek_bar);
        // The volume button shows the bar. A progress of 3 sets the music stream to 3 with
        // ic_volume_1, 0 gives 0 with ic_volume_0, and after a 3.5 s idle the bar is INVISIBLE
        // again.
        click(R.id.play_volume_button);
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        seekBar.setProgress(3);
        AppRun.idle(100);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_1_24dp, icon(R.id.play_volume_button));
        seekBar.setProgress(0);
        AppRun.idle(100);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_0_24dp, icon(R.id.play_volume_button));
        AppRun.idle(3500);
        assertEquals(View.INVISIBLE, seekBar.getVisibility());
    }

    @Test
    public void theStreamStartsAgainAfterItDrops() {
        run = new AppRun();
        waitPlaying();
        int dropped = PlayFragment.getStreamHandle();
        // dropStreams cuts the current stream; the player must reconnect on its own with a new
        // non-zero handle within 30 s.
        RadioServer.dropStreams();
        AppRun.waitFor("a new stream", 30000, () -> PlayFragment.getStreamHandle() != dropped && state() == BASS.BASS_ACTIVE_PLAYING);
        assertNotEquals(0, PlayFragment.getStreamHandle());
    }

    @Test
    public void anAudioFocusLossStopsAndItsReturnPlaysAgain() {
        run = new AppRun();
        waitPlaying();
        AudioManager audio = (AudioManager) run.activity.getSystemService(Context.AUDIO_SERVICE);
        // The listener from the last audio focus request is called directly: a loss stops the
        // stream at once, and a gain starts it again.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        AppRun.idle(100);
        assertEquals(BASS.BASS_ACTIVE_STOPPED, state());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitPlaying();
    }
}
