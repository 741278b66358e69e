/*
 * Shows one planned video show. newInstance copies the entry's title, start and end and the day
 * key into the arguments, and onCreateView turns the day key into the locale's weekday name and
 * fills the title, day and time-range views.
 */
package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvenia.radiosantateresa.R;
import com.telvenia.radioxdevel.model.PlanningEntry;

import java.text.DateFormatSymbols;
import java.util.Arrays;

/**
 * Shows a show of the video planning: its title, its day and its times.
 */
public class VideoPlanningFragment extends Fragment {
    public static final String TAG = VideoPlanningFragment.class.getSimpleName();
    // the day keys of PlayFragment.getDayKey, in the order of Calendar.SUNDAY (1) to SATURDAY (7)
    private static final String[] DAY_KEYS = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};

    public static VideoPlanningFragment newInstance(PlanningEntry entry, String dayKey) {
        Bundle args = new Bundle();
        args.putString("title", entry.title);
        args.putString("start", entry.start);
        args.putString("end", entry.end);
        args.putString("day", dayKey);
        VideoPlanningFragment fragment = new VideoPlanningFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_planning, container, false);
        Bundle args = getArguments();
        // The key's position plus one gives the Calendar weekday number, which indexes
        // DateFormatSymbols' weekday names: for "mon", index 1 becomes 2, Calendar.MONDAY, so the
        // locale's name for Monday is shown. An unknown key gives -1 + 1 = 0, the array's unused
        // first slot.
        int day = Arrays.asList(DAY_KEYS).indexOf(args.getString("day")) + 1;
        ((TextView) view.findViewById(R.id.video_planning_title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.video_planning_day)).setText(DateFormatSymbols.getInstance().getWeekdays()[day]);
        ((TextView) view.findViewById(R.id.video_planning_times)).setText(getString(R.string.video_planning_date_range, args.getString("start"), args.getString("end")));
        return view;
    }
}
