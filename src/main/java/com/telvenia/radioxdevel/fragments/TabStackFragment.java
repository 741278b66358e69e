package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * A tab's page whose child fragment manager keeps the tab's stack in its anchor frame, with the
 * root fragment as the first entry (MainActivity's back handling and tab reselection rely on it).
 */
abstract class TabStackFragment extends Fragment {
    private final int layout;
    private final int anchor;

    TabStackFragment(int layout, int anchor) {
        this.layout = layout;
        this.anchor = anchor;
    }

    abstract Fragment newRoot();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layout, container, false);
        // The child manager keeps its fragments across view recreation. This check adds the root
        // only once instead of again on every recreation.
        if (getChildFragmentManager().findFragmentById(anchor) == null) {
            Fragment root = newRoot();
            String tag = root.getClass().getSimpleName();
            // The root is also added to the back stack, so popping that entry would empty the
            // anchor.
            getChildFragmentManager().beginTransaction().replace(anchor, root, tag).addToBackStack(tag).commit();
        }
        return view;
    }
}
