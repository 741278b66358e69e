/*
 * Runs the radio app's main screen. It builds a tabbed pager whose set of tabs depends on which
 * sections the app config defines, colors the interface from the config's theme, and hosts the
 * play bar, the volume panel and a stereo level meter. Playback state is read from the BASS stream
 * handle that PlayFragment holds, and refreshPlayerState pushes it to a notification and then to
 * either car-UI broadcasts or a media session. Static tab indices, colors and volume values are
 * shared with other classes and are set in onCreate, so initTabIndices must run before the pager
 * adapter exists and applyThemeColors before views are tinted. Background threads run the level
 * meter, the banner rotation and the volume-panel hide timer, and banners fetched as JSON fall
 * back to AdMob ads when none arrive.
 */
package com.telvenia.radioxdevel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.tabs.TabLayout;
import com.un4seen.bass.BASS;
import com.telvenia.radiosantateresa.R;
import com.telvenia.radioxdevel.fragments.AccountFragment;
import com.telvenia.radioxdevel.fragments.ChartFragment;
import com.telvenia.radioxdevel.fragments.ChartListFragment;
import com.telvenia.radioxdevel.fragments.FavoriteFragment;
import com.telvenia.radioxdevel.fragments.FrequencyFragment;
import com.telvenia.radioxdevel.fragments.InfoFragment;
import com.telvenia.radioxdevel.fragments.ItemFragment;
import com.telvenia.radioxdevel.fragments.MailFragment;
import com.telvenia.radioxdevel.fragments.MediaFragment;
import com.telvenia.radioxdevel.fragments.MediaListFragment;
import com.telvenia.radioxdevel.fragments.MenuFragment;
import com.telvenia.radioxdevel.fragments.MenuListFragment;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.Banner;
import com.telvenia.radioxdevel.model.Song;
import com.telvenia.radioxdevel.model.Station;
import com.telvenia.radioxdevel.model.ThemeColors;
import com.telvenia.radioxdevel.utils.AppUtils;
import com.telvenia.radioxdevel.utils.MyOneSignal;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the MainHost that fragments call back into for navigation, tab selection, meter control
 * and player-state refreshes; the static instance set in onCreate lets code without a reference,
 * such as the media-session callback, reach it.
 */
public class MainActivity extends androidx.appcompat.app.AppCompatActivity implements MainHost {

    public static final String TAG = MainActivity.class.getSimpleName();

    // Theme colors
    public static int primaryColor;
    /**
     * Derived in applyThemeColors by scaling primaryColor by 0.8 rather than parsed from the
     * theme.
     */
    public static int statusBarColor;
    public static int titleColor;
    public static int subtitleColor;
    public static int iconColor;
    public static int dividerColor;
    public static int tabBarColor;
    public static int accentColor;
    public static int playBarColor;
    public static int playBarTextColor;
    public static int meterBackgroundColor;
    public static int meterColor;
    public static int accentSourceColor;
    /**
     * Derived from accentSourceColor scaled by 1.5 in applyThemeColors.
     */
    public static int accentLightColor;
    public static int hintColor;
    public static int lightAccentSourceColor;
    /**
     * Derived from lightAccentSourceColor scaled by 2.0 in applyThemeColors.
     */
    public static int lightAccentDarkColor;
    /**
     * Only assigned when the theme's custom color string differs from "#000000"; otherwise it
     * keeps whatever value it already had, which is 0 before the first assignment.
     */
    public static int customColor;

    /**
     * Set in onCreate before the config check and returned by getInstance; it is null until the
     * first onCreate runs.
     */
    private static MainActivity instance;
    /**
     * Static, set in onCreate and used by refreshPlayerState to post the player notification.
     */
    private static NotificationManager notificationManager;
    /**
     * Static and created at most once by initMediaSession because of its null check, so later
     * activity instances reuse the same session and its token.
     */
    private static MediaSessionCompat mediaSession;
    /**
     * Together with lastArtist and lastAlbum, holds the metadata last pushed to the media session,
     * so updateMediaSession rebuilds metadata only when one of the three strings changes.
     */
    private static String lastTitle = "";
    private static String lastArtist = "";
    private static String lastAlbum = "";
    /**
     * -1 matches neither STATE_PLAYING nor STATE_PAUSED, so the first updatePlaybackState call
     * pushes a state to the session whatever the stream is doing.
     */
    private static int lastPlaybackState = -1;
    /**
     * Pixel height computed by loadBanner and applied to the banner image view by
     * startBannerTurnover.
     */
    public static int bannerHeight = 0;
    /**
     * Fallback used when the autoplay preference has never been stored; defaultMeterOn below
     * reuses the same value for the meter preference.
     */
    private static final Boolean defaultAutoplayOn = true;
    private static final Boolean defaultMeterOn = defaultAutoplayOn;
    /**
     * Set in onCreate to the menu tab when the config has a custom menu and to the play tab
     * otherwise; goToHome returns to this tab.
     */
    public static int startTabIndex;
    /**
     * These defaults match the five-tab layout; initTabIndices overwrites all of them and uses -1
     * for an absent tab, which never equals a pager position, so comparisons against a missing tab
     * simply fail.
     */
    public static int menuTabIndex = 0;
    public static int mediaTabIndex = 1;
    public static int playTabIndex = 2;
    public static int chartTabIndex = 3;
    public static int accountTabIndex = 4;
    /**
     * Shared music-stream controller, set in onCreate and created lazily by sendBluetoothInfo if
     * still null.
     */
    public static AudioManager audioManager;
    /**
     * Music stream volume range and level; currentVolume is updated by the seek bar listener and
     * the volume keys and read by refreshVolumeGraphic and buildNotification.
     */
    public static Integer maxVolume;
    public static Integer currentVolume;
    public static Integer defaultVolumeStep = 2;

    /**
     * Declared as FragmentPagerAdapter but created as a SectionsPagerAdapter, which
     * getCurrentFragment relies on when it casts it.
     */
    private FragmentPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private FrameLayout anchorFrame;
    private TabLayout tabLayout;
    private Toolbar toolbar;
    private TextView titleView;
    private AppCompatImageView toolbarLogo;
    private AppCompatImageButton backButton;
    private AppCompatImageButton mailButton;
    private AppCompatImageButton freqButton;
    private AppCompatImageButton infoButton;
    private AdView adView;
    /**
     * Set to true or false by the ad listener callbacks; stays null until an ad load has finished
     * one way or the other.
     */
    public Boolean adLoaded;
    private SharedPreferences preferences;
    private LinearLayout mainMeterView;
    private ProgressBar meterLeft;
    private ProgressBar meterRight;
    private LinearLayout playBar;
    private LinearLayout volumePanel;
    private LinearLayout infoPanel;
    private AppCompatSeekBar volumeSeekBar;
    private AppCompatImageButton volumeButton;
    /**
     * Uptime in milliseconds of the last volume interaction; the hide thread in showVolumePanel
     * polls it to decide when to close the panel.
     */
    private long lastTouchTime;
    private Context appContext;
    private AppConfig appConfig;
    /**
     * Link opened when the banner image is tapped; it is copied from pendingBannerUrl only once a
     * banner bitmap has loaded, so a tap opens the link of the image actually on screen.
     */
    private String bannerUrl;
    /**
     * Link of the banner whose image load was most recently started; it becomes bannerUrl only
     * when that image arrives.
     */
    private String pendingBannerUrl;
    /**
     * Filled by bannerListener; hasBanners reports whether it holds anything, which decides
     * between banner rotation and AdMob.
     */
    private List<Banner> banners = new ArrayList<>();
    /**
     * Taken with tryLock by the meter thread so that at most one meter loop runs; a thread that
     * cannot take it returns at once.
     */
    Lock meterLock = new ReentrantLock();
    /**
     * Taken with tryLock by the banner thread so that at most one rotation loop runs at a time.
     */
    Lock bannerLock = new ReentrantLock();
    /**
     * colorTabs runs again from reloadPlayer, so this flag keeps the tab listener from being added
     * more than once.
     */
    private Boolean tabListenerAttached = false;
    /**
     * Keeps showVolumePanel from starting a second hide thread while one is already waiting.
     */
    private Boolean volumeHideScheduled = false;
    /**
     * Cleared by startLevelMeter and set by stopLevelMeter; the meter loop checks it only every
     * fifth tick.
     */
    private Boolean meterStopRequested = false;
    /**
     * True between onPause and onResume; reported through isAppInPause.
     */
    private Boolean inBackground = false;
    /**
     * Raised around programmatic seek bar moves in onKeyDown so the seek bar listener does not
     * call setStreamVolume for them.
     */
    private static Boolean updatingVolume = false;
    private Response.Listener<JSONObject> bannerListener;
    private Response.ErrorListener errorListener;

