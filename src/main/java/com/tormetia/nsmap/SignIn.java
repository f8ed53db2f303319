/*
 * Signs an employee in against the Firebase Realtime Database and caches their profile for the
 * rest of the app. signIn reads Employee/<id>/userInfo once and compares the password; on a match
 * it saves profile fields to the "userInfo" preferences and calls getLatLang, which reads the site
 * list, adds the site coordinates and status, then opens Home. The status read in the first
 * callback is held in a field until the second callback saves it. Every failure path shows the
 * input layout again.
 */
package com.tormetia.nsmap;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class SignIn extends AppCompatActivity {

    private EditText employeeIdView;
    private EditText passwordView;
    private DatabaseReference mDatabaseReference;
    private ConstraintLayout middleLayout;
    private ConstraintLayout checkingLayout;
    private TextView message;

    /**
     * Carries status from the callback in signIn to the one in getLatLang, where it is saved with
     * the site data.
     */
    private String status;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        employeeIdView = (EditText) findViewById(R.id.si_employee_id);
        passwordView = (EditText) findViewById(R.id.si_password);
        message = (TextView) findViewById(R.id.si_message);

        middleLayout = (ConstraintLayout) findViewById(R.id.si_middle_layout);
        checkingLayout = (ConstraintLayout) findViewById(R.id.si_checking_layout);

        // Input layout shown and waiting layout hidden until a check is running.
        checkingLayout.setVisibility(View.GONE);
        middleLayout.setVisibility(View.VISIBLE);

        mDatabaseReference = FirebaseDatabase.getInstance().getReference();


    }

    /**
     * Runs on every return to this screen, so a refused permission is asked for again each time.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if(!isStoragePermissionGranted())
        {
            requestPermission();
        }
    }


    public  boolean isStoragePermissionGranted() {
        // Runtime permissions exist only from API 23; below that, installation grants them.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            return true;

        }
    }

    public void requestPermission() {
        // Request code 1 is passed back to onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {

        }
    }


    /**
     * Handler for the sign-in button. The id is upper-cased then trimmed and the password trimmed,
     * so " ab12 " becomes "AB12"; if either is empty after trimming it only toasts.
     */
    public void signIn(View view){
        //fetch employeeId and password
        String employeeId = employeeIdView.getText().toString().toUpperCase().trim();
        String password = passwordView.getText().toString().trim();


        if(employeeId.length()>0 && password.length()>0){
            //check employee id & password
            message.setText(R.string.wait_getting_info);
            middleLayout.setVisibility(View.GONE);
            checkingLayout.setVisibility(View.VISIBLE);

            // The id is used directly as the child key, so its case must match the stored node.
            DatabaseReference mEmployeeRef = mDatabaseReference.child("Employee").child(employeeId).child("userInfo");

            mEmployeeRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A userInfo node without a password child, including a node that does not
                    // exist, is reported as a wrong employee id.
                    if(dataSnapshot.hasChild("password")){
                        String passwordServer = dataSnapshot.child("password").getValue(String.class);

                        // Exact string comparison, so the trimmed input must equal the stored
                        // value character for character.
                        if(passwordServer.equals(password)){
                            String name = dataSnapshot.child("name").getValue(String.class);
                            String admin = dataSnapshot.child("admin").getValue(String.class);
                            String designation = dataSnapshot.child("designation").getValue(String.class);
                            String dpUrl = dataSnapshot.child("dpUrl").getValue(String.class);
                            String value = dataSnapshot.child("mobileNumber").getValue(String.class);
                            String panchayat1 = dataSnapshot.child("panchayat").getValue(String.class);
                            String panchayat2 = dataSnapshot.child("panchayat2").getValue(String.class);
                            status = dataSnapshot.child("status").getValue(String.class);

                            // Profile reads name and userId from this same file; apply writes to
                            // disk in the background.
                            SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("name",name);
                            editor.putString("userId",employeeId);
                            editor.putString("password",passwordServer);
                            editor.putString("dpUrl",dpUrl);
                            editor.putString("myAdmin",admin);
                            editor.putString("myPanchayat", panchayat1);
                            editor.putString("myPanchayat2", panchayat2);
                            editor.putString("designation", designation);
                            editor.apply();

                            // Sign-in finishes only after this second read, since Home is opened
                            // from its callback.
                            getLatLang(panchayat1, panchayat2);

                        }
                        else{
                            toastMessage("Password does not match");
                            middleLayout.setVisibility(View.VISIBLE);
                            checkingLayout.setVisibility(View.GONE);
                        }

                    }
                    else{
                        message.setText("Wrong Employee Id");
                        middleLayout.setVisibility(View.VISIBLE);
                        checkingLayout.setVisibility(View.GONE);
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    toastMessage("Sign In Failed \n Retry");
                    middleLayout.setVisibility(View.VISIBLE);
                    checkingLayout.setVisibility(View.GONE);
                }
            });

        }
        else{
            toastMessage("Fields cannot be empty");
        }

    }

    /**
     * Looks both site names up in GlobalParameter/PanchayatList and stores their lat and lang text
     * as siteLat/siteLang and siteLat2/siteLang2.
     */
    private void getLatLang(final String panchayat1, final String panchayat2){
        DatabaseReference panchayatRef = mDatabaseReference.child("GlobalParameter").child("PanchayatList");
        panchayatRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                String panchayat1Lang = dataSnapshot.child(panchayat1).child("lang").getValue(String.class);
                String panchayat1Lat = dataSnapshot.child(panchayat1).child("lat").getValue(String.class);

                SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.putString("siteLat", panchayat1Lat);
                editor.putString("siteLang", panchayat1Lang);

                // The second site is optional: a null name, or one not in the list, leaves
                // siteLat2 and siteLang2 as they were.
                if(panchayat2 != null && dataSnapshot.hasChild(panchayat2)){
                    String panchayat2Lang = dataSnapshot.child(panchayat2).child("lang").getValue(String.class);
                    String panchayat2Lat = dataSnapshot.child(panchayat2).child("lat").getValue(String.class);

                    editor.putString("siteLat2", panchayat2Lat);
                    editor.putString("siteLang2", panchayat2Lang);
                }

                // Second apply on the same preference file, after the first one in the signIn
                // callback.
                editor.putString("status", status);
                editor.apply();
                //go to the home screen
                goToMain();

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                toastMessage("Sign In Failed \n Retry");
                middleLayout.setVisibility(View.VISIBLE);
                checkingLayout.setVisibility(View.GONE);
            }
        });
    }
    /**
     * CLEAR_TOP reuses an existing EmployeeProfile in the task and closes the activities above it.
     */
    public void signUP(View view){
        //goto signUp activity

        Intent intent = new Intent(this, EmployeeProfile.class);
        intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    private void goToMain(){
        Intent intent = new Intent(this, Home.class);
        // NO_HISTORY keeps Home out of the back stack once the user leaves it, and finish removes
        // this screen, so back does not return to sign-in.
        intent.setFlags(intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        finish();


    }


    private void toastMessage(String message){
        Toast.makeText(this,message,Toast.LENGTH_LONG).show();
    }
}
