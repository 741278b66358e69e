/*
 * Drives the running app through AppRun to check three things. First, favourites: the heart
 * button, its snackbars and action, the favourite rows and removal in edit mode. Second, sharing
 * through the chooser, and the short and long links on the local server. Third, the autoplay and
 * meter switches across two launches. Helpers find views in the current run's activity, judge
 * playback from PlayFragment's stream handle and current song, and search the window's view tree
 * for snackbar text. Each test makes its own AppRun, and tearDown closes whichever run is still
 * open.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radiosantateresa.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.Song;
import com.telvenia.radioxdevel.utils.ApiUrls;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The favourites, sharing and the account tab's settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppRun run;

    /**
     * tearDown closes the run only when the test made one, and the run must not have been closed
     * already.
     */
    @After
    public void tearDown() {
        if (run != null) run.close();
    }

    @Test
    public void heartAddsAndRemovesTheSongAndTheSnackbarOpensTheFavorites() {
        run = new AppRun();
        // The test waits for a song on air, then pauses so the shown song stays fixed while the
        // heart is tested.
        Song song = songOnAir();
        pause();
        // The row text is "artist - title", the form that rows() reads from each favourite row.
        String row = song.artist + " - " + song.title;
        ImageButton heart = view(R.id.play_heart_button);
        heart.performClick();
        waitForSnack("Added to favorites");
        // getCreatedFromResId shows which drawable resource the heart now displays: filled after
        // adding, outline after removing.
        assertEquals(R.drawable.ic_ms_heart_filled, shadowOf(heart.getDrawable()).getCreatedFromResId());
        // The list updates after the click, so the row is waited for rather than asserted at once.
        AppRun.waitFor("the row", 5000, () -> rows().contains(row));

        heart.performClick();
        waitForSnack("Removed from favorites");
        assertEquals(R.drawable.ic_ms_heart, shadowOf(heart.getDrawable()).getCreatedFromResId());
        AppRun.waitFor("no rows", 5000, () -> rows().isEmpty());

        // left on the settings page, the account tab opens on the favourites by the snackbar's action
        TabLayout tabs = view(R.id.tbl);
        // The settings page is opened first, so the snackbar action below must switch the account
        // tab back to the favourites.
        tabs.getTabAt(MainActivity.accountTabIndex).select();
        view(R.id.account_settings_button).performClick();
        assertEquals(View.VISIBLE, view(R.id.account_settings_page).getVisibility());
        tabs.getTabAt(MainActivity.playTabIndex).select();
        // A short idle lets the tab switch settle before the heart is clicked again.
        AppRun.idle(200);
        heart.performClick();
        TextView added = waitForSnack("Added to favorites");
        ((View) added.getParent()).findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        AppRun.waitFor("the account tab", 5000, () -> tabs.getSelectedTabPosition() == MainActivity.accountTabIndex);
        assertEquals(View.VISIBLE, view(R.id.account_favorites_frame).getVisibility());
        assertEquals(View.GONE, view(R.id.account_settings_page).getVisibility());
        // Only the song added again is listed.
        assertEquals(List.of(row), rows());
    }

    @Test
    public void longPressEntersEditModeWhereAnEntryIsRemoved() {
        // Both favourites are stored before launch, so the account tab opens with two rows. The
        // assertions below expect the first stored song in the first row.
        Song.Builder.create("Luna Norte", "Cielo Abierto").build().addToFavorites(app);
        Song.Builder.create("Ana Sol", "Brisa").build().addToFavorites(app);
        run = new AppRun();
        ((TabLayout) view(R.id.tbl)).getTabAt(MainActivity.accountTabIndex).select();
        AppRun.waitFor("two rows", 5000, () -> rows().size() == 2);
        ListView list = view(R.id.favorite_list);
        View first = list.getChildAt(0);
        // Remove buttons stay hidden until edit mode.
        assertEquals(View.GONE, first.findViewById(R.id.favorite_row_remove).getVisibility());

        first.performLongClick();
        // The second row is checked so that edit mode is seen to show remove buttons on rows other
        // than the pressed one.
        AppRun.waitFor("edit mode", 5000, () -> list.getChildAt(1).findViewById(R.id.favorite_row_remove).getVisibility() == View.VISIBLE);
        list.getChildAt(0).findViewById(R.id.favorite_row_remove).performClick();
        AppRun.waitFor("one row", 5000, () -> rows().equals(List.of("Ana Sol - Brisa")));
        // The removal reaches the stored favourites, not only the list shown.
        assertEquals(1, Song.getFavorites(app).size());
    }

    @Test
    public void shareSendsTheStationOrTheSongsShortLink() throws IOException {
        // With autoplay off, nothing is on air, so the first share sends the station text.
        setting(R.string.sp_key_settings_autoplay, false);
        run = new AppRun();
        view(R.id.play_share_button).performClick();
        assertEquals("Listening to Radio One\nhttp://127.0.0.1:47110/site", sharedText());

        view(R.id.play_play_pause_button).performClick();
        Song song = songOnAir();
        pause();
        view(R.id.play_share_button).performClick();
        String shortLink = sharedText();
        // With a song on air, the text is a short link on the local server with a numeric id.
        assertTrue(shortLink, shortLink.matches("http://127\\.0\\.0\\.1:47110/s/\\d+"));
        HttpURLConnection link = (HttpURLConnection) new URL(shortLink).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be checked.
        link.setInstanceFollowRedirects(false);
        assertEquals(302, link.getResponseCode());
        String longLink = ApiUrls.getShareLongLink("530", song.artist, song.title, song.coverUrl);
        // The short link must redirect to exactly the long link that ApiUrls builds for the song.
        assertEquals(longLink, link.getHeaderField("Location"));
        try (InputStream page = new URL(longLink).openStream()) {
            // The page at the long link is the song's "artist - title" line.
            assertEquals(song.artist + " - " + song.title + "\n", new String(page.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void switchingAutoplayAndMeterOffHoldsThePlayerAndTheMeter() {
        run = new AppRun();
        songOnAir();
        ProgressBar meter = view(R.id.db_level_progress_bar_left);
        AppRun.waitFor("the meter", 5000, () -> meter.getProgress() > 0);
        view(R.id.account_settings_button).performClick();
        CompoundButton autoplay = view(R.id.account_autoplay_switch);
        CompoundButton meterSwitch = view(R.id.account_meter_switch);
        assertTrue(autoplay.isChecked() && meterSwitch.isChecked());
        // Both switches are turned off while the stream plays. The meter must fall to 0 and stay
        // there, and switching autoplay off must not stop the current stream.
        meterSwitch.performClick();
        autoplay.performClick();
        AppRun.waitFor("the meter to stop", 5000, () -> meter.getProgress() == 0);
        AppRun.idle(1500);
        assertEquals(0, meter.getProgress());
        assertTrue(playing());
        run.close();

        // A second launch shows that both settings were kept: nothing plays after 3 s, the
        // autoplay switch is off, and the meter stays at 0 even once playback is started by hand.
        run = new AppRun();
        AppRun.idle(3000);
        assertFalse(playing());
        assertFalse(((CompoundButton) view(R.id.account_autoplay_switch)).isChecked());
        view(R.id.play_play_pause_button).performClick();
        AppRun.waitFor("playing", 15000, this::playing);
        AppRun.idle(1500);
        assertEquals(0, ((ProgressBar) view(R.id.db_level_progress_bar_left)).getProgress());
    }

    /**
     * The generic return lets callers assign the view to the type they expect without a cast. A
     * wrong type fails with ClassCastException at that assignment.
     */
    private <T extends View> T view(int id) {
        return run.activity.findViewById(id);
    }

    private void setting(int key, boolean on) {
        // commit writes synchronously, so the setting is stored before the next AppRun launches
        // the app.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(key), on).commit();
    }

    private boolean playing() {
        // Any channel state other than playing, such as stalled or paused, counts as not playing.
        return BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING;
    }

    /** Waits until the player shows the song on air. */
    private Song songOnAir() {
        TextView title = view(R.id.play_title_text_view);
        // All three conditions are required: a current song, a playing stream, and the title view
        // showing that song, so the screen has caught up with the player. The 20 s allow the
        // stream to connect.
        AppRun.waitFor("a song", 20000, () -> PlayFragment.sCurrentSong != null && playing()
                && title.getText().toString().equals(PlayFragment.sCurrentSong.title));
        return PlayFragment.sCurrentSong;
    }

    /** Stops the live stream, so that the song stays. */
    private void pause() {
        view(R.id.play_play_pause_button).performClick();
        AppRun.waitFor("the pause", 5000, () -> !playing());
    }

    private List<String> rows() {
        ListView list = view(R.id.favorite_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.favorite_row_text)).getText().toString());
        }
        return rows;
    }

    private TextView waitForSnack(String text) {
        TextView[] found = new TextView[1];
        // The lambda stores the match in a one-element array, since a lambda cannot assign a local
        // variable.
        AppRun.waitFor(text, 5000, () -> (found[0] = find(run.activity.getWindow().getDecorView(), text)) != null);
        return found[0];
    }

    /**
     * Searches depth first for a snackbar text view with exactly this text and returns the first
     * match, or null.
     */
    private static TextView find(View view, String text) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        // The loop checks instanceof on every pass, so a view that is not a group ends the loop at
        // once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The text that the share chooser offers. */
    private String sharedText() {
        // The helper waits until the app has started an activity, then takes that intent off the
        // queue. It must be a chooser wrapping a SEND intent, whose text is returned.
        AppRun.waitFor("the chooser", 10000, () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
