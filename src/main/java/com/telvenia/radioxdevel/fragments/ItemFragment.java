/*
 * Builds one song's page from the Song and flag given to newInstance: texts, a cover loaded in the
 * background, and a heart button that toggles the song in the favourites and redraws itself. When
 * the song carries a podcast, a button makes it the app's current podcast, moves to the play tab
 * and reloads the player.
 */
package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.telvenia.radiosantateresa.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.MainHost;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.Song;

/**
 * Shows one song: its cover, artist, title and favourite state, and plays the podcast it
 * carries. With updateMainList the favourites list is refreshed when the heart is toggled.
 */
public class ItemFragment extends Fragment {
    public static final String TAG = ItemFragment.class.getSimpleName();

    private Song song;
    private Boolean updateMainList;
    private AppCompatImageButton favoriteButton;

    public static ItemFragment newInstance(Song song, Boolean updateMainList) {
        ItemFragment fragment = new ItemFragment();
        fragment.song = song;
        fragment.updateMainList = updateMainList;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item, container, false);
        ((TextView) view.findViewById(R.id.item_artist)).setText(song.artist);
        ((TextView) view.findViewById(R.id.item_title)).setText(song.title);
        if (!song.coverUrl.equals("")) {
            // Picasso loads the cover in the background and sets it into the cover view when
            // ready.
            Picasso.with(getContext()).load(song.coverUrl).into((ImageView) view.findViewById(R.id.item_cover));
        }
        favoriteButton = view.findViewById(R.id.item_favorite_button);
        showFavorite();
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles: removeFromFavorites is tried first, and only when it reports false is
                // the song added, so a favourite is removed and any other song is added.
                if (!song.removeFromFavorites(getContext())) {
                    song.addToFavorites(getContext());
                }
                // Redraws from isFavorite rather than from the branch taken.
                showFavorite();
                if (updateMainList) {
                    ((MainHost) getActivity()).refreshFavorites();
                }
            }
        });
        if (song.podcast != null) {
            View podcastButton = view.findViewById(R.id.item_podcast_button);
            podcastButton.setVisibility(View.VISIBLE);
            podcastButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The podcast gets a link back to its song and becomes the app's current
                    // podcast before the host switches to the play tab and reloads the player.
                    song.podcast.song = song;
                    RadioTelveniaApplication.currentPodcast = song.podcast;
                    MainHost host = (MainHost) getActivity();
                    host.selectTab(MainActivity.playTabIndex);
                    host.reloadPlayer();
                }
            });
        }
        return view;
    }

    private void showFavorite() {
        // The filled or outline heart follows isFavorite at the time of the call.
        favoriteButton.setImageResource(song.isFavorite() ? R.drawable.ic_ms_heart_filled : R.drawable.ic_ms_heart);
    }
}
