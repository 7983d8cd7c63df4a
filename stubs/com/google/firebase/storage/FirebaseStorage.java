// Stand-in for Firebase's FirebaseStorage: a folder on this machine (firebase-storage under the
// application's files dir, or under java.io.tmpdir without an application), one per
// application process.
package com.google.firebase.storage;

import com.google.firebase.AppProcess;
import android.content.Context;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;
    private static Object owner;

    final File root;

    private FirebaseStorage(File root) {
        this.root = root;
    }

    public static synchronized FirebaseStorage getInstance() {
        Object app = AppProcess.current();
        if (instance == null || owner != app) {
            File base = app != null ? ((Context) app).getFilesDir() : new File(System.getProperty("java.io.tmpdir"));
            instance = new FirebaseStorage(new File(base, "firebase-storage"));
            owner = app;
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    public StorageReference getReference(String path) {
        return getReference().child(path);
    }
}
