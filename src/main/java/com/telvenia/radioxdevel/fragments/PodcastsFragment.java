package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.Podcast;
import com.telvenia.radioxdevel.model.Section;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Lists a section's podcasts, which the section's address answers with. Choosing one plays it in
 * the play tab; podcasts and podcastIndex are the list it was chosen from and its place there,
 * which the player's previous and next buttons go through.
 */
public class PodcastsFragment extends MenuPageFragment {
    public static final String TAG = PodcastsFragment.class.getSimpleName();

    /**
     * Static, so the list and index outlive this page and are shared by every podcast list; the
     * last choice wins.
     */
    public static ArrayList<Podcast> podcasts;
    public static Integer podcastIndex;

    ArrayList<Podcast> list;

    public static PodcastsFragment newInstance(Section section) {
        PodcastsFragment fragment = new PodcastsFragment();
        Bundle args = new Bundle();
        args.putString("url", section.url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // A list that was given or already loaded is reused when the view is remade, so the
        // address is fetched once per page.
        if (list != null) {
            show(list);
        } else {
            load(getArguments().getString("url"));
        }
        return view;
    }

    @Override
    void onLoaded(JSONObject response) throws JSONException {
        show(Podcast.parseList(response));
    }

    /**
     * list is set before the names are shown, so a chosen position indexes it.
     */
    private void show(ArrayList<Podcast> loaded) {
        list = loaded;
        ArrayList<String> titles = new ArrayList<>();
        for (Podcast podcast : loaded) {
            titles.add(podcast.title);
        }
        showNames(titles);
    }

    /**
     * Stops what plays and lets the player start the podcast when its page is made again.
     */
    @Override
    void onChoose(int position) {
        PlayFragment player = (PlayFragment) host().findFragment(MainActivity.playTabIndex);
        player.resumePlayback = true;
        player.stop();
        // The same list object is shared, not copied. The three fields are set before selectTab
        // and reloadPlayer, which bring up the player that uses them.
        podcasts = list;
        podcastIndex = position;
        RadioTelveniaApplication.currentPodcast = list.get(position);
        host().selectTab(MainActivity.playTabIndex);
        host().reloadPlayer();
    }
}
