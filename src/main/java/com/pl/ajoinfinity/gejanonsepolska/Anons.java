package com.pl.ajoinfinity.gejanonsepolska;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Firebase maps database records onto this class. The no-argument constructor and the public
 * fields are read when a record is loaded.
 */
public class Anons extends User implements Serializable {

    static final String PUBLISHED = "p";
    static final String UNPUBLISHED = "u";
    /**
     * A null status means unknown.
     */
    static final String UNCLEAR_PUBLISH_STATUS = null;
    enum PublicStatus {
        PUBLISHED ("public"),
        NOT_PUBLISHED ("not_public");

        String imageStatus;

        PublicStatus(String imageStatus) {
            this.imageStatus = imageStatus;
        }
    }

    // ustawia status publikacji
    public String PUBLISH_STATUS = UNPUBLISHED;

    public static final String UPLOAD_IMAGE_FILE = "uploadImageFile.jpg";
    public static final String UPLOAD_THUMBNAIL_FILE = "uploadThumbnailFile.jpg";

    // odzyskquje z serwera
    enum FileType {
        SERVER_IMAGE_FILE,
        SERVER_THUMBNAIL_FILE
    }

    private final static String TAG = "Anons";

    private DatabaseReference mDatabase;

    public String serverImageFile;
    public String serverThumbnailFile;

    private long timestamp;
    public String aid; // id anonsu

    public String anons_country = null;

    protected String kategoria;
    protected String text;
    public boolean hasImage;
    private Bitmap bitmap =null;

    public Anons() {
        // Default constructor required for calls to DataSnapshot.getValue(Anons.class)
    }

    public Anons(String uid, String imie, int wiek, String text, String email, String telefon, String kategoria, String region, String miasto, boolean hasImage) {
        this.uid = uid;
        this.imie = myTrim(imie);
        this.wiek = wiek;
        this.email = myTrim(email);
        this.telefon = myTrim(telefon);
        this.region = myTrim(region);
        this.miasto = myTrim(miasto);
        this.kategoria = myTrim(kategoria);
        this.text = myTrim(text);

        this.hasImage = hasImage;

        // Kiedy z klienta tworzony jest Anons, to ustawia status publikacji na UNPUBLISHED. Czyli nie jest opublikowany.
        PUBLISH_STATUS = UNPUBLISHED;
    }

    public Bitmap dajBitmap(){
        return bitmap;

    }
    public void ustawBitmap(Bitmap bitmap){
        this.bitmap = bitmap;

    }

    // Returns server file name depending on file type
    public String getFileName(FileType fileType) {
        Log.d (TAG, "getFileName: fileType: " + fileType);
        String fileName = null;
        // Returns null when the requested name has not been assigned yet, for example before an
        // image has been sent.
        switch (fileType) {
            case SERVER_IMAGE_FILE:
                Log.d (TAG, "getFileName: serverImageFile: " + this.serverImageFile);
                fileName = this.serverImageFile;
                break;
            case SERVER_THUMBNAIL_FILE:
                Log.d (TAG, "getFileName: serverThumbnailFile: " + this.serverThumbnailFile);
                fileName = this.serverThumbnailFile;
                break;
            default:
                Log.e (TAG, "getFileName: wrong fileType: " + fileType);
        }
        return fileName;
    }

    private String myTrim(String s) {
        return s == null ? null : s.trim();
    }

    public static String getAdminListDatabaseReferencesString() {

        // Path of the image publication requests
        return "imageRequest";
    }

    public void requestImagePublic() {
        mDatabase = FirebaseDatabase.getInstance().getReference();

        DatabaseReference imageRequestRef = mDatabase.child(getAdminListDatabaseReferencesString());
        // The whole ad is stored under imageRequest/<aid>, so aid must already be assigned by a
        // first send.
        imageRequestRef.child(this.aid).setValue(this);
    }

    public void removeImagePublicRequest() {
        mDatabase = FirebaseDatabase.getInstance().getReference();
        DatabaseReference imageRequestRef = mDatabase.child(getAdminListDatabaseReferencesString());
        // Writing null deletes the request node for this aid.
        imageRequestRef.child(aid).setValue(null);
    }

