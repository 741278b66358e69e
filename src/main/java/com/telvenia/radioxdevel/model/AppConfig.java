/*
 * Builds the app's whole configuration from one JSON asset. load reads the file into a string and
 * hands the parsed object to parse, which fills the fields, decodes the image assets and builds
 * the stations and sections; the getters then serve those values to the rest of the app. Only
 * "name" and "stations" are required, and other keys fall back to defaults or null. A read or
 * parse failure makes load return null rather than a partial config.
 */
package com.telvenia.radioxdevel.model;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The app's config, read from a JSON file shipped in the app's assets.
 */
public class AppConfig {
    public static final String TAG = AppConfig.class.getSimpleName();
    public static final String FILE_NAME = "config.json";

    /**
     * The radio's site and share addresses and its mail address.
     */
    public static class Info {
        public String siteUrl;
        public String shareUrl;
        public String mail;
    }

    /**
     * Created up front so callers can read info's fields even when the file has no "info" object.
     */
    public Info info = new Info();
    private AssetManager assets;
    private String name;
    private String description;
    private String subtitle;
    private String apiBaseUrl;
    private String bannerUrl;
    private Integer bannerShowTime;
    private boolean playerEnabled;
    private boolean userEnabled;
    private Bitmap logo;
    private Bitmap background;
    private Bitmap videoCover;
    private ThemeColors theme;
    private JSONObject adConfig;
    private final ArrayList<Station> stations = new ArrayList<>();
    private Station frequencyStation;
    private Section timerSection;
    private Section calendarSection;
    private Section globeSection;
    private Section audioSection;
    private Section videoSection;
    private Section chartSection;
    private Section mediaSection;

    /**
     * Reads the config file from the assets; returns null when it is missing or broken.
     */
    public static AppConfig load(AssetManager assets) {
        // The file is copied into memory in 4096-byte chunks and decoded as UTF-8 only at the end,
        // so a multi-byte character split across two chunks is still read correctly.
        try (InputStream in = assets.open(FILE_NAME)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return parse(new JSONObject(out.toString("UTF-8")), assets);
        } catch (IOException | JSONException e) {
            Log.e(TAG, e.toString());
            // The failure is only logged; callers get null and must check for it.
            return null;
        }
    }

    public static AppConfig parse(JSONObject json, AssetManager assets) throws JSONException {
        AppConfig config = new AppConfig();
        // assets must be set before the loadImage calls below, which return null without it.
        config.assets = assets;
        // getString throws JSONException when "name" is absent, which fails the whole parse.
        config.name = json.getString("name");
        config.description = json.optString("description");
        config.subtitle = json.optString("subtitle");
        config.apiBaseUrl = json.optString("apiBaseUrl");
        config.bannerUrl = json.optString("bannerUrl");
        // Defaults when absent: a show time of 5, and the player and user features on.
        config.bannerShowTime = json.optInt("bannerShowTime", 5);
        config.playerEnabled = json.optBoolean("playerEnabled", true);
        config.userEnabled = json.optBoolean("userEnabled", true);
        config.logo = config.loadImage(json.optString("logo"));
        config.background = config.loadImage(json.optString("background"));
        config.videoCover = config.loadImage(json.optString("videoCover"));
        // A missing theme still yields theme colors, built from an empty object.
        config.theme = ThemeColors.fromJson(json.optJSONObject("theme") != null ? json.getJSONObject("theme") : new JSONObject());
        config.adConfig = json.optJSONObject("adConfig");
        JSONObject info = json.optJSONObject("info");
        // Without an "info" object the Info fields stay null.
        if (info != null) {
            config.info.siteUrl = info.optString("siteUrl");
            config.info.shareUrl = info.optString("shareUrl");
            config.info.mail = info.optString("mail");
        }
        // Required; stations are built with this config in file order, which makes the first entry
        // the default station.
        JSONArray stations = json.getJSONArray("stations");
        for (int i = 0; i < stations.length(); i++) {
            config.stations.add(Station.fromJson(stations.getJSONObject(i), config));
        }
        if (json.optJSONObject("frequencyStation") != null) {
            config.frequencyStation = Station.fromJson(json.getJSONObject("frequencyStation"), config);
        }
        JSONObject sections = json.optJSONObject("sections");
        // Without a "sections" object every section stays null; inside it, a missing key also
        // gives null, which MenuFragment uses to leave that entry out.
        if (sections != null) {
            config.timerSection = Section.fromJson(sections.optJSONObject("timer"));
            config.calendarSection = Section.fromJson(sections.optJSONObject("calendar"));
            config.globeSection = Section.fromJson(sections.optJSONObject("globe"));
            config.audioSection = Section.fromJson(sections.optJSONObject("audio"));
            config.videoSection = Section.fromJson(sections.optJSONObject("video"));
            config.chartSection = Section.fromJson(sections.optJSONObject("chart"));
            config.mediaSection = Section.fromJson(sections.optJSONObject("media"));
        }
        return config;
    }

    Bitmap loadImage(String file) {
        // A null or empty file name means no image, and so does a config parsed without assets.
        if (file == null || file.equals("") || assets == null) return null;
        try (InputStream in = assets.open(file)) {
            // decodeStream gives null for data it cannot decode, so callers must handle a null
            // bitmap either way.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }

    public String getRadioName() {
        return name;
    }

    public String getRadioDescription() {
        return description;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getApiBaseUrl() {
        return apiBaseUrl;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public Integer getBannerShowTime() {
        return bannerShowTime;
    }

    public boolean isPlayerEnabled() {
        return playerEnabled;
    }

    public boolean isUserEnabled() {
        return userEnabled;
    }

    public Bitmap getLogo() {
        return logo;
    }

    public Bitmap getBackgroundBitmap() {
        return background;
    }

    public Bitmap getVideoCover() {
        return videoCover;
    }

    public ThemeColors getTheme() {
        return theme;
    }

    public JSONObject getAdConfig() {
        return adConfig;
    }

    /**
     * Returns the config's own list, not a copy, so changes made through it change the config.
     */
    public ArrayList<Station> getStations() {
        return stations;
    }

    /**
     * Builds a fresh list on each call, keeping only stations whose type is exactly "AudioLive";
     * hasAudio uses it to tell whether any exist.
     */
    public ArrayList<Station> getAudioStations() {
        ArrayList<Station> audio = new ArrayList<>();
        for (Station station : stations) {
            if (station.type.equals("AudioLive")) audio.add(station);
        }
        return audio;
    }

    public boolean hasAudio() {
        return !getAudioStations().isEmpty();
    }

    /**
     * The first station of the list is the default one.
     */
    public Station getDefaultStation() {
        // Requires a non-empty stations array; with no stations, get(0) throws
        // IndexOutOfBoundsException.
        return stations.get(0);
    }

    public Station getFrequencyStation() {
        return frequencyStation;
    }

    public Section getTimerSection() {
        return timerSection;
    }

    public Section getCalendarSection() {
        return calendarSection;
    }

    public Section getGlobeSection() {
        return globeSection;
    }

    public Section getAudioSection() {
        return audioSection;
    }

    public Section getVideoSection() {
        return videoSection;
    }

    public Section getChartSection() {
        return chartSection;
    }

    public Section getMediaSection() {
        return mediaSection;
    }
}
