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
 * Lists a section's podcasts.
 */
public class PodcastsFragment extends Fragment {
    public static final String TAG = PodcastsFragment.class.getSimpleName();

    public static ArrayList<Podcast> podcasts;
    public static Integer podcastIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getContext());
    }
}
