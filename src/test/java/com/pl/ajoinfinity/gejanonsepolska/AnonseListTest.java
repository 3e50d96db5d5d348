/*
 * Robolectric tests that write ads straight into the in-memory database, start MainActivity and
 * check what AnonseFragment's list shows. A signed-out user sees only published ads, newest first.
 * A signed-in user also sees their own unpublished ads, and an admin sees all. The tests also
 * cover the 1000-row limit, the filter, live updates, listeners left after the view is recreated,
 * and thumbnails. setUp resets the tree, the signed-in user and MainActivity's static admin flag
 * and saved scroll state, since static values would otherwise carry over between tests.
 */
package com.pl.ajoinfinity.gejanonsepolska;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The list screen: start, browse, filter, live list and thumbnails, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AnonseListTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        FirebaseDatabase.getInstance().getReference().setValue(null);
        FirebaseAuth.getInstance().setCurrentUser(null);
        MainActivity.admin = false;
        MainActivity.anonseListViewPositionState = null;
    }

    private Anons send(String uid, String text, String kategoria, String region, boolean publish) throws InterruptedException {
        // The list order follows the timestamp in the aid, so two ads with the same timestamp
        // could show in either order.
        Thread.sleep(2); // each ad gets its own timestamp
        Anons anons = AnonsTest.ad(uid, text, kategoria, region, "Warszawa", false);
        anons.sendAnons(context);
        if (publish) anons.publish_anons(context);
        return anons;
    }

    private static MainActivity start() {
        // setup takes the activity through create, start and resume, and the idle delivers the
        // queued database callbacks so the list is filled.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.anonseListView);
    }

    private static List<String> texts(MainActivity activity) {
        // Running the looper first delivers callbacks from writes made after start, which the
        // live-list tests depend on.
        shadowOf(Looper.getMainLooper()).idle();
        ListView listView = list(activity);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            texts.add(((Anons) listView.getAdapter().getItem(i)).getText());
        }
        return texts;
    }

    private static AnonseFragment fragment(MainActivity activity) {
        // MainActivity.onCreate adds the fragment to this container.
        return (AnonseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.anonseFragmentContainer);
    }

    @Test
    public void startShowsTheListAndHidesTheLoadingBar() {
        MainActivity activity = start();

        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertSame(RuntimeEnvironment.getApplication(), App.getContext());
        assertNotNull(fragment(activity));
        assertTrue(list(activity).getAdapter() instanceof AnonseAdapter);
        // The bar is hidden through hideLoadingAnonseProgressBar once the list has loaded.
        assertEquals(View.GONE, activity.findViewById(R.id.loadingAnonseProgressBar).getVisibility());
    }

    @Test
    public void browseShowsPublishedNewestFirstAndOwnOrAllForAdmin() throws InterruptedException {
        send("u1", "old", "kobieta", "mazowieckie", true);
        send("u2", "hidden", "kobieta", "mazowieckie", false);
        // Sent in the order old, hidden, new, so a newest-first list puts hidden between them.
        send("u1", "new", "kobieta", "mazowieckie", true);

        MainActivity activity = start();
        assertEquals(List.of("new", "old"), texts(activity));
        TextView row = list(activity).getChildAt(0).findViewById(R.id.textTextView);
        assertEquals("new", row.getText().toString());

        // Signed in as u2, its own unpublished ad also shows. A new activity is started for each
        // view of the list.
        FirebaseAuth.getInstance().setCurrentUser(new FirebaseUser("u2"));
        assertEquals(List.of("new", "hidden", "old"), texts(start()));

        FirebaseAuth.getInstance().setCurrentUser(null);
        // An admin sees unpublished ads of every user.
        MainActivity.admin = true;
        assertEquals(List.of("new", "hidden", "old"), texts(start()));
    }

    @Test
    public void browseStopsAtOneThousandRowsWithAnInfoRow() throws InterruptedException {
        for (int i = 0; i < 1002; i++) {
            // Blank text is published at once, so all 1002 ads qualify. The list keeps 1000 and
            // adds one info row, 1001 rows in all, with the message in imie.
            AnonsTest.ad("u1", "", "kobieta", "mazowieckie", "Warszawa", false).sendAnons(context);
        }

        ListView listView = list(start());

        assertEquals(1001, listView.getAdapter().getCount());
        assertEquals("Set Filter to see older entries", ((Anons) listView.getAdapter().getItem(1000)).imie);
    }

    @Test
    public void filterShowsOnlyTheAdsOfItsPath() throws InterruptedException {
        send("u1", "mazowieckie kobieta", "kobieta", "mazowieckie", true);
        send("u1", "mazowieckie mezczyzna", "mezczyzna", "mazowieckie", true);
        send("u1", "slaskie kobieta", "kobieta", "slaskie", true);
        MainActivity activity = start();

        Filter filter = new Filter(activity, activity);
        filter.region = "mazowieckie";
        // miasto stays blank, so it matches any city. Only the ad with both mazowieckie and
        // kobieta passes.
        filter.kategoria = "kobieta";
        fragment(activity).updateFilter(filter);

        assertEquals(List.of("mazowieckie kobieta"), texts(activity));
    }

    @Test
    public void liveListAddsPublishedAndRebuildsAfterDelete() throws InterruptedException {
        Anons shown = send("u1", "shown", "kobieta", "mazowieckie", true);
        Anons waiting = send("u2", "waiting", "kobieta", "mazowieckie", false);
        MainActivity activity = start();
        assertEquals(List.of("shown"), texts(activity));

        // Published after start, it appears through the live listener. Being newer, it goes first.
        waiting.publish_anons(context);
        assertEquals(List.of("waiting", "shown"), texts(activity));

        // A delete rebuilds the list and drops the saved scroll state.
        shown.deleteAnons(context);
        assertEquals(List.of("waiting"), texts(activity));
        assertNull(MainActivity.anonseListViewPositionState);
    }

    @Test
    public void liveListReplacesAnEditedRow() throws InterruptedException {
        // Admin, so the unpublished ad is listed at all.
        MainActivity.admin = true;
        Anons anons = send("u2", "first", "kobieta", "mazowieckie", false);
        MainActivity activity = start();
        assertEquals(List.of("first"), texts(activity));

        anons.text = "edited";
        // Sending again keeps the aid, so the row must be replaced, not added.
        anons.sendAnons(context);

        assertEquals(List.of("edited"), texts(activity));
    }

    @Test
    public void recreatedViewLeavesNoOldListenerBehind() throws InterruptedException {
        MainActivity activity = start();
        AnonseFragment fragment = fragment(activity);
        AnonseAdapter oldAdapter = fragment.anonseAdapter;
        // Detach and attach destroy and recreate the fragment's view, which gets a new adapter.
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();

        send("u1", "new", "kobieta", "mazowieckie", true);

        assertEquals(List.of("new"), texts(activity));
        // The old adapter stays empty and the new list shows the ad once, so the old listener did
        // not add it.
        assertEquals(0, oldAdapter.getCount());
    }

    @Test
    public void rowShowsThePublishedThumbnail() throws IOException, InterruptedException {
        File files = context.getFilesDir();
        // The thumbnail is 7x5 and the image 40x30, so the checked size shows which file was
        // loaded.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", new File(files, Anons.UPLOAD_THUMBNAIL_FILE));
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(files, Anons.UPLOAD_IMAGE_FILE));
        Anons anons = AnonsTest.ad("u1", "with picture", "kobieta", "mazowieckie", "Warszawa", true);
        anons.sendAnons(context);
        // The adapter loads the thumbnail from PUBLISHED storage, so the picture must be published
        // there and the ad published to be listed.
        AnonsTest.publishPicture(context, anons);
        anons.publish_anons(context);

        MainActivity activity = start();
        // A second idle delivers the storage download callback, whose notifyDataSetChanged redraws
        // the row with the bitmap.
        shadowOf(Looper.getMainLooper()).idle();

        ImageView thumbnail = list(activity).getChildAt(0).findViewById(R.id.thumbnailImageView);
        Bitmap bitmap = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        assertEquals(7, bitmap.getWidth());
        assertEquals(5, bitmap.getHeight());
    }
}
