// Stand-in for Firebase's CollectionReference: a query over one collection of the in-process
// store that can also add documents (with random ids) and name documents (an empty name is
// refused, as Firestore refuses it).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class CollectionReference extends Query {
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path);
    }

    public DocumentReference document() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        return document(id.toString());
    }

    public DocumentReference document(String id) {
        if (id.isEmpty()) throw new IllegalArgumentException("Invalid document reference: an empty path in " + path);
        return new DocumentReference(db, path, id);
    }

    public Task<DocumentReference> add(Object data) {
        DocumentReference doc = document();
        doc.set(data);
        return Tasks.forResult(doc);
    }
}
