// Stand-in for Firebase Storage's StorageReference: a small working replacement, a path (segments joined with
// '/') naming the file <java.io.tmpdir>/firebase-storage/<path>.
package com.google.firebase.storage;

import java.io.File;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    /** Empty segments are dropped, so child("a//b/") is child("a").child("b"). */
    public StorageReference child(String pathString) {
        StringBuilder b = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                if (b.length() > 0) {
                    b.append('/');
                }
                b.append(segment);
            }
        }
        return new StorageReference(b.toString());
    }

    /** Writes a copy of the bytes to this reference's file, on the main looper once the caller has returned. */
    public UploadTask putBytes(byte[] bytes) {
        File file = new File(new File(System.getProperty("java.io.tmpdir"), "firebase-storage"), path);
        return new UploadTask(file, bytes.clone());
    }
}
