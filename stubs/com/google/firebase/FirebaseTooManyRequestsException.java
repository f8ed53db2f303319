// Stand-in for Firebase's FirebaseTooManyRequestsException. The stand-ins never raise it (there is no quota
// here); it exists because the app checks for it.
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {

    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
