/*
 * Stand-in for the Google Mobile Ads SDK's banner view (com.google.android.gms.ads.AdView).
 * There is no ad network here: loadAd reports "no fill" (error 3) to the listener on the main
 * looper, unless a test has called setLoadsForTest(true); then it shows a plain "Ad" placeholder
 * and reports onAdLoaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private static final int ERROR_CODE_NO_FILL = 3;
    private static boolean loadsForTest;
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** For tests: whether loadAd succeeds (default false: no fill). */
    public static void setLoadsForTest(boolean loads) {
        loadsForTest = loads;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * No ad size or unit id is checked here; the SDK's loadAd throws IllegalStateException without
     * them.
     */
    public void loadAd(AdRequest request) {
        final boolean loads = loadsForTest;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (loads) {
                    removeAllViews();
                    TextView placeholder = new TextView(getContext());
                    placeholder.setText("Ad");
                    placeholder.setGravity(Gravity.CENTER);
                    placeholder.setBackgroundColor(Color.LTGRAY);
                    addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }
                if (listener != null) {
                    if (loads) {
                        listener.onAdLoaded();
                    } else {
                        listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                    }
                }
            }
        });
    }
}