    /**
     * Builds the two Volley listeners that fetchBanners hands to
     * RadioTelveniaApplication.requestJson; they are anonymous classes so they can reach this
     * activity's banner list and ad setup.
     */
    public MainActivity() {
        bannerListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "Get Response " + response.toString());
                try {
                    // Clearing first makes a repeated fetch replace the list instead of appending;
                    // if parsing then throws, the list stays empty, so the initAdMob call in the
                    // catch is not blocked by hasBanners.
                    banners.clear();
                    banners.addAll(Banner.parseList(response));
                    // With at least one parsed banner the rotation starts; an empty list falls
                    // back to AdMob ads.
                    if (banners != null && !banners.isEmpty()) {
                        startBannerTurnover();
                    } else {
                        initAdMob();
                    }
                } catch (JSONException ex) {
                    // A response that cannot be parsed is treated like having no banners.
                    initAdMob();
                    Log.e(TAG, ex.toString());
                }
            }
        };
        errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed banner request also falls back to AdMob ads.
                try {
                    Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
                    initAdMob();
                } catch (NullPointerException ex) {
                    Log.e(TAG, ex.toString());
                }

            }
        };
    }

    /**
     * Back navigation works in two modes. While the pager is visible, tabs without nested pages go
     * home, and the menu, media and chart tabs pop one page off their child back stack unless they
     * already show their root fragment or hold at most one entry, in which case they go home too.
     * While the overlay frame is visible, it pops the activity back stack, or, when at most one
     * entry is left, closes the overlay and restores the pager, the tab title and the back button.
     */
    private void handleBack() {
        if (viewPager.getVisibility() != View.GONE) {
            int currentTab = viewPager.getCurrentItem();
            if (currentTab != menuTabIndex && currentTab != mediaTabIndex && currentTab != chartTabIndex) {
                goToHome();
                return;
            }
            // Picks the child container that holds the current tab's nested pages; it stays -1
            // only for tabs already handled above.
            int containerId = -1;
            if (currentTab == menuTabIndex) {
                containerId = R.id.menu_wrapper_anchor;
            } else if (currentTab == mediaTabIndex) {
                containerId = R.id.media_wrapper_anchor;
            } else if (currentTab == chartTabIndex) {
                containerId = R.id.chart_wrapper_anchor;
            }
            Fragment cf = getCurrentFragment().getChildFragmentManager().findFragmentById(containerId);
            // The tab's root page, or a child stack with a single entry, means there is nothing
            // left to pop inside the tab.
            if (cf instanceof MenuFragment || cf instanceof MediaFragment || cf instanceof ChartFragment) {
                goToHome();
                return;
            } else if (getCurrentFragment().getChildFragmentManager().getBackStackEntryCount() <= 1) {
                goToHome();
                return;
            }
            getCurrentFragment().getChildFragmentManager().popBackStack();
        } else {
            FragmentManager manager = getSupportFragmentManager();
            // openFragment adds nothing to the back stack, so an overlay opened that way has zero
            // entries here and back closes it rather than popping.
            if (manager.getBackStackEntryCount() <= 1) {
                viewPager.setVisibility(View.VISIBLE);
                anchorFrame.setVisibility(View.GONE);
                setTabTitle(viewPager.getCurrentItem());
                backButton.setVisibility(View.GONE);
                // The back button stays visible after closing the overlay when the tab underneath
                // is still showing one of its nested, non-root pages.
                if (viewPager.getCurrentItem() == menuTabIndex) {
                    Fragment cf = getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.menu_wrapper_anchor);
                    if (cf != null && !(cf instanceof MenuFragment)) {
                        backButton.setVisibility(View.VISIBLE);
                    }
                } else if (viewPager.getCurrentItem() == mediaTabIndex) {
                    Fragment cf = getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.media_wrapper_anchor);
                    if (cf != null && !(cf instanceof MediaFragment)) {
                        backButton.setVisibility(View.VISIBLE);
                    }
                } else if (viewPager.getCurrentItem() == chartTabIndex) {
                    Fragment cf = getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.chart_wrapper_anchor);
                    if (cf != null && !(cf instanceof ChartFragment)) {
                        backButton.setVisibility(View.VISIBLE);
                    }
                }
                // The play tab shows the info panel instead of the play bar, the same as when it
                // is selected.
                if (getCurrentFragment() instanceof PlayFragment) {
                    showInfoPanel();
                }
                return;
            }
            manager.popBackStack();
        }
    }

    /**
     * The first back press from another tab jumps to the start tab; a press on the start tab leads
     * to exitOrGoHome.
     */
    private void goToHome() {
        if (viewPager.getCurrentItem() != MainActivity.startTabIndex) {
            viewPager.setCurrentItem(MainActivity.startTabIndex);
            backButton.setVisibility(View.GONE);
        } else {
            exitOrGoHome();
        }
    }

    /**
     * Creates the audio manager and media session if they do not exist yet, then updates the
     * session only while Bluetooth A2DP output is on; position -1 is passed on to
     * updatePlaybackState.
     */
    private void sendBluetoothInfo(String title, String artist, String album) {
        if (audioManager == null) audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mediaSession == null) initMediaSession();
        if (audioManager != null && audioManager.isBluetoothA2dpOn()) {
            long queueId = 0;
            long playbackPosition = -1;
            long actions = 0;
            updateMediaSession(title, artist, album, queueId, playbackPosition, actions);
        }
    }

    /**
     * Computes the banner height first, since both the banner view and the play fragment's logo
     * resize use it. For example, if dpToPx turns the smallest screen width into 1080 px, the
     * banner is 1080 × 0.15625 = 168 px tall. Without a banner URL the app goes straight to AdMob.
     */
    private void loadBanner() {
        String bannerUrl = RadioTelveniaApplication.getConfig().getBannerUrl();
        int scrSizeDp = getResources().getConfiguration().smallestScreenWidthDp;
        // banner height is 1/6.4 of the screen width
        bannerHeight = (int) (AppUtils.dpToPx(this, scrSizeDp) * 0.15625);
        if (bannerUrl != null && !bannerUrl.equals("")) {
            fetchBanners();
        } else {
            initAdMob();
        }
    }

    /**
     * While the stream is active, or still buffering, the user is asked whether to stop; otherwise
     * a HOME intent sends the app to the background without finishing it.
     */
    private void exitOrGoHome() {
        int streamState = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
        if ((streamState != BASS.BASS_ACTIVE_STOPPED && streamState != BASS.BASS_ACTIVE_PAUSED)
                || PlayFragment.sBuffering) {
            showExitDialog();
        } else {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startActivity(startMain);
        }
    }

    /**
     * Notification channels exist only on Android O and later; IMPORTANCE_LOW lets the player
     * notification update without sound. The local notificationManager shadows the static field,
     * which onCreate sets separately.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = appConfig.getRadioName();
            String description = appConfig.getRadioDescription();
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("530", name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns early on a finishing activity so no dialog is attached to it. OK finishes the
     * activity, cancel closes the dialog, and the neutral button goes to the home screen and
     * leaves playback running.
     */
    private void showExitDialog() {
        if (isFinishing()) return;
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.exit_dialog_msg);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setNeutralButton(R.string.exit_dialog_background_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startActivity(startMain);
            }
        });
        builder.create().show();
    }

    /**
     * Maps three flags to a layout name: a menu exists if any of the timer, calendar, globe, audio
     * or video sections is set, a chart if the chart section is set, media if the media section is
     * set. All eight combinations are covered, with "basic" when none is present; for example, a
     * config with only a timer section gives "menu". A null config returns an empty string, which
     * matches no is*Version check, so initTabIndices falls through to the five-tab layout.
     */
    public static String getAppVersionType() {
        String versionType = "";
        AppConfig ac = RadioTelveniaApplication.getConfig();
        if (null != ac) {
            Boolean isMenu = ac.getTimerSection() != null || ac.getCalendarSection() != null
                    || ac.getGlobeSection() != null || ac.getAudioSection() != null
                    || ac.getVideoSection() != null;
            Boolean isChart = ac.getChartSection() != null;
            Boolean isMedia = ac.getMediaSection() != null;
            String tag = MainActivity.TAG;
            Log.d(tag, "getAppVersionType tabs: menuTab " + isMenu + ", chartTab " + isChart + ", mediaTab " + isMedia);
            if (isMenu && isChart && isMedia)
                versionType = "pro";
            else if (isMenu && isChart && !isMedia)
                versionType = "menu_3nd_chart";
            else if (!isMenu && isChart && !isMedia)
                versionType = "menu_chart";
            else if (isMenu && !isChart && !isMedia)
                versionType = "menu";
            else if (!isMenu && !isChart && isMedia)
                versionType = "media";
            else if (isMenu && !isChart && isMedia)
                versionType = "menu_3nd_media";
            else if (!isMenu && isChart && isMedia)
                versionType = "chart_3nd_media";
            else versionType = "basic";
            Log.d(tag, "getAppVersionType " + versionType);
        }
        return versionType;
    }

    /**
     * True while the activity itself moves a volume seek bar to show a volume key's step, as
     * onKeyDown does.
     */
    public static Boolean isUpdatingVolume() {
        return updatingVolume;
    }

    /**
     * Returns null until onCreate has run once.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Returns the drawable for a pager position. Without a custom menu, the menu icon comes from a
     * bit mask of present sections, and only a single-bit mask maps to that section's icon; timer
     * plus globe gives 1 | 4 = 5, which lands on the default generic menu icon. A custom menu
     * skips the mask, leaving 0. Every layout set by initTabIndices assigns each position up to
     * accountTabIndex, so the closing exception is reached only for positions outside that range.
     */
    private int getTabIcon(int tabIndex) {
        if (tabIndex == menuTabIndex) {
            int sectionMask = 0;
            // a menu with a single section gets that section's icon
            if (appConfig.getTheme().customMenu == 0) {
                // The timer section counts only when its name is non-empty.
                if (appConfig.getTimerSection() != null
                        && !RadioTelveniaApplication.getConfig().getTimerSection().name.equals(""))
                    sectionMask = sectionMask | 1;
                if (appConfig.getCalendarSection() != null)
                    sectionMask = sectionMask | 2;
                if (appConfig.getGlobeSection() != null)
                    sectionMask = sectionMask | 4;
                if (appConfig.getAudioSection() != null)
                    sectionMask = sectionMask | 8;
                if (appConfig.getVideoSection() != null)
                    sectionMask = sectionMask | 0x10;
            }

            // The default label shares case 0's body, so any combination of two or more sections
            // shows the generic menu icon.
            switch (sectionMask) {
                default:
                case 0:
                    return R.drawable.ic_ms_menu;
                case 1:
                    return R.drawable.ic_ms_timer;
                case 2:
                    return R.drawable.ic_ms_calendar;
                case 4:
                    return R.drawable.ic_ms_globe;
                case 8:
                    return R.drawable.ic_ms_headphone;
                case 16:
                    return R.drawable.ic_ms_video_podcast;
            }

        } else if (tabIndex == mediaTabIndex) {
            return R.drawable.ic_photo_filter;
        } else if (tabIndex == playTabIndex) {
            return R.drawable.ic_play_circle_outline_white_24dp;
        } else if (tabIndex == chartTabIndex) {
            return R.drawable.ic_chart_24dp;
        } else if (tabIndex == accountTabIndex) {
            // The account icon appears only when both the player and user accounts are enabled;
            // otherwise the tab is a settings tab.
            if (appConfig.isPlayerEnabled() && appConfig.isUserEnabled())
                return R.drawable.ic_account_circle_white_24dp;
            return R.drawable.ic_settings_24dp;
        }
        throw new IllegalArgumentException("No icon id for the given tab id");
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void initAdMob() {
        if (!hasBanners("initAdMob") && hasAdConfig()) {
            if (isTablet()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            MobileAds.initialize(MainActivity.this, getString(R.string.ADMOB_APP_ID));
            adView = findViewById(R.id.adView);
            adView.setVisibility(View.VISIBLE);
            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    Log.d(MainActivity.TAG, "initAdMob onAdFailedToLoad " + errorCode);
                    adView.setVisibility(View.GONE);
                    adLoaded = false;
                    if (!isTablet()) {
                        PlayFragment playfrag = (PlayFragment) findFragment(playTabIndex);
                        if (playfrag != null)
                            playfrag.resizeLogoForBanner(0);
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Log.d(MainActivity.TAG, "initAdMob onAdLoaded");
                    adView.setVisibility(View.VISIBLE);
                    adLoaded = true;
                    if (!isTablet()) {
                        PlayFragment playfrag = (PlayFragment) findFragment(playTabIndex);
                        if (playfrag != null)
                            playfrag.resizeLogoForBanner();
                    }
                }

            });
            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * Parses every theme color string with Color.parseColor, which throws IllegalArgumentException
     * on a malformed value, and derives the status bar and lighter accent shades by scaling. A
     * status bar style of "light" clears SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which gives light status
     * bar icons; any other style sets the flag. This must run before onCreate tints the toolbar,
     * tabs and meters.
     */
    private void applyThemeColors() {
        ThemeColors theme = appConfig.getTheme();

        primaryColor = Color.parseColor(theme.primaryColor);
        statusBarColor = AppUtils.scaleColor(primaryColor, 0.8f);
        titleColor = Color.parseColor(theme.titleColor);
        subtitleColor = Color.parseColor(theme.subtitleColor);
        iconColor = Color.parseColor(theme.iconColor);
        dividerColor = Color.parseColor(theme.dividerColor);
        tabBarColor = Color.parseColor(theme.tabColor);
        accentColor = Color.parseColor(theme.accentColor);
        playBarColor = Color.parseColor(theme.playBarColor);
        playBarTextColor = Color.parseColor(theme.playBarTextColor);
        meterBackgroundColor = Color.parseColor(theme.meterBackgroundColor);
        meterColor = Color.parseColor(theme.meterColor);
        accentSourceColor = Color.parseColor(theme.accentSourceColor);
        accentLightColor = AppUtils.scaleColor(accentSourceColor, 1.5f);
        hintColor = Color.parseColor(theme.hintColor);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            setLightStatusBar(this, theme.statusBarStyle.toLowerCase().equals("light"));
        lightAccentSourceColor = Color.parseColor(theme.lightAccentSourceColor);
        lightAccentDarkColor = AppUtils.scaleColor(lightAccentSourceColor, 2.0f);
        String cc = theme.customColor;
        if (!cc.equals("#000000"))
            customColor = Color.parseColor(cc);
    }

    /**
     * Creates the single media session, routes its transport controls and media buttons to
     * MediaSessionCallback and activates it; buildNotification needs its token.
     */
    private void initMediaSession() {
        if (mediaSession == null) {
            mediaSession = new MediaSessionCompat(this, getPackageName());
            mediaSession.setCallback(new MediaSessionCallback());
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setActive(true);
        }
    }

    /**
     * Like the other version checks below, recomputes and logs the layout type from the current
     * config on each call.
     */
    public static Boolean isBasicVersion() {
        return MainActivity.getAppVersionType().equals("basic");
    }

    public static Boolean isChart3ndMediaVersion() {
        return MainActivity.getAppVersionType().equals("chart_3nd_media");
    }

    public static Boolean isMenuChartVersion() {
        return MainActivity.getAppVersionType().equals("menu_chart");
    }

    /**
     * A customMenu value of 1 or more makes the menu tab the start tab, titles it with the radio
     * name and keeps its generic icon.
     */
    public static Boolean hasCustomMenu() {
        return RadioTelveniaApplication.getConfig().getTheme().customMenu >= 1;
    }

    public static Boolean isMediaVersion() {
        return MainActivity.getAppVersionType().equals("media");
    }

    public static Boolean isMenu3ndChartVersion() {
        return MainActivity.getAppVersionType().equals("menu_3nd_chart");
    }

    public static Boolean isMenu3ndMediaVersion() {
        return MainActivity.getAppVersionType().equals("menu_3nd_media");
    }

    public static Boolean isMenuVersion() {
        return MainActivity.getAppVersionType().equals("menu");
    }

    @Override
    public Boolean isTablet() {
        Log.d(TAG, "isTablet " + getResources().getBoolean(R.bool.isTablet));
        return getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Does nothing in video mode. When the slide-in starts, the meter is pushed down by its own
     * height while the play bar becomes visible and returns to translation 0; when it ends, the
     * meter slides back up.
     */
    private void showPlayBar() {
        if (PlayFragment.isVideoMode()) return;
        playBar.animate().translationY(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mainMeterView.animate().translationY(0);
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        mainMeterView.animate().translationY(mainMeterView.getHeight());
                        playBar.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Syncs the seek bar with the stored volume, then shows the panel in place of the info panel.
     * A hide thread polls every 250 ms and closes the panel once 3 seconds pass without
     * interaction; moving the seek bar refreshes lastTouchTime, so a move at 2000 ms after opening
     * delays the hide to about 5000 ms. With toggle set, a tap on an open panel closes it, while
     * volume keys pass false and leave it open.
     */
    private void showVolumePanel(Boolean toggle) {
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(currentVolume);
        if (volumePanel.getVisibility() != View.VISIBLE) {
            volumePanel.setVisibility(View.VISIBLE);
            infoPanel.setVisibility(View.GONE);
            lastTouchTime = SystemClock.uptimeMillis();
            // If a hide thread is still waiting from an earlier opening, it is reused; it picks up
            // the new lastTouchTime on its next poll.
            if (volumeHideScheduled) return;
            volumeHideScheduled = true;
            // hide the panel again after 3 seconds without interaction
            new Thread() {
                @Override
                public void run() {
                    try {
                        while (SystemClock.uptimeMillis() < lastTouchTime + 3000) {
                            Thread.sleep(250);
                        }
                        runOnUiThread(new Runnable() {
                                          @Override
                                          public void run() {
                                              volumePanel.setVisibility(View.GONE);
                                              infoPanel.setVisibility(View.VISIBLE);
                                          }
                                      });
                        // Cleared only after the hide has been posted, so the next opening can
                        // start a new thread.
                        volumeHideScheduled = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } else if (toggle) {
            volumePanel.setVisibility(View.GONE);
            infoPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the play bar by sliding it twice its height downward and returning the meter to its
     * resting position, and swaps the volume panel back to the info panel.
     */
    private void showInfoPanel() {
        playBar.animate().translationY(2 * playBar.getHeight())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        mainMeterView.animate().translationY(0);
                        playBar.setVisibility(View.GONE);
                    }
                });
        volumePanel.setVisibility(View.GONE);
        infoPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the car music service's static metadata and play state in step with the stream and
     * sends a local broadcast only when either changes. Stopped or paused channels count as
     * paused; any other channel state counts as playing.
     */
    private void updateAndroidAuto(String title, String artist, String album) {
        if (!title.equals(MyAndroidAutoMusicService.currentTitle) ||
                !artist.equals(MyAndroidAutoMusicService.currentArtist) ||
                !album.equals(MyAndroidAutoMusicService.currentAlbum)) {
            MyAndroidAutoMusicService.currentTitle = title;
            MyAndroidAutoMusicService.currentArtist = artist;
            MyAndroidAutoMusicService.currentAlbum = album;
            // metadata has changed
            Intent coverUpdateIntent = new Intent("AndroidAutoNotifyIntentFilter").setAction("AndroidAutoIntentActionUpdateCover");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(coverUpdateIntent);
        }
        int channelState = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
        int streamState = PlaybackState.STATE_PLAYING;
        if (channelState == BASS.BASS_ACTIVE_STOPPED || channelState == BASS.BASS_ACTIVE_PAUSED) {
            streamState = PlaybackState.STATE_PAUSED;
        }
        if (streamState != MyAndroidAutoMusicService.playbackState) {
            MyAndroidAutoMusicService.playbackState = streamState;
            // playback state has changed
            Intent playbackStateUpdateIntent = new Intent("AndroidAutoNotifyIntentFilter").setAction("AndroidAutoIntentActionUpdateState");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(playbackStateUpdateIntent);
        }
    }

    /**
     * Rebuilds session metadata only when title, artist or album differ from the last push. The
     * station logo serves as art and display icon, and album art uses the song cover when present,
     * else the logo. The playback state is checked on every call, and updatePlaybackState does its
     * own change filtering.
     */
    private void updateMediaSession(String title, String artist, String album,
                                    long queueId, long playbackPosition, long actions) {
        if (!title.equals(lastTitle)
                || !artist.equals(lastArtist)
                || !album.equals(lastAlbum))
        {
            lastTitle = title;
            lastArtist = artist;
            lastAlbum = album;
            MediaMetadata.Builder bldr = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, album);
            Bitmap albumArt = PlayFragment.sLogoBitmap;
            if (albumArt != null) {
                bldr.putBitmap(MediaMetadata.METADATA_KEY_ART, albumArt)
                        .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, PlayFragment.sLogoBitmap);
            }
            albumArt = PlayFragment.sCoverBitmap;
            // The assignment inside the condition falls back to the logo when there is no cover;
            // with neither, no album art is set.
            if (albumArt != null || (albumArt = PlayFragment.sLogoBitmap) != null) {
                bldr.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, albumArt);
            }
            mediaSession.setMetadata(MediaMetadataCompat.fromMediaMetadata(bldr.build()));
        }
        updatePlaybackState(playbackPosition);
    }

    /**
     * The play tab title is the current station name, or the radio name when no station name is
     * set; the account tab title follows the same player-and-user check as its icon.
     */
    private void setTabTitle(int tabIndex) {
        String tabTitle = "";
        if (tabIndex == menuTabIndex) {
            if (MainActivity.hasCustomMenu()) {
                tabTitle = RadioTelveniaApplication.getConfig().getRadioName();
            } else {
                tabTitle = getString(R.string.tab_menu_name);
            }
        } else if (tabIndex == mediaTabIndex) {
            tabTitle = getString(R.string.tab_media_name);
        } else if (tabIndex == playTabIndex) {
            tabTitle = ((PlayFragment.sStationName != null)
                    && !PlayFragment.sStationName.equals("")) ? PlayFragment.sStationName : appConfig.getRadioName();
        } else if (tabIndex == chartTabIndex) {
            tabTitle = getString(R.string.tab_chart_name);
        } else if (tabIndex == accountTabIndex) {
            if (appConfig.isPlayerEnabled() && appConfig.isUserEnabled()) {
                tabTitle = getString(R.string.tab_user_name);
            } else {
                tabTitle = getString(R.string.tab2_name);
            }
        }
        titleView.setText(tabTitle);
    }

    /**
     * Must run after initTabIndices, because the adapter's page count is read from
     * accountTabIndex.
     */
    private void createPagerAdapter() {
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
    }

    /**
     * Tints only the indeterminate drawable, so determinate progress keeps its own colors.
     */
    public static void setProgressColor(ProgressBar progressBar, int color) {
        progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The parameter is true for the "light" style, which clears the light-status-bar flag, and
     * false sets it.
     */
    private static final void setLightStatusBar(Activity activity, boolean darkStatusBar) {
        int visibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        if (darkStatusBar)
            visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        else
            visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

        activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    /**
     * Assigns each tab a pager position per layout type and -1 to absent tabs, with account always
     * last. For "media", media is 0, play 1 and account 2, giving a three-page pager. An
     * unrecognized or empty type ends in the final else, the full five-tab layout.
     */
    private void initTabIndices() {
        if (isBasicVersion()) {
            MainActivity.menuTabIndex = -1;
            MainActivity.mediaTabIndex = -1;
            MainActivity.playTabIndex = 0;
            MainActivity.chartTabIndex = -1;
            MainActivity.accountTabIndex = 1;
        } else {
            if (isMenuVersion()) {
                MainActivity.menuTabIndex = 0;
                MainActivity.mediaTabIndex = -1;
                MainActivity.playTabIndex = 1;
                MainActivity.chartTabIndex = -1;
                MainActivity.accountTabIndex = 2;
            } else {
                if (isMenuChartVersion()) {
                    MainActivity.menuTabIndex = -1;
                    MainActivity.mediaTabIndex = -1;
                    MainActivity.playTabIndex = 0;
                    MainActivity.chartTabIndex = 1;
                    MainActivity.accountTabIndex = 2;
                } else if (isMenu3ndChartVersion()) {
                    MainActivity.menuTabIndex = 0;
                    MainActivity.mediaTabIndex = -1;
                    MainActivity.playTabIndex = 1;
                    MainActivity.chartTabIndex = 2;
                    MainActivity.accountTabIndex = 3;
                } else {
                    if (isMediaVersion()) {
                        MainActivity.menuTabIndex = -1;
                        MainActivity.mediaTabIndex = 0;
                        MainActivity.playTabIndex = 1;
                        MainActivity.chartTabIndex = -1;
                        MainActivity.accountTabIndex = 2;
                    } else if (isMenu3ndMediaVersion()) {
                        MainActivity.menuTabIndex = 0;
                        MainActivity.mediaTabIndex = 1;
                        MainActivity.playTabIndex = 2;
                        MainActivity.chartTabIndex = -1;
                        MainActivity.accountTabIndex = 3;
                    } else if (isChart3ndMediaVersion()) {
                        MainActivity.menuTabIndex = -1;
                        MainActivity.mediaTabIndex = 0;
                        MainActivity.playTabIndex = 1;
                        MainActivity.chartTabIndex = 2;
                        MainActivity.accountTabIndex = 3;
                    } else {
                        MainActivity.menuTabIndex = 0;
                        MainActivity.mediaTabIndex = 1;
                        MainActivity.playTabIndex = 2;
                        MainActivity.chartTabIndex = 3;
                        MainActivity.accountTabIndex = 4;
                    }
                }
            }
        }
    }

    /**
     * Colors tab 0 as selected; the start tab chosen afterwards in onCreate is selected through
     * selectTab, and the listener recolors it.
     */
    private void setupTabs() {
        colorTabs(0);
    }

    /**
     * Sets icons on every tab again because TabLayout, bound with setupWithViewPager, rebuilds its
     * tabs from the adapter's empty page titles when the adapter's data changes, which drops the
     * icons; reloadPlayer therefore calls this after notifyDataSetChanged. The selected tab gets
     * the accent color and the others light grey.
     */
    private void colorTabs(int tabIndex) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setIcon(getTabIcon(i));
            tabLayout.getTabAt(i).getIcon().setColorFilter(
                    (i == tabIndex) ? MainActivity.accentColor : ContextCompat.getColor(this, R.color.light_grey),
                    PorterDuff.Mode.SRC_IN);
        }

        // The play bar is hidden on the play tab, which has its own controls, and whenever the
        // player is disabled.
        if (tabIndex == playTabIndex || !appConfig.isPlayerEnabled()) {
            playBar.setVisibility(View.GONE);
        }

        setTabTitle(tabIndex);

        if (!tabListenerAttached) {
            tabListenerAttached = true;
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    onTabSelected(tab);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    try {
                        tab.getIcon().setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                                PorterDuff.Mode.SRC_IN);
                    } catch (NullPointerException e) {
                        Log.e(TAG, e.toString());
                    }
                }

                // Closes any overlay page before highlighting the tab, then shows the info panel
                // on the play tab or the play bar elsewhere, and for tabs with nested pages trims
                // their child stack.
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    if (viewPager.getVisibility() == View.GONE) {
                        viewPager.setVisibility(View.VISIBLE);
                        anchorFrame.setVisibility(View.GONE);
                        backButton.setVisibility(View.GONE);
                    }
                    try {
                        tab.getIcon().setColorFilter(MainActivity.accentColor,
                                PorterDuff.Mode.SRC_IN);
                    } catch (NullPointerException e) {
                        Log.e(TAG, e.toString());
                    }

                    if (tab.getPosition() == playTabIndex) {
                        showInfoPanel();
                    } else {
                        showPlayBar();
                    }
                    if (tab.getPosition() == menuTabIndex
                            || tab.getPosition() == mediaTabIndex
                            || tab.getPosition() == chartTabIndex
                            ) {
                        int containerId = -1;
                        if(tab.getPosition() == menuTabIndex) {
                            containerId = R.id.menu_wrapper_anchor;
                        } else if (tab.getPosition() == mediaTabIndex) {
                            containerId = R.id.media_wrapper_anchor;
                        } else if (tab.getPosition() == chartTabIndex) {
                            containerId = R.id.chart_wrapper_anchor;
                        }
                        // pop the tab's nested fragments back to its root
                        FragmentManager childManager = getCurrentFragment().getChildFragmentManager();
                        Fragment cf = childManager.findFragmentById(containerId);
                        // Trimming happens only when a nested, non-root page is showing. The loop
                        // pops count - 1 entries and keeps the first, which holds the root; with 3
                        // entries it pops 2.
                        if (cf != null && !(cf instanceof MenuFragment) && !(cf instanceof MediaFragment) && !(cf instanceof ChartFragment)) {
                            int count = childManager.getBackStackEntryCount();
                            if (count > 1) {
                                for (int i = 1; i < count; i++) {
                                    childManager.popBackStack();
                                }
                            }
                        }
                    }
                    setTabTitle(tab.getPosition());
                }
            });
        }
    }

    /**
     * Maps the channel state to playing or paused and pushes it to the session only on change.
     * Play and pause are always offered, with skip next and previous added for podcasts or configs
     * with more than one station; because actions are set only on a state change, a change in
     * station count alone is not pushed. Speed is 0 when paused and 1 when playing.
     */
    private void updatePlaybackState(long playbackPosition) {
        int streamState = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
        int playbackState;
        if (streamState != BASS.BASS_ACTIVE_STOPPED && streamState != BASS.BASS_ACTIVE_PAUSED) {
            playbackState = PlaybackState.STATE_PLAYING;
        } else {
            playbackState = PlaybackState.STATE_PAUSED;
        }

        if (playbackState != lastPlaybackState) {
            lastPlaybackState = playbackState;
            PlaybackState.Builder state =
                    new PlaybackState.Builder();
            long actions = PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY;
            if (PlayFragment.isPodcast() || RadioTelveniaApplication.getConfig().getStations().size() > 1) {
                actions |= PlaybackState.ACTION_SKIP_TO_NEXT;
                actions |= PlaybackState.ACTION_SKIP_TO_PREVIOUS;
            }
            state.setActions(actions);
            if (PlaybackState.STATE_PAUSED == playbackState) {
                state.setState(PlaybackState.STATE_PAUSED, playbackPosition, 0);
                Log.d(TAG, "mediasession STATE_PAUSED");
            } else {
                state.setState(PlaybackState.STATE_PLAYING, playbackPosition, 1);
                Log.d(TAG, "mediasession STATE_PLAYING");
            }
            mediaSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(state.build()));
        }
    }

    /**
     * Issues the JSON request through the application; the result reaches bannerListener or
     * errorListener. With no URL no request is made, and loadBanner has already chosen AdMob in
     * that case.
     */
    private void fetchBanners() {
        String url = RadioTelveniaApplication.getConfig().getBannerUrl();
        if (url != null && !url.equals("")) {
            Log.d(TAG, "GetUrl " + url);
            RadioTelveniaApplication.requestJson(url, bannerListener, errorListener);
        }
    }

    @Override
    public void openFragment(Fragment frag) {
        showFragment(frag, false);
    }

    @Override
    public void openUrl(String url) {
        if (url != null
                && !url.equals("null")
                && !url.equals("")) {
            PlayVideoActivity.launch(false);
            Uri new_uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, new_uri);
            startActivity(intent);
        }
    }

    /**
     * Logs only when the Facebook login scheme resource is non-empty, and prefixes each event name
     * with "Android - ".
     */
    public void logFbEvent(String eventName) {
        if (!getString(R.string.fb_login_protocol_scheme).equals("")) {
            AppEventsLogger fbLogger = AppEventsLogger.newLogger(this, getString(R.string.facebook_app_id));
            fbLogger.logEvent("Android - " + eventName);
            Log.d(TAG, "fbLogAppEvent " + eventName);
        }
    }

    /**
     * Returns the page the pager last made primary through setPrimaryItem; it is null before the
     * pager has done so.
     */
    public Fragment getCurrentFragment() {
        return ((SectionsPagerAdapter) pagerAdapter).getCurrentFragment();
    }

    @Override
    public Boolean hasBanners(String className) {
        return banners != null && !banners.isEmpty();
    }

    @Override
    public void showFragment(Fragment fragment, Boolean addToBackstack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment curFragment = fragmentManager.findFragmentById(R.id.main_anchor_point);
        if (anchorFrame.getVisibility() != View.VISIBLE) {
            if (curFragment != null) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.detach(curFragment);
                ft.commit();
            }
            viewPager.setVisibility(View.GONE);
            anchorFrame.setVisibility(View.VISIBLE);
        } else if (curFragment != null) {
            if(curFragment.getClass().equals(fragment.getClass())) {
                return;
            }
        }
        backButton.setVisibility(View.VISIBLE);
        String name = fragment.getClass().getSimpleName();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom);
        int container = R.id.main_anchor_point;
        transaction.replace(container, fragment, name);
        if (addToBackstack) {
            transaction.addToBackStack(name);
        }
        transaction.commit();
        showPlayBar();
    }

    @Override
    public Fragment findFragment(int tabIndex) {
        // The tag follows the pager's "android:switcher:<pager view id>:<position>" naming, so
        // this only finds pages the adapter has already attached; it returns null otherwise.
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tabIndex);
    }

    @Override
    public void startLevelMeter() {
        if (isMeterEnabled() == false) return;

        // Cleared before the thread starts so a stop from onPause does not end the new run; if an
        // older loop still holds the lock, this clear also keeps that loop running while the new
        // thread exits.
        meterStopRequested = false;
        final Runnable meterThread = new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.e(TAG, e.toString());
                }
                if (meterLock.tryLock()) {
                    try {
                        // wait up to 5 seconds for the stream to start playing
                        int waited = 0;
                        while (waited < 20
                                && BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle()) != BASS.BASS_ACTIVE_PLAYING)
                        {
                            try {
                                Thread.sleep(250);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                            waited++;
                        }
                        final int audioStreamHandle = PlayFragment.getStreamHandle();
                        // The bars are looked up again because a later start can run after their
                        // views were created again.
                        meterLeft = findViewById(R.id.db_level_progress_bar_left);
                        meterLeft.setMax(1000);
                        meterRight = findViewById(R.id.db_level_progress_bar_right);
                        meterRight.setMax(1000);

                        int loopcount = 0;
                        while (true) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                            float[] level = new float[2];
                            // Measures 0.02 seconds of audio per read with the stereo flag, giving
                            // left in level[0] and right in level[1].
                            BASS.BASS_ChannelGetLevelEx(audioStreamHandle, level, 0.02f, BASS.BASS_LEVEL_STEREO);
                            meterLeft.setProgress((int) (level[0] * 1000));
                            meterRight.setProgress((int) (level[1] * 1000));
                            loopcount++;
                            if (loopcount % 5 != 0) continue;

                            if (BASS.BASS_ChannelIsActive(audioStreamHandle) != BASS.BASS_ACTIVE_PLAYING || meterStopRequested) {
                                meterLeft.setProgress(0);
                                meterRight.setProgress(0);
                                break;
                            }
                        }
                    } finally {
                        meterLock.unlock();
                    }
                }
            }
        };
        new Thread (meterThread).start();
    }

    @Override
    public int getCurrentTab() {
        return viewPager.getCurrentItem();
    }

    @Override
    public void reloadPlayer() {
        Objects.requireNonNull(viewPager.getAdapter()).notifyDataSetChanged();
        colorTabs(viewPager.getCurrentItem());
    }

    /**
     * Chooses the mute icon at 0 or below, the full icon at maxVolume or above and the middle icon
     * between; with a maximum of 15 and a volume of 7 the middle icon shows. It updates the play
     * bar button and, when attached, the play page's button, then refreshes the notification.
     * Posting to the main looper lets it be called from any thread.
     */
    public void refreshVolumeGraphic() {
        final Runnable updateVolume = new Runnable() {
            @Override
            public void run() {
                if (currentVolume <= 0) {
                    Log.d(TAG, "sCurVolume 4 " + currentVolume);
                    volumeButton.setImageResource(R.drawable.ic_volume_0_24dp);
                } else if (currentVolume >= maxVolume) {
                    volumeButton.setImageResource(R.drawable.ic_volume_3_24dp);
                } else {
                    volumeButton.setImageResource(R.drawable.ic_volume_1_24dp);
                }
                final AppCompatImageButton volumeButtonView = findViewById(R.id.play_volume_button);
                if (volumeButtonView != null) {
                    if (currentVolume <= 0) {
                        volumeButtonView.setImageResource(R.drawable.ic_volume_0_24dp);
                    } else if (currentVolume >= maxVolume) {
                        volumeButtonView.setImageResource(R.drawable.ic_volume_3_24dp);
                    } else {
                        volumeButtonView.setImageResource(R.drawable.ic_volume_1_24dp);
                    }
                }
                refreshPlayerState();
            }
        };
        // run on the UI thread
        new Handler(getMainLooper()).post(updateVolume);
    }

    @Override
    public Notification buildNotification() {
        Log.d(TAG, "buildNotificationPlayer aaa");
        Intent notificationIntent = new Intent(getApplicationContext(), NotificationPlayerActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        int PENDING_INTENT_FLAG_OPTIONS = PendingIntent.FLAG_UPDATE_CURRENT;
        // favorite
        Intent fi = new Intent(this, NotificationIntentService.class);
        fi.setAction("com.telvenia.radiosantateresa.favorite");
        fi.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0);
        PendingIntent favoritePendingIntent = PendingIntent.getService(this, 0, fi, PENDING_INTENT_FLAG_OPTIONS);
        // play/pause
        Intent intentFlagPlayPause = new Intent(this, NotificationIntentService.class);
        intentFlagPlayPause.setAction("com.telvenia.radiosantateresa.play");
        intentFlagPlayPause.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0);
        PendingIntent playPausePendingIntent = PendingIntent.getService(this, 0, intentFlagPlayPause, 0);
        // Volume
        Intent intentFlagVolume = new Intent(this, NotificationIntentService.class);
        intentFlagVolume.setAction("com.telvenia.radiosantateresa.volume");
        intentFlagVolume.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0);
        PendingIntent volumePendingIntent = PendingIntent.getService(this, 0, intentFlagVolume, 0);
        // Previous
        Intent intentFlagPrev = new Intent(this, NotificationIntentService.class);
        intentFlagPrev.setAction("com.telvenia.radiosantateresa.prev");
        intentFlagPrev.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0);
        PendingIntent prevPendingIntent = PendingIntent.getService(this, 0, intentFlagPrev, 0);
        // Next
        Intent intentFlagNext = new Intent(this, NotificationIntentService.class);
        intentFlagNext.setAction("com.telvenia.radiosantateresa.next");
        intentFlagNext.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0);
        PendingIntent nextPendingIntent = PendingIntent.getService(this, 0, intentFlagNext, 0);
        // favorite icon
        int favoriteIcon = R.drawable.ic_ms_heart;
        if (PlayFragment.sCurrentSong != null
                && PlayFragment.sCurrentSong.isFavorite()) {
            favoriteIcon = R.drawable.ic_ms_heart_filled;
        }
        // play icon
        int playIcon = R.drawable.ic_if_notification_play;
        int streamState = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
        if (streamState != BASS.BASS_ACTIVE_STOPPED && streamState != BASS.BASS_ACTIVE_PAUSED) {
            playIcon = R.drawable.ic_if_notification_pause;
        }
        // volume icon
        int volumeIcon = R.drawable.ic_volume_3_24dp;
        // Only two volume icons are used here: mute at exactly 0 and full otherwise.
        if (currentVolume == 0) {
            volumeIcon = R.drawable.ic_volume_0_24dp;
        }
        // "530" must match the channel id made in createNotificationChannel and the id used in
        // refreshPlayerState.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MainActivity.this, "530");
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        mBuilder.setSmallIcon(R.drawable.ic_music_note_white_24dp);
        mBuilder.setColor(primaryColor);
        mBuilder.setContentIntent(pendingIntent);
        // Without a current song the station name and subtitle stand in for title and artist, and
        // the cover falls back to the logo.
        String title = PlayFragment.sCurrentSong != null ? PlayFragment.sCurrentSong.title : PlayFragment.sStationName;
        mBuilder.setContentTitle(title);
        String artist = PlayFragment.sCurrentSong != null ? PlayFragment.sCurrentSong.artist : PlayFragment.sSubtitle;
        mBuilder.setContentText(artist);
        mBuilder.setLargeIcon(PlayFragment.sCoverBitmap != null ? PlayFragment.sCoverBitmap : PlayFragment.sLogoBitmap);
        // index of the play action, shown in the compact view
        int playActionIndex = 0;
        // favorite
        if (RadioTelveniaApplication.remoteSession == null
                && RadioTelveniaApplication.getConfig().isUserEnabled()) {
            mBuilder.addAction(favoriteIcon, "favor", favoritePendingIntent);
            playActionIndex++;
        }
        // prev, play, next
        if (RadioTelveniaApplication.remoteSession != null || RadioTelveniaApplication.getConfig().getStations().size() > 1) {
            mBuilder.addAction(R.drawable.ic_skip_previous_32dp,
                    "prev", prevPendingIntent);
            mBuilder.addAction(playIcon,
                    "play", playPausePendingIntent);
            mBuilder.addAction(R.drawable.ic_skip_next_32dp,
                    "next", nextPendingIntent);
            playActionIndex++;
        } else {
            mBuilder.addAction(playIcon,
                    "play", playPausePendingIntent);
        }
        // volume
        if (RadioTelveniaApplication.remoteSession == null) {
            mBuilder.addAction(volumeIcon, "vol", volumePendingIntent);
        }
        // Associate the Session Token with the Notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            androidx.media.app.NotificationCompat.MediaStyle mbs = new androidx.media.app.NotificationCompat.MediaStyle();
            mbs.setShowActionsInCompactView(playActionIndex);
            mbs.setMediaSession(mediaSession.getSessionToken());
            mBuilder.setStyle(mbs);
        }
        Notification notification = mBuilder.build();
        // Clears the sound, vibration and light defaults so refreshes stay silent.
        notification.defaults = 0;
        return notification;
    }

    @Override
    public void stopLevelMeter() {
        meterStopRequested = true;
    }

    @SuppressLint("SourceLockedOrientationActivity")
    public void startBannerTurnover() {
        if (!hasBanners("startBannerTurnover")) return;
        if (isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        final AppCompatImageView bi = findViewById(R.id.banner_imageview);
        bi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.openUrl(bannerUrl);
            }
        });
        ViewGroup.LayoutParams params = bi.getLayoutParams();
        params.height = bannerHeight;
        final Target target = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bmp, Picasso.LoadedFrom from) {
                bi.setImageBitmap(bmp);
                // The link changes only when an image loads; a failed load leaves the previous
                // image and link in place.
                bannerUrl = pendingBannerUrl;
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable errorDrawable) {
            }
        };

        // Showing the view and resizing the play logo are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bi.setVisibility(View.VISIBLE);
                if (!isTablet()) {
                    PlayFragment playfrag = (PlayFragment) findFragment(playTabIndex);
                    if (playfrag != null)
                        playfrag.resizeLogoForBanner();
                }
            }
        });

        final Integer showTime = RadioTelveniaApplication.getConfig().getBannerShowTime();
        final Runnable bannerThread = new Runnable() {
            @Override
            public void run() {
                // A second call while a rotation runs finds the lock taken and starts no second
                // loop.
                if (bannerLock.tryLock()) {
                    try {
                        while (true) {
                            for (int i = 0; i < banners.size(); i++) {
                                final int current = i;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The pending link is set just before the load begins, so
                                        // a successful load pairs the image with its own link.
                                        pendingBannerUrl = banners.get(current).linkUrl;
                                        Picasso.with(MainActivity.this)
                                                .load(banners.get(current).imageUrl)
                                                .into(target);
                                    }
                                });
                                try {
                                    // a duration of 0 falls back to the default show time
                                    Integer sleepTime = banners.get(i).duration == 0
                                            ? showTime : banners.get(i).duration;
                                    Thread.sleep(sleepTime * 1000);
                                } catch (InterruptedException e) {
                                    Log.e(TAG, e.toString());
                                }
                                if (isDestroyed()) {
                                    return;
                                }
                            }
                            // A single banner is shown once and the thread ends; with two or more
                            // banners the loop runs until the activity is destroyed.
                            if (banners.size() <= 1) break;
                        }
                    } finally {
                        bannerLock.unlock();
                    }
                }
            }
        };
        new Thread ( bannerThread ).start();
    }

    @Override
    public Boolean isAutoPlayEnabled() {
        return preferences.getBoolean(getString(R.string.sp_key_settings_autoplay), defaultAutoplayOn);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs before the config null check; with no config the layout type is empty and the
        // five-tab defaults apply until finish takes effect.
        initTabIndices();
        // phones are locked to portrait
        if (!isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        instance = this;
        appContext = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        appConfig = RadioTelveniaApplication.getConfig();
        // Everything below reads the config, so without one the activity finishes before building
        // its views.
        if (appConfig == null) { // graceful exit
            finish();
            return;
        }
        // The session exists before any notification so buildNotification can attach its token.
        initMediaSession();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel();
        applyThemeColors();
        new MyOneSignal(this).init();

        LinearLayout parent = findViewById(R.id.container);
        final Bitmap bmp = appConfig.getBackgroundBitmap();
        if (bmp != null) {
            final Drawable d = new BitmapDrawable(getResources(), bmp);
            parent.setBackground(d);
        }

        //region Window
        Window window = this.getWindow();
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // finally change the color
        window.setStatusBarColor(statusBarColor);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(MainActivity.primaryColor);
        toolbar.setTitleTextColor(MainActivity.titleColor);
        toolbar.setSubtitleTextColor(MainActivity.titleColor);
        titleView = findViewById(R.id.main_textview_title);
        titleView.setTextColor(MainActivity.titleColor);
        anchorFrame = findViewById(R.id.main_anchor_point);
        backButton = findViewById(R.id.back_imagebutton);
        backButton.setColorFilter(MainActivity.titleColor, PorterDuff.Mode.SRC_IN);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        mailButton = findViewById(R.id.mail_imagebutton);
        mailButton.setColorFilter(MainActivity.titleColor, PorterDuff.Mode.SRC_IN);
        mailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(MailFragment.newInstance());
            }
        });
        infoButton = findViewById(R.id.info_imagebutton);
        toolbarLogo = findViewById(R.id.toolbar_logo);
        // Toolbar logo mode 1 shows the radio logo as the button that opens the info page and
        // hides the info icon; any other mode uses the info icon for that.
        boolean showLogo = RadioTelveniaApplication.getConfig().getTheme().toolbarLogoMode == 1;
        if (showLogo) {
            toolbarLogo.setImageBitmap(RadioTelveniaApplication.getConfig().getLogo());
            toolbarLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFragment(InfoFragment.newInstance());
                }
            });
            toolbarLogo.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.GONE);
        } else {
            infoButton.setColorFilter(MainActivity.titleColor, PorterDuff.Mode.SRC_IN);
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFragment(InfoFragment.newInstance());
                }
            });
        }
        freqButton = findViewById(R.id.freq_imagebutton);
        freqButton.setColorFilter(MainActivity.titleColor, PorterDuff.Mode.SRC_IN);
        freqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(FrequencyFragment.newInstance());
            }
        });
        Station st = RadioTelveniaApplication.getConfig().getFrequencyStation();
        // The frequency button only appears when the config defines a frequency station.
        freqButton.setVisibility( st == null ? View.GONE : View.VISIBLE);
        playBar = findViewById(R.id.play_bar_view);
        playBar.setBackgroundColor(MainActivity.playBarColor);
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Both values come from the music stream, the same stream the seek bar and volume keys
        // work on.
        maxVolume = Objects.requireNonNull(audioManager).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = Objects.requireNonNull(audioManager).getStreamVolume(AudioManager.STREAM_MUSIC);
        //endregion

        //region Volume Bar
        volumePanel = findViewById(R.id.playbar_volume_layout);
        infoPanel = findViewById(R.id.playbar_info_layout);
        volumeSeekBar = findViewById(R.id.playbar_volume_seek_bar);
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(currentVolume);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                // onKeyDown only shows the key's step here; the system applies it
                if (!updatingVolume) {
                    MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progressValue, 0);
                }
                MainActivity.currentVolume = progressValue;
                // Each move also pushes back the panel's auto-hide and refreshes the icons and
                // notification.
                lastTouchTime = SystemClock.uptimeMillis();
                refreshVolumeGraphic();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        volumeButton = findViewById(R.id.playbar_volume_button);
        refreshVolumeGraphic();
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing true lets a second tap close an open panel.
                showVolumePanel(true);
            }
        });
        //endregion

        //Level meter
        mainMeterView = findViewById(R.id.main_meter_view);
        mainMeterView.setBackgroundColor(MainActivity.meterBackgroundColor);
        meterLeft = findViewById(R.id.db_level_progress_bar_left);
        AppUtils.tintProgressBar(meterLeft, MainActivity.meterColor, MainActivity.meterBackgroundColor);
        meterRight = findViewById(R.id.db_level_progress_bar_right);
        AppUtils.tintProgressBar(meterRight, MainActivity.meterColor, MainActivity.meterBackgroundColor);

        createPagerAdapter();
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // The offscreen limit equals the page count minus one, so with five tabs all five pages
        // stay alive and findFragment can reach any tab's fragment once the pager has attached it.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
        tabLayout = findViewById(R.id.tbl);
        tabLayout.setBackgroundColor(MainActivity.tabBarColor);
        // Binds the tabs to the pager, creating one tab per adapter page.
        tabLayout.setupWithViewPager(viewPager);

        setupTabs();
        int startTabIndex = (hasCustomMenu()) ? menuTabIndex : playTabIndex;
        MainActivity.startTabIndex = startTabIndex;
        // selectTab posts the change, so the start tab is selected after onCreate returns.
        selectTab(startTabIndex);
        loadBanner();
    }

    /**
     * Expects the favorites page to be attached under FavoriteFragment.TAG when the long click
     * arrives, since its result is used without a null check.
     */
    public void onFavoriteRecordLongClick(View v) {
        FavoriteFragment favoriteFragment = (FavoriteFragment)
                getSupportFragmentManager().findFragmentByTag(FavoriteFragment.TAG);
        favoriteFragment.setEditMode(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        SeekBar playVolumeSeekBar = findViewById(R.id.play_volume_seek_bar);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                currentVolume = Objects.requireNonNull(audioManager).getStreamVolume(AudioManager.STREAM_MUSIC) + 1;
                if (tabLayout.getSelectedTabPosition() == playTabIndex) {
                    if (playVolumeSeekBar != null) {
                        updatingVolume = true;
                        playVolumeSeekBar.setProgress(currentVolume);
                        updatingVolume = false;
                        final Fragment currentFragment = getCurrentFragment();
                        if (currentFragment instanceof PlayFragment) {
                            ((PlayFragment) currentFragment).toggleVolumeSeekBar(false);
                        }
                    }
                } else {
                    updatingVolume = true;
                    volumeSeekBar.setProgress(currentVolume);
                    updatingVolume = false;
                    showVolumePanel(false);
                }
                // Both volume branches expect the play page to be attached, since its result is
                // used without a null check.
                PlayFragment playFragment = (PlayFragment) findFragment(playTabIndex);
                playFragment.refreshVideoVolumeGraphic();
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                currentVolume = Objects.requireNonNull(audioManager).getStreamVolume(AudioManager.STREAM_MUSIC) - 1;
                if (tabLayout.getSelectedTabPosition() == playTabIndex) {
                    if (playVolumeSeekBar != null) {
                        updatingVolume = true;
                        playVolumeSeekBar.setProgress(currentVolume);
                        updatingVolume = false;
                        final Fragment currentFragment = getCurrentFragment();
                        if (currentFragment instanceof PlayFragment) {
                            ((PlayFragment) currentFragment).toggleVolumeSeekBar(false);
                        }
                    }
                } else {
                    updatingVolume = true;
                    volumeSeekBar.setProgress(currentVolume);
                    updatingVolume = false;
                    showVolumePanel(false);
                }
                playFragment = (PlayFragment) findFragment(playTabIndex);
                playFragment.refreshVideoVolumeGraphic();
                break;
            case KeyEvent.KEYCODE_BACK:
                // Because onKeyUp below returns false without calling super, the framework's
                // key-up back handling does not run, which leaves handleBack as the only back
                // action.
                handleBack();
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        inBackground = true;
        stopLevelMeter();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.d(TAG, "onPostCreate");
        logFbEvent("startup completed");
        if (MyAndroidAutoMusicService.isCarUiMode(this)) {
            logFbEvent("android auto startup");
            Log.d(TAG, "IsCarUiMode 5");
            this.moveTaskToBack(true);
        }
    }

    @Override
    protected void onResume() {
        try {
            inBackground = false;
            super.onResume();
            startLevelMeter();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.toString());
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.clear();
    }

    @Override
    public void refreshPlayerState() {
        if (appConfig.isPlayerEnabled()
                && !PlayFragment.isVideoMode()) {
            Notification notification = buildNotification();
            notificationManager.notify(530, notification);
            String title = PlayFragment.sStationName;
            String artist = PlayFragment.sSubtitle;
            String album = PlayFragment.sStationName;
            if (PlayFragment.sCurrentSong != null) {
                title = PlayFragment.sCurrentSong.title;
                artist = PlayFragment.sCurrentSong.artist;
            }
            if (PlayFragment.sStationName.equals("")) {
                album = RadioTelveniaApplication.getConfig().getRadioName();
            }
            boolean isAndroidAuto = MyAndroidAutoMusicService.isCarUiMode(this);
            if (isAndroidAuto) {
                Log.d(TAG, "IsCarUiMode 6a " + isAndroidAuto);
                updateAndroidAuto(title, artist, album);
            } else {
                Log.d(TAG, "IsCarUiMode 6b " + isAndroidAuto);
                sendBluetoothInfo(title, artist, album);
            }
        }
    }

    @Override
    public void refreshFavorites() {
        FavoriteFragment favoriteFragment = (FavoriteFragment) getSupportFragmentManager().findFragmentByTag(FavoriteFragment.TAG);
        if (favoriteFragment != null) {
            favoriteFragment.refresh();
        }
    }

    @Override
    public void selectTab(int index) {
        // post to the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(index);
            }
        });
    }

    @Override
    public Boolean hasAdConfig() {
        return RadioTelveniaApplication.getConfig().getAdConfig() != null;
    }

    @Override
    public void openItem(Song item, Boolean updateMainList) {
        if (item.enabled == null || item.enabled) {
            if (!item.title.equals("Podcast")) {
                ItemFragment frag = ItemFragment.newInstance(item, updateMainList);
                openFragment(frag);
            }
        }
    }

    @Override
    public Boolean isAppInPause() {
        return inBackground;
    }

    @Override
    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public Boolean isMeterEnabled() {
        return preferences.getBoolean(getString(R.string.sp_key_settings_meter), defaultMeterOn);
    }

    /**
     * Fallback page for a pager position that matches no tab index; it shows the position plus one
     * as its section number.
     */
    public static class PlaceholderFragment extends Fragment {

        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.place_holder_fragment_main, container, false);
            if (getArguments() != null) {
                TextView textView = rootView.findViewById(R.id.section_label);
                textView.setText(getString(R.string.section_format, getArguments().getInt("section_number")));
            }
            return rootView;
        }
    }

    /**
     * Inner class so it reads the activity's tab indices at call time; it also remembers the page
     * the pager made primary for getCurrentFragment.
     */
    class SectionsPagerAdapter extends FragmentPagerAdapter {

        private Fragment currentFragment;

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return accountTabIndex + 1;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (getCurrentFragment() != object) {
                currentFragment = (Fragment) object;
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {

            if (position == menuTabIndex) {
                return MenuListFragment.newInstance();
            } else if (position == mediaTabIndex) {
                return MediaListFragment.newInstance();
            } else if (position == playTabIndex) {
                return PlayFragment.newInstance();
            } else if (position == chartTabIndex) {
                return ChartListFragment.newInstance();
            } else if (position == accountTabIndex) {
                return AccountFragment.newInstance();
            } else {
                // getItem is called to instantiate the fragment for the given page.
                // Return a PlaceholderFragment (defined as a static inner class above).
                return PlaceholderFragment.newInstance(position + 1);
            }
        }

        Fragment getCurrentFragment() {
            return currentFragment;
        }
    }

    // MediaSession Callback: Transport Controls -> Media Buttons
    final class MediaSessionCallback extends MediaSessionCompat.Callback {
        /**
         * Seek, custom actions and queue jumps are accepted but have no effect here.
         */
        @Override
        public void onSeekTo(long pos) {}

        @Override
        public void onStop() {
            Log.d(TAG, "onStop");
        }

        @Override
        public void onCustomAction(String command, Bundle extras) {}

        // pause
        @Override
        public void onPause() {
            // togglePlay flips the state, so it is only called while the stream is active or
            // buffering; a pause request while already paused or stopped does nothing.
            int streamState = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
            if ((streamState != BASS.BASS_ACTIVE_STOPPED && streamState != BASS.BASS_ACTIVE_PAUSED)
                    || PlayFragment.sBuffering) {
                final PlayFragment playFragment = (PlayFragment) findFragment(playTabIndex);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        playFragment.togglePlay(true);
                    }
                });
            }
        }

        // play
        @Override
        public void onPlay() {
            // Mirrors onPause: the toggle runs only when the stream is stopped or paused and not
            // buffering, so a play request while playing does nothing.
            int streamState = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
            if ((streamState == BASS.BASS_ACTIVE_STOPPED || streamState == BASS.BASS_ACTIVE_PAUSED)
                    && !PlayFragment.sBuffering) {
                final PlayFragment playFragment = (PlayFragment) findFragment(playTabIndex);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        playFragment.togglePlay(true);
                    }
                });
            }
        }

        // play from media id
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // The media id is read as an index into the station list, so "2" selects the third
            // station; a non-numeric id makes Integer.valueOf throw NumberFormatException.
            Log.d(TAG, "onPlayFromMediaId " + mediaId);
            PlayFragment playFragment = (PlayFragment) getInstance().findFragment(playTabIndex);
            if(playFragment != null) {
                Station station = RadioTelveniaApplication.getConfig().getStations().get(Integer.valueOf(mediaId));
                playFragment.selectStation(station);
            }
        }

        @Override
        public void onSkipToQueueItem(final long pos) {}

        // skip to next
        @Override
        public void onSkipToNext() {
            // For podcasts it moves to the next episode, otherwise to the next station; a request
            // that arrives while the play page is already changing is dropped.
            final PlayFragment playFragment =
                    (PlayFragment) getInstance().findFragment(playTabIndex);
            if(playFragment != null) {
                if (PlayFragment.isPodcast() && !playFragment.podcastChanging) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            playFragment.changePodcast(1);
                        }
                    });
                } else if (!PlayFragment.isPodcast()
                        && !playFragment.stationSwitching) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            playFragment.switchStationThrottled(1);
                        }
                    });
                }
            }
        }

        // skip to previous
        @Override
        public void onSkipToPrevious() {
            // For podcasts it goes to the previous episode, otherwise back one station; like skip
            // next, it drops requests while a change is still in progress.
            final PlayFragment playFragment =
                    (PlayFragment) MainActivity.getInstance().findFragment(playTabIndex);
            if(playFragment != null) {
                if (PlayFragment.isPodcast() && !playFragment.podcastChanging) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            playFragment.onPodcastPrev();
                        }
                    });
                } else if (!PlayFragment.isPodcast()
                        && !playFragment.stationSwitching ) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            playFragment.switchStationThrottled(-1);
                        }
                    });
                }
            }
        }
    }
}
