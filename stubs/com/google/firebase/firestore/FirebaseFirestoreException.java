// Stand-in for Firebase's FirebaseFirestoreException; the in-process store never produces one.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
}
