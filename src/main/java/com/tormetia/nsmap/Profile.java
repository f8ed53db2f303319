/*
 * Shows one locally stored attendance record on a map and, on request, pushes it to Firebase.
 * onCreate loads the row chosen by the "id" extra through setData, which fills the location, time
 * parts and profile fields that every later step reads; onMapReady then places the user and site
 * markers from those fields. Uploading is a chain of asynchronous callbacks: upload sends the
 * photo to Storage, its success runs UploadLocation to write the record under the month key, and
 * that write's success runs syncBigData to recount uploaded days and saveToDBase to mark the local
 * row as uploaded. Only the first recount in an activity instance writes a total, because
 * syncTimes is never reset here.
 */
package com.tormetia.nsmap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Locale;

public class Profile extends FragmentActivity implements OnMapReadyCallback {

    private GoogleMap mMap;
    DatabaseHelper mDatabaseHelper;
    int id;
    private TextView uploadStatusView;
    private Button uploadButton;

    /**
     * Record coordinates parsed from the row; a value of exactly 0 in either one makes
     * setMarkerOnMap treat the record as having no position, so no markers are drawn.
     */
    private double lat;
    private double lang;
    /**
     * Row's photo URI text; only its last path segment is used, as the object name in Storage.
     */
    private String photoUri;
    private float accuracy;
    /**
     * Capture time in epoch milliseconds; setData splits it into the hour, minute, date, month and
     * year strings below.
     */
    private   long timeLong;
    private Marker userMarker;
    private Marker panchayatMarker;

    /**
     * Gate for updateValue: 0 lets the first call start the delayed write, and any later call in
     * this instance does nothing.
     */
    private int syncTimes;

    /**
     * Set from the Storage upload result and written as text both to the attendance record and to
     * the local row; it stays null until an upload succeeds.
     */
    private Uri downloadUrl;
    private String employeeIdText;
    /**
     * Distance-from-site text from the row, parsed to float only when the record is uploaded.
     */
    private String dfs;
    /**
     * Site coordinates read from preferences with fixed fallback strings, parsed only when markers
     * are placed.
     */
    private String panchayat1LangString;
    private String panchayat1LatString;

    private ImageView view;

    private FirebaseAuth mAuth;
    private StorageReference mStorageReference;
    private DatabaseReference mDatabaseReference;

    /**
     * Calendar parts as decimal strings without zero padding; month + year forms the key of the
     * monthly attendance node and date the key of the day under it.
     */
    private String weekOfMonth;
    private String month;
    private String year;
    private String date;
    private String hour;
    private String minute;

    /**
     * Count of days in the month node that have a picUrl, rebuilt by syncBigData and written by
     * the timer in updateValue.
     */
    private int numChildren;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady draws from fields that setData fills, so setData must have run before markers
        // are placed.
        mapFragment.getMapAsync(this);
        mDatabaseHelper = new DatabaseHelper(this);
        // The "id" extra picks the local row; getExtras() must not be null here, and a missing key
        // yields 0.
        id = getIntent().getExtras().getInt("id");
        lat = 0;
        lang = 0;
        view = (ImageView) findViewById(R.id.userPhoto);
        mStorageReference = FirebaseStorage.getInstance().getReference();
        mDatabaseReference = FirebaseDatabase.getInstance().getReference();
        mAuth = FirebaseAuth.getInstance();
        // Starts at 0 so the first successful upload on this screen triggers one monthly count
        // write.
        syncTimes = 0;

