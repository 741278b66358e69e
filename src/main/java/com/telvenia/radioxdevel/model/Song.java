/*
 * Represents a song and keeps a favourites list of songs. fromJson reads a song from a lookup
 * answer or a stored entry. Favourites are one JSON array string in private shared preferences:
 * each check, add or remove reads the whole array, changes a list in memory and writes it all
 * back. Two songs count as the same when artist and title both match.
 */
package com.telvenia.radioxdevel.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvenia.radioxdevel.RadioTelveniaApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A song: the one on air, a chart entry or a favourite. Favourites are kept as a JSON list in
 * the app's shared preferences.
 */
public class Song {
    private static final String FAVORITES_PREFS = "favorites";
    private static final String FAVORITES_KEY = "songs";

    public String artist;
    public String title;
    public String coverUrl = "";
    public Boolean shareable = false;
    public Boolean enabled;
    public Podcast podcast;

    public static class Builder {
        private final Song song = new Song();

        public static Builder create(String artist, String title) {
            Builder builder = new Builder();
            builder.song.artist = artist;
            builder.song.title = title;
            return builder;
        }

        public Builder setCoverUrl(String coverUrl) {
            // A null cover becomes an empty string, the same as the field's default.
            song.coverUrl = coverUrl != null ? coverUrl : "";
            return this;
        }

        public Song build() {
            return song;
        }
    }

    /**
     * Reads a song lookup's answer, the metadata provider's, which holds the song under "song",
     * or a chart entry, which may carry a podcast. Returns null when the answer names no song.
     */
    public static Song fromJson(JSONObject json, boolean fromProvider) throws JSONException {
        JSONObject data = fromProvider ? json.getJSONObject("song") : json;
        // An absent or empty title means no song: a provider answer of {"song": {"title": ""}}
        // returns null rather than a Song.
        if (data.optString("title").equals("")) {
            return null;
        }
        Song song = Builder.create(data.getString("artist"), data.getString("title"))
                .setCoverUrl(data.optString("coverUrl"))
                .build();
        // Shareable unless the data says otherwise; stored favourites never carry the flag, so
        // they read back as shareable.
        song.shareable = data.optBoolean("shareable", true);
        if (data.has("podcast")) {
            song.podcast = Podcast.fromJson(data.getJSONObject("podcast"));
        }
        return song;
    }

    private JSONObject toJson() throws JSONException {
        // Only artist, title and cover are stored, so shareable and podcast do not survive a trip
        // through the favourites.
        return new JSONObject().put("artist", artist).put("title", title).put("coverUrl", coverUrl);
    }

    private boolean sameSong(Song other) {
        return artist.equals(other.artist) && title.equals(other.title);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FAVORITES_PREFS, Context.MODE_PRIVATE);
    }

    public static List<Song> getFavorites(Context context) {
        List<Song> songs = new ArrayList<>();
        try {
            // A missing key reads as "[]", an empty list.
            JSONArray list = new JSONArray(preferences(context).getString(FAVORITES_KEY, "[]"));
            for (int i = 0; i < list.length(); i++) {
                songs.add(fromJson(list.getJSONObject(i), false));
            }
        } catch (JSONException e) {
            // A broken stored array gives an empty list rather than a partial one.
            songs.clear();
        }
        return songs;
    }

    private static void saveFavorites(Context context, List<Song> songs) {
        JSONArray list = new JSONArray();
        try {
            for (Song song : songs) {
                list.put(song.toJson());
            }
        } catch (JSONException e) {
            // When a song cannot be turned into JSON nothing is written, so the stored list stays
            // as it was.
            return;
        }
        // apply writes to disk in the background, but the next read already sees the new value.
        preferences(context).edit().putString(FAVORITES_KEY, list.toString()).apply();
    }

    public boolean isFavorite() {
        // Reads through the application's context rather than one passed in.
        for (Song song : getFavorites(RadioTelveniaApplication.getContext())) {
            if (sameSong(song)) return true;
        }
        return false;
    }

    /**
     * Returns false when the song already was a favourite.
     */
    public boolean addToFavorites(Context context) {
        if (isFavorite()) return false;
        List<Song> songs = getFavorites(context);
        songs.add(this);
        saveFavorites(context, songs);
        return true;
    }

    /**
     * Returns false when the song was not a favourite.
     */
    public boolean removeFromFavorites(Context context) {
        List<Song> songs = getFavorites(context);
        // Removes only the first match and saves at once; addToFavorites skips songs already
        // stored, so one match is the usual case.
        for (int i = 0; i < songs.size(); i++) {
            if (sameSong(songs.get(i))) {
                songs.remove(i);
                saveFavorites(context, songs);
                return true;
            }
        }
        return false;
    }
}
