package com.telvenia.radioxdevel.model;

import org.json.JSONObject;

/**
 * One section of the menu, chart or media tabs: a name and the address that serves it.
 */
public class Section {
    public String name;
    public String url;

    static Section fromJson(JSONObject json) {
        // Absent sections are null, which callers take as not configured. name and url default to
        // empty.
        if (json == null) return null;
        Section section = new Section();
        section.name = json.optString("name");
        section.url = json.optString("url");
        return section;
    }
}
