// Stand-in for Firebase Realtime Database's DatabaseReference: a small in-memory replacement, a path into the
// one FirebaseDatabase tree of this process (see FirebaseDatabase for the data and how listeners are told).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.List;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /** Segments are split on '/'; an empty segment names the same node, so child("") is this reference. */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, FirebaseDatabase.append(path, pathString));
    }

    /**
     * Stores the value here at once: null removes the node; String, Boolean and numbers as they are (whole
     * numbers as Long, others as Double); a Map child by child; ServerValue.TIMESTAMP as the current time in
     * milliseconds; any other object by its public non-static fields. Null entries and fields are absent.
     * The Task completes once the write is confirmed: at once when online (see FirebaseDatabase).
     */
    public Task<Void> setValue(Object value) {
        database.write(path, value);
        return database.confirm();
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.readOnce(path, listener);
    }

    /** Told the value now, and again after each write that changes it. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addValueListener(path, listener);
        return listener;
    }

    /** Told of each child now (onChildAdded), and of each child added, changed or removed later. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addChildListener(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeListener(path, listener);
    }

    /** Does nothing: all data is local already. */
    public void keepSynced(boolean keepSynced) {
    }
}
