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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The media tab's root: lists the media section's items; an item opens its address.
 */
public class MediaFragment extends Fragment {
    public static final String TAG = MediaFragment.class.getSimpleName();

    private LinearLayout list;

    public static MediaFragment newInstance() {
        return new MediaFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        list = view.findViewById(R.id.list_layout);
        String url = RadioTelveniaApplication.getConfig().getMediaSection().url;
        RadioTelveniaApplication.requestJson(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray items = response.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        addRow(items.getJSONObject(i).getString("title"), items.getJSONObject(i).optString("url"));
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

    private void addRow(String title, final String url) {
        TextView row = (TextView) LayoutInflater.from(list.getContext()).inflate(R.layout.list_row, list, false);
        row.setText(title);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainHost) getActivity()).openUrl(url);
            }
        });
        list.addView(row);
    }
}
