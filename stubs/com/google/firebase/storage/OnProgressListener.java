// Stand-in for Firebase Storage's OnProgressListener: told how an upload goes (see UploadTask).
package com.google.firebase.storage;

public interface OnProgressListener<T> {

    void onProgress(T snapshot);
}
