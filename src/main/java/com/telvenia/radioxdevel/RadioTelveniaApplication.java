/*
 * Keeps process-wide state in statics set up in onCreate: the parsed config, the application
 * context and a single Volley queue. Both request helpers feed that one queue, so every request
 * made through them shares it.
 */
package com.telvenia.radioxdevel;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.Podcast;

import org.json.JSONObject;

/**
 * Loads the app's config from its assets at start, and sends the app's GET requests through one
 * Volley queue.
 */
public class RadioTelveniaApplication extends Application {

    /**
     * Set by ItemFragment to the song's podcast just before the play tab reloads the player.
     */
    public static Podcast currentPodcast;
    public static Object remoteSession;
    private static AppConfig config;
    private static RequestQueue requestQueue;
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Parsed from the assets in Application.onCreate, which runs before any activity, so
        // screens can read it through getConfig; before this line it is null.
        config = AppConfig.load(getAssets());
        requestQueue = Volley.newRequestQueue(context);
    }

    public static AppConfig getConfig() {
        return config;
    }

    public static Context getContext() {
        return context;
    }

    public static void requestJson(String url, Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) {
        // A null body makes JsonObjectRequest a GET; Volley delivers both listeners on the main
        // thread.
        requestQueue.add(new JsonObjectRequest(url, null, listener, errorListener));
    }

    public static void requestString(String url, Response.Listener<String> listener,
                                     Response.ErrorListener errorListener) {
        requestQueue.add(new StringRequest(url, listener, errorListener));
    }
}
