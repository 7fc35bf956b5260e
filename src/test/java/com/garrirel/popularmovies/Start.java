/*
 * Runs the whole app against the local TMDb server as a manual run that asserts nothing: it starts
 * the server, takes MainActivity through setup, lets services and the looper work, then prints the
 * grid titles and screen texts and saves a PNG of the decor view. Native graphics mode makes
 * drawing the decor view produce real pixels.
 */
package com.garrirel.popularmovies;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the TMDb stand-in and the app as a device would, under Robolectric: mvn test -Dtest=Start.
 * Prints the titles in the grid and the texts on the screen, and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Host.startStub();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // done never returns true, so this always waits the full 3000 ms.
        Host.settle(3000, () -> false);

        for (Movie movie : ((PopularMovies) activity.getApplication()).posterAdapter.movies) {
            System.out.println(movie.getTitle());
        }
        View decor = activity.getWindow().getDecorView();
        System.out.println("Screen texts: " + Host.texts(decor));
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target folder must already exist, or opening the file throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
