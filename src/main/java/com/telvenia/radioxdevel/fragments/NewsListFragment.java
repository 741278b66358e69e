/*
 * Finds the configured station whose name matches the one the player shows, asks its news address
 * for the list, and shows the titles. The parsed items are kept in news in the same order, so a
 * chosen position opens the matching item's page on the menu tab's stack.
 */
package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.NewsItem;
import com.telvenia.radioxdevel.model.Station;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Lists the news of the station that the player shows; choosing an item opens its page.
 */
public class NewsListFragment extends MenuPageFragment {
    public static final String TAG = NewsListFragment.class.getSimpleName();

    private final ArrayList<NewsItem> news = new ArrayList<>();

    public static NewsListFragment newInstance() {
        return new NewsListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        for (Station station : RadioTelveniaApplication.getConfig().getStations()) {
            // A station with no news address is skipped; with no match nothing is loaded and the
            // list stays empty.
            if (station.name.equals(PlayFragment.sStationName) && !station.newsUrl.equals("")) {
                load(station.newsUrl);
            }
        }
        return view;
    }

    @Override
    void onLoaded(JSONObject response) throws JSONException {
        // Each answer replaces the previous items, which keeps news and the titles shown in step.
        news.clear();
        news.addAll(NewsItem.parseList(response));
        ArrayList<String> titles = new ArrayList<>();
        for (NewsItem item : news) {
            titles.add(item.title);
        }
        showNames(titles);
    }

    @Override
    void onChoose(int position) {
        push(NewsFragment.newInstance(news.get(position)));
    }
}
