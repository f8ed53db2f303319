// Stand-in for Firebase Realtime Database's DatabaseError. The in-memory stand-in never cancels a listener,
// so it never makes one; the class exists because the app's listeners name it.
package com.google.firebase.database;

public class DatabaseError {

    DatabaseError() {
    }
}
