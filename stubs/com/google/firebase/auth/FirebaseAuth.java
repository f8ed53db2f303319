// Stand-in for Firebase Auth's FirebaseAuth: a plain local stand-in for the sign-in service, one per process.
// A sign-in succeeds only with the code PhoneAuthProvider sent (logged) for that verification id; the signed-in
// user is then kept in memory for the life of the process (nothing is saved).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    /** Verification id -> {phone number, code}, for every code sent so far. */
    private final Map<String, String[]> sentCodes = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** Null until a sign-in has succeeded, then the user of the latest one. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Succeeds when the code is the one sent for the verification id, else fails with the invalid-credentials error. */
    public synchronized Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String[] sent = credential.verificationId == null ? null : sentCodes.get(credential.verificationId);
        if (sent == null) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                    "No code was sent for the verification id " + credential.verificationId));
        }
        if (!sent[1].equals(credential.code)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                    "The code is not the one sent to " + sent[0]));
        }
        currentUser = new FirebaseUser(sent[0]);
        return Tasks.forResult(new AuthResult(currentUser));
    }

    synchronized void codeSent(String verificationId, String phoneNumber, String code) {
        sentCodes.put(verificationId, new String[] {phoneNumber, code});
    }
}
