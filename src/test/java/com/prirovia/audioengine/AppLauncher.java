/*
 * Runs the app once under Robolectric as a launcher. It makes every media source report a
 * two-minute length, builds and shows AppActivity, and lets queued main-thread work run for a
 * second. It then prints the text of each visible screen and tries to save a picture of the
 * window.
 */
package com.prirovia.audioengine;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirovia.audioengine.activities.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): Robolectric hosts the app. It gives MediaPlayer the facts a device's decoder
 * would (every track 2 minutes long), starts AppActivity, and prints what the screen shows; with
 * native graphics it also saves target/start.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // MediaInfo takes the length in milliseconds, 120000 for two minutes, and a preparation
        // delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Lets posted tasks, such as the fragments' layout listeners, run before anything is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                System.out.println("Showing: " + fragment.getClass().getSimpleName());
                printTexts(fragment.getView());
            }
        }

        View screen = activity.getWindow().getDecorView();
        try (FileOutputStream png = new FileOutputStream("target/start.png")) {
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            System.out.println("Saved target/start.png");
        } catch (Throwable noNativeGraphics) {
            System.out.println("No PNG: " + noNativeGraphics);
        }
    }

    static void printTexts(View view) {
        // A hidden view ends the walk for its whole subtree; otherwise each non-empty TextView is
        // printed, depth first.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
