/*
 * Checks the pages that open over the pager and the activity's key handling: chart items and their
 * podcasts, media links, the mail form, the info and frequency pages, back navigation and the
 * volume keys. Pages opened from header buttons or lists are put at the activity's main anchor
 * point while the pager is hidden, which open waits for and asserts. Tab lists are read from each
 * tab's child fragment manager once the server's rows arrive. nextActivity returns null when
 * nothing was started, and the mail test relies on that.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radiosantateresa.R;
import com.telvenia.radioxdevel.fragments.FrequencyFragment;
import com.telvenia.radioxdevel.fragments.InfoFragment;
import com.telvenia.radioxdevel.fragments.ItemFragment;
import com.telvenia.radioxdevel.fragments.MailFragment;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private AppRun run;

    @After
    public void tearDown() {
        if (run != null) run.close();
    }

    private View view(int id) {
        return run.activity.findViewById(id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void key(int code) {
        run.activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /**
     * The idle after selecting lets the pager switch before callers look up the tab's fragment.
     */
    private void selectTab(int index) {
        ((TabLayout) view(R.id.tbl)).getTabAt(index).select();
        AppRun.idle(100);
    }

    /** Clicks the view and returns the page it opens over the pager. */
    private View open(Runnable tap, Class<? extends Fragment> type) {
        // The fragment at the anchor is saved first, so a page still left there from an earlier
        // open is not taken for the new one.
        Fragment before = anchored();
        tap.run();
        AppRun.waitFor(type.getSimpleName(), 5000, () -> anchored() != before && type.isInstance(anchored())
                && anchored().getView() != null);
        // A page opened over the pager hides it; the back checks later expect it VISIBLE again.
        assertEquals(View.GONE, view(R.id.pager).getVisibility());
        return anchored().getView();
    }

    private Fragment anchored() {
        return run.activity.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point);
    }

    /** The rows of a tab's list, once the server's answer has filled it. */
    private ListView tabList(int tab, int anchor, int rows) {
        selectTab(tab);
        // The list is taken from the tab's child fragment manager before its rows arrive. The wait
        // then gives the server's answer up to 10 s to fill exactly the expected count.
        ListView list = (ListView) run.activity.findFragment(tab).getChildFragmentManager()
                .findFragmentById(anchor).getView();
        AppRun.waitFor("list rows", 10000, () -> list.getChildCount() == rows);
        return list;
    }

    private static Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The drawable resource an ImageView was built from, read through Robolectric's shadow; used
     * to tell the outlined heart from the filled one.
     */
    private static int icon(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void chartSongOpensItsPageAndItsPodcastPlays() {
        run = new AppRun();
        ListView list = tabList(MainActivity.chartTabIndex, R.id.chart_wrapper_anchor, 4);
        // The first chart song has no podcast, so its podcast button is GONE. Tapping the heart
        // swaps in the filled icon at once, with no wait.
        View page = open(() -> shadowOf(list).performItemClick(0), ItemFragment.class);
        assertEquals("Luna Norte", text(page, R.id.item_artist));
        assertEquals("Cielo Abierto", text(page, R.id.item_title));
        assertEquals(View.GONE, page.findViewById(R.id.item_podcast_button).getVisibility());
        View heart = page.findViewById(R.id.item_favorite_button);
        assertEquals(R.drawable.ic_ms_heart, icon(heart));
        heart.performClick();
        assertEquals(R.drawable.ic_ms_heart_filled, icon(heart));

        // The back button closes the page, and the same list is reused for the second song, which
        // does have a podcast.
        view(R.id.back_imagebutton).performClick();
        page = open(() -> shadowOf(list).performItemClick(1), ItemFragment.class);
        assertEquals("Noche Clara", text(page, R.id.item_title));
        // The podcast button switches to the play tab, where the station name becomes Podcast and
        // currentPodcast holds that song's podcast.
        page.findViewById(R.id.item_podcast_button).performClick();
        AppRun.waitFor("podcast on the play tab", 10000, () -> "Podcast".equals(PlayFragment.sStationName)
                && run.activity.getCurrentTab() == MainActivity.playTabIndex);
        assertEquals("http://127.0.0.1:47110/podcast/2.wav", RadioTelveniaApplication.currentPodcast.url);
        // the podcast's list is its song's chart
        view(R.id.play_podcast_list_button).performClick();
        AppRun.waitFor("chart tab", 5000, () -> run.activity.getCurrentTab() == MainActivity.chartTabIndex);
    }

    @Test
    public void mediaItemOpensItsAddress() {
        run = new AppRun();
        ListView list = tabList(MainActivity.mediaTabIndex, R.id.media_wrapper_anchor, 3);
        assertEquals("Studio photos", ((TextView) list.getChildAt(0)).getText().toString());
        // A media row opens its address in another app through ACTION_VIEW rather than in a page
        // of the app.
        shadowOf(list).performItemClick(1);
        Intent intent = nextActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1:47110/mediapage/2", intent.getDataString());
    }

    @Test
    public void mailRefusesAnEmptyMessageAndSendsAFilledOne() {
        run = new AppRun();
        View form = open(view(R.id.mail_imagebutton)::performClick, MailFragment.class);
        EditText message = form.findViewById(R.id.mail_message);
        // Sending with an empty message sets an error on the message field and starts no activity.
        form.findViewById(R.id.mail_send_button).performClick();
        assertNotNull(message.getError());
        assertNull(nextActivity());

        ((EditText) form.findViewById(R.id.mail_subject)).setText("Hello");
        message.setText("Play more jazz");
        // With both fields filled, the form hands off through ACTION_SENDTO with a mailto address,
        // carrying the subject and the text as extras.
        form.findViewById(R.id.mail_send_button).performClick();
        Intent intent = nextActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:studio@radiosantateresa.example", intent.getDataString());
        assertEquals("Hello", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Play more jazz", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void infoAndFrequencyOpenOverThePagerAndBackCloses() {
        run = new AppRun();
        View info = open(view(R.id.info_imagebutton)::performClick, InfoFragment.class);
        assertEquals("Radio Santa Teresa", text(info, R.id.info_name));
        assertEquals("Music, news and podcasts from Santa Teresa.", text(info, R.id.info_description));
        assertEquals("http://127.0.0.1:47110/site", text(info, R.id.info_site));
        // The on-screen back button closes the info page and shows the pager again; the back key
        // does the same for the frequency page below.
        view(R.id.back_imagebutton).performClick();
        assertEquals(View.VISIBLE, view(R.id.pager).getVisibility());

        View freq = open(view(R.id.freq_imagebutton)::performClick, FrequencyFragment.class);
        assertEquals("Radio Santa Teresa FM", text(freq, R.id.frequency_name));
        assertEquals("98.5 FM", text(freq, R.id.frequency_subtitle));
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, view(R.id.pager).getVisibility());
        // Closing a page over the pager leaves the current tab unchanged, here the play tab.
        assertEquals(MainActivity.playTabIndex, run.activity.getCurrentTab());
    }

    @Test
    public void backGoesToTheStartTabThenHomeOrAsksWhilePlaying() {
        // Autoplay is turned off before launch so that nothing plays at first; this lets the
        // second back go home without a dialog.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("settings_autoplay", false).commit();
        run = new AppRun();
        selectTab(MainActivity.chartTabIndex);
        // The first back from another tab returns to the play tab. The second, with nothing
        // playing, starts the home screen and shows no dialog.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(MainActivity.playTabIndex, run.activity.getCurrentTab());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(nextActivity().hasCategory(Intent.CATEGORY_HOME));
        assertNull(ShadowDialog.getLatestDialog());

        view(R.id.play_play_pause_button).performClick();
        AppRun.waitFor("playing", 15000, () -> BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING);
        // While the stream plays, back asks first; confirming with the positive button finishes
        // the activity.
        key(KeyEvent.KEYCODE_BACK);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle(100);
        assertTrue(run.activity.isFinishing());
    }

    @Test
    public void volumeKeysMoveThePlayBarPanelOrThePlayerBar() {
        run = new AppRun();
        selectTab(MainActivity.chartTabIndex);
        AppRun.waitFor("play bar", 5000, () -> view(R.id.play_bar_view).getVisibility() == View.VISIBLE);
        // The volume is read before the key, so the expected values are relative: a volume of 5
        // shows 6 on the play bar after volume up.
        int volume = MainActivity.currentVolume;
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(View.VISIBLE, view(R.id.playbar_volume_layout).getVisibility());
        assertEquals(volume + 1, ((SeekBar) view(R.id.playbar_volume_seek_bar)).getProgress());
        // the bars only show the key's step: the system applies it once onKeyDown returns
        assertEquals(volume, MainActivity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The test applies the step to the stream itself, so it stands at volume + 1 before the
        // next key is pressed.
        MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume + 1, 0);
        // The play bar's volume button folds its volume panel away again.
        view(R.id.playbar_volume_button).performClick();
        assertEquals(View.GONE, view(R.id.playbar_volume_layout).getVisibility());

        // On the play tab the play bar is GONE, and volume down moves the player's own bar from
        // volume + 1 to volume, while the stream stays at volume + 1. The player's bar then hides
        // itself; the wait allows 10 s.
        selectTab(MainActivity.playTabIndex);
        assertEquals(View.GONE, view(R.id.play_bar_view).getVisibility());
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(volume, ((SeekBar) view(R.id.play_volume_seek_bar)).getProgress());
        assertEquals(volume + 1, MainActivity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        AppRun.waitFor("player bar hidden", 10000, () -> view(R.id.play_volume_seek_bar).getVisibility() == View.INVISIBLE);
    }
}
