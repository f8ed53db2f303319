// Stand-in for Firebase Storage's UploadTask: a small working replacement that writes the bytes to a local file.
// The work is posted to the main looper when the task is made, so it runs after the caller has attached its
// listeners: it writes the file, calls the progress listeners once, then the success listeners (or the failure
// listeners with the IOException). Success and failure come from a real TaskCompletionSource.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UploadTask {

    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new ArrayList<>();

    UploadTask(final File file, final byte[] bytes) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                upload(file, bytes);
            }
        });
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        source.getTask().addOnFailureListener(listener);
        return this;
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        source.getTask().addOnSuccessListener(listener);
        return this;
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    private void upload(File file, byte[] bytes) {
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
                if (!parent.isDirectory()) {
                    throw new IOException("Can't make the directory " + parent);
                }
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
        } catch (IOException e) {
            source.setException(e);
            return;
        }
        TaskSnapshot snapshot = new TaskSnapshot(file);
        for (OnProgressListener<? super TaskSnapshot> listener : new ArrayList<>(progressListeners)) {
            listener.onProgress(snapshot);
        }
        source.setResult(snapshot);
    }

    public static class TaskSnapshot {

        private final File file;

        TaskSnapshot(File file) {
            this.file = file;
        }

        /** A file:// Uri of the stored copy. */
        public Uri getDownloadUrl() {
            return Uri.fromFile(file);
        }
    }
}
