/*
 * Starts the app once under Robolectric on a 360 by 720 dp xhdpi screen and prints what the
 * toolbar, the player and the tab bar show. It then renders the whole window to a PNG, with native
 * graphics so the picture has real pixels, and selects each tab in turn to print the title it
 * sets.
 */
package com.telvenia.radioxdevel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radiosantateresa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start: runs the app with the shipped config against the radio server stand-in,
 * lets the default station play, prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws IOException {
        AppRun run = new AppRun();
        // The wait comes from the system property start.seconds, read as whole seconds and scaled
        // to milliseconds: unset it is 8, so 8000 ms, and -Dstart.seconds=20 gives 20000.
        AppRun.idle(Long.getLong("start.seconds", 8) * 1000);
        MainActivity activity = run.activity;
        TabLayout tabs = activity.findViewById(R.id.tbl);
        System.out.println("toolbar title: " + text(activity, R.id.main_textview_title));
        System.out.println("player: " + text(activity, R.id.play_artist_text_view) + " / " + text(activity, R.id.play_title_text_view));
        System.out.println("selected tab: " + tabs.getSelectedTabPosition() + " of " + tabs.getTabCount());

        View screen = activity.getWindow().getDecorView();
        // At xhdpi one dp is two pixels, so the configured 360 by 720 dp screen is 720 by 1440
        // pixels; measuring and laying out at exactly that size before drawing gives every view
        // its final bounds.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1440, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1440);
        Bitmap bitmap = Bitmap.createBitmap(720, 1440, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a target folder must exist there or
        // opening the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/screen.png");

        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).select();
            AppRun.idle(100);
            System.out.println("tab " + i + " title: " + text(activity, R.id.main_textview_title));
        }
        run.close();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
