/*
 * Shows the stored favourites in a ListView whose ArrayAdapter is refilled from Song.getFavorites
 * on creation and after each removal. Every row binding reads the editMode flag, so changing it
 * and notifying the adapter shows or hides the remove buttons on all rows. MainActivity switches
 * the mode on after a long press, and a row tap switches it off.
 */
package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvenia.radiosantateresa.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.MainHost;
import com.telvenia.radioxdevel.model.Song;


/**
 * Lists the favourite songs. A long press enters the edit mode (through MainActivity), where each
 * row can be removed; a tap on a row leaves it.
 */
public class FavoriteFragment extends Fragment {
    public static final String TAG = FavoriteFragment.class.getSimpleName();

    /**
     * Created in onCreateView; setEditMode and refresh need the view to have been created first.
     */
    private ArrayAdapter<Song> adapter;
    private boolean editMode;

    public void setEditMode(Boolean editMode) {
        this.editMode = editMode;
        // Rebinds every visible row so the remove buttons follow the new mode.
        adapter.notifyDataSetChanged();
    }

    public void refresh() {
        adapter.clear();
        // ArrayAdapter notifies the list on each change by default, so clear and addAll redraw it
        // without an explicit call.
        adapter.addAll(Song.getFavorites(getContext()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.fragment_favorite, container, false);
        adapter = new ArrayAdapter<Song>(getContext(), R.layout.favorite_row) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.favorite_row, parent, false);
                final Song song = getItem(position);
                ((TextView) row.findViewById(R.id.favorite_row_text)).setText(song.artist + " - " + song.title);
                View remove = row.findViewById(R.id.favorite_row_remove);
                remove.setVisibility(editMode ? View.VISIBLE : View.GONE);
                // Set on every bind because rows are recycled; a listener kept from an earlier
                // bind would remove the song that row showed before.
                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        song.removeFromFavorites(getContext());
                        // The list is reloaded from storage rather than edited in place; the host
                        // then refreshes the player so the play tab's heart follows the removal.
                        refresh();
                        ((MainHost) getActivity()).refreshPlayerState();
                    }
                });
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ((MainActivity) getActivity()).onFavoriteRecordLongClick(view);
                // Returning true consumes the press, so the tap listener does not also fire and
                // leave edit mode straight away.
                return true;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setEditMode(false);
            }
        });
        refresh();
        return list;
    }
}
