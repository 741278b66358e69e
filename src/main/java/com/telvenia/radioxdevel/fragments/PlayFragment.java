/*
 * Drives the player screen: live audio stations and podcasts play through the BASS native library,
 * live video stations play through a VideoView, and the on-screen and play-bar controls follow the
 * playback state. A play request goes through startPlayback, which starts the nested PlayService
 * the first time. The service calls openStream back, and StreamOpener creates or resumes the BASS
 * channel on a worker thread, installs sync callbacks and starts the status poller and background
 * loops. Tags and song data flow through updateMetadata, requestSongInfo and parseSongInfo into
 * Picasso cover loads and rotateLogo. The channel handle, current song, bitmaps and service flags
 * are static, so the service and other classes share them.
 */
package com.telvenia.radioxdevel.fragments;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import com.google.android.material.snackbar.Snackbar;
import jp.wasabeef.blurry.Blurry;
import org.apache.commons.text.StringEscapeUtils;
import com.un4seen.bass.BASS;
import com.telvenia.radiosantateresa.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.MainHost;
import com.telvenia.radioxdevel.MyAndroidAutoMusicService;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.NewsItem;
import com.telvenia.radioxdevel.model.PlanningEntry;
import com.telvenia.radioxdevel.model.Podcast;
import com.telvenia.radioxdevel.model.Song;
import com.telvenia.radioxdevel.model.Station;
import com.telvenia.radioxdevel.utils.ApiUrls;
import com.telvenia.radioxdevel.utils.AppUtils;
import com.telvenia.radioxdevel.utils.LogoRotateAnimation;
import com.telvenia.radioxdevel.utils.OrientationManager;
import com.telvenia.radioxdevel.utils.OrientationManager.OrientationListener;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayFragment extends Fragment implements OrientationListener {


    public static final String TAG = PlayFragment.class.getSimpleName();
    /**
     * Read through isVideoMode. setStation sets it on for a video station and off for an audio
     * one, and the planning refresh loop keeps running only while it stays on.
     */
    public static Boolean sVideoMode = false;
    /**
     * Set to true by the assignment inside playVideo's setStation call. It is cleared when the
     * video is prepared, when the VideoView reports an error, or by the delayed stop in
     * toggleVideo.
     */
    public static Boolean sVideoLoading = false;
    /**
     * The song shown on screen. When it is null, refreshSongInfo falls back to sStationName and
     * sSubtitle, and shareSong shares the station instead of a song.
     */
    public static Song sCurrentSong;

    /**
     * Both blur values go to every Blurry call, in setStation and in onResume.
     */
    public static final Integer BLUR_SAMPLING = 2;
    public static final Integer BLUR_RADIUS = 25;

    /**
     * Last cover set by rotateLogo for a normal, non-loop call. When it is non-null, onResume
     * shows it in place of the logo, and the rotation loop alternates it with sLogoBitmap.
     */
    public static Bitmap sCoverBitmap = null;
    /**
     * Logo of the current station, or the config logo for podcasts. It is the fallback image in
     * animateLogo and onResume, and the rotation loop shows it between covers.
     */
    public static Bitmap sLogoBitmap = null;
    /**
     * Subtitle and station name are the fallback texts used whenever no song artist or title is
     * known. Metadata parsing also falls back to them.
     */
    public static String sSubtitle = "";
    public static String sStationName = "";
    /**
     * Uptime in ms of the last planning fetch. requestPlanning reuses cached planning for 900000
     * ms, that is 15 minutes, after this mark.
     */
    private static Long sLastPlanningRefresh;
    /**
     * Set to true by PlayService.onStartCommand and to false by stop() or a failed service start.
     * startPlayback opens the stream directly only while it is true.
     */
    public static Boolean sServiceRunning = false;
    /**
     * Set when the service has entered foreground. The stop-foreground receiver stops the service
     * only if it was foreground, or on versions before O.
     */
    public static Boolean sForeground = false;
    /**
     * Set from the moment a play request starts until the status poller sees playing or stopped.
     * togglePlay treats a buffering channel as active, so a tap during buffering stops it.
     */
    public static Boolean sBuffering = false;
    /**
     * BASS handle of the current stream, shared by every instance because it is static. It is 0
     * after a failed StreamCreateURL, and a newer open replaces it only if its request id is still
     * current.
     */
    private static int sChannel;

    /**
     * Set in onAttach and cleared in onDetach.
     */
    public MainHost host;
    private View rootView;
    LinearLayout audioLayout;
    LinearLayout videoLayout;
    private FrameLayout audioTopLayout;
    private FrameLayout podcastTopLayout;
    private AppCompatTextView mainTitleTextView;
    private AppCompatTextView overlayTextView;
    private FrameLayout videoFrameLayout;
    private CardView videoProgressCard;
    private CardView videoCard;
    private AppCompatImageButton videoShareButton;
    private CardView videoChannelsCard;
    /**
     * The player handed over by the VideoView's prepared listener. stopVideo stops, releases and
     * clears it, and toggleVideo checks it to tell whether inline video is live.
     */
    MediaPlayer mediaPlayer;
    private ProgressBar videoCardProgressBar;
    private LinearLayout videoTitleLayout;
    private AppCompatTextView videoTitleTextView;
    private AppCompatTextView videoDateRangeTextView;
    private AppCompatImageButton videoPlayPauseButton;
    private AppCompatImageButton videoPrevButton;
    private AppCompatImageButton videoNextButton;
    private ProgressBar videoProgressBar;
    private AppCompatImageButton videoFullscreenButton;
    private AppCompatImageButton videoVolumeButton;
    public AppCompatImageView logoImageView;
    AppCompatImageView logoBackground;
    private CardView logoCard;
    private AppCompatImageButton shareButton;
    private CardView channelsCard;
    private AppCompatTextView artistTextView;
    private AppCompatTextView titleTextView;
    private LinearLayout newsLayout;
    private AppCompatTextView newsTextView;
    public AppCompatImageButton heartButton;
    public AppCompatImageButton prevButton;
    public AppCompatImageButton nextButton;
    private AppCompatImageButton playPauseButton;
    private AppCompatImageButton volumeButton;
    private AppCompatSeekBar volumeSeekBar;
    private ProgressBar progressBar;
    private AppCompatImageButton podcastListButton;
    private CardView backToLiveCard;
    private AppCompatTextView backToLiveTextView;
    private AppCompatSeekBar podcastSeekBar;
    LinearLayout podcastBottomLayout;
    LinearLayout audioBottomLayout;
    private AppCompatImageButton podcastPrevButton;
    private AppCompatImageButton podcastNextButton;
    private AppCompatImageButton podcastPlayPauseButton;
    private ProgressBar podcastProgressBar;
    private AppCompatTextView podcastPositionTextView;
    private AppCompatTextView podcastLengthTextView;
    private AppCompatImageButton playBarPlayPauseButton;
    private ProgressBar playBarProgressBar;
    private AppCompatImageButton playBarVolumeButton;
    private TextView playBarArtistTextView;
    private TextView playBarTitleTextView;
    AppCompatImageView playBarLogo;
    /**
     * Uptime of the last volume interaction. The hide thread in toggleVolumeSeekBar keeps the seek
     * bar visible until 3000 ms after this moment.
     */
    private long volumeTouchTime;
    /**
     * setStation sets currentStation for an audio station and currentVideoStation for a video one,
     * clearing the other. A podcast clears both in initStation.
     */
    private Station currentStation;
    private Station currentVideoStation;
    private Drawable logoDrawable;
    /**
     * Saved from logoBackground in onPause and put back in onResume, so the blurred background
     * shows at once while a new blur runs.
     */
    Drawable backgroundDrawable;
    /**
     * URL that openStream hands to StreamOpener. initStation sets it from the podcast or the
     * current audio station.
     */
    private String streamUrl;

    /**
     * Raised by setStation for a new audio station and on the first initStation. initStation
     * consumes it to reload texts, logo and song info, so it must be set before reloadPlayer
     * recreates the view.
     */
    private Boolean stationChanged = false;
    /**
     * Whether playback should start again after a view rebuild or podcast switch. onResume and
     * autoPlayCheck(2) read it, and onResume clears it after use.
     */
    public Boolean resumePlayback = false;
    /**
     * Bitmap that the video background and onResume blur from, taken from the station logo or the
     * config logo.
     */
    Bitmap blurSourceBitmap = null;

    /**
     * Show schedule keyed by the day keys from getDayKey. planningListener fills it and
     * getCurrentPlanningEntry reads it.
     */
    private Map<String, ArrayList<PlanningEntry>> planning = new HashMap<>();
    private ArrayList<NewsItem> news = new ArrayList<>();
    private Boolean volumeHideRunning = false;
    /**
     * Keeps the marquee thread looping. onDetach clears it to end the loop after its current
     * sleep.
     */
    private Boolean marqueeRunning = false;
    private Boolean logoRotating = false;
    /**
     * Throttle for updateMetadata: while it is set, new tag reads are skipped, and it is cleared
     * 500 ms after the last parse started.
     */
    private Boolean metaUpdating = false;
    /**
     * True while the view is new. The volume seek bar listener clears it on its first change that
     * MainActivity did not make.
     */
    private Boolean creatingView = Boolean.TRUE;
    private Boolean bufferingCheckPending = false;
    private Boolean videoStopPending = false;
    /**
     * Tells the podcast timer loop to stop. The loop checks it after each 1 s sleep, so it ends
     * within about a second.
     */
    private Boolean podcastTimerStopped = false;
    /**
     * True while the user drags the podcast seek bar, so refreshPodcastPosition leaves the thumb
     * alone.
     */
    private Boolean seeking = false;
    /**
     * Lockout flag: while it is set, changePodcast ignores new requests. A delayed runnable clears
     * it.
     */
    public Boolean podcastChanging = false;
    /**
     * Lockout flag shared by changeStation and switchStationThrottled, cleared 1500 ms after each
     * switch.
     */
    public Boolean stationSwitching = false;
    /**
     * Set by downloadSync for live streams. endSync and reconnectRunnable read it to choose
     * between reconnecting and stopping.
     */
    private Boolean connectionLost = false;
    /**
     * Counter for StreamOpener.open, changed only under streamLock. Each open takes the next
     * value, and a stream created under an older value is freed.
     */
    int streamRequestId;
    /**
     * Status poller built in initBass. It is posted on handler after a stream opens and after a
     * stall, and it reposts itself only while buffering.
     */
    Runnable statusTimer;
    /**
     * Created during field initialisation, so it uses the looper of the thread that built the
     * fragment. The statusTimer posts and the stall callbacks depend on that looper.
     */
    Handler handler = new Handler();
    /**
     * BASS state recorded at focus loss. On focus gain, playback restarts only if this was
     * playing.
     */
    private int channelStateOnFocusLoss;
    /**
     * Stream volume before ducking, or null when no duck is in effect. Focus gain restores it and
     * clears it.
     */
    private Integer volumeBeforeDuck;
    /**
     * Guards streamRequestId and the swap of sChannel in StreamOpener.open.
     */
    Object streamLock = new Object();
    /**
     * Each lock guards one background loop: logo rotation, metadata polling, podcast timer and
     * planning refresh. The loops use tryLock, so a second start while one runs returns at once.
     */
    public Lock rotationLock = new ReentrantLock();
    public Lock metadataLock = new ReentrantLock();
    public Lock podcastTimerLock = new ReentrantLock();
    public Lock planningLock = new ReentrantLock();
    /**
     * Number of consecutive 50 ms polls that found the channel neither playing nor stopped. Above
     * 200 the stream is stopped and started again.
     */
    double stallCount = 0;
    /**
     * One Picasso target reused for every cover load. Success hands the bitmap to rotateLogo, and
     * failure or a null bitmap calls rotateLogo(null) to fall back to the logo.
     */
    private Target coverTarget = new Target() {
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            rotateLogo(null);
            Log.d(TAG, "coverUrl 3c failded " + errorDrawable);
        }


        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            Log.d(TAG, "coverUrl 3d");
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            Log.d(TAG, "coverUrl 3a");

            // A null bitmap takes the same logo path as a failure.
            if (bitmap != null) {
                Log.d(TAG, "coverUrl 3b");
                rotateLogo(bitmap);
            }
            else {
                rotateLogo(null);
            }
        }
    };


    /**
     * Rebuilds the news ticker from the response. Titles A and B give six spaces, then A,
     * separator, B, separator, on one line.
     */
    private Response.Listener<String> newsListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {

            Log.d(TAG, "Get Response " + response);
            JSONObject obj = AppUtils.toJsonObject(response);

            try {
                // The list is cleared before parsing, so a JSONException from parseList leaves it
                // empty while the ticker keeps its old text.
                PlayFragment.this.news.clear();
                PlayFragment.this.news.addAll(NewsItem.parseList(obj));
                StringBuilder builder = new StringBuilder();
                builder.append("      ");
                Iterator<NewsItem> iterator = PlayFragment.this.news.iterator();

                while (iterator.hasNext()) {
                    NewsItem article = iterator.next();
                    builder.append(article.title);
                    builder.append("  ||  ");
                }

                PlayFragment.this.newsTextView.setText(builder.toString());
                // Selecting the view is what lets a marquee-style TextView scroll.
                PlayFragment.this.newsTextView.setSelected(true);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }

        }
    };

    /**
     * Called by BASS when stream metadata changes. The work is moved onto the UI thread because it
     * updates views, and requireNonNull throws if the fragment has no activity by then.
     */
    private BASS.SYNCPROC metaSync = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int syncHandler, int channelHandler, int data, Object user) {
            Objects.requireNonNull(PlayFragment.this.getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(PlayFragment.TAG, "MetaSync dometa 3");

                    // A podcast keeps its own title and cover, so it only refreshes the podcast
                    // view instead of reading stream tags.
                    if (PlayFragment.isPodcast()) {
                        PlayFragment.this.refreshPodcastView();
                    } else {
                        PlayFragment.this.updateMetadata();
                    }

                }
            });
        }
    };

    /**
     * Installed on each opened or resumed channel for the stall event.
     */
    private BASS.SYNCPROC stallSync = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int syncHandler, int channelHandler, int data, Object user) {
            Log.d(TAG, "StallSync mtimer step5a");
            // BASS reports a stall with data 0 and a resume with 1. Only a stall starts the status
            // poller again, so it can show the buffering percentage; a poll already queued is
            // dropped first, so one poller runs.
            if (data == 0) {

                Log.d(TAG, "StallSync mtimer step5b");
                PlayFragment.this.handler.removeCallbacks(PlayFragment.this.statusTimer);
                // The first poll runs 100 ms later. statusTimer then reposts itself every 50 ms
                // while the channel stays stalled.
                PlayFragment.this.handler.postDelayed(PlayFragment.this.statusTimer, 100L);
            }

        }
    };
    /**
     * Installed for the download event. For a live stream with data 0 it asks for playback again
     * and marks the connection as lost, so endSync reconnects instead of stopping.
     */
    private BASS.SYNCPROC downloadSync = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int syncHandler, int channelHandler, int data, Object user) {
            Log.d(TAG, "DownloadSync mtimer step7a");
            if (data == 0) {

                Log.d(TAG, "DownloadSync mtimer step7b");

                if (!isPodcast()) {
                    // startPlayback runs before the flag is raised. With the service already
                    // running, this goes straight to openStream on a new thread.
                    startPlayback();
                    PlayFragment.this.connectionLost = true;
                    Log.d(TAG, "DownloadSync mtimer step7c connectionLost " + PlayFragment.this.connectionLost);
                }
            }

        }
    };

    /**
     * Reconnect step scheduled by endSync. It acts only while the spinner shows; a hidden spinner
     * means playback was stopped or resumed, so the lost flag is cleared instead.
     */
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {

            Log.d(TAG, "EndSync mtimer step6d");
            if (progressBar.getVisibility() == View.VISIBLE) {

                // The lost flag is recomputed from the network state each time.
                PlayFragment.this.connectionLost = !AppUtils.isNetworkAvailable(getContext());

                Log.d(TAG, "EndSync mtimer step6d connectionLost " + PlayFragment.this.connectionLost);
                // Retry later while the connection is still missing, otherwise restart the stream
                if (PlayFragment.this.connectionLost) {
                    Log.d(TAG, "EndSync mtimer step6d1 connectionLost " + PlayFragment.this.connectionLost);
                    new Handler().postDelayed(PlayFragment.this.reconnectRunnable, 1500);
                }
                else {
                    Log.d(TAG, "EndSync mtimer step6d2 connectionLost " + PlayFragment.this.connectionLost);
                    startPlayback();
                }
            } else {
                // The spinner being gone means no reconnect is wanted.
                PlayFragment.this.connectionLost = false;
            }
        }
    };

    /**
     * Called by BASS when the stream ends. It moves to the UI thread because every branch touches
     * views or fragment state.
     */
    private BASS.SYNCPROC endSync = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int syncHandler, int channelHandler, int data, Object user) {
            Log.d(TAG, "EndSync mtimer step6");
            Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (PlayFragment.isPodcast()) {
                        Log.d(TAG, "EndSync mtimer step6a");
                        // showVideo true makes switchPodcast set resumePlayback, so the next
                        // podcast in the list starts by itself.
                        changePodcast(1, true);
                    } else {

                        Log.d(TAG, "EndSync mtimer step6b");
                        // A live stream that ended after downloadSync marked the connection lost
                        // is retried instead of stopped.
                        if (PlayFragment.this.connectionLost) {
                            Log.d(TAG, "EndSync mtimer step6c");
                            PlayFragment.this.connectionLost = false;
                            // The flag was just cleared, so this shows the spinner without a
                            // percentage.
                            PlayFragment.this.showBuffering(PlayFragment.this.connectionLost);

                            // First reconnect attempt after 500 ms. reconnectRunnable then retries
                            // every 1500 ms while the network is missing.
                            new Handler().postDelayed(PlayFragment.this.reconnectRunnable, 500);
                        } else {
                            Log.d(TAG, "EndSync mtimer step6e");
                            // A live stream that ends without a lost connection is simply stopped.
                            stop();
                        }

                    }

                }
            });
        }
    };

    private BASS.DOWNLOADPROC downloadProc = new BASS.DOWNLOADPROC() {
        @Override
        public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {

        }
    };


    /**
     * Audio focus handling: losses stop or pause playback, ducking lowers the stream volume, and a
     * gain restores both when they were changed at loss time.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {

            Log.d(TAG, "AUDIOFOCUS focusChange " + focusChange);
            switch (focusChange) {
                // togglePlay pauses a podcast and stops a live stream. The state at loss time is
                // kept for the gain case.
                case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT):
                    Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                    PlayFragment.this.channelStateOnFocusLoss = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
                    if (PlayFragment.this.channelStateOnFocusLoss == BASS.BASS_ACTIVE_PLAYING) {
                        PlayFragment.this.togglePlay();
                    }
                    break;
                // For example, volume 7 at a duck is lowered to 1 and 7 is remembered until focus
                // comes back.
                case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK):
                    Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    PlayFragment.this.channelStateOnFocusLoss = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
                    if (PlayFragment.this.channelStateOnFocusLoss == BASS.BASS_ACTIVE_PLAYING) {
                        int currentVolume = Objects.requireNonNull(MainActivity.audioManager).getStreamVolume(AudioManager.STREAM_MUSIC);
                        // At volume 1 or 0 nothing is lowered, and volumeBeforeDuck stays null, so
                        // focus gain leaves the volume alone.
                        if (currentVolume > 1) {
                            PlayFragment.this.volumeBeforeDuck = currentVolume;
                            MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
                        }
                    }
                    break;
                // A permanent loss takes the same path as a transient one, so a later gain still
                // resumes if it was playing.
                case (AudioManager.AUDIOFOCUS_LOSS):
                    Log.d(TAG, "AUDIOFOCUS_LOSS");
                    PlayFragment.this.channelStateOnFocusLoss = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
                    if (PlayFragment.this.channelStateOnFocusLoss == BASS.BASS_ACTIVE_PLAYING) {
                        togglePlay();
                    }
                    break;
                // Gain restarts playback only if it was playing at loss and is now stopped or
                // paused. A stream already playing or stalled is left as it is.
                case (AudioManager.AUDIOFOCUS_GAIN):
                    Log.d(TAG, "AUDIOFOCUS_GAIN");
                    int activeState = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
                    if (PlayFragment.this.channelStateOnFocusLoss == BASS.BASS_ACTIVE_PLAYING && (activeState == BASS.BASS_ACTIVE_STOPPED || activeState == BASS.BASS_ACTIVE_PAUSED)) {
                        togglePlay();
                    }
                    // Undoes the duck, for example from 1 back to 7, then forgets the saved value.
                    if (PlayFragment.this.volumeBeforeDuck != null) {
                        MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, PlayFragment.this.volumeBeforeDuck, 0);
                        PlayFragment.this.volumeBeforeDuck = null;
                    }
                    break;
                default:
                    Log.d(TAG, "AUDIOFOCUS focusChange2 " + focusChange);
                    break;
            }
        }
    };

    /**
     * Song-info lookup result. parseSongInfo turns it into sCurrentSong and starts the cover load.
     */
    private Response.Listener<JSONObject> songInfoListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            Log.d(TAG, "Get Response " + response.toString());
            PlayFragment.this.parseSongInfo(response);

        }
    };

    /**
     * A failed lookup clears the song, so the texts fall back to station name and subtitle and the
     * logo replaces any cover.
     */
    private Response.ErrorListener songInfoErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {

            try {
                Log.d(TAG, getString(R.string.connection_error_msg) + " " + error.toString());
                PlayFragment.sCurrentSong = null;
                PlayFragment.this.refreshSongInfo();
                PlayFragment.this.rotateLogo(null);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }

        }
    };

    /**
     * Result of the metadata provider poll started by startMetadataProviderMonitoring every 5 s.
     */
    private Response.Listener<JSONObject> metadataProviderListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            Log.d(TAG, "Get Response " + response.toString());
            try {
                // Only stations with song info enabled get the 3 s check that clears a stale
                // buffering text.
                if (PlayFragment.this.currentStation != null && PlayFragment.this.currentStation.songInfoEnabled) {
                    PlayFragment.this.scheduleBufferingCheck();
                }
                PlayFragment.this.parseSongInfo(response);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }

        }
    };
    /**
     * Takes the shortUrl value out of the shortener's reply by plain string search, then opens the
     * share chooser with it.
     */
    private Response.Listener<String> shortenerListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {

            try {
                Log.d(TAG, "Get Response " + response.toString());

                // For example, a reply with shortUrl set to ab\/cd yields ab/cd: the text runs
                // from after the token to the closing quote and brace, then backslashes are
                // removed.
                String searchToken = "shortUrl\":\"";
                int tokenIndex = response.indexOf(searchToken);
                if (tokenIndex == -1) {
                    throw new IllegalArgumentException("no " + searchToken);
                }
                int beginIndex = tokenIndex + searchToken.length();
                // If the closing quote and brace are missing, endIndex is -1, substring throws,
                // and the catch below only logs, so no chooser opens.
                int endIndex = response.indexOf("\"}", beginIndex);
                String shareBody = response.substring(beginIndex, endIndex).replaceAll("\\\\", "");
                Log.d(TAG, "shareBody " + shareBody);

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                PlayFragment.this.startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_msg)));
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }


        }
    };

    /**
     * Shared error listener for news, metadata, shortener and planning requests. It only logs.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(PlayFragment.TAG, PlayFragment.this.getString(R.string.connection_error_msg) + " " + error.toString());
            } catch (NullPointerException e) {
                Log.e(PlayFragment.TAG, e.toString());
            }

        }
    };

    /**
     * Replaces the whole planning map and then starts the refresh loop. That loop does nothing
     * unless video mode is on.
     */
    private Response.Listener<JSONObject> planningListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            Log.d(TAG, "Get Response " + response.toString());
            try {
                PlayFragment.this.planning.clear();
                PlayFragment.this.planning.putAll(PlanningEntry.parseMap(response));
                PlayFragment.this.startPlanningRefresh();
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }

        }
    };
    /**
     * Info listener for the inline VideoView.
     */
    MediaPlayer.OnInfoListener onVideoInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
            // Rendering start, the start and end of buffering and video not playing are acted
            // on. The other codes are only logged.
            if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
                Log.d(TAG, "setOnInfoListener MEDIA_INFO_VIDEO_RENDERING_START");
                PlayFragment.this.showVideoPlaying();
            }
            if (MediaPlayer.MEDIA_INFO_BUFFERING_START == what) {
                Log.d(TAG, "setOnInfoListener MEDIA_INFO_BUFFERING_START");
                PlayFragment.this.showVideoBuffering();
            }
            if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what) {
                Log.d(TAG, "setOnInfoListener MEDIA_INFO_BUFFERING_END");
                PlayFragment.this.showVideoPlaying();
            }
            // The video stopped rendering. Offline, an error is shown and the video stops; online,
            // the video is stopped and started again at once.
            if (MediaPlayer.MEDIA_INFO_VIDEO_NOT_PLAYING == what) {
                Log.d(TAG, "setOnInfoListener MEDIA_INFO_VIDEO_NOT_PLAYING");
                if (!AppUtils.isNetworkAvailable(PlayFragment.this.getContext())) {
                    String errorMessage = PlayFragment.this.getString(R.string.cant_play_error_msg) + "\n\n" + PlayFragment.this.getString(R.string.splash_dialog_check_connection_msg);
                    PlayFragment.this.showError(errorMessage);
                    PlayFragment.this.stopVideo();
                }
                else {
                    PlayFragment.this.stopVideo();
                    PlayFragment.this.playVideo();
                }
            }
            if (MediaPlayer.MEDIA_ERROR_TIMED_OUT == what) {
                Log.d(TAG, "setOnInfoListener MEDIA_ERROR_TIMED_OUT");
            }
            if (MediaPlayer.MEDIA_ERROR_IO == what) {
                Log.d(TAG, "setOnInfoListener MEDIA_ERROR_IO");
            }
            if (MediaPlayer.MEDIA_ERROR_SERVER_DIED == what) {
                Log.d(TAG, "setOnInfoListener MEDIA_ERROR_SERVER_DIED");
            }
            if (MediaPlayer.MEDIA_ERROR_MALFORMED == what) {
                Log.d(TAG, "setOnInfoListener MEDIA_ERROR_MALFORMED");
            }
            // Returning false leaves the info events to any default handling by the player.
            return false;
        }
    };

    /**
     * Puts the current podcast on screen as a song. It is stored in sCurrentSong, so
     * refreshSongInfo, sharing and the logo click see it too.
     */
    private void refreshPodcastView() {
        Log.d(TAG, "refreshPodcastView1");
        if (isPodcast()) {
            // Built from the localized podcast label and the podcast title.
            Song.Builder builder = Song.Builder.create(getString(R.string.podcast), RadioTelveniaApplication.currentPodcast.title);
            builder.setCoverUrl(RadioTelveniaApplication.currentPodcast.coverUrl);
            Song song = builder.build();
            sCurrentSong = song;
            // A cover URL that is empty or the literal text null falls back to the logo; any other
            // URL is loaded through coverTarget.
            if (song != null && !song.coverUrl.equals("") && !sCurrentSong.coverUrl.equals("null")) {
                Log.d(TAG, "refreshPodcastView2");
                RequestCreator coverRequest = Picasso.with(getContext()).load(sCurrentSong.coverUrl);
                coverRequest.transform(AppUtils.getCoverTransformation());
                coverRequest.into(coverTarget);
            } else {
                rotateLogo(null);
            }
        }
    }

    /**
     * Requests permanent focus on the music stream. Callers ignore the result, so playback starts
     * whether or not focus is granted.
     */
    private int requestAudioFocus() {
        int requestResult = MainActivity.audioManager.requestAudioFocus(this.audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        Log.d(TAG, requestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "requestAudioFocus AUDIOFOCUS REQUEST GRANTED" : "requestAudioFocus AUDIOFOCUS REQUEST NOTGRANTED " + requestResult);
        return requestResult;
    }

    /**
     * Clears the podcast state shared with PodcastsFragment. Afterwards isPodcast() is false and
     * no podcast song remains.
     */
    private void clearPodcast() {
        RadioTelveniaApplication.currentPodcast = null;
        PodcastsFragment.podcasts = null;
        PodcastsFragment.podcastIndex = null;
        sCurrentSong = null;
    }

    /**
     * Shows the config's video cover in the video card, used for the stopped state.
     */
    private void showVideoCover() {
        Bitmap videoCover = RadioTelveniaApplication.getConfig().getVideoCover();
        AppCompatImageView videoCardImage = (AppCompatImageView) rootView.findViewById(R.id.play_video_card_imageview);
        videoCardImage.setImageBitmap(videoCover);
    }

    /**
     * Only the theme named white recolours the controls, using the tab bar colour. Other themes
     * keep the colours from the layout.
     */
    private void applyWhiteTheme() {
        if (RadioTelveniaApplication.getConfig().getTheme().theme.equals("white")) {
            this.overlayTextView.setBackgroundResource(R.color.transparent_white);
            this.shareButton.setColorFilter(MainActivity.tabBarColor, PorterDuff.Mode.SRC_IN);
            this.artistTextView.setTextColor(MainActivity.tabBarColor);
            this.titleTextView.setTextColor(MainActivity.tabBarColor);
            this.volumeSeekBar.getProgressDrawable().setColorFilter(MainActivity.tabBarColor, PorterDuff.Mode.SRC_IN);
            this.heartButton.setColorFilter(MainActivity.tabBarColor, PorterDuff.Mode.SRC_IN);
            this.prevButton.setColorFilter(MainActivity.tabBarColor, PorterDuff.Mode.SRC_IN);
            this.nextButton.setColorFilter(MainActivity.tabBarColor, PorterDuff.Mode.SRC_IN);
            this.playPauseButton.setColorFilter(MainActivity.tabBarColor, PorterDuff.Mode.SRC_IN);
            this.volumeButton.setColorFilter(MainActivity.tabBarColor, PorterDuff.Mode.SRC_IN);
            this.podcastListButton.setColorFilter(MainActivity.tabBarColor, PorterDuff.Mode.SRC_IN);
            this.podcastSeekBar.getProgressDrawable().setColorFilter(MainActivity.tabBarColor, PorterDuff.Mode.SRC_IN);
            this.podcastPrevButton.setColorFilter(MainActivity.tabBarColor, PorterDuff.Mode.SRC_IN);
            this.podcastNextButton.setColorFilter(MainActivity.tabBarColor, PorterDuff.Mode.SRC_IN);
            this.podcastPlayPauseButton.setColorFilter(MainActivity.tabBarColor, PorterDuff.Mode.SRC_IN);
            this.podcastPositionTextView.setTextColor(MainActivity.tabBarColor);
            this.podcastLengthTextView.setTextColor(MainActivity.tabBarColor);
            this.videoShareButton.setColorFilter(MainActivity.tabBarColor, PorterDuff.Mode.SRC_IN);
            this.videoPlayPauseButton.setColorFilter(MainActivity.tabBarColor, PorterDuff.Mode.SRC_IN);
            this.videoPrevButton.setColorFilter(MainActivity.tabBarColor, PorterDuff.Mode.SRC_IN);
            this.videoNextButton.setColorFilter(MainActivity.tabBarColor, PorterDuff.Mode.SRC_IN);
            this.videoFullscreenButton.setColorFilter(MainActivity.tabBarColor, PorterDuff.Mode.SRC_IN);
            this.videoVolumeButton.setColorFilter(MainActivity.tabBarColor, PorterDuff.Mode.SRC_IN);
            this.videoTitleTextView.setTextColor(MainActivity.tabBarColor);
            this.videoDateRangeTextView.setTextColor(MainActivity.tabBarColor);
        }
    }

    /**
     * op 1 is the start-up autoplay from initBass. op 2 is the resume after a view rebuild from
     * onCreateView.
     */
    private void autoPlayCheck(final int op) {
        // The && groups bind tighter than ||, so either the whole op 1 condition or the whole op 2
        // condition is enough.
        if (op == 1 && host.isAutoPlayEnabled() && !MyAndroidAutoMusicService.isRunning(getContext()) && RadioTelveniaApplication.getConfig().getDefaultStation().type.equals("AudioLive")
                || op == 2 && this.resumePlayback && host.isAppInPause()) {
            // After 250 ms, playback starts only if the channel is still stopped or paused, so an
            // earlier start wins.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int active = BASS.BASS_ChannelIsActive(PlayFragment.sChannel);

                    if (active == BASS.BASS_ACTIVE_STOPPED || active == BASS.BASS_ACTIVE_PAUSED) {
                        Log.d(PlayFragment.TAG, "autoPlayCheck");
                        PlayFragment.this.togglePlay();
                    }
                }
            }, 250);
        }

    }

    /**
     * At most one check is pending at a time. After 3 s, if the artist line still holds the
     * buffering-check text, refreshSongInfo replaces it with song or station texts.
     */
    private void scheduleBufferingCheck() {
        if (!this.bufferingCheckPending) {
            this.bufferingCheckPending = true;
            Handler handler = new Handler(Looper.getMainLooper());

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (PlayFragment.this.artistTextView.getText().toString().contains(PlayFragment.this.getString(R.string.buffering_check))) {
                            PlayFragment.this.refreshSongInfo();
                        }
                    } finally {
                        // The flag is cleared even if the check throws, so later checks can still
                        // be scheduled.
                        PlayFragment.this.bufferingCheckPending = false;
                    }

                }
            }, 3000L);
        }

    }

    public static void setVideoMode(Boolean value) {
        sVideoMode = value;
    }

    /**
     * On tablets without banners, sizes the logo from a dimension resource and the video cards
     * from the smallest screen width.
     */
    private void checkTabletVideoPlayerGraphic() {
        if (host.isTablet() && !host.hasBanners("checkTabletVideoPlayerGraphic")) {
            ViewGroup.LayoutParams layoutParams;
            int width;
            // For example, with a smallest width of 600 dp, landscape uses 75% of 600 dp in
            // pixels, and portrait uses 600 - 32 = 568 dp.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int dimensionPixelSize = getActivity().getResources().getDimensionPixelSize(R.dimen.play_cover_dimen_land);
                logoImageView.getLayoutParams().height = dimensionPixelSize;
                logoImageView.getLayoutParams().width = dimensionPixelSize;
                videoCard.getLayoutParams().width = (int) (AppUtils.dpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp) * 0.75);
                layoutParams = videoProgressCard.getLayoutParams();
                width = (int) (AppUtils.dpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp) * 0.75);
            } else {
                int dimensionPixelSize = getActivity().getResources().getDimensionPixelSize(R.dimen.play_cover_dimen);
                logoImageView.getLayoutParams().height = dimensionPixelSize;
                logoImageView.getLayoutParams().width = dimensionPixelSize;
                videoCard.getLayoutParams().width = AppUtils.dpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp - 32);
                layoutParams = videoProgressCard.getLayoutParams();
                width = AppUtils.dpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp - 32);
            }
            layoutParams.width = width;
            // Height is 0.5625 (9/16) of the progress card's current measured width, not of the
            // width just set. For example, 800 px gives 450 px.
            videoProgressCard.getLayoutParams().height = (int) (videoProgressCard.getWidth() * 0.5625);
        }
    }

    /**
     * Gives today's key in the form the planning map uses, "sun" to "sat".
     */
    public static String getDayKey() {
        // Monday falls to the default "mon".
        int weekDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        String day = "mon";
        switch (weekDay) {
            case Calendar.SUNDAY:
                day = "sun";
                break;
            case Calendar.TUESDAY:
                day = "tue";
                break;
            case Calendar.WEDNESDAY:
                day = "wed";
                break;
            case Calendar.THURSDAY:
                day = "thu";
                break;
            case Calendar.FRIDAY:
                day = "fri";
                break;
            case Calendar.SATURDAY:
                day = "sat";
                break;
            default:
                break;
        }

        return day;
    }

    public static void cancelNotification() {

        NotificationManager notificationManager = (NotificationManager) MainActivity.getInstance().getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The same id 530 is passed to startForeground in PlayService, so this removes the player
        // notification.
        notificationManager.cancel(530);

    }

    /**
     * Shows a short message after a favourite change, with the app icon beside the text.
     */
    private void showFavoritesSnackbar(Boolean addedFlag) {
        int res = addedFlag ? R.string.added_favorites_snack_msg : R.string.removed_favorites_snack_msg;
        Snackbar snackbar = Snackbar
                .make(this.rootView, res, Snackbar.LENGTH_SHORT);
        TextView snackTextView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        snackTextView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_launcher, 0, 0, 0);
        snackTextView.setCompoundDrawablePadding(this.getResources().getDimensionPixelOffset(R.dimen.snackbar_icon_padding));
        snackTextView.setGravity(Gravity.CENTER_VERTICAL);
        // The action opens the account tab on its first page. If the fragment is missing, the
        // NullPointerException is only logged.
        snackbar.setAction(R.string.goto_favorites_snack_msg, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayFragment.this.host.selectTab(MainActivity.accountTabIndex);

                try {
                    AccountFragment account = (AccountFragment) PlayFragment.this.host.findFragment(MainActivity.accountTabIndex);
                    account.selectPage(0);
                } catch (NullPointerException e) {
                    Log.e(PlayFragment.TAG, e.toString());
                }

            }
        });
        snackbar.show();
    }

    /**
     * Clears the marquee selection at once, then starts at most one thread that turns scrolling on
     * after 10 s.
     */
    private void startMarquee() {
        this.artistTextView.setSelected(false);
        this.titleTextView.setSelected(false);
        this.playBarArtistTextView.setSelected(false);
        this.playBarTitleTextView.setSelected(false);
        if (!this.marqueeRunning) {
            this.marqueeRunning = true;
            // Each round selects the four text views for 30 s, then deselects and reselects them,
            // so the marquee starts again from the beginning.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(10000L);

                        // The loop ends when onDetach clears the flag, or when the activity is
                        // gone and requireNonNull throws inside the inner try.
                        while (PlayFragment.this.marqueeRunning) {
                            Objects.requireNonNull(PlayFragment.this.getActivity()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    PlayFragment.this.artistTextView.setSelected(true);
                                    PlayFragment.this.titleTextView.setSelected(true);
                                    PlayFragment.this.playBarArtistTextView.setSelected(true);
                                    PlayFragment.this.playBarTitleTextView.setSelected(true);
                                }
                            });

                            Thread.sleep(30000L);

                            try {
                                Objects.requireNonNull(PlayFragment.this.getActivity()).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        PlayFragment.this.artistTextView.setSelected(false);
                                        PlayFragment.this.titleTextView.setSelected(false);
                                        PlayFragment.this.playBarArtistTextView.setSelected(false);
                                        PlayFragment.this.playBarTitleTextView.setSelected(false);
                                    }
                                });
                            } catch (NullPointerException e) {
                                Log.e(PlayFragment.TAG, e.toString());
                                PlayFragment.this.marqueeRunning = false;
                                return;
                            }
                        }
                    } catch (InterruptedException e) {
                        Log.e(PlayFragment.TAG, e.toString());
                        PlayFragment.this.marqueeRunning = false;
                    }
                }
            });
            thread.start();
        }

    }

    /**
     * Shares either a song link or a station text.
     */
    private void shareSong() {
        Song song = sCurrentSong;
        // A song is shared only when it is a real song and not the fallback: non-empty title not
        // equal to the subtitle, non-empty artist not equal to the station name, and shareable.
        if (song != null && !song.title.equals("") && !sCurrentSong.title.equals(sSubtitle) && !sCurrentSong.artist.equals("")
                && !sCurrentSong.artist.equals(sStationName) && sCurrentSong.shareable) {
            Song current = sCurrentSong;
            String longLink = ApiUrls.getShareLongLink("530", current.artist, current.title, current.coverUrl);
            // The long link is Base64-encoded before it goes into the shortener URL. The reply is
            // handled in shortenerListener.
            longLink = Base64.encodeToString(longLink.getBytes(), Base64.DEFAULT);
            requestShortLink(longLink, this.shortenerListener);
        } else if (!sStationName.equals("") && !sStationName.equals("null")) {
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareBody = getString(R.string.share_msg_1) + " " + sStationName;
            shareBody = shareBody + "\n" + RadioTelveniaApplication.getConfig().info.siteUrl;
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_msg)));
        }

    }

    /**
     * Shares the station name with the share URL, or with the site URL when the share URL is
     * empty, or alone when both are empty.
     */
    private void shareVideo() {
        if (!sStationName.equals("") && !sStationName.equals("null")) {
            StringBuilder shareBody = new StringBuilder();
            shareBody.append(getString(R.string.share_msg_4));
            shareBody.append(" ");
            shareBody.append(sStationName);
            if (!RadioTelveniaApplication.getConfig().info.shareUrl.equals("")) {
                shareBody.append("\n");
                shareBody.append(RadioTelveniaApplication.getConfig().info.shareUrl);
            } else if (!RadioTelveniaApplication.getConfig().info.siteUrl.equals("")) {
                shareBody.append("\n");
                shareBody.append(RadioTelveniaApplication.getConfig().info.siteUrl);
            }

            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody.toString());
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_msg)));
        }

    }

    /**
     * Handle of the current BASS stream, read by the focus listener and other classes.
     */
    public static int getStreamHandle() {
        return sChannel;
    }

    /**
     * Moves to the next or previous audio station among audio stations only. Nothing happens for
     * podcasts, video or a single station.
     */
    private void switchAudioStation(int operation) {
        if (!isPodcast() && this.currentStation.type.equals("AudioLive")) {
            ArrayList<Station> stations = RadioTelveniaApplication.getConfig().getAudioStations();
            if (stations.size() > 1) {
                int stationIndex = 0;

                for (int i = 0; i < stations.size(); ++i) {
                    if (this.currentStation.equals(stations.get(i))) {
                        // Moving forward past the last station keeps stationIndex at 0, so it
                        // wraps to the first. Moving back past the first wraps to the last.
                        int nextStation = i + operation;
                        // For example, with 3 stations and the current one at index 2, +1 gives 3,
                        // which is past the end, so index 0 is used. At index 0, -1 gives 2.
                        if (operation > 0) {
                            if (nextStation <= stations.size() - 1) {
                                stationIndex = nextStation;
                            }
                        } else if (nextStation < 0) {
                            stationIndex = stations.size() - 1;
                        } else {
                            stationIndex = nextStation;
                        }

                        selectStation(stations.get(stationIndex));
                        return;
                    }
                }
            }
        }

    }

    /**
     * Finds the show airing now in today's part of the planning, or null.
     */
    private PlanningEntry getCurrentPlanningEntry() {
        if (this.planning.isEmpty()) {
            return null;
        }
        // A planning with no entry for today has no show on now.
        List<PlanningEntry> dayList = this.planning.get(getDayKey());
        if (dayList == null) {
            return null;
        }
        // Times are zero-padded HH:mm strings in a fixed locale, so string comparison orders them
        // like clock times.
        String nowTime = (new SimpleDateFormat("HH:mm", Locale.ITALY)).format(Calendar.getInstance().getTime());
        Iterator<PlanningEntry> iterator = dayList.iterator();

        PlanningEntry planningEntry;
        String start;
        String end;
        // Returns the first entry with start <= now <= end, both ends included. For example, at
        // 15:00 an entry from 14:00 to 15:00 still matches.
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            planningEntry = iterator.next();
            start = planningEntry.start;
            end = planningEntry.end;
        } while (nowTime.compareTo(start) < 0 || nowTime.compareTo(end) > 0);


        return planningEntry;
    }

    /**
     * Like switchAudioStation, but over all stations. It matches whichever of the current audio or
     * video station is set, so it can cross between audio and video.
     */
    private void switchStation(int operation) {
        if (!isPodcast()) {
            ArrayList<Station> stations = RadioTelveniaApplication.getConfig().getStations();
            if (stations.size() > 1) {
                int stationIndex = 0;

                for (int i = 0; i < stations.size(); ++i) {
                    // For example, with 4 stations and the current video station at index 3, +1
                    // wraps to 0. If neither current station is in the list, nothing happens.
                    if ((this.currentStation != null && this.currentStation.equals(stations.get(i)) || this.currentVideoStation != null && this.currentVideoStation.equals(stations.get(i)))) {
                        int nextStation = i + operation;
                        if (operation > 0) {
                            if (nextStation <= stations.size() - 1) {
                                stationIndex = nextStation;
                            }
                        } else if (nextStation < 0) {
                            stationIndex = stations.size() - 1;
                        } else {
                            stationIndex = nextStation;
                        }

                        selectStation(stations.get(stationIndex));
                        return;
                    }
                }

            }
        }
    }

    /**
     * Only in video mode does this start a thread that keeps the planning title and time range
     * current.
     */
    private void startPlanningRefresh() {
        if (isVideoMode()) {

            Runnable refresh = new Runnable() {
                @Override
                public void run() {
                    // tryLock means a call while a loop already runs returns at once, so only one
                    // refresh loop exists.
                    if (PlayFragment.this.planningLock.tryLock()) {
                        try {
                            FragmentActivity activity = PlayFragment.this.getActivity();
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    PlayFragment.this.refreshPlanningView();

                                }
                            });

                            // The planning view is refreshed every 10 s for as long as video mode
                            // stays on and the fragment is attached. The loop checks both only
                            // after each sleep.
                            do {
                                try {
                                    Thread.sleep(10000L);
                                } catch (InterruptedException e) {
                                    Log.e(PlayFragment.TAG, e.toString());
                                }

                                activity = PlayFragment.this.getActivity();
                                if (activity == null) {
                                    break;
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        PlayFragment.this.refreshPlanningView();
                                    }
                                });
                            } while (PlayFragment.isVideoMode());
                        } finally {
                            PlayFragment.this.planningLock.unlock();
                        }
                    }

                }
            };
            // A plain thread is used because the loop sleeps. Each view update is posted to the UI
            // thread.
            new Thread(refresh).start();


        }
    }

    /**
     * Loads the playing source into fields and views in one of three ways: podcast, audio station,
     * or selecting the default station.
     */
    private void initStation() {
        AppConfig config = RadioTelveniaApplication.getConfig();
        // A podcast clears both stations and takes its texts from config and the podcast label,
        // its stream from the podcast and its logo from the config.
        if (isPodcast()) {
            this.currentStation = null;
            this.currentVideoStation = null;
            sSubtitle = config.getSubtitle();
            sStationName = this.getString(R.string.podcast);
            this.streamUrl = RadioTelveniaApplication.currentPodcast.url;
            sLogoBitmap = config.getLogo();
            blurSourceBitmap = config.getLogo();
            logoDrawable = new BitmapDrawable(getResources(), sLogoBitmap);
            // When the app is paused, onResume is called here directly so the view state is still
            // applied.
            if (this.host.isAppInPause()) {
                Log.d(TAG, "onCreateView3");
                this.onResume();
            }

        }
        else if (this.stationChanged && config.hasAudio() || config.getDefaultStation().type.equals("AudioLive")) {
            // On the first run no station is set yet, so the default is used and marked as changed
            // so the block below loads it.
            if (this.currentStation == null) {
                this.currentStation = config.getDefaultStation();
                this.stationChanged = true;
            }

            if (this.stationChanged) {
                this.stationChanged = false;
                sSubtitle = this.currentStation.getSubtitle();
                // A name equal to the literal text null keeps the previous sStationName.
                if (!this.currentStation.name.equals("null")) {
                    sStationName = this.currentStation.name;
                }

                this.streamUrl = this.currentStation.streamUrl;
                sLogoBitmap = this.currentStation.getLogo();
                blurSourceBitmap = this.currentStation.getLogo();
                logoDrawable = new BitmapDrawable(getResources(), sLogoBitmap);
                this.logoImageView.setImageDrawable(logoDrawable);

                this.refreshSongInfo();
            }

            // The heart is only hidden here, never shown again, so a view rebuilt by reloadPlayer
            // starts from the layout's visibility.
            if (!this.currentStation.songInfoEnabled) {
                this.heartButton.setVisibility(View.INVISIBLE);
            }

            // An empty news URL hides the ticker. Otherwise, on phones the logo shrinks by 28 dp
            // to leave room, and news is fetched.
            if (!this.currentStation.newsUrl.equals("")) {
                this.newsLayout.setVisibility(View.VISIBLE);
                if (!this.host.isTablet()) {
                    this.resizeLogoForNews(AppUtils.dpToPx(this.getContext(), 28));
                }

                this.requestNews(this.currentStation);
            } else {
                this.newsLayout.setVisibility(View.GONE);
            }
        }
        else {
            // The default station is not live audio, so it goes through selectStation, which
            // handles the video case.
            this.selectStation(config.getDefaultStation());
        }

    }

    public static Boolean isPodcast() {
        return RadioTelveniaApplication.currentPodcast != null;
    }

    public static Boolean isVideoMode() {
        return sVideoMode;
    }

    /**
     * Stops the current podcast and, after delay ms, moves PodcastsFragment.podcastIndex by
     * operation and rebuilds the player for the new podcast.
     */
    private void switchPodcast(final int operation, final boolean showVideo, long delay) {
        if (PodcastsFragment.podcasts != null) {
            // Playback resumes afterwards if video was asked for or the channel was playing before
            // the stop below.
            this.resumePlayback = showVideo || BASS.BASS_ChannelIsActive(PlayFragment.sChannel) == BASS.BASS_ACTIVE_PLAYING;
            this.stop();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Wraps at both ends. For example, with 5 podcasts, index 4 + 1 becomes 0, and
                    // index 0 - 1 becomes 4.
                    PodcastsFragment.podcastIndex = PodcastsFragment.podcastIndex + operation;
                    if (PodcastsFragment.podcastIndex > PodcastsFragment.podcasts.size() - 1) {
                        PodcastsFragment.podcastIndex = 0;
                    } else if (PodcastsFragment.podcastIndex < 0) {
                        PodcastsFragment.podcastIndex = PodcastsFragment.podcasts.size() - 1;
                    }

                    Log.d(TAG, "sPodcastIndex " + PodcastsFragment.podcastIndex);
                    RadioTelveniaApplication.currentPodcast = PodcastsFragment.podcasts.get(PodcastsFragment.podcastIndex);
                    // reloadPlayer recreates the view, and initStation then picks up the new
                    // currentPodcast.
                    PlayFragment.this.host.reloadPlayer();
                }
            }, delay);
        }
    }

    public static PlayFragment newInstance() {
        return new PlayFragment();
    }

    /**
     * With no show airing, the previous title and time range stay on screen.
     */
    private void refreshPlanningView() {
        PlanningEntry planningEvent = getCurrentPlanningEntry();
        if (planningEvent != null) {
            this.videoTitleTextView.setText(planningEvent.title);
            this.videoDateRangeTextView.setText(getString(R.string.video_planning_date_range, planningEvent.start, planningEvent.end));
        }

    }

    /**
     * Shows the podcast length and sets it as the seek bar maximum in seconds.
     */
    private void refreshPodcastLength() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long length = BASS.BASS_ChannelGetLength(sChannel, BASS.BASS_POS_BYTE); // length in bytes
                long lengthInSeconds = (long) BASS.BASS_ChannelBytes2Seconds(sChannel, length);
                String trackLength;
                // For example, 3725 s shows 1:02:05. A length of 0 or below shows --:-- and the
                // seek bar maximum becomes that value.
                if (lengthInSeconds > 0) {
                    trackLength = DateUtils.formatElapsedTime(lengthInSeconds);
                } else {
                    trackLength = "--:--";
                }
                podcastLengthTextView.setText(trackLength);
                podcastSeekBar.setMax((int) lengthInSeconds);
            }
        });


    }

    /**
     * Moves the seek thumb to the playback position in whole seconds.
     */
    private void refreshPodcastPosition() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long curPosition = BASS.BASS_ChannelGetPosition(sChannel, BASS.BASS_POS_BYTE); // position in bytes
                long curPositionInSeconds = (long) BASS.BASS_ChannelBytes2Seconds(sChannel, curPosition);
                // While the user drags, the thumb is left where the finger put it.
                if (!seeking) {
                    podcastSeekBar.setProgress((int) curPositionInSeconds);
                }
            }
        });

    }

    /**
     * Switches the screen to a station. For video it shows and optionally starts the video; for an
     * audio station that differs from the current one it stops everything and rebuilds the player.
     */
    private void setStation(final Station station, final Boolean autoShowVideoFlag) {
        boolean focusOnVideo = station.type.equals("VideoLive");

        if (focusOnVideo) {
            // stop(true) also cancels the notification 200 ms later, since audio ends while video
            // takes over.
            this.stop(true);
            this.stopVideo();
            setVideoMode(true);
            this.videoLayout.setVisibility(View.VISIBLE);
            this.audioLayout.setVisibility(View.GONE);
            this.videoProgressCard.setVisibility(View.VISIBLE);
            this.videoCardProgressBar.setVisibility(View.VISIBLE);
            // The progress card gets a 16:9 shape from its current width.
            this.videoProgressCard.getLayoutParams().height = (int) (this.videoProgressCard.getWidth() * 0.5625);
            this.videoCard.setVisibility(View.INVISIBLE);
            this.refreshVideoVolumeGraphic();
            this.currentStation = null;
            this.currentVideoStation = station;
            this.requestPlanning();
            // The background blur needs a source, so the config logo is used when no station logo
            // was loaded.
            if (this.blurSourceBitmap == null) {
                this.blurSourceBitmap = RadioTelveniaApplication.getConfig().getLogo();
            }

            // Blur failures, including out of memory, are only logged and leave the previous
            // background.
            try {
                Blurry.Composer blur = Blurry.with(this.getActivity());
                blur.radius(PlayFragment.BLUR_RADIUS);
                blur.sampling(PlayFragment.BLUR_SAMPLING);
                blur.async();
                blur.from(this.blurSourceBitmap).into(this.logoBackground);
            } catch (Exception | OutOfMemoryError e) {
                Log.e(TAG, e.toString());
            }

            sStationName = this.currentVideoStation.name;
            // The title is set on the main looper 50 ms later.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PlayFragment.this.mainTitleTextView.setText(PlayFragment.sStationName);
                }
            }, 50L);
            // Without auto show, the card only shows the stopped state and cover, and no VideoView
            // is set up.
            if (!autoShowVideoFlag) {
                this.showVideoStopped();
            } else {
                String videoUrl = station.streamUrl;
                LinearLayout videoViewLayout = (LinearLayout) this.rootView.findViewById(R.id.play_video_view);
                Log.d(TAG, "mVideoView step4a " + PlayVideoActivity.getWasPlaying());
                // A non-null value means the fullscreen player ran, so its VideoView is dropped
                // and a new one is built here.
                if (PlayVideoActivity.getWasPlaying() != null) {
                    Log.d(TAG, "mVideoView step4b " + PlayVideoActivity.getWasPlaying());
                    PlayVideoActivity.videoView = null;
                }

                // The static VideoView is shared with PlayVideoActivity and reused when present.
                if (PlayVideoActivity.videoView == null) {
                    PlayVideoActivity.videoView = new VideoView(this.getContext()) {
                        @Override
                        public boolean canPause() {
                            return true;
                        }
                    };
                }

                // The layout is emptied first, so the view is added only once.
                videoViewLayout.removeAllViews();
                videoViewLayout.addView(PlayVideoActivity.videoView);
                // Playback errors show a dialog, with the connection hint when offline, stop the
                // video and end the loading state.
                PlayVideoActivity.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Log.d(TAG, "mVideoView onError ");
                        String errorMessage = PlayFragment.this.getString(R.string.cant_play_error_msg) + "\n\n";
                        errorMessage = errorMessage + (!AppUtils.isNetworkAvailable(PlayFragment.this.getContext()) ? PlayFragment.this.getString(R.string.splash_dialog_check_connection_msg) : "");
                        PlayFragment.this.showError(errorMessage);
                        PlayFragment.this.stopVideo();
                        PlayFragment.sVideoLoading = false;
                        // Returning true marks the error as handled, so the VideoView's own error
                        // handling does not run.
                        return true;
                    }
                });
                PlayVideoActivity.videoView.setVideoURI(Uri.parse(videoUrl));
                // On prepare, the MediaPlayer is kept for stopVideo and toggleVideo, loading ends,
                // and playback starts with the buffering state shown.
                PlayVideoActivity.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        PlayFragment.this.mediaPlayer = mp;
                        if (autoShowVideoFlag) {
                            PlayFragment.sVideoLoading = false;
                            PlayFragment.this.showVideoBuffering();
                            mp.start();
                        } else {
                            PlayFragment.this.showVideoStopped();
                        }

                    }
                });
                // The info listener then switches between buffering, playing and restart states.
                PlayVideoActivity.videoView.setOnInfoListener(this.onVideoInfoListener);
            }
        }
        else if (!station.equals(this.currentStation)) {
            // An audio station equal to the current one falls through both branches and nothing
            // changes.
            setVideoMode(false);
            this.videoLayout.setVisibility(View.INVISIBLE);
            this.audioLayout.setVisibility(View.VISIBLE);
            this.videoProgressCard.setVisibility(View.VISIBLE);
            this.videoCardProgressBar.setVisibility(View.VISIBLE);
            this.videoCard.setVisibility(View.INVISIBLE);
            this.currentStation = station;
            sCurrentSong = null;
            sCoverBitmap = null;
            this.currentVideoStation = null;
            // Marks the station for initStation, which runs again after reloadPlayer rebuilds the
            // view.
            this.stationChanged = true;
            // Playback resumes after the rebuild if audio or inline video was playing before the
            // stops below.
            this.resumePlayback = BASS.BASS_ChannelIsActive(sChannel) == BASS.BASS_ACTIVE_PLAYING || this.isVideoPlaying();
            this.stopVideo();
            this.stop();
            this.host.reloadPlayer();
        }

    }

    /**
     * Fetches the news text for the ticker. The result goes to newsListener.
     */
    private void requestNews(Station station) {
        if (station != null && station.newsUrl != null) {
            Log.d(TAG, "GetUrl " + station.newsUrl);
            RadioTelveniaApplication.requestString(station.newsUrl, newsListener, errorListener);
        }

    }

    /**
     * One metadata provider poll. Without a current station, the NullPointerException is only
     * logged.
     */
    private void requestMetadataProvider() {

        try {
            String metadataUrl = this.currentStation.metadataProviderUrl;
            Log.d(TAG, "volleyGetMetadataProvider GetUrl " + metadataUrl);
            RadioTelveniaApplication.requestJson(metadataUrl, metadataProviderListener, errorListener);
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }

    }

    /**
     * A podcast without a song opens the podcast list inside the menu tab's child stack. One with
     * a song switches to the chart tab.
     */
    private void openPodcastList() {
        if (RadioTelveniaApplication.currentPodcast.song == null) {
            this.host.selectTab(MainActivity.menuTabIndex);
            FragmentTransaction transaction = ((MenuListFragment) this.host.findFragment(MainActivity.menuTabIndex)).getChildFragmentManager().beginTransaction();
            PodcastListFragment fragment = PodcastListFragment.newInstance(PodcastsFragment.podcasts);
            String key = PodcastListFragment.TAG;
            transaction.replace(R.id.menu_wrapper_anchor, fragment, key);
            transaction.addToBackStack(key);
            transaction.commit();
        } else {
            this.host.selectTab(MainActivity.chartTabIndex);
        }

    }

    /**
     * The long link goes into the shortener URL, and the reply goes to the given listener.
     */
    private void requestShortLink(String longLink, Response.Listener<String> requestStringListener) {
        String shortenerUrl = ApiUrls.getShortenerUrl(longLink);
        Log.d(TAG, "volleyGetShortenerLink GetUrl " + shortenerUrl);
        RadioTelveniaApplication.requestString(shortenerUrl, requestStringListener, errorListener);
    }

    /**
     * Looks up song info only when artist or title differ from the current song, so repeated tags
     * cause no repeated requests.
     */
    private void requestSongInfo(String artistName, String songName) {
        Song song = sCurrentSong;
        if (song != null && artistName.equals(song.artist) && songName.equals(sCurrentSong.title)) {
            Log.d(TAG, "volleyGetSongInfo song doesn't change");
        } else {
            // The looking-for text is later checked by showBuffering to show the
            // buffering-completed text instead of a percentage.
            this.titleTextView.setText(R.string.buffering_msg_looking_for);
            this.playBarTitleTextView.setText(R.string.buffering_msg_looking_for);
            String songInfoUrl = ApiUrls.getSongInfoUrl(artistName, songName);
            Log.d(TAG, "volleyGetSongInfo GetUrl " + songInfoUrl);
            RadioTelveniaApplication.requestJson(songInfoUrl, songInfoListener, songInfoErrorListener);
        }

    }

    private void requestPlanning() {
        this.requestPlanning(false);
    }

    /**
     * Reuses the cached planning when it is non-empty, not forced, and fetched at most 900000 ms
     * ago. For example, a fetch at 1000000 and now at 1800000 is 800000 ms, so it is reused.
     */
    private void requestPlanning(Boolean forceRefresh) {
        long now = SystemClock.uptimeMillis();

        if (!this.planning.isEmpty() && !forceRefresh && sLastPlanningRefresh != null && now <= sLastPlanningRefresh + 900000L) {
            this.startPlanningRefresh();
        } else {
            // The time is recorded before the request, even when the station has no planning URL
            // or the request fails.
            sLastPlanningRefresh = now;
            if (this.currentVideoStation != null) {
                String planningUrl = this.currentVideoStation.planningUrl;
                if (planningUrl != null && !planningUrl.equals("") && !planningUrl.equals("null")) {
                    Log.d(TAG, "GetUrl " + planningUrl);
                    RadioTelveniaApplication.requestJson(planningUrl, this.planningListener, this.errorListener);
                }
            }
        }

    }

    private void toggleVolumeSeekBar() {
        toggleVolumeSeekBar(true);
    }

    /**
     * Turns a song-info or metadata-provider reply into sCurrentSong and starts the cover load.
     */
    private void parseSongInfo(JSONObject response) {

        try {
            // The second argument tells Song.fromJson whether the reply came from a metadata
            // provider.
            Song songObj = Song.fromJson(response, !this.currentStation.metadataProviderUrl.equals(""));
            sCurrentSong = songObj;

            if (songObj != null) {
                String url = songObj.coverUrl;
                Log.d(TAG, "coverUrl song " + songObj);
                Log.d(TAG, "coverUrl 1 " + url);
                // A cover is loaded only when the URL is neither empty nor the literal text null
                // and the station allows covers.
                if (!url.equals("null") && !url.equals("") && this.currentStation.coverEnabled) {
                    Log.d(TAG, "coverUrl 2");
                    RequestCreator coverRequest = Picasso.with(this.getContext()).load(url);
                    coverRequest.transform(AppUtils.getCoverTransformation());
                    coverRequest.into(this.coverTarget);
                    // The return skips the logo fallback, because coverTarget calls rotateLogo
                    // when the load ends.
                    return;
                }

                Log.d(TAG, "no coverUrl 1");
            } else {
                Log.d(TAG, "no coverUrl 2");
            }
            this.rotateLogo(null);
        } catch (NullPointerException | JSONException e) {
            Log.e(TAG, e.toString());
            Log.d(TAG, "no coverUrl 4");
            // With no current station, as for podcasts, or a bad reply, the song is cleared and
            // the logo shown.
            sCurrentSong = null;
            this.rotateLogo(null);
        }
    }

    /**
     * Posts to the main looper so worker threads and BASS callbacks can call it.
     */
    final void refreshSongInfo() {

        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                String artist = null;
                String songName = null;

                Song song = PlayFragment.sCurrentSong;
                if (song != null) {
                    try {
                        artist = song.artist;
                        songName = song.title;
                    } catch (NullPointerException e) {
                        Log.e(PlayFragment.TAG, e.toString());
                    }
                }

                // A missing artist or title falls back to the station name or subtitle.
                if (artist == null) {
                    artist = PlayFragment.sStationName;
                }

                if (songName == null) {
                    songName = PlayFragment.sSubtitle;
                }

                PlayFragment.this.artistTextView.setText(artist);
                PlayFragment.this.playBarArtistTextView.setText(artist);
                PlayFragment.this.titleTextView.setText(songName);
                PlayFragment.this.playBarTitleTextView.setText(songName);
                // Deselecting stops any running marquee, and the marquee thread selects the views
                // again later.
                PlayFragment.this.artistTextView.setSelected(false);
                PlayFragment.this.titleTextView.setSelected(false);
                PlayFragment.this.playBarArtistTextView.setSelected(false);
                PlayFragment.this.playBarTitleTextView.setSelected(false);
                Song current = PlayFragment.sCurrentSong;
                // The heart is filled only for a current song that is a favourite.
                if (current != null && current.isFavorite()) {
                    PlayFragment.this.heartButton.setImageResource(R.drawable.ic_ms_heart_filled);
                } else {
                    PlayFragment.this.heartButton.setImageResource(R.drawable.ic_ms_heart);
                }

                PlayFragment.this.host.refreshPlayerState();

            }
        });
    }

    /**
     * Restores the screen after a pause or rebuild: video mode restores or starts video, and audio
     * mode restores play state, volume, texts, images and timers.
     */
    @Override
    public void onResume() {
        Boolean isPlaying;
        int playStatus;
        super.onResume();
        // Registered here and unregistered in onPause, so orientation changes reach the fragment
        // only while resumed.
        OrientationManager.getInstance().register(this);
        Log.d(TAG, "onResume");
        final ScrollView mScrollView = (ScrollView) this.rootView.findViewById(R.id.play_scroll_view);

        if (mScrollView != null) {
            // Scrolls to the bottom after layout, which the post waits for.
            mScrollView.post(new Runnable() {
                @Override
                public void run() {
                    mScrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }


        // In video mode, a null wasPlaying means no fullscreen return, so the autoplay setting
        // decides. Otherwise the remembered state is applied once and then reset.
        if (isVideoMode()) {
            isPlaying = PlayVideoActivity.getWasPlaying();
            if (isPlaying == null) {

                if (host.isAutoPlayEnabled())
                {
                    playVideo();
                }
                else
                {
                    stopVideo();
                }

            } else {
                if (isPlaying) {
                    playVideo();
                } else {
                    stopVideo();
                }

                PlayVideoActivity.setWasPlaying(null);
            }
            checkTabletVideoPlayerGraphic();
        } else {
            checkTabletVideoPlayerGraphic();
            // With no audio in the config and no podcast, the rest does not apply.
            if (!RadioTelveniaApplication.getConfig().hasAudio() && !isPodcast()) return;

            playStatus = BASS.BASS_ChannelIsActive(sChannel);

            // Keep playing if the audio was playing before the view was recreated
            if (resumePlayback && (playStatus == BASS.BASS_ACTIVE_STOPPED || playStatus == BASS.BASS_ACTIVE_PAUSED)) {
                togglePlay();
            }
            // The status was read before togglePlay above, so this shows the state from before the
            // resume.
            if (playStatus == BASS.BASS_ACTIVE_PLAYING) {
                showPlaying();
            } else if (playStatus != BASS.BASS_ACTIVE_STALLED && !connectionLost) {
                showStopped();
            } else {
                showBuffering(false);
            }

            // The stored volume is re-read from the system, since it may have changed while
            // paused.
            MainActivity.currentVolume = Objects.requireNonNull(MainActivity.audioManager).getStreamVolume(AudioManager.STREAM_MUSIC);
            ((MainActivity) this.getActivity()).refreshVolumeGraphic();
            this.refreshSongInfo();
            this.startMarquee();
            // Puts back the background saved in onPause before the new blur runs.
            if (backgroundDrawable != null) {
                logoBackground.setImageDrawable(backgroundDrawable);
            }

            // With a cover known, the cover is blurred and shown. Otherwise the station logo is
            // used.
            if (sCoverBitmap != null) {
                try {
                    Blurry.Composer blur = Blurry.with(this.getActivity());
                    blur.radius(PlayFragment.BLUR_RADIUS);
                    blur.sampling(PlayFragment.BLUR_SAMPLING);
                    blur.async();
                    blur.from(sCoverBitmap).into(this.logoBackground);
                } catch (Exception | OutOfMemoryError e) {
                    Log.e(TAG, e.toString());
                }

                this.logoImageView.setImageBitmap(sCoverBitmap);
                // The tag holds the cover here and the radioLogoTag text for the logo. animateLogo
                // reads it to skip a needless rotation.
                this.logoImageView.setTag(sCoverBitmap);
                this.playBarLogo.setImageBitmap(sCoverBitmap);
            } else {
                try {
                    Blurry.Composer blur = Blurry.with(this.getActivity());
                    blur.radius(PlayFragment.BLUR_RADIUS);
                    blur.sampling(PlayFragment.BLUR_SAMPLING);
                    blur.async();
                    blur.from(blurSourceBitmap).into(this.logoBackground);
                } catch (Exception | OutOfMemoryError e) {
                    Log.e(TAG, e.toString());
                }

                this.logoImageView.setImageBitmap(sLogoBitmap);
                this.logoImageView.setTag("radioLogoTag");
                this.playBarLogo.setImageBitmap(sLogoBitmap);
            }

            // After a normal resume the podcast timer and view restart. After a resume requested
            // by resumePlayback, togglePlay already started playback and the flag is just cleared.
            if (!this.resumePlayback) {
                startPodcastTimer();
                this.refreshPodcastView();
            } else {
                this.resumePlayback = false;
            }
        }

    }

    /**
     * Only two icons: muted at 0 or below, full at any positive volume.
     */
    public void refreshVideoVolumeGraphic() {
        Log.d(TAG, "refreshVideoVolumeGraphic " + MainActivity.currentVolume);
        AppCompatImageButton videoVolume = (AppCompatImageButton) this.rootView.findViewById(R.id.play_video_volume_button);
        if (MainActivity.currentVolume.intValue() <= 0) {
            videoVolume.setImageResource(R.drawable.ic_volume_0_24dp);
        } else {
            videoVolume.setImageResource(R.drawable.ic_volume_3_24dp);
        }

    }

    /**
     * A muted stream is raised to step 2 before playback, as togglePlay does when asked to change
     * the volume.
     */
    public void unmuteIfNeeded() {
        if (MainActivity.currentVolume.intValue() == 0) {
            MainActivity.currentVolume = 2;
            MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.currentVolume, 0);
            ((MainActivity) getActivity()).refreshVolumeGraphic();
        }

    }

    public void resizeLogoForBanner() {
        resizeLogoForBanner(null);
    }

    /**
     * Shrinks the logo by offsetBorderSize from the base dimension, but only when banners or an ad
     * config exist. For example, a 300 px base and a 50 px offset give 250 x 250.
     */
    public void resizeLogoForBanner(Integer offsetBorderSize) {
        if (offsetBorderSize == null) {
            offsetBorderSize = MainActivity.bannerHeight;
        }

        if (this.host.hasBanners("resizeLogoForBanner") || this.host.hasAdConfig()) {
            this.logoImageView.getLayoutParams().height = (int) this.getResources().getDimension(R.dimen.play_cover_dimen) - offsetBorderSize;
            this.logoImageView.getLayoutParams().width = (int) this.getResources().getDimension(R.dimen.play_cover_dimen) - offsetBorderSize;
        }

    }

    /**
     * Each resize starts from the base dimension, so a news resize replaces an earlier banner
     * resize instead of adding to it.
     */
    public void resizeLogoForNews(Integer offset) {
        if (!this.currentStation.newsUrl.equals("")) {
            Log.d(TAG, "resizeLogoForNews offset " + offset);
            this.logoImageView.getLayoutParams().height = (int) this.getResources().getDimension(R.dimen.play_cover_dimen) - offset;
            this.logoImageView.getLayoutParams().width = (int) this.getResources().getDimension(R.dimen.play_cover_dimen) - offset;
        }

    }

    void rotateLogo(final Bitmap cover) {
        rotateLogo(cover, false);
    }

    /**
     * Swaps the logo card to cover or logo on the main looper. showCoverFlag is true only for the
     * rotation loop.
     */
    void rotateLogo(final Bitmap cover, final Boolean showCoverFlag) {

        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                // Each swap also schedules the check that clears a stale buffering text after 3 s.
                PlayFragment.this.scheduleBufferingCheck();
                Log.d(TAG, "rotateLogo 1a");
                // Only a normal call stores the cover. Rotation-loop calls and the logo itself
                // never overwrite sCoverBitmap.
                if (!showCoverFlag && cover != PlayFragment.sLogoBitmap) {
                    PlayFragment.sCoverBitmap = cover;
                }

                // While one swap is in progress, a new request only refreshes the texts.
                if (!PlayFragment.this.logoRotating) {
                    Log.d(TAG, "rotateLogo b");
                    PlayFragment.this.logoRotating = true;

                    try {
                        PlayFragment.this.animateLogo(cover, showCoverFlag);
                    } finally {
                        Log.d(TAG, "rotateLogo 8b finally");
                        PlayFragment.this.logoRotating = false;
                    }
                } else {
                    Log.d(TAG, "rotateLogo 2 don't turn");
                    // Even without a swap, the texts are refreshed so the new song shows.
                    PlayFragment.this.refreshSongInfo();
                }

            }
        });

    }

    /**
     * Sets the buffering state and shows all three spinners with the pause icon.
     */
    public void showBuffering(Boolean buffering) {
        sBuffering = true;
        this.progressBar.setVisibility(View.VISIBLE);
        this.playPauseButton.setVisibility(View.VISIBLE);
        this.playPauseButton.setImageResource(R.drawable.ic_ms_pause);
        this.podcastProgressBar.setVisibility(View.VISIBLE);
        this.podcastPlayPauseButton.setVisibility(View.VISIBLE);
        this.podcastPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        this.playBarProgressBar.setVisibility(View.VISIBLE);
        this.playBarPlayPauseButton.setVisibility(View.VISIBLE);
        this.playBarPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        if (buffering) {
            // The buffering position is subtracted from 100 to get the percent shown.
            // For example, a value of 30 shows 70.
            int percent = 100 - (int) BASS.BASS_StreamGetFilePosition(sChannel, BASS.BASS_FILEPOS_BUFFERING);
            this.artistTextView.setText(String.format(this.getString(R.string.buffering_msg), percent));
            this.playBarArtistTextView.setText(String.format(this.getString(R.string.buffering_msg), percent));
            // A song lookup still running shows buffering completed instead of a percentage.
            if (this.titleTextView.getText().toString().contains(this.getString(R.string.buffering_msg_looking_for))) {
                this.artistTextView.setText(R.string.buffering_completed);
                this.playBarArtistTextView.setText(R.string.buffering_completed);
            }
        }
    }

    /**
     * Shows the pause icon and hides the spinners in the main, podcast and play-bar controls.
     */
    public void showPlaying() {
        sBuffering = false;
        this.playPauseButton.setVisibility(View.VISIBLE);
        this.playPauseButton.setImageResource(R.drawable.ic_ms_pause);
        this.progressBar.setVisibility(View.GONE);
        this.podcastPlayPauseButton.setVisibility(View.VISIBLE);
        this.podcastPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        this.podcastProgressBar.setVisibility(View.GONE);
        this.playBarPlayPauseButton.setVisibility(View.VISIBLE);
        this.playBarPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        this.playBarProgressBar.setVisibility(View.GONE);
        this.host.refreshPlayerState();
    }

    /**
     * Puts all three play buttons in the play state. It posts to the UI thread, since worker
     * threads such as StreamOpener call it.
     */
    public void showStopped() {
        sBuffering = false;
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    PlayFragment.this.playPauseButton.setVisibility(View.VISIBLE);
                    PlayFragment.this.playPauseButton.setImageResource(R.drawable.ic_ms_play);
                    PlayFragment.this.progressBar.setVisibility(View.GONE);

                    PlayFragment.this.podcastPlayPauseButton.setVisibility(View.VISIBLE);
                    PlayFragment.this.podcastPlayPauseButton.setImageResource(R.drawable.ic_ms_play);
                    PlayFragment.this.podcastProgressBar.setVisibility(View.GONE);

                    PlayFragment.this.playBarPlayPauseButton.setVisibility(View.VISIBLE);
                    PlayFragment.this.playBarPlayPauseButton.setImageResource(R.drawable.ic_ms_play);
                    PlayFragment.this.playBarProgressBar.setVisibility(View.GONE);

                    PlayFragment.this.refreshSongInfo();

                } catch (NullPointerException e) {
                    Log.e(PlayFragment.TAG, e.toString());
                }

                PlayFragment.this.host.refreshPlayerState();
            }
        });
    }

    /**
     * Lists every configured station by name and selects the one tapped.
     */
    public void showChannelsDialog(View view) {
        final ArrayList<Station> stations = RadioTelveniaApplication.getConfig().getStations();
        List<String> channelNameList = new ArrayList<>();

        for (Station station : stations) {
            channelNameList.add(station.name);
        }

        String[] items = channelNameList.toArray(new String[channelNameList.size()]);
        String title = RadioTelveniaApplication.getConfig().getRadioName();
        Context context = Objects.requireNonNull(this.getContext());
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.cancel();
                // The index from the dialog matches the order of the station list read above.
                PlayFragment.this.selectStation(stations.get(which));
            }
        });
        AlertDialog dialog = builder.create();
        ListView mListView = dialog.getListView();
        int dividerColor = MainActivity.primaryColor;
        mListView.setDivider(new ColorDrawable(dividerColor));
        // Dividers use the primary colour, 2 px high.
        mListView.setDividerHeight(2);
        dialog.show();
    }

    /**
     * Video buffering: progress card with spinners shown, video card hidden, pause icon.
     */
    public void showVideoBuffering() {
        this.videoProgressCard.setVisibility(View.VISIBLE);
        this.videoCard.setVisibility(View.INVISIBLE);
        this.videoPlayPauseButton.setVisibility(View.VISIBLE);
        this.videoPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        this.videoProgressBar.setVisibility(View.VISIBLE);
        this.videoCardProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Video playing: video card shown, progress card hidden.
     */
    public void showVideoPlaying() {
        this.videoProgressCard.setVisibility(View.INVISIBLE);
        this.videoCard.setVisibility(View.VISIBLE);
        this.videoPlayPauseButton.setVisibility(View.VISIBLE);
        this.videoPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        this.videoProgressBar.setVisibility(View.INVISIBLE);
        this.videoCardProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Video stopped: progress card with the cover image, no spinners, play icon.
     */
    public void showVideoStopped() {
        this.videoProgressCard.setVisibility(View.VISIBLE);
        this.videoCard.setVisibility(View.INVISIBLE);
        this.videoPlayPauseButton.setVisibility(View.VISIBLE);
        this.videoPlayPauseButton.setImageResource(R.drawable.ic_ms_play);
        this.videoProgressBar.setVisibility(View.INVISIBLE);
        this.videoCardProgressBar.setVisibility(View.INVISIBLE);
        this.showVideoCover();
    }

    /**
     * Reads the stream tags after a metadata event and looks up song info from them.
     */
    void updateMetadata() {
        Station station = this.currentStation;
        // A station with a metadata provider gets its data from polling, so stream tags are
        // ignored.
        if (station != null && !station.metadataProviderUrl.equals("")) {
            return;
        }
        Log.d(TAG, "dometa 2");
        if (this.currentStation != null) {
            this.scheduleBufferingCheck();
        }

        // Stations with song info disabled stop after the buffering check and get no lookup.
        if (station != null && !station.songInfoEnabled) {
            return;
        }
        // Tag reads are limited to one per 500 ms window, which is reset below.
        if (this.metaUpdating) {
            return;
        }

        this.metaUpdating = true;
        // Tags are tried in order: stream title, then OGG comments, then the last tag type.
        String meta = (String) BASS.BASS_ChannelGetTags(sChannel, BASS.BASS_TAG_META);
        if (meta != null) {
            Log.d(TAG, "dometa 2a meta " + meta);
            int titleIndex = meta.indexOf("StreamTitle='");
            String artName;
            String songName;
            // For example, StreamTitle='Artist - Song'; gives artist Artist and song Song.
            if (titleIndex >= 0) {
                String rawArtist;
                String rawSong;
                try {
                    titleIndex += "StreamTitle='".length();
                    // The tilde split runs on everything after the token. For example, A~B~C';
                    // gives three parts, so the artist is A and the song is B.
                    String[] parts = meta.substring(titleIndex).split("~");
                    // Two parts or fewer fall through to the dash format.
                    if (parts.length > 2) {
                        rawArtist = parts[0];
                        rawSong = parts[1];
                        Log.d(TAG, "dometa 2b meta " + rawArtist + " " + rawSong);
                    } else {
                        // Without " - ", indexOf returns -1, substring throws, and the catch uses
                        // station name and subtitle.
                        rawArtist = meta.substring(titleIndex, meta.indexOf(" - ", titleIndex));
                        rawSong = meta.substring(meta.indexOf(" - ", titleIndex) + " - ".length(), meta.indexOf("';", titleIndex));
                        Log.d(TAG, "dometa 2c meta " + rawArtist + " " + rawSong);
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    rawArtist = sStationName;
                    rawSong = sSubtitle;
                    Log.e(TAG, e.toString());
                }

                // HTML entities in tags are decoded, so &amp; becomes &.
                artName = StringEscapeUtils.unescapeHtml4(rawArtist);
                songName = StringEscapeUtils.unescapeHtml4(rawSong);
            } else {
                artName = sStationName;
                songName = sSubtitle;
            }

            this.requestSongInfo(artName, songName);
        } else {
            // OGG comment names match case-insensitively, and a later artist or title entry
            // replaces an earlier one.
            String[] oggTags = (String[]) BASS.BASS_ChannelGetTags(sChannel, BASS.BASS_TAG_OGG);
            if (oggTags != null) {
                String title = null;
                String artist = null;

                for (String tag : oggTags) {
                    if (tag.regionMatches(true, 0, "artist=", 0, "artist=".length())) {
                        artist = tag.substring("artist=".length());
                    } else if (tag.regionMatches(true, 0, "title=", 0, "title=".length())) {
                        title = tag.substring("title=".length());
                    }
                }

                // Missing OGG fields fall back to subtitle and station name.
                String songName = title != null ? StringEscapeUtils.unescapeHtml4(title) : sSubtitle;
                this.requestSongInfo(artist != null ? StringEscapeUtils.unescapeHtml4(artist) : sStationName, songName);
            } else {
                String extinf = (String) BASS.BASS_ChannelGetTags(sChannel, 81920);
                if (extinf != null) {
                    // This looks for a comma. The text after the first comma is
                    // taken as the title, and the station name is used as the artist. Nothing is
                    // requested if there is no comma or it is at position 0.
                    int commaIndex = extinf.indexOf(',');

                    if (commaIndex > 0) {
                        this.requestSongInfo(sStationName, StringEscapeUtils.unescapeHtml4(extinf.substring(commaIndex + 1)));
                    }
                }
            }
        }

        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The throttle from above ends 500 ms after it was set, on the thread that called
                // updateMetadata.
                PlayFragment.this.metaUpdating = false;
            }
        }, 500L);

    }

    /**
     * Decides whether the logo card must rotate to show the new image, and updates the play bar.
     */
    void animateLogo(Bitmap cover, Boolean showCoverFlag) {
        if (cover == null) {
            // No cover, with the logo already shown, means nothing changes visually, so only the
            // texts refresh.
            if (this.logoImageView.getTag() != null && this.logoImageView.getTag().equals("radioLogoTag")) {
                Log.d(TAG, "rotateLogo 3 don't turn");
                this.refreshSongInfo();
                return;
            }
        } else if (!showCoverFlag) {
            try {
                // A normal call with the cover already shown also skips the rotation.
                // Rotation-loop calls always rotate.
                if (((BitmapDrawable) this.logoImageView.getDrawable()).getBitmap().equals(cover)) {
                    Log.d(TAG, "rotateLogo 4 don't turn");
                    this.refreshSongInfo();
                    return;
                }
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }

        Log.d(TAG, "rotateLogo 5");
        // The play bar logo is updated right away, and only when the play bar is visible.
        if (((LinearLayout) this.getActivity().findViewById(R.id.play_bar_view)).getVisibility() == View.VISIBLE) {
            Log.d(TAG, "rotateLogo 5b");
            this.refreshSongInfo();
            if (this.playBarLogo != null) {
                if (cover != null) {
                    this.playBarLogo.setImageBitmap(cover);
                } else {
                    this.playBarLogo.setImageBitmap(sLogoBitmap);
                }
            }
        }

        // While the app is paused, the image is set directly, since the animation would not be
        // seen.
        if (this.host.isAppInPause()) {
            Log.d(TAG, "rotateLogo appIsInPause 1");
            if (cover != null) {
                Log.d(TAG, "rotateLogo appIsInPause 2");
                this.logoImageView.setImageBitmap(cover);
            } else {
                Log.d(TAG, "rotateLogo appIsInPause 3");
                this.logoImageView.setImageBitmap(sLogoBitmap);
            }

            this.refreshSongInfo();
        } else {
            // Otherwise the card runs the rotate animation, and LogoAnimationListener receives the
            // cover and flag.
            Animation rotateLogo = new LogoRotateAnimation();
            rotateLogo.setAnimationListener(new LogoAnimationListener(this, cover, showCoverFlag, rotateLogo));
            this.logoCard.startAnimation(rotateLogo);
        }

    }

    /**
     * Selects a station from a list, a button or back-to-live. It leaves any podcast first, then
     * routes audio and video stations differently.
     */
    public void selectStation(Station station) {
        if (station != null) {
            // Leaving a podcast clears its state, and the logo replaces the podcast cover.
            if (isPodcast()) {
                this.clearPodcast();
                this.rotateLogo(null);
            }

            Boolean newAutoShowVideoFlag;
            // For a new live audio station the flag is the autoplay setting, though setStation's
            // audio branch does not read it.
            if (station.type.equals("AudioLive") && !station.equals(this.currentStation)) {
                newAutoShowVideoFlag = this.host.isAutoPlayEnabled();
            } else {
                // A video station that is already current, or a station that is neither new live
                // audio nor video, changes nothing.
                if (!station.type.equals("VideoLive") || station.equals(this.currentVideoStation)) {
                    return;
                }

                // With autoplay on, a video station starts playing at once through playVideo.
                if (this.host.isAutoPlayEnabled()) {
                    this.playVideoStation(station);
                    return;
                }

                // Without autoplay, the video station is shown stopped.
                newAutoShowVideoFlag = false;
            }

            this.setStation(station, newAutoShowVideoFlag);
        }

    }

    /**
     * Polls the station's metadata provider every 5 s on a thread while the channel plays.
     * Stations without a provider URL start nothing.
     */
    public void startMetadataProviderMonitoring() {
        String metadataUrl = "";
        if (currentStation != null) {
            metadataUrl = this.currentStation.metadataProviderUrl;
        }

        Log.d(TAG, "startMetadataProviderMonitoring 1 " + metadataUrl);
        if (!metadataUrl.equals("")) {
            Log.d(TAG, "startMetadataProviderMonitoring 2");
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // tryLock keeps it to one poller, and a second start while one runs does
                    // nothing.
                    if (PlayFragment.this.metadataLock.tryLock()) {
                        try {
                            // do-while always sends at least one request, then stops after the
                            // first 5 s sleep in which the channel is not playing.
                            do {
                                PlayFragment.this.requestMetadataProvider();

                                try {
                                    Thread.sleep(5000L);
                                } catch (InterruptedException e) {
                                    Log.e(PlayFragment.TAG, e.toString());
                                }
                            } while (BASS.BASS_ChannelIsActive(PlayFragment.sChannel) == BASS.BASS_ACTIVE_PLAYING);
                        } finally {
                            PlayFragment.this.metadataLock.unlock();
                        }
                    }

                }
            };
            (new Thread(r)).start();
        }

    }

    /**
     * Initialises BASS once for audio or podcast use, then sets up the autoplay check and builds
     * the status poller.
     */
    public void initBass() {
        Log.d(TAG, "step50");
        String errorMessage;
        if (RadioTelveniaApplication.getConfig().hasAudio() || isPodcast()) {
            Log.d(TAG, "step51");
            Log.d(TAG, "step1 Init1");

            // Default output device at 44100 Hz.
            if (!BASS.BASS_Init(-1, 44100, 131072)) {
                // When BASS is already initialised it returns at once, so the config, plugin
                // loads, autoplay check and poller below run only on the call whose init succeeds.
                if (BASS.BASS_ErrorGetCode() == BASS.BASS_ERROR_ALREADY) {
                    Log.d(TAG, "step1 error 14: already");
                    return;
                }

                errorMessage = this.getString(R.string.cant_initialize_error_msg) + "\n\n";
                errorMessage = errorMessage + this.getString(R.string.splash_dialog_check_connection_msg);
                this.showError(errorMessage);
                this.showStopped();
            } else {
                Log.d(TAG, "step1 Init2");
                BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PLAYLIST, 1);
                BASS.BASS_SetConfig(60, 0);
                // Loads the two plugin libraries by file name. Their results are not checked.
                BASS.BASS_PluginLoad("libbasshls.so", 0);
                BASS.BASS_PluginLoad("libbass_ssl.so", 0);
                Log.d(TAG, "step60");
                // Start-up autoplay, waiting 250 ms before it acts.
                this.autoPlayCheck(1);
                // One poll of the channel state: stopped and playing end polling, and any other
                // state shows buffering and polls again.
                this.statusTimer = new Runnable() {
                    @Override
                    public void run() {
                        int active = BASS.BASS_ChannelIsActive(sChannel);
                        // Stopped shows the stopped controls and resets the stall count without
                        // reposting.
                        if (active == BASS.BASS_ACTIVE_STOPPED) {
                            Log.d(TAG, "mtimer step2 " + active);
                            showStopped();
                            PlayFragment.this.stallCount = 0.0D;
                        } else if (active == BASS.BASS_ACTIVE_PLAYING) {
                            Log.d(TAG, "mtimer step3 " + active);
                            showPlaying();
                            PlayFragment.this.stallCount = 0.0D;
                            Log.d(TAG, "dometa 1");
                            if (PlayFragment.isPodcast()) {
                                refreshPodcastView();
                            } else {
                                updateMetadata();
                            }
                        } else {
                            Log.d(TAG, "mtimer step4a buffering active " + active);
                            // The state is read again, so a channel that started playing in the
                            // meantime does not show buffering.
                            if (BASS.BASS_ChannelIsActive(sChannel) != BASS.BASS_ACTIVE_PLAYING) {
                                Log.d(TAG, "mtimer step4b buffering active " + active);
                                showBuffering(true);
                            }

                            PlayFragment.this.stallCount = PlayFragment.this.stallCount + 1.0D;
                            Log.d(TAG, "mtimer step4c mStallCount " + PlayFragment.this.stallCount);
                            // Polls every 50 ms. For example, the 201st consecutive non-playing
                            // poll, about 10 s, stops and restarts the stream.
                            if (PlayFragment.this.stallCount <= 200.0D) {
                                handler.postDelayed(statusTimer, 50L);
                            } else {
                                stallCount = 0.0D;
                                stop();
                                startPlayback();
                            }
                        }
                    }
                };
            }
        }

    }

    /**
     * For podcasts, starts a thread that shows the length once and then the position every second.
     */
    public void startPodcastTimer() {
        if (isPodcast()) {
            podcastTimerStopped = false;
            Runnable refresh = new Runnable() {
                @Override
                public void run() {
                    // If a timer loop already holds the lock, only the length is refreshed.
                    if (PlayFragment.this.podcastTimerLock.tryLock()) {
                        try {
                            PlayFragment.this.refreshPodcastLength();
                            // Loops while the channel plays and stopPodcastTimer has not been
                            // called. The checks come after each 1 s sleep.
                            do {
                                PlayFragment.this.refreshPodcastPosition();
                                try {
                                    Thread.sleep(1000L);
                                } catch (InterruptedException e) {
                                    Log.e(PlayFragment.TAG, e.toString());
                                }
                            } while (BASS.BASS_ChannelIsActive(PlayFragment.sChannel) == BASS.BASS_ACTIVE_PLAYING && !PlayFragment.this.podcastTimerStopped);
                        } finally {
                            PlayFragment.this.podcastTimerLock.unlock();
                        }
                    } else {
                        PlayFragment.this.refreshPodcastLength();
                    }

                }
            };
            new Thread(refresh).start();
        }

    }

    /**
     * Called with the device rotation in degrees. Only 90 and 270 count as landscape.
     */
    @Override
    public void onOrientationChange(int degrees) {
        if (degrees != 90 && degrees != 270) {
            Log.d(TAG, "onOrientationChange portrait " + degrees);
        } else {
            Log.d(TAG, "onOrientationChange landscape " + degrees);
            // Fullscreen opens only when inline video plays, the play tab is selected and the view
            // pager is visible.
            if (this.isVideoPlaying() && this.host.getCurrentTab() == MainActivity.playTabIndex && PlayFragment.this.host.getViewPager().getVisibility() == View.VISIBLE) {
                this.openFullscreenVideo();
            }
        }

    }

    /**
     * With logo rotation set to 1 in the theme, alternates logo and cover on a thread while the
     * channel plays.
     */
    public void startRotationLoop() {
        if (RadioTelveniaApplication.getConfig().getTheme().logoRotation.intValue() == 1) {
            Log.d(TAG, "startRotationLoop");
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (PlayFragment.this.rotationLock.tryLock()) {
                        try {
                            try {
                                // The first swap comes after 20 s. Each cycle then shows the logo
                                // for 3 s and the cover for 20 s, 23 s in all.
                                Thread.sleep(20000L);
                            } catch (InterruptedException e) {
                                Log.e(PlayFragment.TAG, e.toString());
                            }

                            do {
                                // Passing true keeps these swaps from overwriting sCoverBitmap and
                                // forces the rotation even when the image is already shown.
                                PlayFragment.this.rotateLogo(PlayFragment.sLogoBitmap, true);

                                try {
                                    Thread.sleep(3000L);
                                } catch (InterruptedException e) {
                                    Log.e(PlayFragment.TAG, e.toString());
                                }

                                // A null cover here falls back to the logo in animateLogo.
                                PlayFragment.this.rotateLogo(PlayFragment.sCoverBitmap, true);

                                try {
                                    Thread.sleep(20000L);
                                } catch (InterruptedException e) {
                                    Log.e(PlayFragment.TAG, e.toString());
                                }
                            } while (BASS.BASS_ChannelIsActive(PlayFragment.sChannel) == BASS.BASS_ACTIVE_PLAYING);
                        } finally {
                            PlayFragment.this.rotationLock.unlock();
                        }
                    }

                }
            };
            (new Thread(r)).start();
        }

    }

    /**
     * Restarts the current video station with auto show. The assignment sets sVideoLoading to true
     * and passes true as the flag.
     */
    public void playVideo() {
        if (this.currentVideoStation != null) {
            this.setStation(this.currentVideoStation, sVideoLoading = true);
            this.showVideoBuffering();
        }

    }

    /**
     * The context must implement MainHost, otherwise attaching throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof MainHost)) {
            throw new RuntimeException(context.toString() + " must implement MainHost");
        } else {
            this.host = (MainHost) context;
        }

    }

    /**
     * Only a video station is stored and played.
     */
    public void playVideoStation(Station station) {
        if (station.type.equals("VideoLive")) {
            this.currentVideoStation = station;
            this.playVideo();
        }

    }

    public void stop() {
        this.stop(false);
    }

    /**
     * Stops the level meter, podcast timer and channel, shows the stopped state, and asks the
     * service to leave the foreground.
     */
    public void stop(final boolean onLostConnection) {
        host.stopLevelMeter();
        this.stopPodcastTimer();
        BASS.BASS_ChannelStop(sChannel);
        showStopped();
        sServiceRunning = false;
        // Delivered through LocalBroadcastManager to PlayService's receiver, which leaves the
        // foreground and may stop the service.
        LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(new Intent("com.telvenia.radiosantateresa.playservice").setAction("com.telvenia.radiosantateresa.stopforeground"));
        // For a stop caused by switching to video, the notification is cancelled after 200 ms.
        if (onLostConnection) {
            (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                @Override
                public void run() {
                    PlayFragment.cancelNotification();
                }
            }, 200);

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void toggleFavorite() {
        this.toggleFavorite(true);
    }

    public void stopPodcastTimer() {
        podcastTimerStopped = true;
    }

    /**
     * Adds the current song to favourites, or removes it when adding returns false, and updates
     * the heart and optional snackbar.
     */
    public void toggleFavorite(Boolean showSnack) {
        Song song = sCurrentSong;
        if (song != null) {
            // The outcome of the two calls decides the icon. If both return false, the icon is
            // left as it was.
            if (song.addToFavorites(this.getContext())) {
                this.heartButton.setImageResource(R.drawable.ic_ms_heart_filled);
                if (showSnack) {
                    this.showFavoritesSnackbar(true);
                }
            } else if (sCurrentSong.removeFromFavorites(this.getContext())) {
                this.heartButton.setImageResource(R.drawable.ic_ms_heart);
                if (showSnack) {
                    this.showFavoritesSnackbar(false);
                }
            }

            // Both the player state and the favourites list are refreshed whatever the outcome.
            this.host.refreshPlayerState();
            this.host.refreshFavorites();
        }

    }

    /**
     * Stops and releases the inline video player, if any, and shows the stopped state.
     */
    public void stopVideo() {

        if (PlayVideoActivity.videoView != null) {
            // Without a prepared MediaPlayer only the stopped state is shown.
            if (mediaPlayer != null) {
                try
                {
                    if (mediaPlayer.isPlaying())
                    {
                        mediaPlayer.stop();
                    }
                }
                catch (IllegalStateException e)
                {
                    Log.e(TAG, e.toString());
                }

                // The VideoView is detached from the layout before the player is released, and
                // setStation adds it again later.
                LinearLayout videoViewLayout = (LinearLayout) this.rootView.findViewById(R.id.play_video_view);
                videoViewLayout.removeAllViews();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            // The stopped state is shown whenever a VideoView exists, even if it was never
            // prepared.
            showVideoStopped();
        }


    }

    /**
     * Mute toggle for the play bar. Muting stores the current step so unmuting returns to it.
     */
    public void onClickMuteButton() {
        Log.d(TAG, "onClickMuteButton sCurVolume " + MainActivity.currentVolume);
        if (MainActivity.currentVolume.intValue() > 0) {
            MainActivity.defaultVolumeStep = MainActivity.currentVolume;
            MainActivity.currentVolume = 0;
        } else {
            MainActivity.currentVolume = MainActivity.defaultVolumeStep;
        }

        ((LinearLayout) this.getActivity().findViewById(R.id.playbar_volume_layout)).setVisibility(View.GONE);
        ((LinearLayout) this.getActivity().findViewById(R.id.playbar_info_layout)).setVisibility(View.VISIBLE);
        this.volumeSeekBar.setVisibility(View.INVISIBLE);
        // For example, from volume 6 this stores 6 and sets 0; the next tap sets 6 again.
        MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.currentVolume, 0);
        ((MainActivity) this.getActivity()).refreshVolumeGraphic();
    }

    /**
     * Moves among audio stations only, with the same 1500 ms lockout as changeStation.
     */
    public void switchStationThrottled(int operation) {
        if (!this.stationSwitching) {
            try {
                this.stationSwitching = true;
                this.switchAudioStation(operation);
            } finally {
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The lockout ends 1500 ms after the switch, even if the switch threw.
                        PlayFragment.this.stationSwitching = false;
                    }
                }, 1500L);
            }
        }

    }

    /**
     * Inflates the player, finds its views and the play-bar views in the activity, wires every
     * listener, then loads the station and initialises BASS.
     */
    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_play, container, false);
        // Prev, next and channel buttons are shown only with more than one configured station.
        Boolean multiChannel = RadioTelveniaApplication.getConfig().getStations().size() > 1;
        this.logoBackground = (AppCompatImageView) this.rootView.findViewById(R.id.logo_bg);
        this.logoCard = (CardView) this.rootView.findViewById(R.id.logo_radio_card_view);
        this.logoCard.setCardElevation(0.0F);
        this.overlayTextView = (AppCompatTextView) this.rootView.findViewById(R.id.play_overlay);
        this.audioLayout = (LinearLayout) this.rootView.findViewById(R.id.play_audio_layout);
        this.audioTopLayout = (FrameLayout) this.rootView.findViewById(R.id.play_audio_sup_layout);
        this.audioBottomLayout = (LinearLayout) this.rootView.findViewById(R.id.play_audio_bottom_layout);
        this.podcastTopLayout = (FrameLayout) this.rootView.findViewById(R.id.play_podcast_sup_layout);
        this.podcastBottomLayout = (LinearLayout) this.rootView.findViewById(R.id.play_podcast_bottom_layout);
        this.videoLayout = (LinearLayout) this.rootView.findViewById(R.id.play_video_layout);
        // This visibility is set again further down, where audio is always shown first.
        if (RadioTelveniaApplication.getConfig().hasAudio()) {
            this.audioLayout.setVisibility(View.VISIBLE);
            this.videoLayout.setVisibility(View.INVISIBLE);
        } else {
            this.audioLayout.setVisibility(View.INVISIBLE);
            this.videoLayout.setVisibility(View.VISIBLE);
        }
        this.creatingView = true;
        // The title view belongs to the activity, not this layout.
        this.mainTitleTextView = (AppCompatTextView) Objects.requireNonNull(this.getActivity()).findViewById(R.id.main_textview_title);
        this.videoFrameLayout = (FrameLayout) this.rootView.findViewById(R.id.play_video_frame_layout);
        this.videoProgressCard = (CardView) this.rootView.findViewById(R.id.play_video_progress_card_view);
        this.videoCard = (CardView) this.rootView.findViewById(R.id.play_video_card_view);
        this.videoCardProgressBar = (ProgressBar) this.rootView.findViewById(R.id.play_video_card_progress_bar);
        this.videoTitleLayout = (LinearLayout) this.rootView.findViewById(R.id.play_video_title_layout);
        // Tapping the video title opens the details of the show airing now, if any.
        this.videoTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlanningEntry planningEvent = PlayFragment.this.getCurrentPlanningEntry();
                MainHost mainHost = PlayFragment.this.host;
                if (mainHost != null && planningEvent != null) {
                    mainHost.openFragment(VideoPlanningFragment.newInstance(planningEvent, PlayFragment.getDayKey()));
                }

            }
        });
        this.videoTitleTextView = (AppCompatTextView) this.rootView.findViewById(R.id.play_video_title);
        this.videoDateRangeTextView = (AppCompatTextView) this.rootView.findViewById(R.id.play_video_date_range);
        // Any touch on the video frame toggles video. Returning false lets the touch continue to
        // other handlers.
        this.videoFrameLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                PlayFragment.this.toggleVideo();
                return false;
            }
        });
        this.videoShareButton = (AppCompatImageButton) this.rootView.findViewById(R.id.play_video_share_button);
        this.videoShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayFragment.this.shareVideo();
            }
        });
        this.videoChannelsCard = (CardView) this.rootView.findViewById(R.id.play_video_channels_cardview);
        this.videoChannelsCard.setVisibility(multiChannel ? View.VISIBLE : View.INVISIBLE);
        this.videoChannelsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayFragment.this.showChannelsDialog(view);
            }
        });
        this.videoPlayPauseButton = (AppCompatImageButton) this.rootView.findViewById(R.id.play_video_play_pause_button);
        this.videoPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayFragment.this.toggleVideo();
            }
        });
        this.videoPrevButton = (AppCompatImageButton) this.rootView.findViewById(R.id.play_video_prev_button);
        this.videoPrevButton.setVisibility(multiChannel ? View.VISIBLE : View.GONE);
        this.videoPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayFragment.this.changeStation(-1);
            }
        });
        this.videoNextButton = (AppCompatImageButton) this.rootView.findViewById(R.id.play_video_next_button);
        this.videoNextButton.setVisibility(multiChannel ? View.VISIBLE : View.GONE);
        this.videoNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayFragment.this.changeStation(1);
            }
        });
        this.videoProgressBar = (ProgressBar) this.rootView.findViewById(R.id.play_video_circle_progress_bar);
        this.videoFullscreenButton = (AppCompatImageButton) this.rootView.findViewById(R.id.play_video_fullscreen_button);
        this.videoFullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayFragment.this.openFullscreenVideo();
            }
        });
        this.videoVolumeButton = (AppCompatImageButton) this.rootView.findViewById(R.id.play_video_volume_button);
        this.videoVolumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayFragment.this.toggleVideoMute();
            }
        });
        this.shareButton = (AppCompatImageButton) this.rootView.findViewById(R.id.play_share_button);
        this.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayFragment.this.shareSong();
            }
        });
        this.channelsCard = (CardView) this.rootView.findViewById(R.id.play_channels_cardview);
        this.channelsCard.setVisibility(multiChannel ? View.VISIBLE : View.INVISIBLE);
        this.channelsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayFragment.this.showChannelsDialog(view);
            }
        });
        this.logoImageView = (AppCompatImageView) this.rootView.findViewById(R.id.logo_radio);
        this.logoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Song song;
                MainHost mainHost;
                Boolean isPodcastSong;
                // Outside a podcast, the current song opens if there is one. In a podcast, its
                // song opens if it has one; otherwise the tap does nothing.
                if (!PlayFragment.isPodcast() && (song = PlayFragment.sCurrentSong) != null) {
                    mainHost = PlayFragment.this.host;
                    isPodcastSong = false;
                } else {
                    if (!PlayFragment.isPodcast()) {
                        return;
                    }
                    song = RadioTelveniaApplication.currentPodcast.song;
                    if (song == null) {
                        return;
                    }
                    mainHost = PlayFragment.this.host;
                    isPodcastSong = true;
                }
                mainHost.openItem(song, isPodcastSong);
            }
        });
        // On phones the logo shrinks for banners at once.
        if (!this.host.isTablet()) {
            this.resizeLogoForBanner();
        }

        this.artistTextView = (AppCompatTextView) this.rootView.findViewById(R.id.play_artist_text_view);
        this.titleTextView = (AppCompatTextView) this.rootView.findViewById(R.id.play_title_text_view);
        this.newsLayout = (LinearLayout) this.rootView.findViewById(R.id.play_audio_news_scroll_layout);
        // Opens the news list inside the menu tab's child stack.
        this.newsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayFragment.this.host.selectTab(MainActivity.menuTabIndex);
                Fragment menuListFragment = PlayFragment.this.host.findFragment(MainActivity.menuTabIndex);
                if (menuListFragment != null) {
                    FragmentTransaction transaction = menuListFragment.getChildFragmentManager().beginTransaction();
                    NewsListFragment fragment = NewsListFragment.newInstance();
                    String key = NewsFragment.TAG;
                    transaction.replace(R.id.menu_wrapper_anchor, fragment, key);
                    transaction.addToBackStack(key);
                    transaction.commit();
                }

            }
        });
        this.newsTextView = (AppCompatTextView) this.rootView.findViewById(R.id.play_audio_news_scroll_textview);
        this.heartButton = (AppCompatImageButton) this.rootView.findViewById(R.id.play_heart_button);
        this.heartButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                PlayFragment.this.toggleFavorite();
            }
        });
        this.prevButton = (AppCompatImageButton) this.rootView.findViewById(R.id.play_prev_button);
        this.prevButton.setVisibility(multiChannel ? View.VISIBLE : View.GONE);
        this.prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayFragment.this.changeStation(-1);
            }
        });
        this.nextButton = (AppCompatImageButton) this.rootView.findViewById(R.id.play_next_button);
        this.nextButton.setVisibility(multiChannel ? View.VISIBLE : View.GONE);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayFragment.this.changeStation(1);
            }
        });
        this.playPauseButton = (AppCompatImageButton) this.rootView.findViewById(R.id.play_play_pause_button);
        this.playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayFragment.this.togglePlay();
            }
        });
        this.progressBar = (ProgressBar) this.rootView.findViewById(R.id.play_circle_progress_bar);
        // Only the spinner colour comes from the accent colour.
        MainActivity.setProgressColor(this.progressBar, MainActivity.accentColor);
        this.progressBar.setVisibility(View.GONE);
        this.volumeButton = (AppCompatImageButton) this.rootView.findViewById(R.id.play_volume_button);

        ((MainActivity) this.getActivity()).refreshVolumeGraphic();
        this.volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleVolumeSeekBar();
            }
        });
        Log.d(TAG, "sCurVolume " + MainActivity.currentVolume);
        this.volumeSeekBar = (AppCompatSeekBar) this.rootView.findViewById(R.id.play_volume_seek_bar);
        // Range and position come from MainActivity's stored maximum and current volume.
        this.volumeSeekBar.setMax(MainActivity.maxVolume);
        this.volumeSeekBar.setProgress(MainActivity.currentVolume.intValue());
        this.volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The first change not made by MainActivity ends the creating state.
                if (creatingView && !MainActivity.isUpdatingVolume()) {
                    Log.d(TAG, "sCurVolume setStreamVolume mCreatingView " + progress);
                    creatingView = false;
                }

                // onKeyDown only shows the key's step here; the system applies it
                if (!MainActivity.isUpdatingVolume()) {
                    MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
                Log.d(TAG, "sCurVolume setStreamVolume " + progress);
                // Each change pushes back the auto-hide in toggleVolumeSeekBar and stores the new
                // step.
                volumeTouchTime = SystemClock.uptimeMillis();
                MainActivity.currentVolume = progress;
                ((MainActivity) PlayFragment.this.getActivity()).refreshVolumeGraphic();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        FragmentActivity activity = Objects.requireNonNull(this.getActivity());
        // The play-bar views are looked up in the activity layout, so they are shared with the
        // activity and survive this view.
        this.playBarPlayPauseButton = (AppCompatImageButton) activity.findViewById(R.id.playbar_play_pause_button);
        this.playBarPlayPauseButton.setColorFilter(MainActivity.playBarTextColor, PorterDuff.Mode.SRC_IN);
        this.playBarProgressBar = (ProgressBar) this.getActivity().findViewById(R.id.playbar_circle_progress_bar);
        MainActivity.setProgressColor(this.playBarProgressBar, MainActivity.accentColor);
        this.playBarVolumeButton = (AppCompatImageButton) this.getActivity().findViewById(R.id.playbar_volume_button);
        this.playBarVolumeButton.setColorFilter(MainActivity.playBarTextColor, PorterDuff.Mode.SRC_IN);
        this.playBarArtistTextView = (TextView) this.getActivity().findViewById(R.id.playbar_artist_text_view);
        this.playBarArtistTextView.setTextColor(MainActivity.playBarTextColor);
        this.playBarTitleTextView = (TextView) this.getActivity().findViewById(R.id.playbar_title_text_view);
        this.playBarTitleTextView.setTextColor(MainActivity.playBarTextColor);
        this.playBarLogo = (AppCompatImageView) this.getActivity().findViewById(R.id.playbar_logo);
        this.playBarPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayFragment.this.togglePlay();
            }
        });
        Log.d(TAG, "onCreateView1");
        // Audio is shown first whatever the config said above. setStation switches to video when a
        // video station is chosen.
        this.audioLayout.setVisibility(View.VISIBLE);
        this.videoLayout.setVisibility(View.INVISIBLE);
        this.podcastListButton = (AppCompatImageButton) this.rootView.findViewById(R.id.play_podcast_list_button);
        this.backToLiveCard = (CardView) this.rootView.findViewById(R.id.play_podcast_back_to_live_cardview);
        this.backToLiveTextView = (AppCompatTextView) this.rootView.findViewById(R.id.play_podcast_back_to_live_textview);
        this.podcastPrevButton = (AppCompatImageButton) this.rootView.findViewById(R.id.play_podcast_prev_button);
        this.podcastPlayPauseButton = (AppCompatImageButton) this.rootView.findViewById(R.id.play_podcast_play_pause_button);
        this.podcastProgressBar = (ProgressBar) this.rootView.findViewById(R.id.play_podcast_circle_progress_bar);
        this.podcastNextButton = (AppCompatImageButton) this.rootView.findViewById(R.id.play_podcast_next_button);
        this.podcastSeekBar = (AppCompatSeekBar) this.rootView.findViewById(R.id.play_podcast_slider_seek_bar);
        this.podcastPositionTextView = (AppCompatTextView) this.rootView.findViewById(R.id.play_podcast_timer_pos);
        this.podcastLengthTextView = (AppCompatTextView) this.rootView.findViewById(R.id.play_podcast_timer_length);
        this.podcastListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayFragment.this.openPodcastList();
            }
        });
        this.backToLiveTextView.setText(R.string.podcast_back_to_live);
        this.backToLiveCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayFragment.this.selectStation(RadioTelveniaApplication.getConfig().getDefaultStation());
            }
        });
        this.podcastProgressBar.setVisibility(View.GONE);
        this.podcastPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayFragment.this.togglePlay();
            }
        });
        Podcast podcast = RadioTelveniaApplication.currentPodcast;
        // A podcast with its own song hides prev and next.
        this.podcastPrevButton.setVisibility(podcast != null && podcast.song != null ? View.GONE : View.VISIBLE);
        this.podcastPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayFragment.this.onPodcastPrev();
            }
        });
        this.podcastNextButton.setVisibility(podcast != null && podcast.song != null ? View.GONE : View.VISIBLE);
        this.podcastNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayFragment.this.changePodcast(1);
            }
        });
        // Podcasts swap the audio top and bottom parts for the podcast ones and hide the artist
        // line.
        if (isPodcast()) {
            this.audioTopLayout.setVisibility(View.GONE);
            this.audioBottomLayout.setVisibility(View.GONE);
            this.podcastTopLayout.setVisibility(View.VISIBLE);
            this.podcastBottomLayout.setVisibility(View.VISIBLE);
            this.artistTextView.setVisibility(View.GONE);
        } else {
            this.audioTopLayout.setVisibility(View.VISIBLE);
            this.audioBottomLayout.setVisibility(View.VISIBLE);
            this.podcastTopLayout.setVisibility(View.GONE);
            this.podcastBottomLayout.setVisibility(View.GONE);
            this.artistTextView.setVisibility(View.VISIBLE);
        }

        // The position text follows the seek bar. Seeking happens only on release.
        this.podcastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                PlayFragment.this.podcastPositionTextView.setText(DateUtils.formatElapsedTime(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Marks the drag so refreshPodcastPosition does not move the thumb.
                PlayFragment.this.seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seconds on the bar are turned into a byte position for BASS.
                long seekPosInBytes = BASS.BASS_ChannelSeconds2Bytes(sChannel, seekBar.getProgress());
                // Only a failure reported as a position error shows the snackbar. Other failures
                // pass silently.
                if (!BASS.BASS_ChannelSetPosition(sChannel, seekPosInBytes, BASS.BASS_POS_BYTE) && BASS.BASS_ErrorGetCode() == BASS.BASS_ERROR_POSITION) {
                    Snackbar snackbar = Snackbar
                            .make(rootView, R.string.podcast_no_position_snack_error_msg, Snackbar.LENGTH_SHORT);
                    snackbar.setAction("Action", null);
                    snackbar.show();
                }
                // The drag ends whether or not the seek worked.
                seeking = false;
            }
        });
        this.applyWhiteTheme();

        // With audio in the config, the station loads at once. Otherwise it loads in a post that
        // runs once the root view is attached.
        if (RadioTelveniaApplication.getConfig().hasAudio()) {
            this.initStation();
        } else {
            this.rootView.post(new Runnable() {
                @Override
                public void run() {
                    PlayFragment.this.initStation();
                }
            });
        }

        // BASS starts after the station is known, and its autoplay check waits 250 ms.
        this.initBass();
        // Resume check for a view rebuilt while the app is paused.
        this.autoPlayCheck(2);
        return this.rootView;
    }

    /**
     * Moves among all stations, ignoring calls for 1500 ms after each switch.
     */
    public void changeStation(int operation) {
        if (!this.stationSwitching) {
            try {
                this.stationSwitching = true;
                this.switchStation(operation);
            } finally {
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlayFragment.this.stationSwitching = false;
                    }
                }, 1500L);
            }
        }

    }

    /**
     * Frees BASS and gives up audio focus.
     */
    @Override
    public void onDestroy() {
        // BASS_Free also frees every stream, so sChannel no longer refers to a live stream.
        BASS.BASS_Free();
        MainActivity.audioManager.abandonAudioFocus(this.audioFocusListener);
        Log.d(TAG, "onDestroy abandon AUDIOFOCUS");
        super.onDestroy();
    }

    public void changePodcast(int operation) {
        this.changePodcast(operation, false);
    }

    /**
     * Moves to another podcast. A second request is ignored until the lockout ends.
     */
    public void changePodcast(final int operation, final boolean showVideo) {
        if (!this.podcastChanging) {
            long delay;
            // If the timer loop does not hold the lock, the switch can happen at once. Otherwise
            // the switch waits 1100 ms.
            if (this.podcastTimerLock.tryLock()) {
                delay = 0L;
                this.podcastTimerLock.unlock();
            } else {
                // 1100 ms covers one 1 s sleep of the timer loop, so it sees the stop flag and
                // exits first.
                delay = 1100L;
            }

            try {
                this.podcastChanging = true;
                // For example, with the lock held the switch runs at 1100 ms and the lockout ends
                // at 2600 ms.
                this.switchPodcast(operation, showVideo, delay);
            } finally {
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlayFragment.this.podcastChanging = false;
                    }
                }, 1500L + delay);
            }

        }

    }

    /**
     * True only while the shared VideoView exists and is playing.
     */
    public Boolean isVideoPlaying() {
        VideoView videoView = PlayVideoActivity.videoView;
        return videoView != null && videoView.isPlaying();
    }

    public void togglePlay() {
        this.togglePlay(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Ends the marquee loop after its current sleep.
        this.marqueeRunning = false;
        this.host = null;
    }

    /**
     * Stops or pauses when the channel is active or buffering, otherwise starts playback.
     */
    public void togglePlay(Boolean changeVolume) {
        int active = BASS.BASS_ChannelIsActive(sChannel);
        // Any state other than stopped or paused, or the buffering flag, counts as active.
        // Podcasts pause to keep the position, and live streams stop.
        if (active != BASS.BASS_ACTIVE_STOPPED && active != BASS.BASS_ACTIVE_PAUSED || sBuffering) {
            if (PlayFragment.isPodcast()) {
                this.pause();
            } else {
                this.stop();
            }
        } else {
            // Buffering is set before the stream opens, so a second tap in the meantime stops
            // instead of starting again.
            sBuffering = true;
            this.startPlayback();

            if (changeVolume) {
                this.unmuteIfNeeded();
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        checkTabletVideoPlayerGraphic();
    }

    /**
     * Seeks back to the start if at least 2 s have played, otherwise goes to the previous podcast.
     */
    public void onPodcastPrev() {
        if (BASS.BASS_ChannelIsActive(sChannel) != BASS.BASS_ACTIVE_STOPPED) {
            int channel = sChannel;
            long position = BASS.BASS_ChannelGetPosition(channel, BASS.BASS_POS_BYTE);
            double positionInSeconds = BASS.BASS_ChannelBytes2Seconds(channel, position);
            // For example, at 30 s this seeks back to 0. At 1.5 s, or with the channel stopped, it
            // goes to the previous podcast.
            if (!(positionInSeconds < 2.0D)) {
                this.podcastSeekBar.setProgress(0);
                BASS.BASS_ChannelSetPosition(sChannel, 0L, BASS.BASS_POS_BYTE);
                return;
            }
        }

        this.changePodcast(-1);
    }

    /**
     * Stops inline video and opens the fullscreen activity after 250 ms, passing the stream URL
     * under the extra key VideoLive.
     */
    public void openFullscreenVideo() {
        if (this.currentVideoStation != null) {
            this.stopVideo();
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getActivity(), PlayVideoActivity.class);
                    intent.putExtra("VideoLive", PlayFragment.this.currentVideoStation.streamUrl);
                    startActivity(intent);
                }
            }, 250L);
        }

    }

    /**
     * Same mute toggle as onClickMuteButton, but only the video volume icon is updated.
     */
    public void toggleVideoMute() {
        if (MainActivity.currentVolume.intValue() != 0) {
            MainActivity.defaultVolumeStep = MainActivity.currentVolume;
            MainActivity.currentVolume = 0;
        } else {
            MainActivity.currentVolume = MainActivity.defaultVolumeStep;
        }

        MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.currentVolume, 0);
        this.refreshVideoVolumeGraphic();
    }

    /**
     * Tap on video: stops it when it plays, cancels a load in progress, otherwise starts it.
     */
    public void toggleVideo() {
        if (this.mediaPlayer != null) {
            VideoView videoView = PlayVideoActivity.videoView;
            if (videoView != null && videoView.isPlaying()) {
                this.stopVideo();
                return;
            }
        }

        // A load in progress shows stopped at once, and a single delayed stop after 1500 ms ends
        // the load.
        if (sVideoLoading) {
            this.showVideoStopped();

            if (!videoStopPending) {
                videoStopPending = true;
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PlayFragment.sVideoLoading = false;
                            PlayFragment.this.stopVideo();
                        } finally {
                            PlayFragment.this.videoStopPending = false;
                        }

                    }
                }, 1500L);
            }
        } else {
            this.playVideo();
        }

    }

    /**
     * Shows the volume seek bar and hides it 3 s after the last change. With permanent true, a
     * visible bar hides at once instead.
     */
    public void toggleVolumeSeekBar(Boolean permanent) {
        this.volumeSeekBar.setMax(MainActivity.maxVolume);
        this.volumeSeekBar.setProgress(MainActivity.currentVolume.intValue());
        // Range and position are synced from the stored volume first, even when the bar is being
        // hidden.
        if (this.volumeSeekBar.getVisibility() == View.INVISIBLE) {
            this.volumeSeekBar.setVisibility(View.VISIBLE);
            this.volumeTouchTime = SystemClock.uptimeMillis();
            if (!this.volumeHideRunning) {
                this.volumeHideRunning = true;
                // At most one hide thread runs.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Checks every 250 ms. For example, with touches at t and t+2000, the
                            // bar hides at about t+5000.
                            while (SystemClock.uptimeMillis() < PlayFragment.this.volumeTouchTime + 3000L) {
                                Thread.sleep(250L);
                            }

                            Objects.requireNonNull(PlayFragment.this.getActivity()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    PlayFragment.this.volumeSeekBar.setVisibility(View.INVISIBLE);
                                }
                            });
                        } catch (InterruptedException e) {
                            Log.e(PlayFragment.TAG, e.toString());
                        } finally {
                            PlayFragment.this.volumeHideRunning = false;
                        }

                    }
                };
                thread.start();
            }
        } else if (permanent) {
            // A non-permanent call on a visible bar leaves it shown.
            this.volumeSeekBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Stops video and the podcast timer, keeps the background for onResume, and stops orientation
     * events.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        this.stopVideo();
        this.stopPodcastTimer();
        // The blurred background is saved before the view may be rebuilt.
        this.backgroundDrawable = this.logoBackground.getDrawable();
        // Cleared so the next swap after resume is not skipped.
        this.logoRotating = false;
        super.onPause();
        OrientationManager.getInstance().unregister(this);
    }

    /**
     * Pauses instead of stopping, so openStream later resumes at the same position.
     */
    public void pause() {
        this.host.stopLevelMeter();
        this.stopPodcastTimer();
        BASS.BASS_ChannelPause(sChannel);
        this.showStopped();
    }

    /**
     * Opens or resumes the stream on a worker thread, because creating a URL stream blocks.
     */
    public void openStream() {
        final String streamAddr = String.valueOf(this.streamUrl);
        if (streamAddr != null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    int active = BASS.BASS_ChannelIsActive(sChannel);
                    PlayFragment.StreamOpener opener = new PlayFragment.StreamOpener(streamAddr);
                    // A stopped channel gets a new stream and a paused one resumes. Playing or
                    // stalled channels are left as they are.
                    if (active == BASS.BASS_ACTIVE_STOPPED) {
                        opener.open();
                    } else if (active == BASS.BASS_ACTIVE_PAUSED) {
                        opener.resume();
                    }

                }
            });
            thread.start();
        }
    }

    /**
     * Plays through the service: opens at once when the service runs, otherwise starts it and lets
     * onStartCommand call openStream.
     */
    public void startPlayback() {
        if (sServiceRunning) {
            this.openStream();
        } else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (getContext() != null) {
                        try {
                            // From O on, a foreground start is needed, and the service then calls
                            // startForeground itself.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                getContext().startForegroundService(new Intent(getContext(), PlayService.class));
                            } else {
                                getContext().startService(new Intent(getContext(), PlayService.class));
                            }
                        } catch (IllegalStateException e) {
                            // Starting a service can throw IllegalStateException when the app may
                            // not start one. It is only logged, and nothing plays.
                            Log.e(TAG, e.toString());
                        }
                    }

                }
            });
            thread.start();
        }

    }

    /**
     * Logs the message with the last BASS error code and shows it in a dialog on the UI thread.
     */
    void showError(String errMsg) {

        String errLine = String.format(this.getString(R.string.error_code_log_msg), errMsg, BASS.BASS_ErrorGetCode());
        Log.e(TAG, errLine);
        Objects.requireNonNull(this.getActivity()).runOnUiThread(new MessageRunnable(errMsg) {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PlayFragment.this.getContext());
                alertDialogBuilder.setTitle(R.string.app_name);
                alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
                alertDialogBuilder.setMessage((String) this.message);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
                alertDialogBuilder.show();
            }
        });
    }

    /**
     * Runnable that carries a message into the dialog code.
     */
    abstract class MessageRunnable implements Runnable {
        Object message;

        MessageRunnable(final Object message) {
            this.message = message;
        }
    }

    /**
     * Opens or resumes one stream URL for openStream.
     */
    public class StreamOpener {
        String url;

        StreamOpener(final String url) {
            this.url = url;
        }

        /**
         * Creates a new stream, makes it current if no newer open started, installs the syncs and
         * starts playback and its helpers.
         */
        public void open() {
            int requestId;
            // Each call takes the next id under the lock, so concurrent opens get distinct ids.
            synchronized (streamLock) {
                requestId = PlayFragment.this.streamRequestId + 1;
                PlayFragment.this.streamRequestId = requestId;
            }

            // The current stream is freed before the new one is created.
            BASS.BASS_StreamFree(sChannel);

            Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBuffering(false);
                }
            });


            // Spaces in the URL are encoded, so a b becomes a%20b.
            url = url.replaceAll(" ", "%20");
            Log.d(TAG, "OpenUrl step12 " + url);

            // Live streams add the block flag, which podcasts do not have.
            int flags = isPodcast()
                    ? BASS.BASS_STREAM_STATUS | BASS.BASS_STREAM_AUTOFREE
                    : BASS.BASS_STREAM_BLOCK | BASS.BASS_STREAM_STATUS | BASS.BASS_STREAM_AUTOFREE;
            // The request id is passed as the user value.
            int newStream = BASS.BASS_StreamCreateURL(url, 0, flags, downloadProc, requestId);

            synchronized (streamLock) {
                // A newer request has been started meanwhile: drop this stream
                if (requestId != PlayFragment.this.streamRequestId) {
                    if (newStream != 0) {
                        BASS.BASS_StreamFree(newStream);
                    }

                    return;
                }

                // Only the newest request makes its stream current.
                sChannel = newStream;
            }

            BASS.BASS_CHANNELINFO bassChannelinfo = new BASS.BASS_CHANNELINFO();
            BASS.BASS_ChannelGetInfo(sChannel, bassChannelinfo);

            // 0 means creation failed. The message says check connection when offline and radio
            // offline otherwise.
            if (sChannel == 0) {
                String errorMessage = getString(R.string.cant_play_error_msg) + "\n\n";
                errorMessage = !AppUtils.isNetworkAvailable(getContext()) ? errorMessage + getString(R.string.splash_dialog_check_connection_msg) : errorMessage + getString(R.string.radio_offline_msg);
                showError(errorMessage);
                stop();
            } else {


                // The first status poll comes 100 ms later on the fragment's handler.
                PlayFragment.this.handler.postDelayed(PlayFragment.this.statusTimer, 100L);
                // Metadata changes, OGG changes and one more event all refresh the titles through
                // metaSync.
                BASS.BASS_ChannelSetSync(sChannel, BASS.BASS_SYNC_META, 0L, metaSync, 0);
                BASS.BASS_ChannelSetSync(sChannel, BASS.BASS_SYNC_OGG_CHANGE, 0L, metaSync, 0);
                BASS.BASS_ChannelSetSync(sChannel, 66304, 0L, metaSync, 0);
                // Stall, end and download events drive buffering, reconnect and stop.
                BASS.BASS_ChannelSetSync(sChannel, BASS.BASS_SYNC_STALL, 0L, stallSync, 0);
                BASS.BASS_ChannelSetSync(sChannel, BASS.BASS_SYNC_END, 0L, endSync, 0);
                BASS.BASS_ChannelSetSync(sChannel, BASS.BASS_SYNC_DOWNLOAD, 0L, downloadSync, 0);

                // Playback starts after every sync is installed.
                BASS.BASS_ChannelPlay(sChannel, false);
                logoRotating = false;
                // Focus is asked for each time playback starts.
                requestAudioFocus();
                host.startLevelMeter();
                startPodcastTimer();
                startMetadataProviderMonitoring();
                startRotationLoop();
                // Tells the service to enter the foreground with the player notification.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.telvenia.radiosantateresa.playservice").setAction("com.telvenia.radiosantateresa.startforeground"));
            }
        }

        /**
         * Resumes the paused channel with the same setup as open, but without creating a stream.
         */
        public void resume() {
            Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBuffering(false);
                }
            });

            url = url.replaceAll(" ", "%20");
            Log.d(TAG, "OpenUrl step12 " + url);

            BASS.BASS_CHANNELINFO bassChannelinfo = new BASS.BASS_CHANNELINFO();
            BASS.BASS_ChannelGetInfo(sChannel, bassChannelinfo);

            // A channel of 0 here gets the same error and stop as in open.
            if (sChannel == 0) {
                String errorMessage = getString(R.string.cant_play_error_msg) + "\n\n";
                errorMessage = !AppUtils.isNetworkAvailable(getContext()) ? errorMessage + getString(R.string.splash_dialog_check_connection_msg) : errorMessage + getString(R.string.radio_offline_msg);
                showError(errorMessage);
                stop();
            } else {


                handler.postDelayed(statusTimer, 100L);
                BASS.BASS_ChannelSetSync(sChannel, BASS.BASS_SYNC_META, 0L, metaSync, 0);
                BASS.BASS_ChannelSetSync(sChannel, BASS.BASS_SYNC_OGG_CHANGE, 0L, metaSync, 0);
                BASS.BASS_ChannelSetSync(sChannel, 66304, 0L, metaSync, 0);
                BASS.BASS_ChannelSetSync(sChannel, BASS.BASS_SYNC_STALL, 0L, stallSync, 0);
                BASS.BASS_ChannelSetSync(sChannel, BASS.BASS_SYNC_END, 0L, endSync, 0);
                BASS.BASS_ChannelSetSync(sChannel, BASS.BASS_SYNC_DOWNLOAD, 0L, downloadSync, 0);

                // Playing without restart continues from the paused position.
                BASS.BASS_ChannelPlay(sChannel, false);
                logoRotating = false;
                requestAudioFocus();
                host.startLevelMeter();
                startPodcastTimer();
                startMetadataProviderMonitoring();
                startRotationLoop();
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.telvenia.radiosantateresa.playservice").setAction("com.telvenia.radiosantateresa.startforeground"));

            }
        }
    }


    /**
     * Started service that keeps playback in the foreground and calls back into the PlayFragment
     * of the play tab.
     */
    public static class PlayService extends Service {
        PlayFragment fragment;
        /**
         * Switches the foreground state on the broadcasts that stop() and StreamOpener send.
         */
        final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals("com.telvenia.radiosantateresa.stopforeground")) {
                    Log.d(PlayFragment.TAG, "stopMusicService 1");
                    // From N on the notification is kept but detached. Before N it is removed with
                    // the foreground state.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        PlayService.this.stopForeground(Service.STOP_FOREGROUND_DETACH);
                    } else {
                        PlayService.this.stopForeground(true);
                    }

                    // The service stops itself only if it was foreground, or always on versions
                    // before O. Otherwise it keeps running.
                    if (PlayFragment.sForeground || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        Log.d(PlayFragment.TAG, "stopMusicService 2a");
                        PlayService.this.stopSelf();
                    } else {
                        Log.d(PlayFragment.TAG, "stopMusicService 2b");
                    }

                    PlayFragment.sForeground = false;
                } else if (intent.getAction().equals("com.telvenia.radiosantateresa.startforeground")) {
                    // The same id 530 is used, so cancelNotification removes this notification.
                    PlayService.this.startForeground(530, PlayService.this.fragment.host.buildNotification());
                    PlayFragment.sForeground = true;
                }

            }
        };

        @Override
        public IBinder onBind(Intent intent) {
            // Binding is not supported; the service is only started.
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {

            try {
                // The fragment comes from MainActivity's play tab. A missing activity or fragment
                // lands in the NullPointerException catch.
                this.fragment = (PlayFragment) MainActivity.getInstance().findFragment(MainActivity.playTabIndex);
                PlayFragment.sServiceRunning = true;
                // The flag is set before openStream, so later startPlayback calls open the stream
                // directly.
                this.fragment.openStream();
                // From O on, the service enters the foreground here right after a foreground
                // start.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    PlayFragment.sForeground = true;
                    startForeground(530, this.fragment.host.buildNotification());
                }

                IntentFilter filter = new IntentFilter();
                filter.addAction("com.telvenia.radiosantateresa.startforeground");
                filter.addAction("com.telvenia.radiosantateresa.stopforeground");
                // a start after the first registers the receiver once again, not a second time
                LocalBroadcastManager.getInstance(this).unregisterReceiver(this.stateReceiver);
                LocalBroadcastManager.getInstance(this).registerReceiver(this.stateReceiver, filter);
            } catch (NullPointerException e) {
                Log.e(PlayFragment.TAG, "PlayService onStartCommand " + e.toString());
                // A failed start leaves the service flag off, so the next play request starts the
                // service again.
                PlayFragment.sServiceRunning = false;
            }

            // Sticky, so the system may recreate the service after killing it, and onStartCommand
            // then runs again.
            return Service.START_STICKY;
        }

        @Override
        public void onDestroy() {
            // Removes the receiver registered in onStartCommand.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.stateReceiver);
            super.onDestroy();
        }
    }
}
