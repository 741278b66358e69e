package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.telvenia.radioxdevel.model.Song;

/**
 * Shows one song.
 */
public class ItemFragment extends Fragment {
    public static final String TAG = ItemFragment.class.getSimpleName();

    public static ItemFragment newInstance(Song song, Boolean updateMainList) {
        return new ItemFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getContext());
    }
}
