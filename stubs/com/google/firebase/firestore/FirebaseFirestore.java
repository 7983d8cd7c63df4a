// Stand-in for Firebase's FirebaseFirestore: an in-memory document store, one per application
// process (a new Application object gets a new, empty store). Writes are applied at once and
// re-run every active snapshot listener on the main looper.
package com.google.firebase.firestore;

import com.google.firebase.AppProcess;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    private static Object owner;

    // collection path -> (document id -> stored fields); stored maps are replaced, never mutated
    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();
    final List<Runnable> watches = new CopyOnWriteArrayList<>();
    private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        Object app = AppProcess.current();
        if (instance == null || owner != app) {
            instance = new FirebaseFirestore();
            owner = app;
        }
        return instance;
    }

    public FirebaseFirestoreSettings getFirestoreSettings() {
        return settings;
    }

    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        this.settings = settings;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    void write(String collection, String id, Map<String, Object> fields) {
        synchronized (this) {
            Map<String, Map<String, Object>> docs = collections.get(collection);
            if (docs == null) collections.put(collection, docs = new TreeMap<>());
            docs.put(id, fields);
        }
        Handler main = new Handler(Looper.getMainLooper());
        for (Runnable watch : watches) main.post(watch);
    }

    synchronized Map<String, Object> read(String collection, String id) {
        Map<String, Map<String, Object>> docs = collections.get(collection);
        return docs == null ? null : docs.get(id);
    }

    synchronized List<QueryDocumentSnapshot> run(Query query) {
        return query.select(collections.get(query.path));
    }
}
