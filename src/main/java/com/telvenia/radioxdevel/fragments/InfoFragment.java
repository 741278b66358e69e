/*
 * Shows three texts from the config: the name and description through AppConfig's getters, and the
 * site address straight from its info block. They are set once, when the view is created.
 */
package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvenia.radiosantateresa.R;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.AppConfig;

/**
 * Shows the radio's name, description and site.
 */
public class InfoFragment extends Fragment {
    public static final String TAG = InfoFragment.class.getSimpleName();

    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        // Nothing is kept in fields, so each new view reads the config afresh.
        AppConfig config = RadioTelveniaApplication.getConfig();
        ((TextView) view.findViewById(R.id.info_name)).setText(config.getRadioName());
        ((TextView) view.findViewById(R.id.info_description)).setText(config.getRadioDescription());
        ((TextView) view.findViewById(R.id.info_site)).setText(config.info.siteUrl);
        // The site address is plain text here; no link or click handler is attached to it.
        return view;
    }
}
