// Stand-in for Firebase Auth's PhoneAuthProvider: a plain local stand-in for sending a sign-in code by SMS.
// No SMS is sent: for a number in +<digits> form it makes a random 6-digit code and a random verification id,
// writes the code to the log (Log.i, tag "PhoneAuthStub", text "SMS code for <number>: <code>"), where the user
// reads it as the SMS would bring it, then posts onCodeSent to the main looper. Any other number gets
// onVerificationFailed with a FirebaseAuthInvalidCredentialsException. Never onVerificationCompleted (there is
// no automatic retrieval of the code). The timeout and activity are not used. getCredential refuses (throws
// IllegalArgumentException) a null or empty verification id or code, as Firebase does.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    static final String TAG = "PhoneAuthStub";

    private static PhoneAuthProvider instance;

    private final SecureRandom random = new SecureRandom();

    private PhoneAuthProvider() {
    }

    public static synchronized PhoneAuthProvider getInstance() {
        if (instance == null) {
            instance = new PhoneAuthProvider();
        }
        return instance;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        if (verificationId == null || verificationId.isEmpty() || code == null || code.isEmpty()) {
            throw new IllegalArgumentException("A credential needs a verification id and a code");
        }
        return new PhoneAuthCredential(verificationId, code);
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null);
    }

    /** A resend is the same as a first send: a new code under a new verification id (earlier ones stay valid). */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        Handler main = new Handler(Looper.getMainLooper());
        if (phoneNumber == null || !phoneNumber.matches("\\+[0-9]+")) {
            final FirebaseException e = new FirebaseAuthInvalidCredentialsException(
                    "The phone number must be in +<digits> form: " + phoneNumber);
            main.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onVerificationFailed(e);
                }
            });
            return;
        }
        final String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        final String verificationId = UUID.randomUUID().toString();
        FirebaseAuth.getInstance().codeSent(verificationId, phoneNumber, code);
        Log.i(TAG, "SMS code for " + phoneNumber + ": " + code);
        main.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
            }
        });
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    public static class ForceResendingToken {

        ForceResendingToken() {
        }
    }
}
