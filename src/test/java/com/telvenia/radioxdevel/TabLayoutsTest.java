/*
 * Checks which tabs the main screen builds for different sets of config sections. Each launch
 * reads the shipped config asset as JSON, deletes the sections not asked for, sets a theme flag
 * and the user switch, and swaps the parsed result into the application's static config. It then
 * starts the app and compares every tab icon and the selected tab. The shipped config is put back
 * after each test, so later tests start from it.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radiosantateresa.R;
import com.telvenia.radioxdevel.fragments.InfoFragment;
import com.telvenia.radioxdevel.model.AppConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class TabLayoutsTest {
    /**
     * Drawable ids the tab icons must have been created from, compared through Robolectric's
     * getCreatedFromResId.
     */
    private static final int MEDIA = R.drawable.ic_photo_filter;
    private static final int PLAY = R.drawable.ic_play_circle_outline_white_24dp;
    private static final int CHART = R.drawable.ic_chart_24dp;
    private static final int ACCOUNT = R.drawable.ic_account_circle_white_24dp;
    /**
     * Read when the test instance is built, before any launch replaces the static config, so
     * tearDown can restore it.
     */
    private final AppConfig shipped = RadioTelveniaApplication.getConfig();
    private AppRun run;

    @After
    public void tearDown() {
        if (run != null) run.close();
        ReflectionHelpers.setStaticField(RadioTelveniaApplication.class, "config", shipped);
    }

    /** Launches the app with the shipped config keeping only the given sections. */
    private void launch(String sections, String theme, boolean userEnabled, int selected, int... icons) throws Exception {
        // One test launches several times, so the previous run is closed before the next one
        // starts.
        if (run != null) run.close();
        JSONObject json;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(AppConfig.FILE_NAME)) {
            json = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
        for (String name : new String[] {"timer", "calendar", "globe", "audio", "video", "chart", "media"}) {
            // Wrapping both sides in commas matches whole names only: for "audio,media" the string
            // ",audio,media," keeps audio and media and removes the other five, while an empty
            // list removes all seven.
            if (!("," + sections + ",").contains("," + name + ",")) json.getJSONObject("sections").remove(name);
        }
        json.getJSONObject("theme").put(theme, 1);
        json.put("userEnabled", userEnabled);
        ReflectionHelpers.setStaticField(RadioTelveniaApplication.class, "config",
                AppConfig.parse(json, RuntimeEnvironment.getApplication().getAssets()));
        run = new AppRun();
        TabLayout tabs = run.activity.findViewById(R.id.tbl);
        // The count is checked first, so a missing or extra tab fails here rather than on an icon
        // index.
        assertEquals(icons.length, tabs.getTabCount());
        for (int i = 0; i < icons.length; i++) {
            assertEquals(sections + " tab " + i, icons[i], shadowOf(tabs.getTabAt(i).getIcon()).getCreatedFromResId());
        }
        // The expected position is where the play tab sits, or the menu tab when the custom menu
        // theme is on.
        assertEquals(selected, tabs.getSelectedTabPosition());
    }

    @Test
    public void eachCombinationOfSectionsGivesItsTabs() throws Exception {
        // no account without users but settings; the logo instead of the info button
        launch("", "toolbarLogoMode", false, 0, PLAY, R.drawable.ic_settings_24dp);
        // With the logo theme the info button is hidden, and the logo itself opens the info page
        // in the anchor container.
        assertEquals(View.GONE, run.activity.findViewById(R.id.info_imagebutton).getVisibility());
        run.activity.findViewById(R.id.toolbar_logo).performClick();
        AppRun.waitFor("info", 5000, () -> run.activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_anchor_point) instanceof InfoFragment);
        // a menu of one section takes that section's icon
        launch("timer", "", true, 1, R.drawable.ic_ms_timer, PLAY, ACCOUNT);
        launch("chart", "", true, 0, PLAY, CHART, ACCOUNT);
        launch("media", "", true, 1, MEDIA, PLAY, ACCOUNT);
        launch("audio,media", "", true, 2, R.drawable.ic_ms_headphone, MEDIA, PLAY, ACCOUNT);
        launch("chart,media", "", true, 1, MEDIA, PLAY, CHART, ACCOUNT);
        // a custom menu starts on the menu tab, named after the radio, with the plain menu icon
        launch("globe,chart", "customMenu", true, 0, R.drawable.ic_ms_menu, PLAY, CHART, ACCOUNT);
        assertEquals("Radio Santa Teresa", ((TextView) run.activity.findViewById(R.id.main_textview_title)).getText().toString());
    }
}
