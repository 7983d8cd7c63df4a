// Stand-in for Firebase's EventListener: receives query snapshots from addSnapshotListener.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException e);
}
