package com.telvenia.radioxdevel;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.VideoView;

/**
 * Plays a video station full screen: the stream address comes in the "VideoLive" extra. When it
 * closes it leaves in getWasPlaying whether the video was playing, so the play tab goes on
 * playing or stays stopped.
 */
public class PlayVideoActivity extends Activity {

    public static VideoView videoView;
    /**
     * Null until a video activity has finished once.
     */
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("VideoLive")));
        videoView.start();
    }

    @Override
    protected void onPause() {
        // Only a closing activity records its state, so a pause such as the screen turning off
        // leaves wasPlaying as it was. isPlaying is read before stopPlayback ends playback.
        if (isFinishing()) {
            setWasPlaying(videoView.isPlaying());
            videoView.stopPlayback();
        }
        super.onPause();
    }
}