    // Upload image files to public storage space and remove the publication request
    public void publishImage(Context context) {
        Log.d (TAG, "publishImage: serverImageFile: " + serverImageFile);
        Log.d (TAG, "publishImage: serverThumbnailFile: " + serverThumbnailFile);

        // Store files in the public storage space.
        if (this.serverImageFile != null && !this.serverImageFile.equals("")) {
            // The local file is read under its server name, so a file with that name must exist in
            // the app's files directory. The request below is removed even if no upload starts.
            StoreImage (context, this.serverImageFile, FileType.SERVER_IMAGE_FILE,
                    false, PublicStatus.PUBLISHED);
        }
        if (this.serverThumbnailFile != null && !this.serverThumbnailFile.equals("")) {
            StoreImage(context,this.serverThumbnailFile, FileType.SERVER_THUMBNAIL_FILE,
                    false, PublicStatus.PUBLISHED);
        }

        removeImagePublicRequest();
    }

    public UploadTask sendAnons(Context context) {
        return  sendAnons(context, false, false);
    }

    /**
     * The wildcard list entries are cleared through sendAnons first. The user's own list entry is
     * removed afterwards, using the same aid.
     */
    public void deleteAnons(Context context) {
        sendAnons(context, true, false);
        delAnonsFromUserAnonsList (); // Delete Anons from user's anons list
    }

    public void publish_anons(Context context) {
        sendAnons(context, false, true);
    }

    /**
     * Sends the ad to every list path and returns the full-size image upload task. It returns null
     * when there is no image, when deleting or publishing, or when uid is missing. Requires text
     * to be non-null.
     */
    public UploadTask sendAnons( Context context, boolean deleteAnons, boolean publish) { // Send Anons
        // Publish it if text field is blank
        if (text.trim().equals("")) {
            PUBLISH_STATUS = PUBLISHED;
        }

        mDatabase = FirebaseDatabase.getInstance().getReference();
        Log.d (TAG, "sendAnons: uid: " + uid);

        // Image names are recomputed from the local upload files before anything is written, so
        // that every stored copy carries the new names. Publishing keeps the names already stored.
        if (!publish) // do not update when publishing
        {
            // The thumbnail name is set before the image name. Nothing is computed when hasImage
            // is false.
            updateImageFileName(context, UPLOAD_THUMBNAIL_FILE, FileType.SERVER_THUMBNAIL_FILE);
            updateImageFileName(context, UPLOAD_IMAGE_FILE, FileType.SERVER_IMAGE_FILE);
        }

        // If Database or user id are missing, return null
        if (mDatabase == null || uid == null) {
            Log.d (TAG, "sendAnons: mDatabase: " + mDatabase);
            Log.d (TAG, "sendAnons: uid: " + uid);
            return null;
        }
        // Write the time stamp as a CURRENT timestamp
        timestamp = System.currentTimeMillis();

        // This step must run before the loop below. On the first send, sendAnonsToUserAnonsList
        // assigns aid, and every list path ends in aid. It also depends on the timestamp set just
        // above. A deleted ad is not written back to these lists.
        if (!deleteAnons) {  // skipped when deleting
            sendAnonsToUserAnonsList();  // Send Anons file to Anonsy
            sendAnonsToUserLastAnons (); // Send Anons file to UserLastAnons
            // in admin mode the anons is not sent to the admin list again
            if (!BuildConfig.FLAVOR.equals("admin")) {
                sendAnonsToAdminAnonsList (context); // Send Anons file to AdminList
            }
        }

        // Send Anons to different Lists
        Log.d (TAG, "sendAnons: for?");
        // Eight writes, one per wildcard combination, so that any mix of region, city and category
        // filters finds the ad. Example: (true, false, true) writes to
        // world_anonse/dowolny/<miasto>/dowolna/<aid>.
        for (boolean czyRegion : new boolean[]{ true, false }) {
            for (boolean czyMiasto : new boolean[]{ true, false }) {
                for (boolean czyKategoria : new boolean[]{ true, false }) {
                    Log.d (TAG, "sendAnons: for. ");
                    DatabaseReference anonsDatabaseReference =
                            mDatabase.child(getAnonsDatabaseReferenceString(context, czyRegion, czyMiasto, czyKategoria));
                    if (deleteAnons) {
                        anonsDatabaseReference.setValue(null);
                    } else if (publish) {
                        Log.d (TAG, "sendAnons: publish_anons: " + publish);
                         // Publishing updates only the PUBLISH_STATUS child. The rest of each
                         // stored record stays as written.
                        anonsDatabaseReference.child("PUBLISH_STATUS").setValue(PUBLISHED);
                        Log.d (TAG, "sendAnons: anonsDatabaseReference: " + anonsDatabaseReference);
                        Log.d (TAG, "sendAnons: anonsDatabaseReference.child(publish_status): "
                                + anonsDatabaseReference.child("PUBLISH_STATUS"));
                    } else {
                        anonsDatabaseReference.setValue(this);
                    }
                }
            }
        }

        // STORE IMAGE FILE AND THUMBNAIL.
        if (this.hasImage && !deleteAnons && !publish) {

            Log.d (TAG, "sendAnons: hasImage = true");
            // Send request for viewing file to server
            requestImagePublic();

            // Store thumbnail
            StoreImage(context, UPLOAD_THUMBNAIL_FILE, FileType.SERVER_THUMBNAIL_FILE);

            // Only the full-size image task is returned. The thumbnail upload runs, but its task
            // is not passed back to the caller.
            return StoreImage(context, UPLOAD_IMAGE_FILE, FileType.SERVER_IMAGE_FILE);
        } else {
            Log.d (TAG, "sendAnons: mDatabase: " + mDatabase);
            Log.d (TAG, "sendAnons: uid: " + uid);
            return null;
        }
    }

