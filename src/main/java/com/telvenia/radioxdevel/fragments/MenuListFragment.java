package com.telvenia.radioxdevel.fragments;

import androidx.fragment.app.Fragment;

import com.telvenia.radiosantateresa.R;

/**
 * The menu tab's page: its stack has a MenuFragment at its root.
 */
public class MenuListFragment extends TabStackFragment {

    public MenuListFragment() {
        super(R.layout.fragment_menu_list, R.id.menu_wrapper_anchor);
    }

    public static MenuListFragment newInstance() {
        return new MenuListFragment();
    }

    /**
     * Called only while the anchor frame is empty, so the menu stack gets one root.
     */
    @Override
    Fragment newRoot() {
        return MenuFragment.newInstance();
    }
}
