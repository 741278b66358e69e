/*
 * Holds stateless static helpers for connectivity, cover images, sizes, colours, progress-bar
 * tinting and JSON parsing. They share only a log tag, each call stands alone, and none of them
 * needs a particular call order.
 */
package com.telvenia.radioxdevel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ProgressBar;

import com.squareup.picasso.Transformation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small helpers shared by the activity and the fragments.
 */
public class AppUtils {
    private static final String TAG = AppUtils.class.getSimpleName();

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the absence of an active network both count as
        // offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Crops a cover to the centred square that the round logo card shows.
     */
    public static Transformation getCoverTransformation() {
        return new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                // Example: a 400×300 source gives size 300 and is cropped from x = 50, y = 0. A
                // source that is already square is returned as it is.
                int size = Math.min(source.getWidth(), source.getHeight());
                if (size == source.getWidth() && size == source.getHeight()) {
                    return source;
                }
                Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
                        (source.getHeight() - size) / 2, size, size);
                // Picasso expects a transformation that returns a new bitmap to recycle the
                // source. The unchanged-square branch above must not recycle it.
                source.recycle();
                return square;
            }

            @Override
            public String key() {
                // Picasso puts this key into its cache key, so every cover crop shares the same
                // constant string.
                return "cover";
            }
        };
    }

    public static int dpToPx(Context context, int dp) {
        // The result is rounded to the nearest pixel. For example, 16 dp at a density of 2.75 is
        // exactly 44 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Scales a colour's brightness by the factor; for example 0.8 gives a darker shade.
     */
    public static int scaleColor(int color, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // The value channel is capped at 1, so a factor above 1 brightens only up to full value.
        // For example, a value of 0.6 with a factor of 0.8 becomes 0.48. Alpha is carried over
        // unchanged.
        hsv[2] = Math.min(1f, hsv[2] * factor);
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * Colours a horizontal progress bar's progress and background layers.
     */
    public static void tintProgressBar(ProgressBar progressBar, int color, int backgroundColor) {
        Drawable drawable = progressBar.getProgressDrawable();
        // In a layered drawable, each layer is tinted only if it exists. A plain drawable gets the
        // progress colour as a whole.
        if (drawable instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) drawable;
            Drawable background = layers.findDrawableByLayerId(android.R.id.background);
            if (background != null) {
                // SRC_IN keeps the layer's shape and alpha but replaces its colour.
                background.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
            }
            Drawable progress = layers.findDrawableByLayerId(android.R.id.progress);
            if (progress != null) {
                progress.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        } else if (drawable != null) {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public static JSONObject toJsonObject(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            return new JSONObject();
        }
    }
}
