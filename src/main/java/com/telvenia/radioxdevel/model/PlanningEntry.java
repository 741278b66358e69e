package com.telvenia.radioxdevel.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A show of a video station's planning, with its start and end as "HH:mm".
 */
public class PlanningEntry {
    public String title;
    public String start;
    public String end;

    /**
     * Reads the planning: one list of shows for each day key ("mon" ... "sun").
     */
    public static Map<String, ArrayList<PlanningEntry>> parseMap(JSONObject json) throws JSONException {
        // A HashMap, so the order of the days is not kept.
        Map<String, ArrayList<PlanningEntry>> planning = new HashMap<>();
        // Every top-level key is taken as a day, and a value that is not an array throws.
        Iterator<String> days = json.keys();
        while (days.hasNext()) {
            String day = days.next();
            JSONArray list = json.getJSONArray(day);
            ArrayList<PlanningEntry> entries = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                PlanningEntry entry = new PlanningEntry();
                // All three fields are required, and one incomplete show fails the whole planning.
                // Times are not checked against "HH:mm".
                entry.title = list.getJSONObject(i).getString("title");
                entry.start = list.getJSONObject(i).getString("start");
                entry.end = list.getJSONObject(i).getString("end");
                entries.add(entry);
            }
            planning.put(day, entries);
        }
        return planning;
    }
}
