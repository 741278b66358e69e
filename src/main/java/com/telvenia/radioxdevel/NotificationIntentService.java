package com.telvenia.radioxdevel;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.telvenia.radioxdevel.fragments.PlayFragment;

/**
 * Handles the player notification's actions: favourite, play, volume, previous and next. They act
 * on the play tab on the main thread; previous and next are the media session's, which change the
 * podcast in podcast mode.
 */
public class NotificationIntentService extends IntentService {

    public NotificationIntentService() {
        super("NotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final MainActivity activity = MainActivity.getInstance();
        // This runs on the service's worker thread. The fragment is touched only inside the
        // Runnable posted to the main looper below.
        final PlayFragment playFragment = (PlayFragment) activity.findFragment(MainActivity.playTabIndex);
        final String action = intent.getAction();
        // Without a play tab the action is dropped.
        if (playFragment == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Actions not listed here do nothing.
                switch (action) {
                    case "com.telvenia.radiosantateresa.favorite":
                        playFragment.toggleFavorite(false);
                        break;
                    case "com.telvenia.radiosantateresa.play":
                        playFragment.togglePlay(true);
                        break;
                    case "com.telvenia.radiosantateresa.volume":
                        playFragment.onClickMuteButton();
                        break;
                    case "com.telvenia.radiosantateresa.prev":
                        activity.new MediaSessionCallback().onSkipToPrevious();
                        break;
                    case "com.telvenia.radiosantateresa.next":
                        activity.new MediaSessionCallback().onSkipToNext();
                        break;
                }
            }
        });
    }
}
