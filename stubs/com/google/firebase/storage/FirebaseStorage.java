// Stand-in for Firebase Storage's FirebaseStorage: a small working replacement that keeps uploaded files under
// <java.io.tmpdir>/firebase-storage/ on this device instead of on a server.
package com.google.firebase.storage;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
