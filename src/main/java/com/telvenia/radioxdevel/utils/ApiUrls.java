/*
 * Builds each service address by appending a path and query parameters to the config's API base
 * URL. The base is read anew on every call, so a changed config takes effect at once.
 */
package com.telvenia.radioxdevel.utils;

import android.net.Uri;

import com.telvenia.radioxdevel.RadioTelveniaApplication;

/**
 * The addresses of the radio's services, under the base address that the config sets.
 */
public class ApiUrls {

    /**
     * appendEncodedPath adds the path without encoding it, so the "/" in "share/" + appId stays a
     * path separator. appendQueryParameter encodes each value, so spaces or "&" in an artist or
     * title cannot break the query.
     */
    private static Uri.Builder base(String path) {
        return Uri.parse(RadioTelveniaApplication.getConfig().getApiBaseUrl()).buildUpon().appendEncodedPath(path);
    }

    public static String getSongInfoUrl(String artist, String title) {
        return base("songinfo").appendQueryParameter("artist", artist)
                .appendQueryParameter("title", title).build().toString();
    }

    public static String getShareLongLink(String appId, String artist, String title, String coverUrl) {
        return base("share/" + appId).appendQueryParameter("artist", artist)
                .appendQueryParameter("title", title)
                .appendQueryParameter("cover", coverUrl).build().toString();
    }

    public static String getShortenerUrl(String longLink) {
        return base("shorten").appendQueryParameter("url", longLink).build().toString();
    }
}
