/*
 * Declares the calls the fragments make on their hosting activity: tab and fragment navigation,
 * opening addresses and songs, and driving the player, level meter and notification. It also reads
 * settings. The fragments shown reach it by casting getActivity(), so the calls work only while a
 * fragment is attached.
 */
package com.telvenia.radioxdevel;

import android.app.Notification;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.telvenia.radioxdevel.model.Song;

/**
 * What the fragments ask of the activity that hosts them; MainActivity implements it.
 */
public interface MainHost {

    Boolean isTablet();

    void openFragment(Fragment frag);

    void openUrl(String url);

    Boolean hasBanners(String className);

    void showFragment(Fragment fragment, Boolean addToBackstack);

    Fragment findFragment(int tabIndex);

    void startLevelMeter();

    int getCurrentTab();

    void reloadPlayer();

    Notification buildNotification();

    void stopLevelMeter();

    Boolean isAutoPlayEnabled();

    void refreshPlayerState();

    void refreshFavorites();

    void selectTab(int index);

    Boolean hasAdConfig();

    void openItem(Song item, Boolean updateMainList);

    Boolean isAppInPause();

    ViewPager getViewPager();

    Boolean isMeterEnabled();
}
