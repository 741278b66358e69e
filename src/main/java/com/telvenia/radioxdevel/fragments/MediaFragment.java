/*
 * Fills the media tab's list from the media section's JSON. Each entry of the "items" array gives
 * a shown title and an address, kept in two lists of equal length, and a chosen row opens its
 * address through the host.
 */
package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvenia.radioxdevel.RadioTelveniaApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The media tab's root: lists the media section's items; an item opens its address.
 */
public class MediaFragment extends MenuPageFragment {
    public static final String TAG = MediaFragment.class.getSimpleName();

    private final ArrayList<String> urls = new ArrayList<>();

    public static MediaFragment newInstance() {
        return new MediaFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        load(RadioTelveniaApplication.getConfig().getMediaSection().url);
        return view;
    }

    @Override
    void onLoaded(JSONObject response) throws JSONException {
        JSONArray items = response.getJSONArray("items");
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            // getString throws a JSONException when an item lacks a title, which onLoaded passes
            // on; optString gives an empty string for a missing url, so titles and urls keep the
            // same length.
            titles.add(items.getJSONObject(i).getString("title"));
            urls.add(items.getJSONObject(i).optString("url"));
        }
        showNames(titles);
    }

    @Override
    void onChoose(int position) {
        host().openUrl(urls.get(position));
    }
}
