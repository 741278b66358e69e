package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.telvenia.radioxdevel.model.PlanningEntry;

/**
 * Shows a show of the video planning.
 */
public class VideoPlanningFragment extends Fragment {
    public static final String TAG = VideoPlanningFragment.class.getSimpleName();

    public static VideoPlanningFragment newInstance(PlanningEntry entry, String dayKey) {
        return new VideoPlanningFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getContext());
    }
}
