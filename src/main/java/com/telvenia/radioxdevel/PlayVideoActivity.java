package com.telvenia.radioxdevel;

import android.app.Activity;
import android.widget.VideoView;

/**
 * Plays a video station full screen.
 */
public class PlayVideoActivity extends Activity {

    public static VideoView videoView;
    private static Boolean wasPlaying;
    private static Boolean launchAllowed = true;

    public static Boolean getWasPlaying() {
        return wasPlaying;
    }

    public static void setWasPlaying(Boolean playing) {
        wasPlaying = playing;
    }

    public static void launch(Boolean allowed) {
        launchAllowed = allowed;
    }
}
