package com.telvenia.radioxdevel;

import android.app.IntentService;
import android.content.Intent;

/**
 * Handles the player notification's actions.
 */
public class NotificationIntentService extends IntentService {

    public NotificationIntentService() {
        super("NotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
