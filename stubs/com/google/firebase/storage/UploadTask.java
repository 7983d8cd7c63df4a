// Stand-in for Firebase's UploadTask; only its TaskSnapshot type is used, as the result type of
// StorageReference.putFile.
package com.google.firebase.storage;

public final class UploadTask {
    private UploadTask() {
    }

    public static final class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
