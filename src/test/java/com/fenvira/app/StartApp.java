/*
 * Starts MainActivity from its launcher intent, draws the window into a bitmap and writes it out
 * as a PNG, printing the URL being loaded and the file path. NATIVE graphics mode makes the
 * drawing produce real pixels. Since onPageFinished never runs, the first screen shows the logo
 * over the page.
 */
package com.fenvira.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The README's start: MainActivity as the launcher starts it, under Robolectric. Not part of the test run. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Page.start().get();
        System.out.println("Loading " + shadowOf(activity.web).getLastLoadedUrl());
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which setup has already measured.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // directory does not exist there.
        try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("First screen: target/first-screen.png");
    }
}
