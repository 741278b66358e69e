/*
 * Builds a Station from one JSON object of the config. Absent keys get defaults, and the station
 * falls back to the config's own subtitle and logo.
 */
package com.telvenia.radioxdevel.model;

import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * A station of the config: live audio ("AudioLive") or live video ("VideoLive").
 */
public class Station {
    public String name;
    public String type;
    public String streamUrl;
    public String newsUrl;
    public String metadataProviderUrl;
    public String planningUrl;
    public Boolean songInfoEnabled;
    public Boolean coverEnabled;
    private String subtitle;
    private Bitmap logo;

    /**
     * optString turns an absent address key into "", so streamUrl, newsUrl, metadataProviderUrl
     * and planningUrl are never null. type defaults to "AudioLive", and both flags default to
     * true.
     */
    static Station fromJson(JSONObject json, AppConfig config) {
        Station station = new Station();
        station.name = json.optString("name");
        station.type = json.optString("type", "AudioLive");
        station.streamUrl = json.optString("streamUrl");
        station.newsUrl = json.optString("newsUrl");
        station.metadataProviderUrl = json.optString("metadataProviderUrl");
        station.planningUrl = json.optString("planningUrl");
        station.songInfoEnabled = json.optBoolean("songInfoEnabled", true);
        station.coverEnabled = json.optBoolean("coverEnabled", true);
        station.subtitle = json.optString("subtitle", config.getSubtitle());
        // The station's own "logo" entry comes first. When loadImage returns null for it, the next
        // line uses the config's logo instead.
        station.logo = config.loadImage(json.optString("logo"));
        if (station.logo == null) station.logo = config.getLogo();
        return station;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Bitmap getLogo() {
        return logo;
    }
}
