/*
 * Drives the menu tab's nested pages and the podcast player: the menu list and its links, the
 * audio and video podcast lists, the podcast controls on the play tab, the list button, the
 * back-to-live card and the news ticker. The menu tab's current page is looked up fresh each time
 * through its child fragment manager. Lists, streams and tab changes are awaited with
 * AppRun.waitFor rather than asserted at once. tearDown also clears the static podcast state in
 * RadioTelveniaApplication and PodcastsFragment, so each test begins with no podcast chosen.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radiosantateresa.R;
import com.telvenia.radioxdevel.fragments.MenuFragment;
import com.telvenia.radioxdevel.fragments.NewsFragment;
import com.telvenia.radioxdevel.fragments.NewsListFragment;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.PodcastListFragment;
import com.telvenia.radioxdevel.fragments.PodcastsFragment;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuTabTest {
    /**
     * Titles of the three audio podcasts in list order; the tests rely on their positions, with
     * THIRD last and SECOND at index 1.
     */
    private static final String FIRST = "Morning Talk: City Gardens";
    private static final String SECOND = "Music Stories: Summer Lines";
    private static final String THIRD = "Weekend Interview";
    private AppRun run;

    @After
    public void tearDown() {
        if (run != null) run.close();
        RadioTelveniaApplication.currentPodcast = null;
        PodcastsFragment.podcasts = null;
        PodcastsFragment.podcastIndex = null;
    }

    @Test
    public void menuListsSectionsOpensAddressesAndPodcastListsAndBackReturnsToItsRoot() {
        run = new AppRun();
        ((TabLayout) run.activity.findViewById(R.id.tbl)).getTabAt(MainActivity.menuTabIndex).select();
        // waitForList returns only once all five rows are laid out, so names reads them in order.
        ListView menu = waitForList(MenuFragment.class, 5);
        assertEquals(List.of("Schedule", "Events", "Website", "Audio podcasts", "Video podcasts"), names(menu));

        // Website leaves the app through an ACTION_VIEW intent instead of pushing a page into the
        // menu tab.
        shadowOf(menu).clickFirstItemContainingText("Website");
        Intent intent = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1:47110/site", intent.getDataString());

        // Video podcasts opens a two-row list; the first back returns to the menu root, and the
        // second leaves the menu tab for the play tab.
        shadowOf(menu).clickFirstItemContainingText("Video podcasts");
        assertEquals(List.of("Studio Session Live", "Behind the Microphone"), names(waitForList(PodcastsFragment.class, 2)));
        back();
        waitForList(MenuFragment.class, 5);
        back();
        AppRun.waitFor("the play tab", 5000, () -> run.activity.getCurrentTab() == MainActivity.playTabIndex);
    }

    @Test
    public void chosenPodcastPlaysPausesSeeksWrapsAndMovesOnAtItsEnd() {
        run = new AppRun();
        choose(FIRST);
        // previous within the first 2 s wraps to the last podcast, next from the last to the first
        AppRun.waitFor("the first podcast", 20000, () -> PlayFragment.isPodcast() && playing()
                && run.activity.getCurrentTab() == MainActivity.playTabIndex);
        click(R.id.play_podcast_prev_button);
        waitForPodcast(THIRD);
        // Next is pressed only after podcastChanging clears, so it does not land while the switch
        // to THIRD is still under way.
        AppRun.waitFor("the switch to end", 5000, () -> !player().podcastChanging);
        click(R.id.play_podcast_next_button);
        waitForPodcast(FIRST);
        // The first podcast lasts 8 s, shown as 00:08; progress of 1 or more shows that the seek
        // bar follows playback.
        AppRun.waitFor("the length", 5000, () -> text(R.id.play_podcast_timer_length).equals("00:08"));
        AppRun.waitFor("the position to move", 5000, () -> seekBar().getProgress() >= 1);

        click(R.id.play_podcast_play_pause_button);
        AppRun.waitFor("a pause", 5000, () -> BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle()) == BASS.BASS_ACTIVE_PAUSED);
        click(R.id.play_podcast_play_pause_button);
        AppRun.waitFor("playing again", 5000, () -> BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING);

        // A drag is simulated by calling the listener around setProgress in the order a touch
        // produces: start, move to 6, stop. The BASS position, converted from bytes to seconds,
        // must then be at least 6 of the 8 s.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar()).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar());
        seekBar().setProgress(6);
        listener.onStopTrackingTouch(seekBar());
        int channel = PlayFragment.getStreamHandle();
        assertTrue(BASS.BASS_ChannelBytes2Seconds(channel, BASS.BASS_ChannelGetPosition(channel, BASS.BASS_POS_BYTE)) >= 6);
        // With about 2 s left after the seek, the first podcast ends and playback moves on to
        // SECOND, whose podcastIndex is 1.
        waitForPodcast(SECOND);
        assertEquals(1, (int) PodcastsFragment.podcastIndex);
    }

    @Test
    public void listButtonReturnsToThePodcastListAndBackToLivePlaysTheDefaultStation() {
        run = new AppRun();
        choose(SECOND);
        waitForPodcast(SECOND);
        // The list button brings back the podcast list in the menu tab with all three titles;
        // choosing THIRD there starts it on the play tab.
        click(R.id.play_podcast_list_button);
        ListView list = waitForList(PodcastListFragment.class, 3);
        assertEquals(List.of(FIRST, SECOND, THIRD), names(list));
        shadowOf(list).clickFirstItemContainingText(THIRD);
        waitForPodcast(THIRD);

        // Back to live leaves podcast mode: the player plays the station named Radio One and hides
        // the podcast bottom layout (GONE). It gets up to 20 s for the stream.
        click(R.id.play_podcast_back_to_live_cardview);
        AppRun.waitFor("Radio One playing", 20000, () -> !PlayFragment.isPodcast()
                && PlayFragment.sStationName.equals("Radio One") && playing()
                && player().getView().findViewById(R.id.play_podcast_bottom_layout).getVisibility() == View.GONE);
    }

    @Test
    public void newsTickerOpensTheNewsListAndAnItemItsPage() {
        run = new AppRun();
        // Once the ticker shows a news item, tapping it switches to the menu tab and opens the
        // three-item news list there.
        AppRun.waitFor("the news ticker", 10000, () -> text(R.id.play_audio_news_scroll_textview).contains("Summer concert"));
        click(R.id.play_audio_news_scroll_layout);
        AppRun.waitFor("the menu tab", 5000, () -> run.activity.getCurrentTab() == MainActivity.menuTabIndex);
        ListView news = waitForList(NewsListFragment.class, 3);
        assertEquals(List.of("Morning show moves to 7 am", "Summer concert tickets on sale",
                "New podcast episodes every Friday"), names(news));

        shadowOf(news).clickFirstItemContainingText("Summer concert");
        // The clicked row is replaced by a NewsFragment whose title matches the row and whose web
        // view loads that item's page.
        AppRun.waitFor("the news page", 5000, () -> menuTop() instanceof NewsFragment);
        View page = menuTop().getView();
        assertEquals("Summer concert tickets on sale", ((TextView) page.findViewById(R.id.news_title_text_view)).getText().toString());
        assertEquals("http://127.0.0.1:47110/newspage/2", shadowOf((WebView) page.findViewById(R.id.news_web_view)).getLastLoadedUrl());
        // Back pops the news page to the list, and the next back pops the list to the menu root.
        back();
        waitForList(NewsListFragment.class, 3);
        back();
        waitForList(MenuFragment.class, 5);
    }

    /**
     * Opens the audio podcast list from the menu and clicks the row with the given title; each
     * click waits until its list has all its rows.
     */
    private void choose(String title) {
        ((TabLayout) run.activity.findViewById(R.id.tbl)).getTabAt(MainActivity.menuTabIndex).select();
        shadowOf(waitForList(MenuFragment.class, 5)).clickFirstItemContainingText("Audio podcasts");
        shadowOf(waitForList(PodcastsFragment.class, 3)).clickFirstItemContainingText(title);
    }

    /**
     * A podcast counts as started once the play tab is current, its view exists, the title shows
     * the podcast and the BASS channel plays. Up to 20 s is allowed.
     */
    private void waitForPodcast(String title) {
        AppRun.waitFor("podcast " + title, 20000, () -> run.activity.getCurrentTab() == MainActivity.playTabIndex
                && player().getView() != null && text(R.id.play_title_text_view).equals(title) && playing());
    }

    private boolean playing() {
        return BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING;
    }

    /**
     * The play tab's fragment, found by tab index; its view can still be null, which
     * waitForPodcast checks before reading any text.
     */
    private PlayFragment player() {
        return (PlayFragment) run.activity.findFragment(MainActivity.playTabIndex);
    }

    private SeekBar seekBar() {
        return player().getView().findViewById(R.id.play_podcast_slider_seek_bar);
    }

    private String text(int id) {
        return ((TextView) player().getView().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        player().getView().findViewById(id).performClick();
    }

    /**
     * Back goes through the activity's onKeyDown, as the hardware key would, so the activity's own
     * back handling decides what is popped.
     */
    private void back() {
        run.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * The page now in the menu tab's anchor; it changes as pages are pushed and popped, so callers
     * look it up anew each time.
     */
    private Fragment menuTop() {
        return run.activity.findFragment(MainActivity.menuTabIndex).getChildFragmentManager()
                .findFragmentById(R.id.menu_wrapper_anchor);
    }

    /** Waits until the menu tab shows a page of the given type listing the given number of rows. */
    private ListView waitForList(Class<?> page, int rows) {
        // Type, view and row count are checked together, so a page of the right type whose data
        // has not arrived yet does not end the wait.
        AppRun.waitFor(page.getSimpleName(), 10000, () -> page.isInstance(menuTop()) && menuTop().getView() != null
                && ((ListView) menuTop().getView()).getChildCount() == rows);
        return (ListView) menuTop().getView();
    }

    /**
     * Collects the text of each laid-out row, treating each row view as a TextView.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return names;
    }
}
