/*
 * Publishes the app's now-playing song and play state to Android Auto through a media session of
 * its own, and offers the audio stations as a flat playable list. MainActivity writes the static
 * current* fields and playbackState, then sends one of two local broadcasts. The receiver copies
 * the fields into the session as metadata or as playback state. Car commands go to a fresh
 * MainActivity.MediaSessionCallback, so the car and the phone share one path.
 */
package com.telvenia.radioxdevel;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;

import com.telvenia.radioxdevel.model.Station;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers the player to Android Auto. MainActivity keeps the song and the play state in the
 * current* fields and playbackState and tells of a change through two local broadcasts; the
 * service shows them in its own media session. The car's commands go to the play tab, and its
 * list holds the audio stations with their index in the config's list as media id.
 */
public class MyAndroidAutoMusicService extends MediaBrowserServiceCompat {

    /**
     * Shared with MainActivity and read only when metadata is rebuilt, so a new value reaches the
     * car only after the cover broadcast arrives or when the service is created.
     */
    public static String currentTitle = "";
    public static String currentArtist = "";
    public static String currentAlbum = "";
    /**
     * Holds a PlaybackStateCompat state constant once set; any negative value is shown as
     * STATE_NONE.
     */
    public static int playbackState = -1;
    private static Boolean running = false;
    private MediaSessionCompat session;

    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the cover and state actions are registered, so anything other than the cover
            // action is treated as a state update.
            if ("AndroidAutoIntentActionUpdateCover".equals(intent.getAction())) {
                updateMetadata();
            } else {
                updateState();
            }
        }
    };

    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A missing UiModeManager counts as not being in car mode rather than failing.
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    public static boolean isRunning(Context context) {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        session = new MediaSessionCompat(this, "MyAndroidAutoMusicService");
        session.setCallback(new CarCallback());
        session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setActive(true);
        setSessionToken(session.getSessionToken());
        // Pushes the values already set, so a car that connects mid-playback sees the song and
        // state at once instead of waiting for the next broadcast.
        updateMetadata();
        updateState();
        IntentFilter filter = new IntentFilter("AndroidAutoIntentActionUpdateCover");
        filter.addAction("AndroidAutoIntentActionUpdateState");
        // Registered last because the receiver writes to session, which must already exist.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filter);
    }

    @Override
    public void onDestroy() {
        running = false;
        // Unregistering before release stops a late broadcast from updating a released session.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        session.release();
        super.onDestroy();
    }

    private void updateMetadata() {
        session.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentArtist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, currentAlbum)
                .build());
    }

    private void updateState() {
        // playbackState is -1 until the app has played
        int state = playbackState < 0 ? PlaybackStateCompat.STATE_NONE : playbackState;
        // The same five actions are advertised in every state, so the car always offers play,
        // pause and skip; the position is left unknown and the speed is 1.
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1)
                .build());
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root, and onLoadChildren ignores parentId, so the browse tree
        // is one level deep.
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        List<Station> stations = RadioTelveniaApplication.getConfig().getStations();
        // The media id is the index in the full station list, not in the filtered one: stations
        // [AudioLive, VideoLive, AudioLive] give ids "0" and "2", so an id keeps matching the
        // config's list position even when other types are skipped.
        for (int i = 0; i < stations.size(); i++) {
            Station station = stations.get(i);
            if (station.type.equals("AudioLive")) {
                items.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                        .setMediaId(String.valueOf(i))
                        .setTitle(station.name)
                        .setSubtitle(station.getSubtitle())
                        .setIconBitmap(station.getLogo())
                        .build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
            }
        }
        result.sendResult(items);
    }

    /**
     * The car's buttons do what the app's own media session buttons do, on the activity that runs
     * now; without one there is no play tab to drive.
     */
    private static final class CarCallback extends MediaSessionCompat.Callback {
        /**
         * Makes a new MainActivity.MediaSessionCallback for each command; with no activity a plain
         * Callback is returned, whose methods do nothing, so car buttons are ignored.
         */
        private static MediaSessionCompat.Callback app() {
            MainActivity activity = MainActivity.getInstance();
            return activity == null ? new MediaSessionCompat.Callback() {} : activity.new MediaSessionCallback();
        }

        @Override
        public void onPlay() {
            app().onPlay();
        }

        @Override
        public void onPause() {
            app().onPause();
        }

        @Override
        public void onSkipToNext() {
            app().onSkipToNext();
        }

        @Override
        public void onSkipToPrevious() {
            app().onSkipToPrevious();
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // The id is passed unchanged, so it is the station's index in the config list as set
            // in onLoadChildren.
            app().onPlayFromMediaId(mediaId, extras);
        }
    }
}
