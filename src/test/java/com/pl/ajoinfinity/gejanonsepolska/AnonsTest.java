/*
 * Robolectric tests of Anons's jobs: send, send with a picture, publish, publish the picture,
 * delete a file, delete the ad and remove it from the admin list. Each test checks the results by
 * reading back the in-memory Firebase database tree and Firebase storage. setUp empties the whole
 * tree first, so no test sees another's data. The helpers read a path by letting the main looper
 * run the queued callback, read stored bytes, build ads with fixed contact data, and list the
 * world_anonse paths an ad must appear under.
 */
package com.pl.ajoinfinity.gejanonsepolska;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The ad's jobs: send, send with a picture, publish, delete, through the Firebase stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AnonsTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Setting null at the root removes the whole tree.
        FirebaseDatabase.getInstance().getReference().setValue(null);
    }

    static <T> T read(String path, Class<T> type) {
        final List<DataSnapshot> result = new ArrayList<>();
        // The single-value callback is posted to the main looper, so it runs only after the idle
        // below. Reading it earlier would find result empty and get(0) would throw.
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                result.add(snapshot);
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // A path with nothing stored gives null, which the tests use to check that something was
        // removed.
        return result.get(0).getValue(type);
    }

    static byte[] stored(String path) {
        // Long.MAX_VALUE puts no size limit on the download. A task that did not succeed gives
        // null, which the tests read as no file at that path.
        Task<byte[]> task = FirebaseStorage.getInstance().getReference(path).getBytes(Long.MAX_VALUE);
        return task.isSuccessful() ? task.getResult() : null;
    }

    static Anons ad(String uid, String text, String kategoria, String region, String miasto, boolean hasImage) {
        return new Anons(uid, "Ala", 30, text, "ala@example.com", "123", kategoria, region, miasto, hasImage);
    }

    /** The eight list paths of an ad, with the wildcards in place of region, miasto, kategoria. */
    static List<String> listPaths(Anons anons) {
        List<String> paths = new ArrayList<>();
        // Every combination of the real value and its wildcard, 2 x 2 x 2 = 8 paths. For example,
        // mazowieckie/Warszawa/kobieta yields everything from
        // world_anonse/mazowieckie/Warszawa/kobieta/aid to
        // world_anonse/dowolny/dowolne/dowolna/aid.
        for (String region : new String[]{anons.region, "dowolny"})
            for (String miasto : new String[]{anons.miasto, "dowolne"})
                for (String kategoria : new String[]{anons.getKategoria(), "dowolna"})
                    paths.add("world_anonse/" + region + "/" + miasto + "/" + kategoria + "/" + anons.aid);
        return paths;
    }

    private void writeUploadFiles(String image, String thumbnail) throws IOException {
        // sendAnons with a picture uploads these two files, as the stored bytes in the picture
        // tests show.
        Files.write(new File(context.getFilesDir(), Anons.UPLOAD_IMAGE_FILE).toPath(), image.getBytes());
        Files.write(new File(context.getFilesDir(), Anons.UPLOAD_THUMBNAIL_FILE).toPath(), thumbnail.getBytes());
    }

    @Test
    public void sendWritesEveryListAndKeepsItsAid() {
        Anons anons = ad("u1", "Hej", "kobieta", "mazowieckie", "Warszawa", false);
        // Without a picture, sendAnons returns null.
        assertNull(anons.sendAnons(context));

        String aid = anons.aid;
        // The aid starts with 100000000000000 minus the timestamp. For example, a timestamp of
        // 1,000 gives 99999999999000, so a later ad gets a smaller prefix.
        assertEquals(String.valueOf(100000000000000L - anons.getTimestamp()), aid.substring(0, 14));
        assertEquals(8, listPaths(anons).size());
        for (String path : listPaths(anons)) {
            Anons stored = read(path, Anons.class);
            assertEquals(path, "Hej", stored.getText());
            // A new ad with text is stored as unpublished in every list.
            assertEquals(path, Anons.UNPUBLISHED, stored.PUBLISH_STATUS);
        }
        assertEquals(aid, read("user/u1/anonse_list/" + aid, Anons.class).aid);
        assertEquals(aid, read("user/u1/last_anons", Anons.class).aid);
        // The moderation copy goes to the all-wildcard admin path only, and it keeps its real
        // kategoria.
        assertEquals("kobieta", read("admin_anonse/dowolny/dowolne/dowolna/" + aid, Anons.class).getKategoria());

        // Sending the same ad again keeps its aid, so it overwrites its entries: each list still
        // holds one ad.
        anons.sendAnons(context);
        assertEquals(aid, anons.aid);
        assertEquals(1, read("user/u1/anonse_list", Map.class).size());
        assertEquals(1, read("world_anonse/dowolny/dowolne/dowolna", Map.class).size());
    }

    @Test
    public void sendRules() {
        // Blank region, miasto and kategoria go to the wildcard path only
        Anons anywhere = ad("u1", "Hej", "", "", "", false);
        anywhere.sendAnons(context);
        assertEquals("Hej", read("world_anonse/dowolny/dowolne/dowolna/" + anywhere.aid, Anons.class).getText());
        // Blank region, miasto and kategoria are written under the wildcard names, so each level
        // holds only that key.
        assertEquals(Set.of("dowolny"), read("world_anonse", Map.class).keySet());
        assertEquals(Set.of("dowolne"), read("world_anonse/dowolny", Map.class).keySet());
        assertEquals(Set.of("dowolna"), read("world_anonse/dowolny/dowolne", Map.class).keySet());

        // A blank text is published at once
        Anons blank = ad("u1", "  ", "kobieta", "mazowieckie", "Warszawa", false);
        blank.sendAnons(context);
        // Text that is only spaces counts as blank.
        assertEquals(Anons.PUBLISHED, read(listPaths(blank).get(0), Anons.class).PUBLISH_STATUS);

        // Without a uid nothing is written
        FirebaseDatabase.getInstance().getReference().setValue(null);
        Anons noUser = ad(null, "Hej", "kobieta", "mazowieckie", "Warszawa", false);
        assertNull(noUser.sendAnons(context));
        assertNull(noUser.aid);
        assertNull(read("", Map.class));
    }

    @Test
    public void sendWithPictureUploadsItUnderMd5Names() throws IOException {
        writeUploadFiles("image bytes", "thumbnail bytes");
        // The files' MD5s
        String[] names = {"bebb32c1d5592c44df47d1826cacc09b.jpg", "13a1308594f53033347cc8805f36e471.jpg"};
        Anons anons = ad("u1", "Hej", "kobieta", "mazowieckie", "Warszawa", true);

        // With a picture, sendAnons returns something that is not null.
        assertNotNull(anons.sendAnons(context));

        // Uploads go under NOT_PUBLISHED/images/uid/, named by each file's MD5 plus .jpg.
        assertArrayEquals("image bytes".getBytes(), stored("NOT_PUBLISHED/images/u1/" + names[0]));
        assertArrayEquals("thumbnail bytes".getBytes(), stored("NOT_PUBLISHED/images/u1/" + names[1]));
        // The eight lists, the user's list, last_anons and the imageRequest entry must all carry
        // both server file names.
        List<String> copies = listPaths(anons);
        copies.add("user/u1/anonse_list/" + anons.aid);
        copies.add("user/u1/last_anons");
        copies.add("imageRequest/" + anons.aid);
        for (String path : copies) {
            Anons stored = read(path, Anons.class);
            assertEquals(path, names[0], stored.serverImageFile);
            assertEquals(path, names[1], stored.serverThumbnailFile);
        }
    }

    @Test
    public void publishSetsOnlyTheStatus() {
        Anons anons = ad("u1", "Hej", "kobieta", "mazowieckie", "Warszawa", false);
        anons.sendAnons(context);
        // Publishing must keep the timestamp from the send, and so also the list order.
        long sentAt = anons.getTimestamp();

        anons.publish_anons(context);

        for (String path : listPaths(anons)) {
            Anons stored = read(path, Anons.class);
            assertEquals(path, Anons.PUBLISHED, stored.PUBLISH_STATUS);
            assertEquals(path, "Hej", stored.getText());
            assertEquals(path, sentAt, stored.getTimestamp());
        }
    }

    /** publishImage reads the files under their server names, as the admin who publishes keeps them. */
    static void publishPicture(Context context, Anons anons) throws IOException {
        File files = context.getFilesDir();
        Files.copy(new File(files, Anons.UPLOAD_IMAGE_FILE).toPath(), new File(files, anons.serverImageFile).toPath());
        Files.copy(new File(files, Anons.UPLOAD_THUMBNAIL_FILE).toPath(), new File(files, anons.serverThumbnailFile).toPath());
        // The server names are set on the ad by sendAnons, so this must run after the ad is sent.
        anons.publishImage(context);
    }

    @Test
    public void publishImageAndDeleteFile() throws IOException {
        writeUploadFiles("published image", "published thumbnail");
        String[] names = {"f62a4eeb385a7abf540f98c8005d9719.jpg", "134cbda3aafda60f7074270b41ba30b2.jpg"};
        Anons anons = ad("u1", "Hej", "kobieta", "mazowieckie", "Warszawa", true);
        anons.sendAnons(context);

        publishPicture(context, anons);

        // Publishing copies both files under PUBLISHED and removes the ad's imageRequest entry.
        assertArrayEquals("published image".getBytes(), stored("PUBLISHED/images/u1/" + names[0]));
        assertArrayEquals("published thumbnail".getBytes(), stored("PUBLISHED/images/u1/" + names[1]));
        assertNull(read("imageRequest/" + anons.aid, Anons.class));

        // Deleting the image removes it under both statuses but leaves the thumbnail.
        anons.deleteFile(context, Anons.FileType.SERVER_IMAGE_FILE);

        assertNull(stored("PUBLISHED/images/u1/" + names[0]));
        assertNull(stored("NOT_PUBLISHED/images/u1/" + names[0]));
        assertNotNull(stored("PUBLISHED/images/u1/" + names[1]));
    }

    @Test
    public void deleteRemovesListsAndUserEntry() {
        Anons anons = ad("u1", "Hej", "kobieta", "mazowieckie", "Warszawa", false);
        anons.sendAnons(context);
        // The admin entry is removed before the delete, so the null check below shows that
        // deleteAnons does not write it back.
        anons.removeFromAdminList(context);
        // Sent after anons, so last_anons points at newer, and the delete must leave it so.
        Anons newer = ad("u1", "Nowy", "kobieta", "mazowieckie", "Warszawa", false);
        newer.sendAnons(context);

        anons.deleteAnons(context);

        for (String path : listPaths(anons)) {
            assertNull(path, read(path, Anons.class));
        }
        assertNull(read("user/u1/anonse_list/" + anons.aid, Anons.class));
        // The deleted ad is not written back for moderation or as the last ad
        assertNull(read("admin_anonse/dowolny/dowolne/dowolna/" + anons.aid, Anons.class));
        assertEquals(newer.aid, read("user/u1/last_anons", Anons.class).aid);
    }

    @Test
    public void removeFromAdminList() {
        Anons anons = ad("u1", "Hej", "kobieta", "mazowieckie", "Warszawa", false);
        anons.sendAnons(context);

        anons.removeFromAdminList(context);

        // Only the admin copy goes; the world lists keep the ad.
        assertNull(read("admin_anonse/dowolny/dowolne/dowolna/" + anons.aid, Anons.class));
        assertNotNull(read(listPaths(anons).get(0), Anons.class));
    }
}
