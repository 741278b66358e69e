/*
 * Displays a news item's title in a text view and loads its address into a web view; newInstance
 * stores both strings in the fragment's arguments, and onCreateView reads them back from there.
 */
package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvenia.radiosantateresa.R;
import com.telvenia.radioxdevel.model.NewsItem;

/**
 * Shows one news item: its title and its page.
 */
public class NewsFragment extends Fragment {
    public static final String TAG = NewsFragment.class.getSimpleName();

    /**
     * The framework keeps the arguments and hands them back when it recreates the fragment, so
     * only the two strings, not the item, need to survive.
     */
    public static NewsFragment newInstance(NewsItem item) {
        NewsFragment fragment = new NewsFragment();
        Bundle args = new Bundle();
        args.putString("title", item.title);
        args.putString("url", item.url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, container, false);
        ((TextView) view.findViewById(R.id.news_title_text_view)).setText(getArguments().getString("title"));
        ((WebView) view.findViewById(R.id.news_web_view)).loadUrl(getArguments().getString("url"));
        return view;
    }
}
