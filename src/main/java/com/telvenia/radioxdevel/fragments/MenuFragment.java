/*
 * Fills the menu tab's list from the config's sections and routes a choice by section.
 * onCreateView collects the timer, calendar, globe, audio and video sections in that order,
 * skipping any the config lacks, and keeps them in sections so a list position indexes both the
 * names shown and the section chosen. onChoose pushes a podcast list for the audio or video
 * section, or has the host open the section's address.
 */
package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.Section;

import java.util.ArrayList;

/**
 * The menu tab's root: lists the configured sections. The podcast sections open their list in
 * the tab, the others open their address.
 */
public class MenuFragment extends MenuPageFragment {
    public static final String TAG = MenuFragment.class.getSimpleName();

    private final ArrayList<Section> sections = new ArrayList<>();

    public static MenuFragment newInstance() {
        return new MenuFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        AppConfig config = RadioTelveniaApplication.getConfig();
        Section[] all = {config.getTimerSection(), config.getCalendarSection(), config.getGlobeSection(),
                config.getAudioSection(), config.getVideoSection()};
        // onCreateView runs again whenever the view is rebuilt, such as on coming back from a
        // pushed page, so the old entries are dropped to keep sections in step with the names.
        sections.clear();
        ArrayList<String> names = new ArrayList<>();
        for (Section section : all) {
            if (section != null) {
                sections.add(section);
                names.add(section.name);
            }
        }
        showNames(names);
        return view;
    }

    @Override
    void onChoose(int position) {
        Section section = sections.get(position);
        AppConfig config = RadioTelveniaApplication.getConfig();
        // Compared by reference: sections holds the very objects the config returns, so this
        // matches only the config's audio and video sections.
        if (section == config.getAudioSection() || section == config.getVideoSection()) {
            push(PodcastsFragment.newInstance(section));
        } else {
            host().openUrl(section.url);
        }
    }
}
