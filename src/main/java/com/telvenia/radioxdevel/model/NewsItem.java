package com.telvenia.radioxdevel.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A news item of a station's news list: its title and the address of its page.
 */
public class NewsItem {
    public String title;
    public String url;

    public static List<NewsItem> parseList(JSONObject json) throws JSONException {
        List<NewsItem> news = new ArrayList<>();
        JSONArray list = json.getJSONArray("news");
        for (int i = 0; i < list.length(); i++) {
            NewsItem item = new NewsItem();
            // title is required, and one item without it fails the whole list. url is empty when
            // absent.
            item.title = list.getJSONObject(i).getString("title");
            item.url = list.getJSONObject(i).optString("url");
            news.add(item);
        }
        return news;
    }
}
