package com.telvenia.radioxdevel.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import com.telvenia.radiosantateresa.R;
import com.telvenia.radioxdevel.MainHost;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.AppConfig;


/**
 * The account tab's page: the favourites (page 0) and the settings (page 1), one at a time. The
 * favourites go into the activity's fragment manager, where MainActivity looks them up by tag.
 * Without users the tab is the settings alone.
 */
public class AccountFragment extends Fragment {
    public static final String TAG = AccountFragment.class.getSimpleName();

    private View favoritesFrame;
    private View settingsPage;

    public static AccountFragment newInstance() {
        return new AccountFragment();
    }

    /**
     * 0 shows the favourites; any other value shows the settings.
     */
    public void selectPage(int page) {
        favoritesFrame.setVisibility(page == 0 ? View.VISIBLE : View.GONE);
        settingsPage.setVisibility(page == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        favoritesFrame = view.findViewById(R.id.account_favorites_frame);
        settingsPage = view.findViewById(R.id.account_settings_page);
        // The pager makes the view anew after a detach, so the favourites are put in again.
        getFragmentManager().beginTransaction()
                .replace(R.id.account_favorites_frame, new FavoriteFragment(), FavoriteFragment.TAG)
                .commitAllowingStateLoss();
        view.findViewById(R.id.account_favorites_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPage(0);
            }
        });
        view.findViewById(R.id.account_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPage(1);
            }
        });
        bindSwitch(view, R.id.account_autoplay_switch, R.string.sp_key_settings_autoplay);
        bindSwitch(view, R.id.account_meter_switch, R.string.sp_key_settings_meter);
        AppConfig config = RadioTelveniaApplication.getConfig();
        // If the player or users are disabled, the page buttons are hidden and only the settings
        // can be reached.
        if (!config.isPlayerEnabled() || !config.isUserEnabled()) {
            view.findViewById(R.id.account_page_buttons).setVisibility(View.GONE);
            selectPage(1);
        }
        return view;
    }

    /**
     * Shows and keeps one setting (on by default, as MainActivity reads it); the meter follows its
     * switch at once.
     */
    private void bindSwitch(View view, int switchId, final int keyId) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        CompoundButton button = view.findViewById(switchId);
        button.setChecked(preferences.getBoolean(getString(keyId), true));
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean(getString(keyId), isChecked).apply();
                // Only the meter switch acts at once. Autoplay is only stored and read later.
                if (keyId == R.string.sp_key_settings_meter) {
                    // The hosting activity must implement MainHost.
                    MainHost host = (MainHost) getActivity();
                    if (isChecked) {
                        host.startLevelMeter();
                    } else {
                        host.stopLevelMeter();
                    }
                }
            }
        });
    }
}
