package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvenia.radiosantateresa.R;
import com.telvenia.radioxdevel.MainHost;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A page of a tab's stack that lists names; choosing one calls onChoose with its position.
 */
abstract class MenuPageFragment extends Fragment {
    private static final String TAG = MenuPageFragment.class.getSimpleName();

    private ListView listView;

    abstract void onChoose(int position);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is built in code rather than inflated. showNames needs this to have run, since
        // listView is null before it.
        listView = new ListView(getContext());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the names last handed to showNames.
                onChoose(position);
            }
        });
        return listView;
    }

    /**
     * Uses the list's own context, since an answer may arrive after the page was left.
     */
    void showNames(List<String> names) {
        listView.setAdapter(new ArrayAdapter<>(listView.getContext(), android.R.layout.simple_list_item_1, names));
    }

    /**
     * Asks the address for its list and hands the answer to onLoaded; a failure leaves the list
     * empty.
     */
    void load(String url) {
        RadioTelveniaApplication.requestJson(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A JSONException from a page's parsing is logged, and the list keeps what it
                    // showed before.
                    onLoaded(response);
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
            }
        });
    }

    /**
     * Does nothing by default. Pages that call load override it.
     */
    void onLoaded(JSONObject response) throws JSONException {
    }

    /**
     * Puts a page on top of the menu tab's stack, which this page belongs to.
     */
    void push(Fragment page) {
        // The class name serves as both the fragment's tag and its back-stack entry name.
        String tag = page.getClass().getSimpleName();
        // getFragmentManager is the manager this page was added to, the tab's child manager, not
        // the activity's.
        getFragmentManager().beginTransaction()
                .replace(R.id.menu_wrapper_anchor, page, tag).addToBackStack(tag).commit();
    }

    MainHost host() {
        // The activity must implement MainHost or the cast throws. getActivity is null once the
        // page is detached.
        return (MainHost) getActivity();
    }
}
