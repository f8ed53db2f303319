/*
 * Runs the attendance-registration screen: it gates the user on sign-in and on an approval status
 * cached in shared preferences and mirrored live from the Firebase database, streams high-accuracy
 * location readings, keeps the most accurate one, and shows the distance to up to two configured
 * sites. An online registration writes a server timestamp, reads it back, checks the local record
 * and the hour, takes a camera photo, uploads it, polls until the best reading is good enough,
 * then writes an attendance record, saves a local row and recounts the month's presence. An
 * offline registration takes its time from a location reading and saves only to the local helper.
 * All steps share state through the activity's fields, and resetEverything clears them after a
 * delay and recreates the activity.
 */
package com.tormetia.nsmap;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * One activity instance holds every registration step; location, Firebase, timer and
 * activity-result callbacks pass data to each other only through the fields below, not as
 * arguments.
 */
@SuppressWarnings("ALL")
public class Home extends AppCompatActivity {

    private static final String TAG = Home.class.getSimpleName();
    /**
     * Request codes that tell results apart in onActivityResult and onRequestPermissionsResult;
     * the date-settings screen is launched with code 0, which matches neither and is ignored.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;
    private static final int REQUEST_IMAGE_CAPTURE = 2;
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    private ConstraintLayout dialogBox;
    private ConstraintLayout actionDialog;
    private TextView messageView;
    private TextView accuracyText;
    private TextView accuracyView;
    private ImageView accuracyBox;
    private TextView finalMessage;
    /**
     * Day, month and year are filled by handleTime; month is 1-based because Calendar.MONTH starts
     * at 0, and all three are unpadded strings used in database keys and the photo file name.
     */
    private String date;
    private String month;
    private String year;
    private int hour;
    private int min;
    /**
     * Best reading so far; 0.0 coordinates mean none has been recorded yet, and the location
     * callback tests exactly that before it completes the photo/location handshake.
     */
    private double mBestLatitude;
    private double mBestLongitude;
    /**
     * Accuracy radius in meters of the best reading; 0 means not yet seeded, so the first reading
     * with an accuracy sets it.
     */
    private float bestAccuracy;
    /**
     * Allows takePicture to launch the camera once per attempt; it is set back to 0 when the
     * capture is cancelled or the attempt is reset.
     */
    private int buttonClickCount = 0;
    /**
     * Registration time in milliseconds since the epoch, from the server clock online or from a
     * location reading offline; 0 means not yet known, which the offline branch of the location
     * callback depends on.
     */
    private long time;
    private String employeeId;
    /**
     * Starts empty so the admin comparison in onCreate works when there is no signed-in user and
     * preferences are never read.
     */
    private String myAdmin = "";
    private String dpUrl;
    /**
     * Cached approval code ("n", "w", "d", "a", "u"); checkApproval acts only when the database
     * value differs from it.
     */
    private String status;
    private ConstraintLayout actionBtnLayout;
    private boolean hasLatLang;
    /**
     * Counts 5-second polling ticks of the location upload timers; checkAndUpload relaxes its
     * accuracy limit as it grows.
     */
    private int tryCount = 0;
    /**
     * hasLocation and photoUploaded form a handshake: whichever of the photo upload and the first
     * best reading arrives first only marks its flag, and the location callback starts polling
     * once both are present.
     */
    private boolean hasLocation = false;
    private boolean photoUploaded = false;
    /**
     * Set after an offline photo returns so the location callback can start the offline polling.
     */
    private boolean photoTakenOffline = false;
    /**
     * Raised by the connectivity check while the start timer runs, or by choosing offline; the
     * start timer's finish shows the offline dialog when it is set.
     */
    private boolean offline;
    /**
     * Site coordinates in degrees, parsed from preferences in onCreate; the second pair is used
     * only when panchayat2Exist is true.
     */
    private double panchayat1Lat;
    private double panchayat1Lang;
    private double panchayat2Lat;
    private double panchayat2Lang;
    /**
     * Largest allowed distance in meters between the nearest site and the reading, set once in
     * onCreate.
     */
    private float minDisToReg;
    /**
     * Distance from the nearest site, as a string, stored with the local row.
     */
    private String dfs;
    /**
     * Content URI of the photo file, passed to the camera as its output target; its last path
     * segment names the uploaded object.
     */
    Uri photoURI;
    /**
     * Download URL of the uploaded photo; it stays null on the offline path.
     */
    private Uri downloadUrl;
    /**
     * Set when the user chooses offline; it makes late network results in start_Process be ignored
     * and switches the capture and location handling to the offline path.
     */
    private boolean optForOffline;
    private FloatingActionButton startButton;
    /**
     * Only while this is true does the location callback update the best reading; it is cleared
     * when polling accepts a reading so that reading stays fixed for the save.
     */
    private boolean startRecordingLocation;
    private boolean panchayat2Exist = false;
    /**
     * Ensures updateValue schedules one presence write per photo; takePicture sets it back to 0.
     */
    private int syncTimes = 0;
    /**
     * Number of attendance records in the current month that carry a photo URL, counted by
     * syncBigData.
     */
    private int numChildren;
    /**
     * Kept so onDestroy can remove the persistent approval listener.
     */
    private DatabaseReference approvalRef;
    private ValueEventListener approvalListener;

    /**
     * Compared with the minimum and latest versions stored in the database in checkAppVersion.
     */
    private long appVersion = 21;
    private TextView distanceFromSite;

