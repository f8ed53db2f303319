/*
 * Shows the signed-in employee's own profile. onCreate reads the saved user id from the "userInfo"
 * preferences and creates the database reference, and fillProfile needs both, so they must be set
 * before it runs. fillProfile reads that employee's Employee/<id>/userInfo node from Firebase
 * Realtime Database once and fills the text views and a 150x150 profile picture from it.
 */
package com.tormetia.nsmap;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class MyDetails extends AppCompatActivity {
    /**
     * Root reference of the database; fillProfile builds the employee's path from it.
     */
    private DatabaseReference mDatabaseReference;
    /**
     * The key of this employee's node and the text shown as the id. It is read once in onCreate.
     */
    private String employeeId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_details);

        mDatabaseReference = FirebaseDatabase.getInstance().getReference();
        SharedPreferences sharedPref = getSharedPreferences("userInfo",MODE_PRIVATE);
        employeeId = sharedPref.getString("userId",""); // returns blank if missing

        fillProfile();
    }

    private void fillProfile()
    {
        TextView nameView = (TextView) findViewById(R.id.md_name);
        TextView idView = (TextView) findViewById(R.id.md_id);
        TextView adminView = (TextView) findViewById(R.id.md_admin);
        TextView site1View = (TextView) findViewById(R.id.md_site1);
        TextView site2View = (TextView) findViewById(R.id.md_site2);
        TextView designationView = (TextView) findViewById(R.id.md_designation);

        // The id appears at once. The other views are only filled when the database read returns,
        // so until then they show their layout text.
        idView.setText(employeeId);

        DatabaseReference mRefProfile = mDatabaseReference.child("Employee").child(employeeId).child("userInfo");
        // A single-value listener fires once with the current or cached data and then detaches, so
        // later edits to the profile do not refresh this screen.
        mRefProfile.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // A missing child returns null. String concatenation then prints it, so the screen
                // shows, for example, "Designation: null".
                String name = dataSnapshot.child("name").getValue(String.class);
                String designation = dataSnapshot.child("designation").getValue(String.class);
                String oldSite1 = dataSnapshot.child("panchayat").getValue(String.class);
                String oldSite2 = dataSnapshot.child("panchayat2").getValue(String.class);
                String dpUrl = dataSnapshot.child("dpUrl").getValue(String.class);
                String adminId = dataSnapshot.child("admin").getValue(String.class);

                nameView.setText(name);
                designationView.setText("Designation: "+designation);

                site1View.setText("Site1: "+oldSite1);
                // Site2 is set only when panchayat2 is present and non-empty; otherwise the view
                // keeps its layout text.
                if(oldSite2 != null && !oldSite2.equals(""))
                    site2View.setText("Site2: "+oldSite2);

                adminView.setText("Admin: "+adminId);
                final ImageView dp = (ImageView) findViewById(R.id.md_dp);
                // The image is first loaded from Picasso's cache only (NetworkPolicy.OFFLINE). If
                // it is not cached, onError fetches the same URL again from the network.
                Picasso.with(MyDetails.this).load(dpUrl).networkPolicy(NetworkPolicy.OFFLINE).resize(150, 150)
                        .centerCrop().into(dp, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                        // This retry has no offline policy and no callback, so the network load
                        // runs without any further handling.
                        Picasso.with(MyDetails.this).load(dpUrl).resize(150,150)
                                .centerCrop().into(dp);
                    }
                });

            }

            // A cancelled read is ignored. Apart from the id, the views keep their layout text.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
