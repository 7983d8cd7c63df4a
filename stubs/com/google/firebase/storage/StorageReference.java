// Stand-in for Firebase's StorageReference: a '/'-separated path in the storage folder;
// putFile copies a local file there and getDownloadUrl gives a file Uri of the stored copy.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) continue;
            if (joined.length() > 0) joined.append('/');
            joined.append(segment);
        }
        return new StorageReference(storage, joined.toString());
    }

    public Task<UploadTask.TaskSnapshot> putFile(Uri uri) {
        File target = new File(storage.root, path);
        try {
            if (path.isEmpty()) throw new IOException("Cannot upload to the root reference");
            if (uri == null || uri.getPath() == null) throw new FileNotFoundException("Not a file uri: " + uri);
            target.getParentFile().mkdirs();
            // Copies synchronously from uri.getPath(), so content Uris fail in this stub, unlike
            // Firebase, which accepts them and uploads in the background.
            try (InputStream in = new FileInputStream(uri.getPath())) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return Tasks.forResult(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Uri> getDownloadUrl() {
        File stored = new File(storage.root, path);
        // Gives a local file Uri, unlike Firebase's https download URL.
        if (!path.isEmpty() && stored.isFile()) return Tasks.forResult(Uri.fromFile(stored));
        return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
    }
}