    private Location mCurrentLocation;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    private LocationCallback mLocationCallback;
    private SettingsClient mSettingsClient;
    private StorageReference mStorageReference;
    private DatabaseReference mDatabaseReference;
    /**
     * Local store of registrations; handleTime asks it whether the day's key already exists, and
     * saveToDatabase adds rows.
     */
    DatabaseHelper mDatabaseHelper;
    /**
     * Absolute path of the photo file, set in createImageFile and read by loadImageFromFile and
     * saveToDatabase.
     */
    String fileName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // The database root is created before the user check because checkApproval, called below,
        // builds its path from it.
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser user =  mAuth.getCurrentUser();
        mStorageReference = FirebaseStorage.getInstance().getReference();
        mDatabaseReference = FirebaseDatabase.getInstance().getReference();
        hasLatLang = false;
        offline = false;
        photoTakenOffline = false;
        optForOffline = false;
        actionDialog = findViewById(R.id.home_offline_dialog);
        actionDialog.setVisibility(View.GONE);
        mDatabaseHelper = new DatabaseHelper(this);
        dialogBox = findViewById(R.id.home_messagebox);
        messageView = findViewById(R.id.home_message_view);
        finalMessage = findViewById(R.id.final_message);
        finalMessage.setVisibility(View.INVISIBLE);
        accuracyText = findViewById(R.id.home_accuracy_text);
        accuracyText.setVisibility(View.INVISIBLE);
        accuracyView = findViewById(R.id.home_accuracy);
        accuracyView.setVisibility(View.INVISIBLE);
        accuracyBox = findViewById(R.id.home_accuracy_box);
        accuracyBox.setVisibility(View.INVISIBLE);
        startButton = findViewById(R.id.home_start_process);
        startRecordingLocation = false;
        actionBtnLayout = findViewById(R.id.home_bottom);
        actionBtnLayout.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.VISIBLE);
        distanceFromSite = findViewById(R.id.home_distance_from_site);
        buttonClickCount = 0;
        time = 0;
        bestAccuracy = 0;
        // Without a signed-in user the screen hands over to MobileSignup and finishes, but the
        // location setup after this block still runs.
        if(user==null)
        {
            Intent intent = new Intent(this,MobileSignup.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        else {
            // Defaults let the screen start before any profile sync: "n" means not signed in and a
            // "0" second-site longitude means there is no second site.
            SharedPreferences sharedPref = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            employeeId = sharedPref.getString("userId","");
            myAdmin = sharedPref.getString("myAdmin","");
            sharedPref.getString("myPanchayat","");
            dpUrl = sharedPref.getString("dpUrl","");
            String panchayat1LangString = sharedPref.getString("siteLang","87.4602421");
            String panchayat1LatString = sharedPref.getString("siteLat","25.785563");
            String panchayat2LangString = sharedPref.getString("siteLang2","0");
            String panchayat2LatString = sharedPref.getString("siteLat2","0");
            status = sharedPref.getString("status","n");
            // The approval listener is attached before the status branch, so a waiting or
            // suspended user can still be switched on live when the database status changes.
            checkApproval();
            // An "n" status opens SignIn and finishes, yet the coordinate parsing below still
            // runs.
            if(status.equals("n")){
                Intent intent = new Intent(this,SignIn.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
            else if(status.equals("w")){
                disableApp("w");
            }
            else if(status.equals("d")){
                disableApp("d");
            }
            // Double.parseDouble throws on a non-numeric string, so the stored site values must be
            // plain decimal numbers.
            panchayat1Lat = Double.parseDouble(panchayat1LatString);
            panchayat1Lang = Double.parseDouble(panchayat1LangString);
            // Only the second longitude is checked against "0"; when it differs, both second-site
            // strings are parsed.
            if(!panchayat2LangString.equals("0")){
                panchayat2Exist = true;
                panchayat2Lat = Double.parseDouble(panchayat2LatString);
                panchayat2Lang = Double.parseDouble(panchayat2LangString);
            }
        }
        // The callback and request must be created before buildLocationSettingsRequest, which
        // reads mLocationRequest.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mSettingsClient = LocationServices.getSettingsClient(this);
        createLocationCallback();
        createLocationRequest();
        buildLocationSettingsRequest();

        //Set the Minimum distance to be from site to register.

        if (myAdmin.equals("BLK_CORD_ADMIN")) {
            minDisToReg = 5000;
        } else {
            minDisToReg = 2000;
        }
    }

    /**
     * Hides the working area and action buttons and sets the title for "w" or "d"; any other code
     * leaves the current title in place.
     */
    private void disableApp(String messageFront) {
        ConstraintLayout middleLayout = findViewById(R.id.home_middle);
        middleLayout.setVisibility(View.GONE);
        actionBtnLayout.setVisibility(View.GONE);
        TextView title = findViewById(R.id.home_title);
        if(messageFront.equals("w")){
            title.setText(R.string.wait_for_approval);
        }
        else if(messageFront.equals("d")){
            title.setText(R.string.account_suspended);
        }
    }

    /**
     * Reverses disableApp and restores the register title; called when the live status turns to
     * approved.
     */
    private void enableApp() {
        ConstraintLayout middleLayout = findViewById(R.id.home_middle);
        middleLayout.setVisibility(View.VISIBLE);
        actionBtnLayout.setVisibility(View.VISIBLE);
        TextView title = findViewById(R.id.home_title);
        title.setText(R.string.register);
    }

    /**
     * Attaches a persistent listener on this employee's record under the admin's list; it fires
     * once with the current data and again on every change until onDestroy removes it.
     */
    private void checkApproval() {
        DatabaseReference mRef = mDatabaseReference.child("Admin3").child("AdminList").child(myAdmin).child("Employee").child(employeeId);
        approvalRef = mRef;
        approvalListener = mRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // When a status child exists, only a value different from the cached status
                // triggers any action, so repeated deliveries of the same value do nothing.
                if(dataSnapshot.hasChild("status")) {
                    String myStatus = dataSnapshot.child("status").getValue(String.class);
                    if(!myStatus.equals(status)) {

                        /*
                         * Employee status.
                         * a = Approved.
                         * d = Suspended.
                         * u = Details changed, resync and mark approved again.
                         * w = Waiting for approval.
                         */
                        if (myStatus.equals("a")) {
                            // Approval is persisted before the UI is enabled, and the tutorial
                            // opens with NO_HISTORY so it is not kept on the back stack.
                            SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("status", "a");
                            editor.apply();
                            enableApp();
                            Intent intent = new Intent(Home.this,tutorial.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            startActivity(intent);
                        } else if (myStatus.equals("d")) {
                            SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("status", "d");
                            editor.apply();
                            disableApp("d");
                        } else if (myStatus.equals("u")) {
                            // A "u" status resyncs the profile and writes "a" back; that write
                            // fires this listener again, and the "a" branch then runs if the
                            // cached status is not already "a".
                            syncData();
                            mDatabaseReference.child("Admin3").child("AdminList").child(myAdmin).child("Employee").child(employeeId).child("status").setValue("a");
                        } else if (myStatus.equals("w")) {
                            SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("status", "w");
                            editor.apply();
                            disableApp("w");
                        }
                    }
                }
                else{
                    // A record without a status child triggers a profile resync, except for users
                    // still marked "n".
                    if(!status.equals("n")){
                        syncData();
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) { }
        });
        // The version check runs with every checkApproval call, that is, on each onCreate.
        checkAppVersion();
    }

    /**
     * Reads the LV and MV strings once and parses them as integers; for example, with appVersion
     * 21, MV 20 and LV 22 only a toast appears, while MV 22 and LV 23 fail the first test and open
     * the store page.
     */
    private void checkAppVersion() {
        DatabaseReference mAppVer = mDatabaseReference.child("GlobalParameter").child("AppVersion").child("Employee");
        mAppVer.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String latestVersion = dataSnapshot.child("LV").getValue(String.class);
                String minSupporterVersion = dataSnapshot.child("MV").getValue(String.class);
                if(appVersion >= Integer.parseInt(minSupporterVersion) && appVersion < Integer.parseInt(latestVersion)){
                    toastMessage("Update Your App");
                }
                else if(appVersion < Integer.parseInt(latestVersion))
                {
                    final String appPackageName = getPackageName();
                    try {
                        // The market scheme is tried first; when no app handles it,
                        // ActivityNotFoundException falls back to the store's web page for the
                        // same package.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    /**
     * Starts an attempt: it hides the start controls, begins best-reading tracking, and tests the
     * network by writing a server timestamp, with a timer as a fallback that offers offline mode.
     */
    public void start_Process(View v)
    {
        startRecordingLocation = true;
        actionBtnLayout.setVisibility(View.INVISIBLE);
        startButton.setVisibility(View.INVISIBLE);
        // An 8-second timer with 5-second ticks; each tick marks offline when there is no
        // connected network, and the finish shows the offline choice dialog only if offline was
        // marked.
        final CountDownTimer startTimer = new CountDownTimer(8000,5000) {
            @Override
            public void onTick(long l) {
                if(!isNetworkAvailable())
                {
                    offline=true;
                }
            }
            @Override
            public void onFinish() {
                if(offline)
                {
                    actionDialog.setVisibility(View.VISIBLE);
                    dialogBox.setVisibility(View.GONE);
                    cancel();
                }
            }
        };
        startTimer.start();
        dialogBox.setVisibility(View.VISIBLE);
        messageView.setText(R.string.startProcess);
        // ServerValue.TIMESTAMP is resolved by the server, so a successful write proves
        // connectivity and leaves the server's clock in LastTime for getTime to read.
        DatabaseReference mRef = mDatabaseReference.child("Employee").child(employeeId).child("LastTime");
        mRef.setValue(ServerValue.TIMESTAMP).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // If the user already chose offline, a late success or failure is ignored so it
                // cannot reopen dialogs or start the online time path.
                if(!optForOffline) {
                    offline = false;
                    actionDialog.setVisibility(View.GONE);
                    getTime();
                    startTimer.cancel();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if(!optForOffline) {
                    toastMessage("No Network.Please try again.");
                    dialogBox.setVisibility(View.GONE);
                    startTimer.cancel();
                    actionDialog.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Reads LastTime once after start_Process wrote it, stores the server's milliseconds in time
     * and passes them to handleTime; a null value stops the attempt here without any message.
     */
    private void getTime() {
        DatabaseReference mRef = mDatabaseReference.child("Employee").child(employeeId).child("LastTime");
        mRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Long userLastSeen = dataSnapshot.getValue(Long.class);
                if(userLastSeen!=null)
                {
                    time = userLastSeen.longValue();
                    handleTime(time);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    /**
     * Connected means an active network exists and reports isConnected; no active network counts
     * as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Offline mode is allowed only with automatic time on, because the registration time then
     * comes from a location reading; the dialog then waits until the location callback supplies
     * that time.
     */
    public void goOffline(View view)
    {
        if(checkAutoTime()) {
            actionDialog.setVisibility(View.GONE);
            offline = true;
            optForOffline = true;
            dialogBox.setVisibility(View.VISIBLE);
            messageView.setText(R.string.gettingTime);
        }
        else{
            toastMessage("Turn On Automatic Time");
        }
    }

    /**
     * Hides the offline choice and shows the progress box again; the timestamp write from
     * start_Process may still complete and continue the online path.
     */
    public void waitForNet(View view)
    {
        actionDialog.setVisibility(View.GONE);
        dialogBox.setVisibility(View.VISIBLE);
    }

    /**
     * Returns false and opens the date settings screen whenever automatic time is off; the
     * location callback calls this on every reading in offline mode, so the screen is launched
     * each time.
     */
    private boolean checkAutoTime() {
        boolean autoTime = true;
        if (Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME, 0) != 1) {
            startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 0);
            autoTime = false;
        }
        return autoTime;
    }

    /**
     * Location updates start only with fine-location permission; otherwise permission is
     * requested, and a grant starts updates from onRequestPermissionsResult.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (checkPermissions()) {
            startLocationUpdates();
        } else if (!checkPermissions()) {
            requestPermissions();
        }
    }

    /**
     * Updates stop whenever the activity is paused, so no readings are tracked in the background
     * and onResume restarts them.
     */
    @Override
    public void onPause() {
        super.onPause();
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    /**
     * The null check covers the path where there was no signed-in user and the listener was never
     * attached.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (approvalListener != null) {
            approvalRef.removeEventListener(approvalListener);
        }
    }

    /**
     * Asks for a reading about every second at high accuracy; buildLocationSettingsRequest checks
     * the device settings against this request.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Handles each batch of readings using only its last location; it updates the distance display
     * and best reading, and drives the photo/location handshake and the offline time capture.
     */
    private void createLocationCallback() {
        mLocationCallback = new LocationCallback() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.N)
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                mCurrentLocation = locationResult.getLastLocation();
                // A reading from a mock provider ends the attempt with a message and a delayed
                // reset.
                if(mCurrentLocation.isFromMockProvider()){
                    toastMessage("Fake location \n A complain has been registered against you");
                    resetEverything();
                }
                else {
                    double mLatitude = mCurrentLocation.getLatitude();
                    double mLongitude = mCurrentLocation.getLongitude();
                    // The distance display and start button state follow every reading, whether or
                    // not an attempt is being recorded.
                    GetDistance(mLatitude,mLongitude);
                    if (mCurrentLocation.hasAccuracy()) {
                        // The first reading with accuracy seeds bestAccuracy even before recording
                        // starts, so a recorded reading must then match or beat that seed.
                        if(bestAccuracy == 0)
                        {
                            bestAccuracy = mCurrentLocation.getAccuracy();
                        }
                        float accuracy = mCurrentLocation.getAccuracy();
                        if (startRecordingLocation) {
                            // While recording, a reading replaces the best one when its accuracy
                            // is equal or better and nonzero; for example with best 15 m, a 12 m
                            // reading replaces it and an 18 m reading is dropped.
                            if (bestAccuracy >= accuracy && accuracy != 0.0) {
                                bestAccuracy = accuracy;
                                mBestLatitude = mLatitude;
                                mBestLongitude = mLongitude;
                                String accuracyInFormat = String.format(Locale.getDefault(),"%.0f", accuracy) + "m";
                                accuracyView.setText(accuracyInFormat);
                                // The accuracy views are revealed once, on the first accepted
                                // reading.
                                if(!accuracyText.isShown() && !accuracyView.isShown())
                                {
                                    accuracyText.setVisibility(View.VISIBLE);
                                    accuracyView.setVisibility(View.VISIBLE);
                                    accuracyBox.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    } else {
                        accuracyView.setText(R.string.noAccuracy);
                        accuracyText.setVisibility(View.INVISIBLE);
                        accuracyBox.setVisibility(View.INVISIBLE);
                    }
                    // Online handshake: the photo upload has already marked photoUploaded, so the
                    // first recorded best reading sets hasLocation and calls UploadLocation again,
                    // which now starts polling.
                    if (!hasLocation && photoUploaded && (mBestLatitude != 0.0 && mBestLongitude != 0.0)) {
                        hasLocation=true;
                        UploadLocation();
                    }
                    // Offline handshake: the same pattern, started by the photo returning in
                    // offline mode.
                    if (!hasLocation && optForOffline && photoTakenOffline && (mBestLatitude != 0.0 && mBestLongitude != 0.0)) {
                        hasLocation=true;
                        getOfflineLocation();
                    }
                    // In offline mode the registration time is taken once from the reading's own
                    // timestamp, and time != 0 afterwards keeps this from repeating.
                    if(optForOffline && checkAutoTime() && time==0){
                        time = mCurrentLocation.getTime();
                        dialogBox.setVisibility(View.INVISIBLE);
                        handleTime(time);
                    }
                }
            }
        };
    }

    /**
     * Treats 0.0 coordinates as no reading and shows "NA"; otherwise it takes the distance in
     * meters to the nearest configured site, enables the start button only within minDisToReg, and
     * shows meters under 1000 and kilometers with one decimal above.
     */
    private void GetDistance(double latitude, double longitude) {
        if(latitude!=0.0 && longitude!=0.0) {
            if (!hasLatLang) {
                hasLatLang = true;
            }
            float currentDistance;
            float[] result1 = new float[10];
            // distanceBetween writes the distance in meters into the first array element, which is
            // the only element read here.
            Location.distanceBetween(panchayat1Lat, panchayat1Lang, latitude, longitude, result1);
            float distance1 = result1[0];
            if(panchayat2Exist){
                float[] result2 = new float[10];
                Location.distanceBetween(panchayat2Lat, panchayat2Lang, latitude, longitude, result2);
                float distance2 = result2[0];
                if(distance1>distance2){
                    currentDistance = distance2;
                }
                else
                {
                    currentDistance = distance1;
                }
            }
            else
            {
                currentDistance = distance1;
            }
            // Worked example with a 2000 m limit: 800 m enables the button and shows "800m", 1500
            // m enables it and shows "1.5Km", 2500 m disables it and shows "2.5Km".
            if (currentDistance < minDisToReg) {
                startButton.setEnabled(true);
                if (currentDistance < 1000) {
                    distanceFromSite.setText(String.format("%.0f", currentDistance) + "m");
                } else {
                    float changeToKm = currentDistance * 0.001F;
                    distanceFromSite.setText(String.format("%.1f", changeToKm) + "Km");
                }
            } else {
                startButton.setEnabled(false);
                float changeToKm = currentDistance * 0.001F;
                distanceFromSite.setText(String.format("%.1f", changeToKm) + "Km");
            }
        }
        else
        {
            distanceFromSite.setText("NA");
        }
    }

    /**
     * Splits the time into the device time zone's calendar fields, blocks a day whose key already
     * exists in the local store, and opens the camera only for an hour of day from 10 to 13.
     */
    private void handleTime(long time) {
        final Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(time);
        // Calendar.MONTH is 0-based, hence + 1; for example day 5 with month index 2 gives the key
        // "5/3/" followed by the year, the same format saveToDatabase stores.
        month = String.valueOf(cal.get(Calendar.MONTH) + 1);
        year = String.valueOf(cal.get(Calendar.YEAR));
        date = String.valueOf(cal.get(Calendar.DATE));
        hour = cal.get(Calendar.HOUR_OF_DAY);
        min = cal.get(Calendar.MINUTE);
        if(mDatabaseHelper.ExistOrNot(date+"/"+month+"/"+year)){
            toastMessage("Already Registered 3 Times Today \n Try Tomorrow");
            resetEverything();
        }
        else if(hour==10||hour==11||hour==12||hour==13) {
            takePicture();
        }else {
            toastMessage("Attendance time is between 10am to 10:59am");
            resetEverything();
        }
    }

    /**
     * Wraps the single location request so the settings client can check whether the device
     * settings satisfy it.
     */
    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Checks fine location only; coarse permission alone counts as not granted here.
     */
    private boolean checkPermissions() {
        int permissionState = ActivityCompat.checkSelfPermission(this,ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When the system recommends a rationale, an indefinite snackbar waits for OK before asking;
     * otherwise the permission is requested directly.
     */
    private void requestPermissions() {
        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");
            showSnackbar(R.string.permission_rationale,
                    android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(Home.this,
                                    new String[]{ACCESS_FINE_LOCATION},
                                    REQUEST_PERMISSIONS_REQUEST_CODE);
                        }
                    });
        }
        else {
            Log.i(TAG, "Requesting permission");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * LENGTH_INDEFINITE keeps the snackbar until its action is pressed or it is dismissed.
     */
    private void showSnackbar(final int mainTextStringId, final int actionStringId,
                              View.OnClickListener listener) {
        Snackbar.make(findViewById(android.R.id.content),
                getString(mainTextStringId),
                BaseTransientBottomBar.LENGTH_INDEFINITE)
                .setAction(getString(actionStringId), listener).show();
    }

    /**
     * Empty results mean the request was interrupted; a grant starts updates, and a denial offers
     * a snackbar that opens this app's settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Log.i(TAG, "onRequestPermissionResult");
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Permission granted, updates requested, starting location updates");
                startLocationUpdates();
            } else {
                showSnackbar(R.string.permission_denied_explanation,
                        R.string.settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // The package name is written out and matches this activity's own
                                // package.
                                Uri uri = Uri.fromParts("package","com.tormetia.nsmap", null);
                                intent.setData(uri);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
            }
        }
    }

    /**
     * Checks the device location settings before requesting updates; updates are delivered to the
     * callback on the current thread's looper.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest).addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                Log.i(TAG, "All location settings are satisfied.");
                if (ActivityCompat.checkSelfPermission(Home.this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(Home.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                }
            }
        })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Failures here are cast to ApiException; RESOLUTION_REQUIRED shows the
                        // system dialog, and when it closes the activity resumes and onResume
                        // repeats this check.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                Log.i(TAG, "Location settings are not satisfied. Attempting to upgrade "
                                        + "location settings ");
                                try {
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    rae.startResolutionForResult(Home.this, REQUEST_CHECK_SETTINGS);
                                } catch (IntentSender.SendIntentException sie) {
                                    Log.i(TAG, "PendingIntent unable to execute request.");
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                String errorMessage = "Location settings are inadequate, and cannot be "
                                        + "fixed here. Fix in Settings.";
                                Log.e(TAG, errorMessage);
                                Toast.makeText(Home.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * The settings result is only logged; a camera result continues the attempt on the online or
     * offline path, and a cancelled capture restores the start controls without recreating the
     * activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.i(TAG, "User agreed to make required location settings changes.");
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.i(TAG, "User chose not to make required location settings changes.");
                        break;
                }
                break;

            case REQUEST_IMAGE_CAPTURE:
                if(resultCode == RESULT_OK) {
                    // getOfflineLocation runs before photoTakenOffline is set, so this first call
                    // only shows the status text and the location callback makes the second call
                    // that starts polling.
                    if(optForOffline)
                    {
                        getOfflineLocation();
                        photoTakenOffline = true;
                    }
                    else {
                        loadImageFromFile();
                    }
                    break;
                }
                else
                {
                    // Setting buttonClickCount back to 0 lets the next attempt launch the camera
                    // again.
                    toastMessage("Try again");
                    dialogBox.setVisibility(View.INVISIBLE);
                    buttonClickCount=0;
                    actionBtnLayout.setVisibility(View.VISIBLE);
                    startButton.setVisibility(View.VISIBLE);
                    break;
                }
        }
    }

    /**
     * Launches the camera only when some app can handle the capture intent, and only once per
     * attempt; the full image is written to a file owned by this app and exposed through the
     * FileProvider authority.
     */
    private void takePicture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            if (buttonClickCount == 0) {
                buttonClickCount++;
                // The presence recount guard is cleared per photo, so each successful upload can
                // schedule one updateValue write.
                syncTimes = 0;
                try {
                    photoURI = FileProvider.getUriForFile(this,
                            "com.tormetia.nsmap.provider",
                            createImageFile());

                } catch (IOException e) {
                    // File creation failure ends the attempt with instructions about the storage
                    // permission and a delayed reset.
                    e.printStackTrace();
                    toastMessage("Turn ON Storage Permission \n Setting-> Install Apps->NSmap-> Permissions");
                    messageView.setText(R.string.storageError);
                    resetEverything();
                    return;
                }

                // Before Lollipop the intent's URI flags do not carry over to the EXTRA_OUTPUT
                // URI, so read and write access is granted to every package that can handle the
                // capture.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    List<ResolveInfo> resInfoList =
                            getPackageManager()
                                    .queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(packageName, photoURI,
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }
                else {
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                // With EXTRA_OUTPUT the camera writes the full image to photoURI and the file at
                // fileName, and the result intent is not needed in onActivityResult.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                Toast myToast =Toast.makeText(this,R.string.clickPhoto, Toast.LENGTH_LONG);
                myToast.setGravity(Gravity.CENTER,0,0);
                myToast.show();
            }
        }
    }

    /**
     * Decodes the photo scaled to the ImageView, reads the view's rendered bitmap back, and
     * uploads that as a JPEG under this employee's storage folder; a successful upload stores the
     * download URL and continues with UploadLocation.
     */
    public void loadImageFromFile() {

        ImageView mImageView = (ImageView) this.findViewById(R.id.photo);

        // Get the dimensions of the View
        int targetW = mImageView.getWidth();
        int targetH = mImageView.getHeight();

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // With inJustDecodeBounds only the image size is read, so the full bitmap is not loaded
        // just to measure it.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(fileName, bmOptions);
        mImageView.setImageBitmap(bitmap);
        mImageView.setDrawingCacheEnabled(true);
        mImageView.buildDrawingCache();
        // The bitmap sent is the view's drawing cache, so the upload has the view's rendered size
        // rather than the file's.
        Bitmap mBitmap = mImageView.getDrawingCache();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] data = baos.toByteArray();
        // The object name is the photo URI's last path segment, so each photo gets its own name
        // inside the employee's folder.
        StorageReference mFilePath = mStorageReference.child(employeeId).child(photoURI.getLastPathSegment());
        UploadTask uploadTask = mFilePath.putBytes(data);
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                dialogBox.setVisibility(View.INVISIBLE);
                toastMessage("Upload Failure");
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                downloadUrl = taskSnapshot.getDownloadUrl();
                toastMessage("Upload Complete");
                dialogBox.setVisibility(View.INVISIBLE);
                UploadLocation();

            }
        }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                // Progress events keep the message box visible with the uploading text for as long
                // as the upload runs.
                dialogBox.setVisibility(View.VISIBLE);
                messageView.setText(R.string.uploadingPhoto);
            }
        });
    }

    /**
     * The prefix uses the date fields, so handleTime must run first; createTempFile adds a unique
     * part to the name, so several photos on one day get separate files in the app's pictures
     * directory.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = date + month + year;
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path of the new file
        fileName = image.getAbsolutePath();

        return image;
    }


    /**
     * Offline counterpart of UploadLocation: the first call only shows the status, and the call
     * from the location callback starts a 30-second timer with 5-second ticks that saves the best
     * reading locally once checkAndUpload accepts it.
     */
    private void getOfflineLocation() {

        if (!hasLocation) {
            dialogBox.setVisibility(View.VISIBLE);
            messageView.setText(R.string.gettingLocation);
        } else {
            dialogBox.setVisibility(View.VISIBLE);
            messageView.setText(R.string.gettingLocation);
            final CountDownTimer startTimer = new CountDownTimer(30000,5000) {
                @Override
                public void onTick(long l) {
                    // Each tick raises tryCount and shows it out of six; from a fresh count the
                    // fifth tick always passes checkAndUpload, so polling ends before the timer's
                    // finish.
                    tryCount++;
                    String tryCountString = String.valueOf(tryCount);
                    messageView.setText(getString(R.string.gettingLocation) + tryCountString + "/6");

                    if (checkAndUpload()) {
                        float currentDistance =checkDistance();
                        // A best reading beyond minDisToReg from the nearest site ends the attempt
                        // with the distance shown and a reset.
                        if(currentDistance>minDisToReg)
                        {
                            toastMessage("Distance to Site: " + String.valueOf(currentDistance) + "\n Try when you are closer to Site");
                            resetEverything();
                            cancel();
                        }else
                        {
                            dfs = String.valueOf(currentDistance);
                            startRecordingLocation = false;
                            // Offline rows pass false, stored as "n", and keep a null download
                            // URL.
                            saveToDatabase(bestAccuracy, mBestLatitude, mBestLongitude, false);
                            dialogBox.setVisibility(View.INVISIBLE);
                            accuracyText.setVisibility(View.INVISIBLE);
                            accuracyView.setVisibility(View.INVISIBLE);
                            accuracyBox.setVisibility(View.INVISIBLE);
                            finalMessage.setText(R.string.processCompleteOffline);
                            finalMessage.setVisibility(View.VISIBLE);
                            resetEverything();
                            cancel();
                        }
                    }
                }
                @Override
                public void onFinish() { }
            };
            startTimer.start();
        }
    }

    /**
     * Online polling: the first call only marks photoUploaded; the second, from the location
     * callback, ticks every 5 seconds until checkAndUpload accepts the best reading, checks its
     * distance, and writes a UserLocation under Attendance, keyed by the month digits directly
     * followed by the year and then by the day.
     */
    private void UploadLocation() {

        if (!hasLocation) {
            photoUploaded = true;
            dialogBox.setVisibility(View.VISIBLE);
            messageView.setText(R.string.gettingLocation);
        } else {
            dialogBox.setVisibility(View.VISIBLE);
            messageView.setText(R.string.gettingLocation);
            final CountDownTimer startTimer = new CountDownTimer(30000,5000) {
                @Override
                public void onTick(long l) {
                    tryCount++;
                    messageView.setText(R.string.gettingLocation);
                    if (checkAndUpload()) {
                        // Recording stops before the distance check so the accepted best reading
                        // does not change while it is written.
                        startRecordingLocation = false;
                        float currentDistance =checkDistance();
                        if(currentDistance>minDisToReg)
                        {
                            toastMessage("Distance to Site: " + String.valueOf(currentDistance) + "\n Try when you are closer to Site");
                            resetEverything();
                            cancel();
                        }else {
                            dfs = String.valueOf(currentDistance);
                            DatabaseReference mLocationRef = mDatabaseReference.child("Employee").child(employeeId).child("Attendance").child(month + year);
                            UserLocation positionSet = new UserLocation(mBestLatitude, mBestLongitude, bestAccuracy, String.valueOf(downloadUrl), time, hour, min, currentDistance);
                            mLocationRef.child(date).setValue(positionSet).addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    // The local row is saved only after the database write
                                    // succeeds, with true stored as "y"; then the month's presence
                                    // is recounted and the attempt resets.
                                    saveToDatabase(bestAccuracy, mBestLatitude, mBestLongitude, true);
                                    syncBigData();
                                    dialogBox.setVisibility(View.INVISIBLE);
                                    accuracyText.setVisibility(View.INVISIBLE);
                                    accuracyView.setVisibility(View.INVISIBLE);
                                    accuracyBox.setVisibility(View.INVISIBLE);
                                    finalMessage.setText(R.string.processComplete);
                                    finalMessage.setVisibility(View.VISIBLE);
                                    resetEverything();
                                    // This cancel stops the enclosing polling timer, since the
                                    // success listener has no cancel of its own.
                                    cancel();
                                }
                            });
                        }
                    }
                }

                @Override
                public void onFinish() { }
            };
            startTimer.start();
        }
    }

    /**
     * Same nearest-site rule as GetDistance, applied to the stored best reading instead of the
     * latest one.
     */
    private float checkDistance() {
        float distance;
        float[] result1 = new float[10];
        Location.distanceBetween(panchayat1Lat, panchayat1Lang, mBestLatitude, mBestLongitude, result1);
        float distance1 = result1[0];
        if(panchayat2Exist){
            float[] result2 = new float[10];
            Location.distanceBetween(panchayat2Lat, panchayat2Lang, mBestLatitude, mBestLongitude, result2);
            float distance2 = result2[0];
            if(distance1>distance2){
                distance = distance2;
            }
            else
            {
                distance = distance1;
            }
        }
        else
        {
            distance = distance1;
        }
        return distance;
    }

    /**
     * Accepts the best reading at once when it is 20 m or better, from the third try under 100 m,
     * from the fourth try up to 500 m, and from the fifth try at any accuracy; for example 50 m
     * passes at tryCount 3 and 800 m only at tryCount 5.
     */
    private boolean checkAndUpload() {
        return bestAccuracy <= 20.0 || ((bestAccuracy < 100.0 && bestAccuracy > 20.0) && (tryCount > 2)) || ((bestAccuracy <= 500) && (tryCount > 3)) || tryCount > 4;
    }

    /**
     * Converts every value to a string for the local helper; the date key uses the same "d/m/yyyy"
     * shape that handleTime checks, and String.valueOf turns a null download URL into "null".
     */
    private void saveToDatabase(float mbestAccuracy, double mBestLatitude, double mBestLongitude, boolean offlineStatus) {

        String finalDate = date + "/" + month + "/" + year;
        String timeLong = String.valueOf(time);
        String mbestAccuracyString = String.valueOf(mbestAccuracy);
        String mBestLatitudeString = String.valueOf(mBestLatitude);
        String mBestLongitudeString = String.valueOf(mBestLongitude);
        String us;
        if (offlineStatus) {
            us = "y";
        } else {
            us = "n";
        }
        String uriPic = String.valueOf(photoURI);
        String uriDownloadURL = String.valueOf(downloadUrl);
        mDatabaseHelper.addData(finalDate, timeLong, mbestAccuracyString, mBestLatitudeString, mBestLongitudeString, uriPic, fileName, uriDownloadURL, us, String.valueOf(hour), String.valueOf(min), dfs);
    }

    /**
     * Waits 5 seconds so the last message stays readable, then clears the attempt's state and
     * recreates the activity, which runs onCreate and reattaches the listeners.
     */
    public void resetEverything() {
        final CountDownTimer startTimer = new CountDownTimer(5000,2000) {
            @Override
            public void onTick(long l) {
            }
            @Override
            public void onFinish() {

                bestAccuracy = 0;
                mBestLatitude = 0.0;
                mBestLongitude = 0.0;
                buttonClickCount = 0;
                actionBtnLayout.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.VISIBLE);
                photoTakenOffline = false;
                photoUploaded = false;
                optForOffline = false;
                offline = false;
                photoURI = null;
                fileName = null;
                tryCount = 0;
                time = 0;
                startRecordingLocation = false;
                finalMessage.setVisibility(View.GONE);
                dialogBox.setVisibility(View.GONE);
                recreate();
            }
        };
        startTimer.start();
    }

    /**
     * Reads the month's attendance once, counts records that have a picUrl, and relies on
     * updateValue to write that count.
     */
    private void syncBigData() {
        numChildren =0;
        toastMessage("Data Sync started");
        DatabaseReference mLocationRef = mDatabaseReference.child("Employee").child(employeeId).child("Attendance").child(month + year);
        mLocationRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    if(child.hasChild("picUrl"))
                    {
                        // Every matching child calls updateValue, but only the first call
                        // schedules a write, and that write happens after this loop has finished
                        // counting.
                        numChildren++;
                        updateValue();
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Delays the write by one second, by which time the synchronous count loop is done; for
     * example four photo records give "4" as the month's present value, and a month with none
     * writes nothing.
     */
    private void updateValue() {
        if(syncTimes == 0) {
            syncTimes++;
            final CountDownTimer startTimer = new CountDownTimer(1000, 500) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    mDatabaseReference.child("Employee").child(employeeId).child("ListOfMonth").child(month + year).child("present").setValue(String.valueOf(numChildren)).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            toastMessage("Data Synced");
                        }
                    });
                }
            };

            startTimer.start();
        }
    }

    /**
     * Navigation handlers open their screens with CLEAR_TOP, which reuses an existing instance of
     * that screen in the task instead of stacking a new one.
     */
    public void goToHistory(View v)
    {
        Intent intent = new Intent(this,History.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void goToNotification(View v){
        Intent intent = new Intent(this,Notifications.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void goToLeave(View v){
        Intent intent = new Intent(this,Leave.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void goToMyProfile(View v){
        Intent intent = new Intent(this,MyDetails.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Manual trigger for the same profile sync that checkApproval runs on status changes.
     */
    public void syncButton(View view) {
        syncData();
    }

    /**
     * Reads the employee's profile once, saves it to preferences, updates the in-memory status and
     * admin, then fetches site coordinates; the in-memory coordinates and minDisToReg keep their
     * values until onCreate reads the preferences again.
     */
    private void syncData() {
        toastMessage("Syncing Data");
        DatabaseReference mEmployeeRef = mDatabaseReference.child("Employee").child(employeeId).child("userInfo");
        mEmployeeRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String name = dataSnapshot.child("name").getValue(String.class);
                String admin = dataSnapshot.child("admin").getValue(String.class);
                String designation = dataSnapshot.child("designation").getValue(String.class);
                String dpUrl = dataSnapshot.child("dpUrl").getValue(String.class);
                String panchayat1 = dataSnapshot.child("panchayat").getValue(String.class);
                String panchayat2 = dataSnapshot.child("panchayat2").getValue(String.class);
                status = dataSnapshot.child("status").getValue(String.class);
                SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("name",name);
                editor.putString("dpUrl",dpUrl);
                editor.putString("myAdmin",admin);
                editor.putString("myPanchayat",panchayat1);
                editor.putString("myPanchayat2",panchayat2);
                editor.putString("designation",designation);
                editor.apply();
                myAdmin = admin;
                getLatLang(panchayat1, panchayat2);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Looks up both site names in the global list and saves their coordinate strings; the second
     * site is written only when it is named and present, otherwise any earlier second-site values
     * stay, and the synced status is persisted here.
     */
    private void getLatLang(final String panchayat1, final String panchayat2) {
        DatabaseReference panchayatRef = mDatabaseReference.child("GlobalParameter").child("PanchayatList");
        panchayatRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String panchayat1Lang = dataSnapshot.child(panchayat1).child("lang").getValue(String.class);
                String panchayat1Lat = dataSnapshot.child(panchayat1).child("lat").getValue(String.class);
                SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("siteLat",panchayat1Lat);
                editor.putString("siteLang",panchayat1Lang);
                if(panchayat2 != null && dataSnapshot.hasChild(panchayat2)){
                    String panchayat2LangS = dataSnapshot.child(panchayat2).child("lang").getValue(String.class);
                    String panchayat2LatS = dataSnapshot.child(panchayat2).child("lat").getValue(String.class);
                    editor.putString("siteLat2",panchayat2LatS);
                    editor.putString("siteLang2",panchayat2LangS);
                }
                editor.putString("status", status);
                editor.apply();
                toastMessage("Synced");
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Long toasts are used throughout so messages stay visible during the delayed reset.
     */
    private void toastMessage(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Record written under Attendance; the Firebase mapper serialises its public fields by name,
     * picUrl is the field syncBigData counts, and the empty constructor is the one the mapper uses
     * when reading records back.
     */
    public class UserLocation {
        public double userLat;
        public double userLang;
        public float userAccuracy;
        public String picUrl;
        public long uploadTime;
        public int hour;
        public int min;
        public float dfs;

        public UserLocation() {
        }


        /**
         * The arguments are assigned in order: best coordinates and accuracy, the photo's download
         * URL as text, the registration time in milliseconds, hour, minute and distance from the
         * nearest site in meters.
         */
        public UserLocation(double uLat, double uLang, float uAccuracy, String uPicUrl, long uUploadTime, int uHour, int uMin, float uDistanceFromSite) {
            this.userLat = uLat;
            this.userLang = uLang;
            this.userAccuracy = uAccuracy;
            this.picUrl = uPicUrl;
            this.uploadTime = uUploadTime;
            this.hour = uHour;
            this.min = uMin;
            this.dfs = uDistanceFromSite;
        }
    }
}