        setData();

    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        setMarkerOnMap();

    }

    /**
     * Reads one row from DatabaseHelper by column name, parses its text columns into the fields
     * the map and upload steps use, and fills the profile views. Each numeric column must hold
     * parseable text, since parseDouble, parseFloat and parseLong throw on null or malformed
     * values.
     */
    private void setData(){
        Cursor cursor = mDatabaseHelper.getRowData(id);
        cursor.moveToFirst();
        String simpleDate = cursor.getString(cursor.getColumnIndex("Date"));
        String timeLongString = cursor.getString(cursor.getColumnIndex("Time"));
        String accuracyString = cursor.getString(cursor.getColumnIndex("accuracy"));
        String latString = cursor.getString(cursor.getColumnIndex("Lat"));
        String langString = cursor.getString(cursor.getColumnIndex("Lang"));
        lat = Double.parseDouble(latString);
        lang = Double.parseDouble(langString);
        photoUri = cursor.getString(cursor.getColumnIndex("PhotoUri"));
        String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
        String uploadStatus = cursor.getString(cursor.getColumnIndex("UploadStatus"));
        dfs = cursor.getString(cursor.getColumnIndex("DFS"));
        // Closed before the parsing below, as every needed value is already copied into a string.
        cursor.close();

        setPhoto(fileName);

        accuracy = Float.parseFloat(accuracyString);

        timeLong = Long.parseLong(timeLongString);

        // Same preference file that SignIn fills at sign-in: name, userId and the first site's
        // siteLat and siteLang.
        SharedPreferences sharedPref = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        String username = sharedPref.getString("name", "");
        employeeIdText = sharedPref.getString("userId","");
        panchayat1LangString = sharedPref.getString("siteLang","87.4602421");
        panchayat1LatString = sharedPref.getString("siteLat","25.785563");

        // Needs a signed-in Firebase user; the phone number shown comes from the auth account, not
        // the row.
        FirebaseUser user = mAuth.getCurrentUser();
        String mobileNo = user.getPhoneNumber();

        TextView name = (TextView) findViewById(R.id.nameView);
        name.setText(username);

        TextView dateView = (TextView) findViewById(R.id.dateSimple);
        dateView.setText(simpleDate);

        TextView employeeId = (TextView) findViewById(R.id.employeeNumber);
        employeeId.setText(employeeIdText);

        TextView mobileNoView = (TextView) findViewById(R.id.mobileNumber);
        mobileNoView.setText(mobileNo);

        uploadStatusView = (TextView) findViewById(R.id.uploadStatus);

        uploadButton = (Button) findViewById(R.id.updateBtn);

        // Only the exact text "y" counts as uploaded and hides the button; any other non-null
        // value leaves it visible.
        if(uploadStatus.equals("y")){
            uploadStatusView.setText(R.string.uploadStatusStringY);
            uploadButton.setVisibility(View.GONE);
        }
        else{
            uploadStatusView.setText(R.string.uploadStatusStringN);
            uploadButton.setVisibility(View.VISIBLE);
        }

        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(timeLong);
        hour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
        minute = String.valueOf(cal.get(Calendar.MINUTE));
        weekOfMonth = String.valueOf(cal.get(Calendar.WEEK_OF_MONTH));
        // Calendar.MONTH counts from 0, so adding 1 gives 1 for January and 12 for December.
        month = String.valueOf(cal.get(Calendar.MONTH) + 1);
        year = String.valueOf(cal.get(Calendar.YEAR));
        date = String.valueOf(cal.get(Calendar.DATE));


        TextView timeView = (TextView) findViewById(R.id.timeHr);
        // Parts are not padded, so 9 hours and 5 minutes displays as "9:5".
        timeView.setText(hour + ":" + minute);

    }

    /**
     * Removes any previous pair of markers, then adds the blue user marker and the orange site
     * marker and centres on the user. Both markers are created together, so a non-null userMarker
     * means panchayatMarker is set as well.
     */
    private void setMarkerOnMap(){

        if (userMarker != null) {
            userMarker.remove();
            panchayatMarker.remove();
        }

        // A record with either coordinate exactly 0.0 is skipped and the map keeps its default
        // view.
        if(lat != 0.0 && lang !=0.0){
            LatLng latLng = new LatLng(lat, lang);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            markerOptions.title("Location");
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
            userMarker = mMap.addMarker(markerOptions);

            LatLng latLngPanchayat = new LatLng(Double.parseDouble(panchayat1LatString), Double.parseDouble(panchayat1LangString));
            MarkerOptions markerOptionsPanchayat = new MarkerOptions();
            markerOptionsPanchayat.position(latLngPanchayat);
            markerOptionsPanchayat.title("Panchayat");
            markerOptionsPanchayat.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
            panchayatMarker = mMap.addMarker(markerOptionsPanchayat);

            // moveCamera jumps to the point at once; animateCamera then animates to zoom 15 on the
            // same point.
            mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));

        }
    }

    /**
     * Decodes the file at the stored path and shows it in the user photo view; that view's drawing
     * cache is what upload later compresses and sends.
     */
    private void setPhoto(String fileName) {

// Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // With inJustDecodeBounds set, this first decode only fills the options' size fields and
        // returns no bitmap.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, bmOptions);

// Decode the image file into a Bitmap
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inPurgeable = true;


        // Second decode, with inJustDecodeBounds cleared above, returns the pixels.
        Bitmap bitmap = BitmapFactory.decodeFile(fileName, bmOptions);
        view.setImageBitmap(bitmap);

    }
    /**
     * CLEAR_TOP brings an existing History instance forward and closes the activities above it
     * instead of stacking a new copy.
     */
    public void goBack(View v){

        Intent intent = new Intent(this,History.class);
        intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, hence the null check before
        // isConnected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /**
     * Handler for the upload button. Without a connection it only toasts; otherwise it hides the
     * button so a second tap cannot start another upload, and shows it again only if the Storage
     * upload fails.
     */
    public void upload(View v){
        //check network is available

        if(!isNetworkAvailable()){
            toastMessage("Internet Not Available");
        }
        else{

            uploadButton.setVisibility(View.GONE);

//now upload
            view.setDrawingCacheEnabled(true);
            // Takes the bitmap as drawn in the ImageView, not the original file, and JPEG-encodes
            // it at quality 100.
            view.buildDrawingCache();
            Bitmap mBitmap=view.getDrawingCache();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100 , baos);
            byte[] data = baos.toByteArray();
            Uri picURI = Uri.parse(photoUri);
            // Object path is employee id, then the last segment of photoUri, so uploading the same
            // photo again overwrites the same object.
            StorageReference mFilePath = mStorageReference.child(employeeIdText).child(picURI.getLastPathSegment());
            UploadTask uploadTask = mFilePath.putBytes(data);

            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    toastMessage("Upload Fail");
                    uploadButton.setVisibility(View.VISIBLE);
                }
            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    // Stored before UploadLocation runs, because that method writes this URL into
                    // the record.
                    downloadUrl = taskSnapshot.getDownloadUrl();
                    toastMessage("Photo Upload Complete");
                    UploadLocation();

                }
            }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {

                    // Fires on each progress event, so several toasts can queue during one upload.
                    toastMessage("Uploading Photo");
                }
            });


        }
    }

     /**
      * Value object passed to Firebase setValue: its public field names become the child keys
      * userLat, userLang, userAccuracy, picUrl, uploadTime, hour, min and dfs. syncBigData depends
      * on the picUrl key that this class produces.
      */
     public class UserLocation{
        public double userLat;
        public double userLang;
        public float userAccuracy;
        public String picUrl;
        public long uploadTime;
        public int hour;
        public int min;
        public float dfs;

        public UserLocation(){

        }

        public UserLocation(double uLat, double uLang, float uAccuracy,String uPicUrl, long uUploadTime, int uHour, int uMin, float uDistanceFromSite){
            userLat = uLat;
            userLang = uLang;
            userAccuracy = uAccuracy;
            picUrl = uPicUrl;
            uploadTime = uUploadTime;
            hour = uHour;
            min = uMin;
            dfs = uDistanceFromSite;

        }



    }
     /**
      * Writes the record under Employee/<employeeId>/Attendance/<month+year>/<date>, one entry per
      * calendar day, so a second upload on the same date replaces the first. Parsing dfs, hour and
      * minute throws if the row's text is not numeric.
      */
     private void UploadLocation(){

         float dfsFloat = Float.parseFloat(dfs);
         int hourInt = Integer.parseInt(hour);
         int minInt = Integer.parseInt(minute);

        // Month is unpadded, so month 3 gives a key starting "3" and month 11 one starting "11",
        // each followed by the year digits.
        DatabaseReference mLocationRef = mDatabaseReference.child("Employee").child(employeeIdText).child("Attendance").child(month + year);

        UserLocation positionSet = new UserLocation(lat, lang, accuracy, String.valueOf(downloadUrl), timeLong, hourInt, minInt, dfsFloat);

        // Only success is handled here; the recount and the local status update both wait for this
        // write to land.
        mLocationRef.child(date).setValue(positionSet).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {

                toastMessage("Upload is Successful");
                // The recount starts before the local row is marked, both from the same success
                // callback.
                syncBigData();
                saveToDBase();
            }
        });

    }

     private void saveToDBase(){
        // Marks the row "y" with the download URL, so reopening this record hides the upload
        // button.
        mDatabaseHelper.updateUploadStatus(String.valueOf(id), "y", String.valueOf(downloadUrl));
        toastMessage("Saved to Database");
        uploadStatusView.setText(R.string.uploadStatusStringY);
    }

    /**
     * Reads the current month node once and counts its day entries that carry a picUrl; each match
     * calls updateValue, whose first call schedules the write of the total.
     */
    private void syncBigData(){
        numChildren = 0;
        toastMessage("Data Sync started");

        DatabaseReference mLocationRef = mDatabaseReference.child("Employee").child(employeeIdText).child("Attendance").child(month + year);

        mLocationRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Example: three day children with picUrl make numChildren 3 and call updateValue
                // three times, and only the first call starts the timer.
                for(DataSnapshot childSnapshot :dataSnapshot.getChildren()){

                    if(childSnapshot.hasChild("picUrl")){
                        numChildren++;
                        updateValue();
                    }

                }
            }

            // Cancellation is ignored, so no total is written for that run.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Writes numChildren as text to Employee/<employeeId>/ListOfMonth/<month+year>/present after
     * one second. The loop in onDataChange finishes on the main thread before the timer's onFinish
     * can run there, so the value written is the full count.
     */
    private void updateValue(){

        if(syncTimes==0){
            syncTimes++;

            // wait briefly so the count of uploaded days is complete before writing it
            new CountDownTimer(1000, 500) {

                // The 500 ms ticks do nothing; only onFinish acts.
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {

                        mDatabaseReference.child("Employee").child(employeeIdText).child("ListOfMonth").child(month + year).child("present").setValue(String.valueOf(numChildren)).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                toastMessage("Data Synced");
                            }
                        });

                }
            }.start();
        }
    }

    /**
     * LENGTH_LONG toasts queue one after another, so a burst of upload messages shows in sequence.
     */
    private void toastMessage(String message){
        Toast.makeText(this,message,Toast.LENGTH_LONG).show();
    }
}
