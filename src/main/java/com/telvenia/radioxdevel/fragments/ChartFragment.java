package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvenia.radiosantateresa.R;
import com.telvenia.radioxdevel.MainHost;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.Song;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chart tab's root: lists the chart section's songs; a song opens its page.
 */
public class ChartFragment extends Fragment {
    public static final String TAG = ChartFragment.class.getSimpleName();

    private LinearLayout list;

    public static ChartFragment newInstance() {
        return new ChartFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        list = view.findViewById(R.id.list_layout);
        String url = RadioTelveniaApplication.getConfig().getChartSection().url;
        RadioTelveniaApplication.requestJson(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray songs = response.getJSONArray("songs");
                    for (int i = 0; i < songs.length(); i++) {
                        addRow(Song.fromJson(songs.getJSONObject(i), false));
                    }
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
        return view;
    }

    private void addRow(final Song song) {
        TextView row = (TextView) LayoutInflater.from(list.getContext()).inflate(R.layout.list_row, list, false);
        row.setText(song.artist + " - " + song.title);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainHost) getActivity()).openItem(song, false);
            }
        });
        list.addView(row);
    }
}
