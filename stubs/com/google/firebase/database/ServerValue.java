// Stand-in for Firebase Realtime Database's ServerValue: TIMESTAMP is a marker that the in-memory stand-in
// stores as System.currentTimeMillis() (a Long) when it is written, also when nested in a map or an object.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {

    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");

    private ServerValue() {
    }
}