    private void sendAnonsToAdminAnonsList(Context context) {
        // This writes to admin_anonse/dowolny/dowolne/dowolna/<aid>, because all three wildcards
        // are forced on.
        DatabaseReference anonsDatabaseReference =
                mDatabase.child(getAnonsDatabaseReferenceString(context, true, true, true, true));
        Log.d (TAG, "sendAnonsToAdminAnonsList: addtoadminlist:" + anonsDatabaseReference);
        anonsDatabaseReference.setValue(this);
    }

    public void removeFromAdminList(Context context) {
        // This relies on mDatabase having been set by an earlier call such as sendAnons. On a
        // fresh object it is still null.
        DatabaseReference anonsDatabaseReference =
                mDatabase.child(getAnonsDatabaseReferenceString(context, true, true, true, true));
        Log.d (TAG, "sendAnonsToAdminAnonsList: removefromadminlist:" + anonsDatabaseReference);
        anonsDatabaseReference.setValue(null);
    }

    private void updateImageFileName(Context context, String uploadFileName, FileType fileType) {
        if (!this.hasImage) return;
        Log.d (TAG, "updateImageFileName: updating filenames.");
        // The server name is the MD5 of the local file plus .jpg, so the same picture always maps
        // to the same storage name.
        String serverFileName = MD5.calculateMD5(new File(context.getFilesDir(), uploadFileName)) + ".jpg";
        switch (fileType) {
            case SERVER_IMAGE_FILE:
                this.serverImageFile = serverFileName;
                break;
            case SERVER_THUMBNAIL_FILE:
                this.serverThumbnailFile = serverFileName;
                break;
            default:
                Log.e(TAG, "updateImageFileName: wrong fileType: " + fileType);
        }
        Log.d (TAG, "updateImageFileName: serverFileName: " + serverFileName);
    }

    private UploadTask StoreImage(Context context, String uploadFileName, FileType fileType) {
        return StoreImage(context, uploadFileName, fileType, false);
    }

    public void deleteFile(Context context, FileType fileType) {
        // The upload name is ignored on the delete branch, so any string works here.
        StoreImage(context, "bez_znaczenia", fileType,true);
    }

    private UploadTask StoreImage(Context context, String uploadFileName, FileType fileType, boolean deleteFile) {
        return StoreImage(context, uploadFileName, fileType, deleteFile, PublicStatus.NOT_PUBLISHED);
    }

