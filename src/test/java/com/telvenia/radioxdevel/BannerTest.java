/*
 * Checks the banner area of the launched app. It covers rotation between two banners and where a
 * tap leads, that no banner is shown and no ad is loaded when banners are unusable, and the logo
 * shrinking and growing as an ad loads and fails. It also checks the portrait lock on tablets and
 * the startup event and push at launch. The config's bannerUrl is set through reflection before a
 * launch. AdView.setLoadsForTest decides whether an ad load succeeds and is reset in tearDown.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.onesignal.OneSignal;
import com.telvenia.radiosantateresa.R;
import com.telvenia.radioxdevel.model.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.locks.ReentrantLock;

import radioserver.RadioServer;

/**
 * Banners or, in their place, an ad at the top; the app events and push at launch.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    private static final String SERVER = "http://127.0.0.1:" + RadioServer.PORT;
    private AppRun run;

    @After
    public void tearDown() {
        if (run != null) run.close();
        AdView.setLoadsForTest(false);
    }

    private static void setBannerUrl(String url) {
        // setField writes the config's bannerUrl directly. It is set before new AppRun, so that
        // launch sees the new address.
        ReflectionHelpers.setField(RadioTelveniaApplication.getConfig(), "bannerUrl", url);
    }

    private int logoSize() {
        return run.activity.findViewById(R.id.logo_radio).getLayoutParams().width;
    }

    private int coverSize() {
        return (int) run.activity.getResources().getDimension(R.dimen.play_cover_dimen);
    }

    /** Taps the banner and returns the address it opened, if any. */
    private String tapBanner(ImageView banner) {
        banner.performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The helper returns "action data", or null when the tap started nothing.
        // getNextStartedActivity removes the intent, so each tap is read once.
        return intent == null ? null : intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void twoBannersTakeTurnsAndATapOpensTheOneOnScreen() {
        run = new AppRun();
        ImageView banner = run.activity.findViewById(R.id.banner_imageview);
        String offers = Intent.ACTION_VIEW + " " + SERVER + "/site/offers";
        String concert = Intent.ACTION_VIEW + " " + SERVER + "/site/concert";
        // The tap is retried until the banner on screen leads to offers, since banners appear some
        // time after launch.
        AppRun.waitFor("the first banner", 10000, () -> offers.equals(tapBanner(banner)));
        Drawable first = banner.getDrawable();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.GONE, run.activity.findViewById(R.id.adView).getVisibility());
        AppRun.waitFor("the second banner", 10000, () -> concert.equals(tapBanner(banner)));
        // The second banner shows a different drawable, not the first one reused.
        assertNotSame(first, banner.getDrawable());
        AppRun.waitFor("the first banner again", 10000, () -> offers.equals(tapBanner(banner)));

        // closing the app ends the rotation
        MainActivity closed = run.activity;
        run.close();
        run = null;
        // Closing the app must release bannerLock within 10 s; a lock still held means the
        // rotation has not ended.
        AppRun.waitFor("the rotation to end", 10000, () -> !((ReentrantLock) closed.bannerLock).isLocked());
    }

    @Test
    public void withoutUsableBannersTheAdIsShownInstead() {
        // Each address gets its own launch, and every one must leave the banner hidden and no ad
        // loaded.
        String[] noBanners = {"", SERVER + "/banners/none", SERVER + "/news/one", SERVER + "/banners-gone"};
        for (String url : noBanners) {
            setBannerUrl(url);
            run = new AppRun();
            AppRun.idle(500);
            // The url is the assertion message, so a failure names the address that caused it.
            assertEquals(url, View.GONE, run.activity.findViewById(R.id.banner_imageview).getVisibility());
            assertEquals(url, false, run.activity.adLoaded);
            run.close();
            // run is set to null so that tearDown does not close the same run a second time.
            run = null;
        }
    }

    @Test
    public void aLoadedAdShrinksTheLogoAndAFailedOneRestoresIt() {
        // With no banner address, no banner is shown, leaving the space to the ad.
        setBannerUrl("");
        run = new AppRun();
        AdView ad = run.activity.findViewById(R.id.adView);
        AdView.setLoadsForTest(true);
        ad.loadAd(new AdRequest.Builder().build());
        AppRun.idle(200);
        assertEquals(true, run.activity.adLoaded);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // A loaded ad makes the logo narrower than the cover by exactly MainActivity.bannerHeight.
        assertEquals(coverSize() - MainActivity.bannerHeight, logoSize());

        AdView.setLoadsForTest(false);
        ad.loadAd(new AdRequest.Builder().build());
        AppRun.idle(200);
        assertEquals(false, run.activity.adLoaded);
        assertEquals(View.GONE, ad.getVisibility());
        // A failed load hides the ad and gives the logo back the full cover size.
        assertEquals(coverSize(), logoSize());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletsAreLockedToPortraitWhenBannersShow() {
        run = new AppRun();
        AppRun.waitFor("the banners", 10000, () -> run.activity.findViewById(R.id.banner_imageview).getVisibility() == View.VISIBLE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, run.activity.getRequestedOrientation());
    }

    @Test
    public void launchLogsTheStartupEventAndStartsPush() {
        run = new AppRun();
        assertTrue(AppEventsLogger.getLoggedEvents().contains("Android - startup completed"));
        // Push must be started with the app id taken from the string resource.
        assertEquals(run.activity.getString(R.string.onesignal_app_id), OneSignal.getAppId());
    }
}
