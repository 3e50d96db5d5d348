/*
 * Writes two ads that both end up published and then starts the activity, so the printed list and
 * the picture show both rows.
 */
package com.pl.ajoinfinity.gejanonsepolska;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app (MainActivity under Robolectric) after sending two ads, prints what the list
 * shows and saves a picture of the screen to target/screen.png. Left out of the test run; see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        // Its text is blank, so sendAnons publishes it at once.
        new Anons("u1", "Ala", 30, "", "ala@example.com", "123 456 789", "kobieta", "mazowieckie", "Warszawa", false)
                .sendAnons(RuntimeEnvironment.getApplication());
        Anons anons = new Anons("u2", "Ola", 28, "Szukam przyjaciolki na spacery", "ola@example.com", "",
                "kobieta", "malopolskie", "Krakow", false);
        anons.sendAnons(RuntimeEnvironment.getApplication());
        // This ad has text, so it must be published explicitly to be listed.
        anons.publish_anons(RuntimeEnvironment.getApplication());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the queued database callbacks so the adapter holds both ads before anything is
        // printed.
        shadowOf(Looper.getMainLooper()).idle();

        ListView listView = activity.findViewById(R.id.anonseListView);
        System.out.println("The list shows " + listView.getAdapter().getCount() + " ads:");
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            Anons shown = (Anons) listView.getAdapter().getItem(i);
            System.out.println("  " + shown.imie + ", " + shown.wiek + " | " + shown.getRegion() + " " + shown.getMiasto()
                    + " " + shown.getKategoria() + " | " + shown.getText() + " | " + shown.getEmail() + " " + shown.getTelefon());
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. Drawing real pixels into it relies on
        // the NATIVE graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/screen.png");
    }
}
