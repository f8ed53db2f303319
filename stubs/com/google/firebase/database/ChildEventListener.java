// Stand-in for Firebase Realtime Database's ChildEventListener: told about the children of a node (see
// FirebaseDatabase). The in-memory stand-in calls onChildAdded, onChildChanged and onChildRemoved; never
// onChildMoved or onCancelled.
package com.google.firebase.database;

public interface ChildEventListener {

    void onChildAdded(DataSnapshot dataSnapshot, String previousChildName);

    void onChildChanged(DataSnapshot dataSnapshot, String previousChildName);

    void onChildRemoved(DataSnapshot dataSnapshot);

    void onChildMoved(DataSnapshot dataSnapshot, String previousChildName);

    void onCancelled(DatabaseError databaseError);
}
