/*
 * Fills a card from the config's frequency station each time the view is created; the fragment
 * keeps no state and does not update the card afterwards.
 */
package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvenia.radiosantateresa.R;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.Station;

/**
 * Shows the frequency station: its logo, name and subtitle.
 */
public class FrequencyFragment extends Fragment {
    public static final String TAG = FrequencyFragment.class.getSimpleName();

    public static FrequencyFragment newInstance() {
        return new FrequencyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_frequency, container, false);
        // There is no null check, so the config must define a frequency station whenever this page
        // is shown.
        Station station = RadioTelveniaApplication.getConfig().getFrequencyStation();
        ((ImageView) view.findViewById(R.id.frequency_logo)).setImageBitmap(station.getLogo());
        ((TextView) view.findViewById(R.id.frequency_name)).setText(station.name);
        ((TextView) view.findViewById(R.id.frequency_subtitle)).setText(station.getSubtitle());
        return view;
    }
}
