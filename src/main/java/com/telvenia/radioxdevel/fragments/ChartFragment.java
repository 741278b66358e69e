/*
 * Fills the chart tab's list from the chart section's JSON. Each entry of the response's "songs"
 * array becomes a Song, shown as "artist - title", and a chosen row opens that Song's page.
 */
package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.Song;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The chart tab's root: lists the chart section's songs; a song opens its page.
 */
public class ChartFragment extends MenuPageFragment {
    public static final String TAG = ChartFragment.class.getSimpleName();

    /**
     * Kept in response order, so a row position passed to onChoose indexes the same song that
     * showNames labelled.
     */
    private final ArrayList<Song> songs = new ArrayList<>();

    public static ChartFragment newInstance() {
        return new ChartFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        load(RadioTelveniaApplication.getConfig().getChartSection().url);
        return view;
    }

    @Override
    void onLoaded(JSONObject response) throws JSONException {
        JSONArray list = response.getJSONArray("songs");
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            Song song = Song.fromJson(list.getJSONObject(i), false);
            songs.add(song);
            names.add(song.artist + " - " + song.title);
        }
        showNames(names);
    }

    @Override
    void onChoose(int position) {
        // false means the item page will not refresh the favourites list when its heart is
        // toggled.
        host().openItem(songs.get(position), false);
    }
}
