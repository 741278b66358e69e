package com.telvenia.radioxdevel.fragments;

import androidx.fragment.app.Fragment;

import com.telvenia.radiosantateresa.R;

/**
 * The media tab's page: its stack has a MediaFragment at its root.
 */
public class MediaListFragment extends TabStackFragment {

    /**
     * The layout holds the anchor frame in which the media tab's stack is kept.
     */
    public MediaListFragment() {
        super(R.layout.fragment_media_list, R.id.media_wrapper_anchor);
    }

    public static MediaListFragment newInstance() {
        return new MediaListFragment();
    }

    /**
     * Called only while the anchor frame is empty, so the stack gets one root.
     */
    @Override
    Fragment newRoot() {
        return MediaFragment.newInstance();
    }
}
