package com.telvenia.radioxdevel.fragments;

import androidx.fragment.app.Fragment;

import com.telvenia.radiosantateresa.R;

/**
 * The chart tab's page: its stack has a ChartFragment at its root.
 */
public class ChartListFragment extends TabStackFragment {

    public ChartListFragment() {
        super(R.layout.fragment_chart_list, R.id.chart_wrapper_anchor);
    }

    public static ChartListFragment newInstance() {
        return new ChartListFragment();
    }

    @Override
    Fragment newRoot() {
        return ChartFragment.newInstance();
    }
}
