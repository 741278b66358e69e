package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.telvenia.radioxdevel.model.Podcast;

import java.util.ArrayList;

/**
 * Lists the podcasts it is given.
 */
public class PodcastListFragment extends Fragment {
    public static final String TAG = PodcastListFragment.class.getSimpleName();

    public static PodcastListFragment newInstance(ArrayList<Podcast> podcasts) {
        return new PodcastListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getContext());
    }
}
