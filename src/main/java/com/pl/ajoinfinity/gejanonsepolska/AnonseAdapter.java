/*
 * Turns a list of Anons into ListView rows and fills each row's name and age, place and category,
 * text and contact fields from the ad. For an ad with a picture, getView shows the bitmap already
 * stored on the ad. If there is none, it asks loadThumbnail once per ad to download the published
 * thumbnail from Firebase Storage. On success the decoded bitmap is stored back on the ad and
 * notifyDataSetChanged makes the list call getView again, which then finds it. The
 * thumbnailRequested set is shared by getView and clearArrayList, so clearing the list also lets
 * its ads be requested again.
 */
package com.pl.ajoinfinity.gejanonsepolska;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Shows each Anons as a row: layoutWithPicture when it has an image, else layoutNoPicture.
 */
public class AnonseAdapter extends ArrayAdapter<Anons> {

    /**
     * Cap passed to getBytes: 1024 * 1024 = 1,048,576 bytes. A larger thumbnail makes the download
     * fail, and since only a success listener is attached, the row then stays without a picture.
     */
    private static final long MAX_THUMBNAIL_BYTES = 1024 * 1024;

    private final int layoutWithPicture;
    private final int layoutNoPicture;
    // Ads whose thumbnail has been asked for, so each is loaded once
    private final Set<Anons> thumbnailRequested = new HashSet<>();

    public AnonseAdapter(ShowAnons.TypStrony typStrony, Activity activity, int layoutWithPicture,
                         int layoutNoPicture, ArrayList<Anons> anonseList) {
        // The layout given to ArrayAdapter is only used by its own getView, which this class
        // overrides.
        super(activity, layoutNoPicture, anonseList);
        this.layoutWithPicture = layoutWithPicture;
        this.layoutNoPicture = layoutNoPicture;
    }

    /**
     * Clears the requested set together with the items, so ads loaded again can start a new
     * thumbnail download.
     */
    public void clearArrayList() {
        clear();
        thumbnailRequested.clear();
    }

    // A row is inflated each time, since the two layouts differ
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Anons anons = getItem(position);
        View row = LayoutInflater.from(getContext()).inflate(
                anons.hasImage ? layoutWithPicture : layoutNoPicture, parent, false);

        ((TextView) row.findViewById(R.id.imieWiekTextView)).setText(anons.imie + ", " + anons.wiek);
        ((TextView) row.findViewById(R.id.miejsceTextView)).setText(
                anons.getRegion() + " " + anons.getMiasto() + " " + anons.getKategoria());
        ((TextView) row.findViewById(R.id.textTextView)).setText(anons.getText());
        ((TextView) row.findViewById(R.id.kontaktTextView)).setText(
                anons.getEmail() + " " + anons.getTelefon());

        if (anons.hasImage) {
            if (anons.dajBitmap() != null) {
                ((ImageView) row.findViewById(R.id.thumbnailImageView)).setImageBitmap(anons.dajBitmap());
            } else if (thumbnailRequested.add(anons)) {
                loadThumbnail(anons);
            }
        }
        return row;
    }

    private void loadThumbnail(final Anons anons) {
        String path = anons.getImageStorageString(
                anons.getFileName(Anons.FileType.SERVER_THUMBNAIL_FILE), Anons.PublicStatus.PUBLISHED);
        // With no path the ad stays marked as requested, so later redraws do not try again.
        if (path == null) return;
        FirebaseStorage.getInstance().getReference(path).getBytes(MAX_THUMBNAIL_BYTES)
                .addOnSuccessListener(new OnSuccessListener<byte[]>() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        // decodeByteArray gives null for bytes it cannot decode, and the ad then
                        // keeps showing no picture.
                        anons.ustawBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                        // Redraws the rows so getView finds the new bitmap through dajBitmap.
                        notifyDataSetChanged();
                    }
                });
    }
}
