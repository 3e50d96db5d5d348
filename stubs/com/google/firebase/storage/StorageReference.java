/*
 * Stand-in for Firebase Storage's StorageReference: one file's path in FirebaseStorage's store.
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Keeps one path's bytes in the shared in-memory store; unlike Firebase Storage, uploads and
 * deletes finish before returning, and delete returns nothing instead of a Task.
 */
public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    // Keeps the stream's bytes under this path
    public UploadTask putStream(InputStream stream) {
        try (InputStream in = stream) {
            byte[] bytes = in.readAllBytes();
            synchronized (storage) {
                storage.files.put(path, bytes);
            }
            return new UploadTask();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void delete() {
        synchronized (storage) {
            storage.files.remove(path);
        }
    }

    // Fails when nothing is kept under this path or it is larger than maxDownloadSizeBytes
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        byte[] bytes;
        synchronized (storage) {
            bytes = storage.files.get(path);
        }
        if (bytes == null) {
            return Tasks.forException(new IOException("Object does not exist at location " + path));
        }
        if (bytes.length > maxDownloadSizeBytes) {
            return Tasks.forException(new IOException("Object at " + path + " is larger than " + maxDownloadSizeBytes));
        }
        return Tasks.forResult(bytes.clone());
    }

    @Override
    public String toString() {
        return path;
    }
}
