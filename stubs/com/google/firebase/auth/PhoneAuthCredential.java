// Stand-in for Firebase Auth's PhoneAuthCredential: a verification id and the code the user typed. It is
// checked only when signing in (FirebaseAuth.signInWithCredential), so either may be null or wrong here.
package com.google.firebase.auth;

public class PhoneAuthCredential {

    final String verificationId;
    final String code;

    PhoneAuthCredential(String verificationId, String code) {
        this.verificationId = verificationId;
        this.code = code;
    }
}