    // Writes file to cloud storage through a stream, or deletes it
    private UploadTask StoreImage(Context context, String uploadFileName, FileType fileType, boolean deleteFile,
                                  PublicStatus publicStatus) {
        UploadTask uploadTask = null;

        // determine server file name from type of file
        String serverFileName = null;
        switch (fileType) {
            case SERVER_IMAGE_FILE:
                serverFileName = this.serverImageFile;
                break;
            case SERVER_THUMBNAIL_FILE:
                serverFileName = this.serverThumbnailFile;
                break;
            default:
                Log.e(TAG, "StoreImage: wrong fileType: " + fileType);
        }

        Log.d (TAG, "StoreImage: uploadFileName: " + uploadFileName);
        Log.d (TAG, "StoreImage: fileType: " + fileType);
        Log.d (TAG, "StoreImage: deleteFile: " + deleteFile);
        Log.d (TAG, "StoreImage: serverFileName: " + serverFileName);

        // When the matching server name has never been set, nothing is uploaded or deleted and
        // null is returned.
        if (serverFileName != null) {
            // Create a storage reference from our app
            StorageReference imageRef = FirebaseStorage.getInstance().getReference(getImageStorageString(serverFileName, publicStatus));
            Log.d (TAG, "StoreImage: imageRef: " + imageRef);

            // A delete removes both the copy under the given status and the PUBLISHED copy, so no
            // public image is left behind.
            if(deleteFile) {
                // Delete the file and its published copy
                imageRef.delete();
                StorageReference imageRefTmp = FirebaseStorage.getInstance().
                        getReference(getImageStorageString(serverFileName, PublicStatus.PUBLISHED));
                imageRefTmp.delete();
            } else {
                // Upload the local file to the storage path
                InputStream stream = null;
                // If the local file is missing, the stack trace is printed and null is returned.
                // No upload starts.
                try {
                    stream = new FileInputStream(new File(context.getFilesDir(), uploadFileName));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (stream != null) {
                    uploadTask = imageRef.putStream(stream);
                }
            }
        }
        return uploadTask;
    }

    public String getImageStorageString(String imageFileName, PublicStatus publicStatus) {
        // Callers get null here while the ad has no aid yet, that is, before its first send.
        if (aid == null) {
            Log.d (TAG, "getImageStorageString: ERROR: aid == null.");
            return null;
        }

        // The enum is concatenated by its name, not its imageStatus, so the path looks like
        // NOT_PUBLISHED/images/<uid>/<name>.jpg. The path uses uid even though the check above is
        // on aid.
        return publicStatus + "/images/" + uid + "/" + imageFileName;
    }

    // Get Path for Anons. If some param is True, put instead of param a "dowolny" etc.
    public String getAnonsDatabaseReferenceString(Context context,
                                                   boolean czyRegion, boolean czyMiasto, boolean czyKategoria)
    {
        return getAnonsDatabaseReferenceString(context, czyRegion, czyMiasto, czyKategoria, false);
    }

    // Get Path for Anons. If some param is True, put instead of param a "dowolny" etc.
    public String getAnonsDatabaseReferenceString(Context context,
                                                  boolean czyRegion, boolean czyMiasto, boolean czyKategoria,
                                                  boolean sendToAdminList)
    {

        final String DOWOLNY = "dowolny";
        final String DOWOLNE = "dowolne";
        final String DOWOLNA = "dowolna";

        String tmpRegion = region;
        String tmpMiasto = miasto;
        String tmpKategoria = kategoria;

        // If some params are blank ("") or are asked to change to dowolny / dowolne / dowolna, replace it to DOWOLNY etc.
        tmpRegion = czyRegion || region.equals("")? DOWOLNY : tmpRegion;
        tmpMiasto = czyMiasto || miasto.equals("")? DOWOLNE : tmpMiasto;
        tmpKategoria = czyKategoria || kategoria.equals("")? DOWOLNA : tmpKategoria;

        if (BuildConfig.FLAVOR.equals("japan2")) {
        }
        String country = "world_";

        if (BuildConfig.FLAVOR.equals("ukraine")) {
            country = "ukraine_";
        }
        if (BuildConfig.FLAVOR.equals("russia")) {
            country = "russia_";
        }
        if (BuildConfig.FLAVOR.equals("asexualworld")) {
            country = "asexualworld_";
        }
        if (BuildConfig.FLAVOR.equals("asexgermany")) {
            country = "asexgermany_";
        }
        if (BuildConfig.FLAVOR.equals("krakow")) {
            country = "krakow_";
        }
        if (BuildConfig.FLAVOR.equals("spain")) {
            country = "spain_";
        }
        if (BuildConfig.FLAVOR.equals("france")) {
            country = "france_";
        }
        if (BuildConfig.FLAVOR.equals("paris")) {
            country = "paris_";
        }
        if (BuildConfig.FLAVOR.equals("argentina")) {
            country = "argentina_";
        }
        if (BuildConfig.FLAVOR.equals("london")) {
            country = "london_";
        }
        if (BuildConfig.FLAVOR.equals("thailand")) {
            country = "thailand_";
        }
        if (BuildConfig.FLAVOR.equals("OTpolska")) {
            country = "OTpolska_";
        }
        if (BuildConfig.FLAVOR.equals("OTgermany")) {
            country = "OTgermany_";
        }
        if (BuildConfig.FLAVOR.equals("OTjapan")) {
            country = "OTjapan_";
        }
        if (BuildConfig.FLAVOR.equals("OTlondon")) {
            country = "OTlondon_";
        }
        if (BuildConfig.FLAVOR.equals("OTfrance")) {
            country = "OTfrance_";
        }
        // FLAVOR is "world" in this build, so country stays "world_" and is stored
        // into anons_country as a side effect of building the path.
        if (!BuildConfig.FLAVOR.equals("admin")) {
            // enter if not admin mode
            anons_country = country;
        } else { // if it is admin mode
            // use the real country of the anons
            country = anons_country;
        }
        country = country==null?"error/":country;

        // The admin list ignores the country prefix but keeps the same region, city, category and
        // aid layout.
        if (sendToAdminList) {
            country = "admin_";
        }

        return  country + "anonse/" + tmpRegion + "/" + tmpMiasto + "/" + tmpKategoria + "/" + aid;
    }

    // Get List Path of Anonses depending on filtrs
    public static String getAnonsListDatabaseReferencesString(Context context, Filter filter) {
        Log.d (TAG, "getAnonsListDatabaseReferencesString: filter: region: " + filter.region);
        Log.d (TAG, "getAnonsListDatabaseReferencesString: filter: miasto: " + filter.miasto);
        Log.d (TAG, "getAnonsListDatabaseReferencesString: filter: kategoria: " + filter.kategoria);

        final String DOWOLNY = "dowolny";
        final String DOWOLNE = "dowolne";
        final String DOWOLNA = "dowolna";

        String tmpRegion = filter.region;
        String tmpMiasto = filter.miasto;
        String tmpKategoria = filter.kategoria;

        // If some params are blank (""), replace it to DOWOLNY etc.
        tmpRegion = filter.region.equals("")? DOWOLNY : tmpRegion;
        tmpMiasto = filter.miasto.equals("")? DOWOLNE : tmpMiasto;
        tmpKategoria = filter.kategoria.equals("")? DOWOLNA : tmpKategoria;

        if (BuildConfig.FLAVOR.equals("japan2")) {
        }
        String country = "world_";

        if (BuildConfig.FLAVOR.equals("ukraine")) {
            country = "ukraine_";
        }
        if (BuildConfig.FLAVOR.equals("russia")) {
            country = "russia_";
        }
        if (BuildConfig.FLAVOR.equals("asexualworld")) {
            country = "asexualworld_";
        }
        if (BuildConfig.FLAVOR.equals("asexgermany")) {
            country = "asexgermany_";
        }
        if (BuildConfig.FLAVOR.equals("krakow")) {
            country = "krakow_";
        }
        if (BuildConfig.FLAVOR.equals("spain")) {
            country = "spain_";
        }
        if (BuildConfig.FLAVOR.equals("france")) {
            country = "france_";
        }
        if (BuildConfig.FLAVOR.equals("paris")) {
            country = "paris_";
        }
        if (BuildConfig.FLAVOR.equals("argentina")) {
            country = "argentina_";
        }
        if (BuildConfig.FLAVOR.equals("london")) {
            country = "london_";
        }
        if (BuildConfig.FLAVOR.equals("thailand")) {
            country = "thailand_";
        }
        if (BuildConfig.FLAVOR.equals("OTpolska")) {
            country = "OTpolska_";
        }
        if (BuildConfig.FLAVOR.equals("OTgermany")) {
            country = "OTgermany_";
        }
        if (BuildConfig.FLAVOR.equals("OTjapan")) {
            country = "OTjapan_";
        }
        if (BuildConfig.FLAVOR.equals("OTlondon")) {
            country = "OTlondon_";
        }
        if (BuildConfig.FLAVOR.equals("OTfrance")) {
            country = "OTfrance_";
        }

        if (BuildConfig.FLAVOR.equals("admin")) {
            country = "admin_";
        }
        String returnString =  country + "anonse/" + tmpRegion + "/" + tmpMiasto + "/" + tmpKategoria + "/";
        Log.d (TAG, "getAnonsListDatabaseReferencesString: returnString: " + returnString);
        return returnString;
    }

    // Write to database user->[uid]->anonse_list->[aid] the Anons
    public void sendAnonsToUserAnonsList() {
        // Access the Firebase Realtime Database
        mDatabase = FirebaseDatabase.getInstance().getReference();

        // If Database or user id are missing, return
        if (mDatabase == null || uid == null) return;

        // get the right path with uid for list of anons
        String dbRefAnonsListString = getDatabaseReferenceString(User.DatabaseReferenceType.USER_ANONSE_LIST);
        DatabaseReference dbRefAnonsList = mDatabase.child(dbRefAnonsListString);

        DatabaseReference dbRefUserAnons;
        // A null aid marks the first save. Every later save overwrites the same child.
        if (aid == null) { // (aid == null) = is it first send to database
            // Create a new child with a unique key
            dbRefUserAnons =  dbRefAnonsList.push();
            // Generate aid from the reversed timestamp and the pushed key
            aid = String.valueOf(100000000000000L - this.timestamp) + dbRefUserAnons.getKey();
            // clear the pushed record, then get record by aid
            dbRefUserAnons.setValue(null);
            dbRefUserAnons = dbRefAnonsList.child(aid);
        } else {
            // Set Anons to its aid
            dbRefUserAnons = dbRefAnonsList.child(aid);
        }

        // set Anons to user->user_id
        dbRefUserAnons.setValue(this);
    }

    public void delAnonsFromUserAnonsList() {
        // Access the Firebase Realtime Database
        mDatabase = FirebaseDatabase.getInstance().getReference();

        // If Database or user id are missing, return
        if (mDatabase == null || uid == null) return;

        // get the right path with uid for list of anons
        String dbRefAnonsListString = getDatabaseReferenceString(User.DatabaseReferenceType.USER_ANONSE_LIST);
        DatabaseReference dbRefAnonsList = mDatabase.child(dbRefAnonsListString);
        // aid must be set. Only the user's own list entry is removed here.
        dbRefAnonsList.child(aid).setValue(null);
    }

    // Write current Anons to database user->[user_id]->last_anons
    public void sendAnonsToUserLastAnons() {
        // Access the Firebase Realtime Database
        mDatabase = FirebaseDatabase.getInstance().getReference();

        // If Database or user id are missing, return
        if (mDatabase == null || uid == null) return;

        // get the right path with uid for last anons
        String dbRefAnonsListString = getDatabaseReferenceString(User.DatabaseReferenceType.USER_LAST_ANONS);

        // set Anons to user->user_id
        DatabaseReference dbRef = mDatabase.child(dbRefAnonsListString);
        // This overwrites the single last-ad record, so it always holds the most recently sent ad.
        dbRef.setValue(this);
    }

    public String getUid() {
        return uid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getText() { return text; }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getTelefon() {
        return telefon;
    }

    public String getKategoria() {
        return kategoria;
    }

    @Override
    public String getRegion() {
        return region;
    }

    @Override
    public String getMiasto() {
        return miasto;
    }

}
