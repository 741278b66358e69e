package com.telvenia.radioxdevel.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A podcast episode; song is set when it was opened from a chart song.
 */
public class Podcast {
    public String title;
    public String url;
    public String coverUrl = "";
    public Song song;

    /**
     * Reads a podcast section's answer, which holds its episodes under "podcasts".
     */
    public static ArrayList<Podcast> parseList(JSONObject json) throws JSONException {
        ArrayList<Podcast> podcasts = new ArrayList<>();
        JSONArray list = json.getJSONArray("podcasts");
        for (int i = 0; i < list.length(); i++) {
            podcasts.add(fromJson(list.getJSONObject(i)));
        }
        return podcasts;
    }

    public static Podcast fromJson(JSONObject json) throws JSONException {
        Podcast podcast = new Podcast();
        // title and url are required. coverUrl is empty, not null, when absent.
        podcast.title = json.getString("title");
        podcast.url = json.getString("url");
        podcast.coverUrl = json.optString("coverUrl");
        return podcast;
    }
}
