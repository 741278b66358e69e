/*
 * Shows a podcast list already in hand: newInstance sets the inherited list field, and because it
 * is not null, PodcastsFragment's onCreateView shows it at once instead of loading a section
 * address.
 */
package com.telvenia.radioxdevel.fragments;

import com.telvenia.radioxdevel.model.Podcast;

import java.util.ArrayList;

/**
 * Lists the podcasts it is given, as PodcastsFragment does.
 */
public class PodcastListFragment extends PodcastsFragment {
    public static final String TAG = PodcastListFragment.class.getSimpleName();

    public static PodcastListFragment newInstance(ArrayList<Podcast> podcasts) {
        PodcastListFragment fragment = new PodcastListFragment();
        fragment.list = podcasts;
        return fragment;
    }
}
