/*
 * Signs a user in by phone number through Firebase phone authentication. The sign-up button checks
 * connectivity and a 10-digit entry, starts verification for the number with a +91 prefix, and
 * runs a 60-second countdown while automatic verification may complete. mCallbacks routes the
 * outcome: automatic completion signs in directly, a sent code stores the verification id and
 * resend token that verifyBtn and resendButton later use, and failure reveals the manual code
 * form. A successful sign-in with a user opens SignIn and closes this screen.
 */
package com.tormetia.nsmap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.TimeUnit;

public class MobileSignup extends Activity {
    private EditText mobileNumberView;
    private FirebaseAuth mAuth;
    private LinearLayout signUpForm;
    private ConstraintLayout verificationForm,autoVerificationView;
    /**
     * mVerificationId is set only by onCodeSent; mobileNo keeps the typed digits for resendButton.
     */
    private String mVerificationId,mobileNo;
    private TextView countTimeView;
    /**
     * Held so that onDestroy can cancel it.
     */
    private CountDownTimer countDownTimer;

    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;

    /**
     * Set by onCodeSent and handed to resendVerificationCode to force a new SMS.
     */
    private PhoneAuthProvider.ForceResendingToken mResendToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_signup);

        mobileNumberView = (EditText)findViewById(R.id.msu_mobile_no_view);
        // Limits typing to 10 characters, matching the length check on sign-up.
        mobileNumberView.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(10) });
        signUpForm = (LinearLayout)findViewById(R.id.msu_fill_up_form);
        verificationForm = (ConstraintLayout)findViewById(R.id.msu_verificationform);
        autoVerificationView = (ConstraintLayout)findViewById(R.id.msu_auto_verification);
        countTimeView = (TextView)findViewById(R.id.msu_countdown);
        mAuth = FirebaseAuth.getInstance();

        Button signUpButton = (Button)findViewById(R.id.msu_sign_up_button);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isNetworkAvailable()){
                    toastMessage("No Network");
                } else {
                    // Accepts exactly 10 characters after trimming, and the same trimmed value is
                    // what gets stored and sent.
                    if (mobileNumberView.getText().toString().trim().length() == 10){
                        mobileNo = mobileNumberView.getText().toString().trim();
                        startPhoneNumberVerification("+91" + mobileNo);
                        signUpForm.setVisibility(View.GONE);
                        autoVerificationView.setVisibility(View.VISIBLE);
                        // Runs for 60000 ms, ticking every 1000 ms, the same span as the 60-second
                        // verification timeout.
                        countDownTimer = new CountDownTimer(60000, 1000) {
                            // The counter starts at 60 and is decremented before display, so the
                            // first value shown is 59.
                            int countdown = 60;
                            public void onTick(long millisUntilFinished) {
                                countdown--;
                                countTimeView.setText(String.valueOf(countdown));
                            }

                            // Once the countdown ends, the manual code form is shown whether or
                            // not a code has arrived.
                            public void onFinish() {
                                autoVerificationView.setVisibility(View.GONE);
                                verificationForm.setVisibility(View.VISIBLE);
                            }
                        }.start();
                    }else {
                        toastMessage("Enter 10 Digit Mobile No");
                    }
                }
            }
        });

        // Built at the end of onCreate; clicks are handled only after onCreate returns, so
        // mCallbacks is set before startPhoneNumberVerification uses it.
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // Instant or automatic verification delivers a ready credential, so no code has to
                // be typed.
                signInWithPhoneAuthCredential(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {

                // The two specific messages are followed by the general failure toast, so two
                // toasts appear for those cases.
                if (e instanceof FirebaseAuthInvalidCredentialsException) {

                    toastMessage("Invalid request");
                } else if (e instanceof FirebaseTooManyRequestsException) {

                    toastMessage("Too Many Request Sent");
                }
                // Switches to manual entry at once instead of waiting for the countdown to end.
                autoVerificationView.setVisibility(View.GONE);
                verificationForm.setVisibility(View.VISIBLE);
                // Show a message and update the UI
                toastMessage("Verification Failed");
            }

            @Override
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                // Needed by verifyBtn to build a credential and by resendButton to force a resend.
                mVerificationId = verificationId;
                mResendToken = token;

                toastMessage("Code sent");
            }
        };


    }

    private void startPhoneNumberVerification(String phoneNumber) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,        // Phone number to verify
                60,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                this,               // Activity (for callback binding)
                mCallbacks);        // OnVerificationStateChangedCallbacks
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network means there is no connection.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    private void verifyPhoneNumberWithCode(String verificationId, String code) {
        // Pairs the sent code's verification id with the typed code.
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
        signInWithPhoneAuthCredential(credential);
    }

    private void resendVerificationCode(String phoneNumber,
                                        PhoneAuthProvider.ForceResendingToken token) {
        // Passing the earlier token makes Firebase send a new code instead of reusing the pending
        // request.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,        // Phone number to verify
                60,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                this,               // Activity (for callback binding)
                mCallbacks,        // OnVerificationStateChangedCallbacks
                token);             // ForceResendingToken from callbacks
    }

    public void verifyBtn(View view) {

        EditText vCodeView =(EditText)findViewById(R.id.msu_otp);
        String vCodeString = vCodeView.getText().toString().trim();
        // No credential can be made without a sent code's verification id and a typed code.
        if (mVerificationId == null || vCodeString.isEmpty()) {
            toastMessage("Invalid OTP");
            return;
        }
        verifyPhoneNumberWithCode(mVerificationId,vCodeString);

    }

    public void resendButton(View v) {
        // Resends to the same +91 number as the first request.
        resendVerificationCode("+91" + mobileNo,mResendToken);
    }

    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        // The listener is bound to this activity, so Firebase removes it when the activity stops.
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // An invalid code and any other failure each show a message.
                        if (task.isSuccessful()) {
                            // Sign in success, continue with the signed-in user
                            FirebaseUser user = task.getResult().getUser();
                            // Moves on only when the result carries a user.
                            if (user != null) {
                                goToProfile();
                            }
                        } else {
                            // Sign in failed, display a message
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                // The verification code entered was invalid
                                toastMessage("Invalid OTP");

                            } else {
                                toastMessage("Verification Failed");
                            }
                        }
                    }
                });
    }

    private void goToProfile() {
        Intent intent = new Intent(this, SignIn.class);
        // CLEAR_TOP removes any activities above an existing SignIn in the task, and finish
        // removes this screen so Back does not return to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is null if sign-up never started; cancelling it stops ticks from updating
        // views after destroy.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private void toastMessage(String s){
        Toast.makeText(this,s,Toast.LENGTH_LONG).show();
    }
}
