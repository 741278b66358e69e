package com.telvenia.radioxdevel.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A banner picture shown at the top, with the link a tap opens and its duration in seconds
 * (0: the config's show time).
 */
public class Banner {
    public String imageUrl;
    public String linkUrl;
    public int duration;

    public static List<Banner> parseList(JSONObject json) throws JSONException {
        List<Banner> banners = new ArrayList<>();
        JSONArray list = json.getJSONArray("banners");
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            Banner banner = new Banner();
            // imageUrl is required, and one banner without it fails the whole list.
            banner.imageUrl = item.getString("imageUrl");
            banner.linkUrl = item.optString("linkUrl");
            // 0 when absent, which stands for the config's show time.
            banner.duration = item.optInt("duration", 0);
            banners.add(banner);
        }
        return banners;
    }
}
