package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;


/**
 * Shows the frequency station.
 */
public class FrequencyFragment extends Fragment {
    public static final String TAG = FrequencyFragment.class.getSimpleName();

    public static FrequencyFragment newInstance() {
        return new FrequencyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getContext());
    }
}
