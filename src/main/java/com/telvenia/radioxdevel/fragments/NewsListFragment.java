package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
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
            if (station.name.equals(PlayFragment.sStationName) && !station.newsUrl.equals("")) {
                RadioTelveniaApplication.requestJson(station.newsUrl, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            news.clear();
                            news.addAll(NewsItem.parseList(response));
                            ArrayList<String> titles = new ArrayList<>();
                            for (NewsItem item : news) {
                                titles.add(item.title);
                            }
                            showNames(titles);
                        } catch (JSONException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, error.toString());
                    }
                });
            }
        }
        return view;
    }

    @Override
    void onChoose(int position) {
        push(NewsFragment.newInstance(news.get(position)));
    }
}
