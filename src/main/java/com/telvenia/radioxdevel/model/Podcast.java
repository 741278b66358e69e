package com.telvenia.radioxdevel.model;

/**
 * A podcast episode; song is set when it was opened from a chart song.
 */
public class Podcast {
    public String title;
    public String url;
    public String coverUrl = "";
    public Song song;
}
