/*
 * Starts the app under Robolectric and checks its tab strip: five tabs, the play tab selected with
 * a PlayFragment as its page, and then each tab in turn for its icon and the title it puts in the
 * header. The AppRun in run is closed in tearDown even when an assertion fails.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radiosantateresa.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private AppRun run;

    @After
    public void tearDown() {
        if (run != null) run.close();
    }

    @Test
    public void startShowsFiveTabsWithThePlayTabSelected() {
        run = new AppRun();
        TabLayout tabs = run.activity.findViewById(R.id.tbl);
        TextView title = run.activity.findViewById(R.id.main_textview_title);
        assertEquals(5, tabs.getTabCount());
        assertEquals(MainActivity.playTabIndex, tabs.getSelectedTabPosition());
        // The play tab is the middle one, index 2 of tabs 0 to 4, so this pins the constant as
        // well as the selection.
        assertEquals(2, MainActivity.playTabIndex);
        assertEquals(PlayFragment.class, run.activity.getCurrentFragment().getClass());

        int[] icons = {R.drawable.ic_ms_menu, R.drawable.ic_photo_filter,
                R.drawable.ic_play_circle_outline_white_24dp, R.drawable.ic_chart_24dp,
                R.drawable.ic_account_circle_white_24dp};
        String[] titles = {"Menu", "Media", "Radio One", "Chart", "Account"};
        for (int i = 0; i < 5; i++) {
            assertEquals(icons[i], shadowOf(tabs.getTabAt(i).getIcon()).getCreatedFromResId());
            tabs.getTabAt(i).select();
            // The pause after each select gives the tab change time to update the header title
            // before it is read.
            AppRun.idle(50);
            assertEquals(titles[i], title.getText().toString());
        }
    }
}
