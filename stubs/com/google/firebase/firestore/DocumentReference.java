// Stand-in for Firebase's DocumentReference: reads and overwrites one document of the
// in-process store, and names its sub-collections.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore db, String collection, String id) {
        this.db = db;
        this.collection = collection;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(db, collection + "/" + id + "/" + path);
    }

    /**
     * The returned Task is already complete, whereas a Firestore set task completes only after the
     * write is confirmed.
     */
    public Task<Void> set(Object data) {
        db.write(collection, id, DocumentMapper.toMap(data));
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(id, db.read(collection, id)));
    }
}
