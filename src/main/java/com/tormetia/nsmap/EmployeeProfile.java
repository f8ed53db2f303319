/*
 * Registration screen that gathers an employee's name, ID, designation, password, a camera photo,
 * an admin, and one or two panchayat sites, then submits them for approval. Spinner choices are
 * loaded once from the Firebase Realtime Database into parallel lists whose index 0 is a
 * placeholder. Finish validates the form and uploads the displayed photo to Firebase Storage. Only
 * after that upload succeeds does sendRequest save the profile in the "userInfo" shared
 * preferences, write a UserInfo record with status "w" under the chosen admin, and open Home. A
 * photo must be captured first, because uploadPhoto reads the photoURI that takePic sets.
 */
package com.tormetia.nsmap;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.ArrayList;
import java.util.List;

/**
 * Taking Input from Person
 */

public class EmployeeProfile extends Activity {

    private ConstraintLayout messageBox;
    private TextView message;
    private Button finishButton;
    /**
     * Guards takePic so the camera launches only while this is 0, which means repeated taps open
     * it once; reClick resets it.
     */
    private int buttonClick;
    /**
     * Download URL of the uploaded photo, set in the upload success callback and read by
     * sendRequest.
     */
    private Uri downloadUrl;
    private EditText nameView, employeeIdView, designationView, passwordView;
    /**
     * Counts back presses over the activity's lifetime; see onBackPressed.
     */
    private int exit;
    private DatabaseReference mDatabaseReference;
    private StorageReference mStorageReference;
    private FirebaseAuth mAuth;
    /**
     * Set only after a captured photo has been decoded into the ImageView; checkFieldFilled blocks
     * submission until then.
     */
    private boolean picTaken;
    /**
     * Content URI handed to the camera as its output target; its last path segment also names the
     * file in Firebase Storage.
     */
    private Uri photoURI;
    /**
     * Absolute path of the latest temp image file, read when decoding the photo and saved under
     * the "dpFile" key.
     */
    private String fileName;
    /**
     * Request code for the camera activity; onActivityResult does not compare against it.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 2;
    /**
     * Only myPanchayat starts as an empty string; the other fields stay null until a spinner
     * selection or sendRequest assigns them.
     */
    private String myAdmin, siteLang2, siteLat2, myPanchayat2, employeeIdString,
            siteLang, siteLat, myPanchayat = "";
    private boolean adminSelected, panchayatSelected;
    /**
     * Parallel lists: position i of panchayat_Name matches position i of panchayat_lat and
     * panchayat_lang, so one spinner position indexes all three. admin_list backs the admin
     * spinner.
     */
    private ArrayList<String> panchayat_Name = new ArrayList<>(), panchayat_lat = new ArrayList<>()
            , panchayat_lang = new ArrayList<>(), admin_list = new ArrayList<>();
    private boolean panchayat2Selected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employee_profile);

        //initialization Process
        mDatabaseReference = FirebaseDatabase.getInstance().getReference();
        mStorageReference = FirebaseStorage.getInstance().getReference();
        mAuth = FirebaseAuth.getInstance();
        messageBox = findViewById(R.id.ep_message_box);
        messageBox.setVisibility(View.GONE);
        message = findViewById(R.id.ep_message);
        finishButton = findViewById(R.id.ep_finish_btn);
        buttonClick = 0;
        exit = 0;


        //Get Data from Firebase about Panchayat List for spinner(ep_panchayat)
        panchayat_Name.add("Select");
        // Placeholder coordinates keep the coordinate lists aligned with the "Select" entry at
        // position 0.
        panchayat_lat.add("0");
        panchayat_lang.add("0");
        admin_list.add("Select");
        DatabaseReference mPanchayatRef = mDatabaseReference
                .child("GlobalParameter")
                .child("PanchayatList");
        // Reads the list once. Each child key is a panchayat name with lat and lang string
        // children, appended after the placeholder; a missing child adds null coordinates.
        mPanchayatRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    String panchayatName = postSnapshot.getKey();
                    panchayat_Name.add(panchayatName);
                    String panchayatLat = postSnapshot.child("lat").getValue(String.class);
                    String panchayatLang = postSnapshot.child("lang").getValue(String.class);
                    panchayat_lat.add(panchayatLat);
                    panchayat_lang.add(panchayatLang);
                }
                ((ArrayAdapter<?>) ((Spinner) findViewById(R.id.ep_panchayat)).getAdapter()).notifyDataSetChanged();
            }

            // On cancel the spinner keeps only the placeholder, so no site can be chosen and
            // checkFieldFilled keeps failing.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        Spinner spinner = findViewById(R.id.ep_panchayat);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, panchayat_Name);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Position 0 is the placeholder and clears the selection. Any other position reads
                // the matching coordinates, e.g. position 2 takes panchayat_lat.get(2) and
                // panchayat_lang.get(2).
                if (position != 0) {
                    myPanchayat = (String) adapterView.getItemAtPosition(position);
                    siteLat = panchayat_lat.get(position);
                    siteLang = panchayat_lang.get(position);
                    panchayatSelected = true;
                } else {
                    panchayatSelected = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

                panchayatSelected = false;
            }
        });

        //Get Data from Firebase about Panchayat2 List for spinner(ep_panchayat2)
        Spinner spinner2 = findViewById(R.id.ep_panchayat2);
        // Reuses the first spinner's adapter, so both spinners list the same panchayats.
        spinner2.setAdapter(adapter);
        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                if (position != 0) {
                    myPanchayat2 = (String) adapterView.getItemAtPosition(position);
                    // myPanchayat starts as "", so this comparison works even before site 1 is
                    // chosen. Picking the same name as site 1 rejects the selection.
                    if (!myPanchayat.equals(myPanchayat2)) {
                        siteLat2 = panchayat_lat.get(position);
                        siteLang2 = panchayat_lang.get(position);
                        panchayat2Selected = true;
                    } else {
                        toastMessage("Both Panchayat Cannot be same \n Select Different");
                        panchayat2Selected = false;
                    }
                } else {
                    panchayat2Selected = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                panchayat2Selected = false;
            }
        });

        //Get Data from Firebase about Authorities with their designation List for spinner2(ep_select_admin)
        DatabaseReference mAdminRef = mDatabaseReference
                .child("Admin3")
                .child("AdminList");
        // Admin names are the child keys under Admin3/AdminList, the same path where sendRequest
        // later writes the employee record.
        mAdminRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    String adminName = postSnapshot.getKey();
                    admin_list.add(adminName);

                }
                ((ArrayAdapter<?>) ((Spinner) findViewById(R.id.ep_select_admin)).getAdapter()).notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        Spinner spinnerAdmin = findViewById(R.id.ep_select_admin);
        ArrayAdapter<String> adapterAdmin = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, admin_list);
        adapterAdmin.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerAdmin.setAdapter(adapterAdmin);
        spinnerAdmin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                if (position != 0) {
                    adminSelected = true;
                    myAdmin = (String) adapterView.getItemAtPosition(position);
                    toastMessage(myAdmin);
                } else {
                    adminSelected = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                adminSelected = false;
            }
        });


    }

    /**
     * checks for permission if not then requests for it
     */
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a denied permission is requested again each time the screen
        // returns.
        if (!isStoragePermissionGranted()) {
            requestPermission();
        }
    }

    /**
     * checks if all fields are filled or not and then starts uploading photo
     */
    public void Finish(View view) {
        // The views are looked up here rather than in onCreate, so checkFieldFilled and
        // sendRequest depend on Finish having run. The employee ID is upper-cased and trimmed
        // before it is used as a storage and database key.
        nameView = findViewById(R.id.ep_name);
        employeeIdView = findViewById(R.id.ep_employee_id);
        employeeIdString = employeeIdView.getText().toString()
                .toUpperCase().trim();
        designationView = findViewById(R.id.ep_designation);
        passwordView = findViewById(R.id.ep_password);

        if (checkFieldFilled()) {
            if (isNetworkAvailable()) {
                // The button is disabled right after the upload starts so a second tap cannot
                // begin a parallel submission; both failure callbacks re-enable it.
                uploadPhoto();

                finishButton.setEnabled(false);
            } else {
                toastMessage("Turn on the Net");
            }

        }

    }

    /**
     * uploads the profile photo and shows messageBox while uploading
     */
    private void uploadPhoto() {
        ImageView dpView = findViewById(R.id.ep_dp);

        //converting imageView to byte file
        Bitmap mBitmap;
        // Uses the bitmap currently shown in the ImageView, which is the cropped square from
        // loadImageFromFile, not the full file on disk.
        dpView.setDrawingCacheEnabled(true);
        dpView.buildDrawingCache();
        mBitmap = dpView.getDrawingCache();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 100, held fully in memory before upload.
        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] data = baos.toByteArray();
        // Stored at Employee/<upper-cased ID>/<last segment of photoURI>.
        StorageReference mFilePath = mStorageReference.child("Employee").child(employeeIdString)
                .child(photoURI.getLastPathSegment());

        UploadTask uploadTask = mFilePath.putBytes(data);

        // On failure the progress box is hidden and the button re-enabled so the user can retry.
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                messageBox.setVisibility(View.INVISIBLE);

                finishButton.setEnabled(true);
                toastMessage("Upload Failure \n Retry");

            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                // sendRequest runs only from this success callback, after the photo has been
                // uploaded.
                downloadUrl = taskSnapshot.getDownloadUrl();
                messageBox.setVisibility(View.INVISIBLE);
                sendRequest();
            }
        }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            // Fires repeatedly during the upload; each call keeps the progress box visible with
            // the uploading text.
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                messageBox.setVisibility(View.VISIBLE);
                message.setText(R.string.uploadingPhoto);
            }
        });
    }

    /**
     * starts request process if downloadUrl gets updated
     * stores all data on local storage(SharedPreference) and firebase
     * opens home activity
     */

    private void sendRequest() {
        String userName = nameView.getText().toString().trim();
        String userPassword = passwordView.getText().toString().trim();
        // String.valueOf turns a null URL into the text "null".
        String dpUrl = String.valueOf(downloadUrl);
        String designation = designationView.getText().toString().trim();
        FirebaseUser user = mAuth.getCurrentUser();
        // Needs a signed-in Firebase user; the phone number comes from that account, not from a
        // form field.
        String mobileNo = user.getPhoneNumber();

        //creating request
        message.setText("Generating Request");
        messageBox.setVisibility(View.VISIBLE);


        //updating local storage
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("name", userName);
        editor.putString("userId", employeeIdString);
        editor.putString("password", userPassword);
        editor.putString("dpFile", fileName);
        editor.putString("dpUrl", dpUrl);
        editor.putString("myAdmin", myAdmin);
        editor.putString("myPanchayat", myPanchayat);

        // Without a second site, myPanchayat2 becomes "" for the Firebase record and the site-2
        // keys are left unwritten in the preferences.
        if (!panchayat2Selected) {
            myPanchayat2 = "";
        } else {
            editor.putString("myPanchayat2", myPanchayat2);
            editor.putString("siteLat2", siteLat2);
            editor.putString("siteLang2", siteLang2);
        }
        editor.putString("siteLat", siteLat);
        editor.putString("siteLang", siteLang);
        editor.putString("designation", designation);
        editor.apply();

        //saving data to Firebase
        UserInfo userInfo = new UserInfo(userName, designation, userPassword
                , mobileNo, dpUrl, myAdmin, myPanchayat, myPanchayat2, "w");
        // The record path is Admin3/AdminList/<admin>/Employee/<employee ID>. Status "w" is
        // written here and, after success, also into the preferences.
        final DatabaseReference mRef =
                mDatabaseReference
                        .child("Admin3")
                        .child("AdminList")
                        .child(myAdmin)
                        .child("Employee")
                        .child(employeeIdString);
        mRef.setValue(userInfo)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        messageBox.setVisibility(View.INVISIBLE);
                        toastMessage("Successful");
                        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("status", "w");
                        editor.apply();
                        // ApplyDate is set to the server's time as a separate write that is not
                        // awaited before leaving the screen.
                        mRef.child("ApplyDate").setValue(ServerValue.TIMESTAMP);
                        goToMain();
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                messageBox.setVisibility(View.INVISIBLE);
                toastMessage("Upload Failure \n Retry");
                finishButton.setEnabled(true);
            }
        });


    }

    /**
     * opens home activity and finishes the current one
     */
    private void goToMain() {
        // finish() removes this form, so Back from Home does not return to it.
        Intent intent = new Intent(EmployeeProfile.this, Home.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * checks if fields are filled or not
     */
    private boolean checkFieldFilled() {

        // Only the first failing check, in this priority order, is shown as a toast, while the
        // return value re-tests every condition. The second site is optional and not checked.
        if (!picTaken) {
            toastMessage("Click on Green Camera Button");
        } else if (passwordView.getText().toString().trim().length() < 6) {
            toastMessage("Password length should be greater than 5 letters");
        } else if (nameView.getText().toString().trim().length() == 0) {
            toastMessage("Enter Your Name");
        } else if (employeeIdView.getText().toString().trim().length() == 0) {
            toastMessage("Enter Your Employee ID Provided by headquarter");
        } else if (designationView.getText().toString().trim().length() == 0) {
            toastMessage("Enter Your Designation");
        } else if (!adminSelected) {
            toastMessage("Select Admin");
        } else if (!panchayatSelected) {
            toastMessage("Select Site 1");
        }

        // The password must have at least 6 characters after trimming; for example, " abc12 "
        // trims to 5 and fails.
        return nameView.getText().toString().trim().length() > 0
                && employeeIdView.getText().toString().trim().length() > 0
                && designationView.getText().toString().trim().length() > 0
                && passwordView.getText().toString().trim().length() > 5
                && adminSelected
                && panchayatSelected && picTaken;

    }

    /**
     * checks network availibility
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, hence the null check.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void takePicButton(View v) {
        // Swaps the take-photo button for the re-click button after its first use.
        Button takePic = findViewById(R.id.ep_take_pic_btn);
        takePic.setVisibility(View.GONE);
        Button Reclick = findViewById(R.id.ep_reclick);
        Reclick.setVisibility(View.VISIBLE);
        takePic();

    }

    public void reClick(View v) {
        // Resetting the guard lets takePic launch the camera again; without it reClick would do
        // nothing after the first capture.
        buttonClick = 0;
        takePic();

    }

    /**
     * calls camera
     */
    private void takePic() {
        // Restricting random click of the two buttons
        final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Proceeds only if some app handles image capture and the guard is clear; otherwise the
        // tap is silently ignored.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null && buttonClick == 0) {
            buttonClick++;
            // Each call creates a new temp file and updates fileName. The FileProvider authority
            // string must match the provider the app declares.
            try {
                //saving photo to local storage
                photoURI = FileProvider.getUriForFile(this,
                        "com.tormetia.nsmap.provider",
                        createImageFile());
            } catch (IOException e) {
                e.printStackTrace();
                toastMessage("Problem with Your Device");
                return;
            }
            // Below Lollipop, access is granted explicitly to every app that can handle the
            // intent. From Lollipop on, the grant flags on the intent carry the permission.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                //Compatibility for lower android versions
                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(takePictureIntent,
                        PackageManager.MATCH_DEFAULT_ONLY);

                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            } else {
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            // EXTRA_OUTPUT makes the camera write the full-size photo to the file instead of
            // returning a thumbnail.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            Toast myToast = Toast.makeText(this, "Click Your Photo", Toast.LENGTH_LONG);
            myToast.setGravity(Gravity.CENTER, 0, 0);
            myToast.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result triggers a load because requestCode is not checked; a cancelled capture
        // leaves picTaken unchanged.
        if (resultCode == RESULT_OK) {

            loadImageFromFile();
        }
    }

    /**
     * Load image from local storage to imageview
     */
    public void loadImageFromFile() {
        ImageView dp = findViewById(R.id.ep_dp);
        dp.setVisibility(View.VISIBLE);


        // load Bitmap from File using new measurements
        int targetW = dp.getWidth();
        int targetH = dp.getHeight();

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // The first decode pass reads only the image dimensions, without allocating pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;
        // Integer ratio of the larger overshoot. For example, a 3000x4000 photo going into a
        // 300x300 view gives max(10, 13) = 13; the decoder treats values below 1 as 1.
        int scaleFactor = Math.max(photoW / targetW, photoH / targetH);

        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(fileName, bmOptions);

        //cropping the photo to a centred square
        int dstHeight, dstWidth, srcX, srcY;
        // Crops to a centred square whose side is the shorter edge. For example, with 750x1000,
        // dstWidth = dstHeight = 750, srcX = (750-1000)/2 = -125 clamped to 0, and srcY = 125.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (height > width) {
            dstWidth = width;
        } else {
            dstWidth = height;
        }
        // Equals the shorter edge, since height - (height - width) is width when height is larger.
        dstHeight = height > width ? height - (height - width) : height;

        srcX = (width - height) / 2;
        if (srcX < 0)
            srcX = 0;
        srcY = (height - width) / 2;
        if (srcY < 0)
            srcY = 0;

        bitmap = Bitmap.createBitmap(bitmap, srcX, srcY, dstWidth, dstHeight);

        dp.setImageBitmap(bitmap);


        // Marked only after the bitmap is shown, so checkFieldFilled accepts the form only with a
        // loaded photo.
        picTaken = true;
    }

    /**
     * creates file on local storage
     */
    private File createImageFile() throws IOException {
        // createTempFile inserts random characters between prefix and suffix, so each capture gets
        // a new file in the app's external Pictures directory.
        String timeStamp = "profile_pic";
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        fileName = image.getAbsolutePath();

        return image;
    }

    /**
     * checks storage permission
     */

    public boolean isStoragePermissionGranted() {
        // Below Android 6.0 permissions are granted at install time, so the check passes.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * take user to permission manager activity
     */
    public void requestPermission() {
        // Uses request code 1; the result handler ignores the outcome.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Takes no action on grant or denial; onResume asks again while the permission is still
        // missing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            //Do nothing
        }
    }

    /**
     * terminates the app
     */
    @Override
    public void onBackPressed() {
        // super is never called, so Back never closes the screen normally: the 2nd press shows a
        // warning and the 3rd ends the process. The counter is never reset.
        exit++;
        if (exit == 2) {
            toastMessage("Press Back to Exit");
        } else if (exit == 3) {
            System.exit(0);
        }
    }

    /**
     * toast message on screen for few seconds
     */

    private void toastMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * getting these stored in firebase
     */
    public class UserInfo {

        /**
         * The public fields become the child keys of the record written with setValue.
         */
        public String name;
        public String designation;
        public String password;
        public String mobileNumber;
        public String dpUrl;
        public String admin;
        public String panchayat;
        public String status;
        public String panchayat2;

        /**
         * Empty constructor in the form Firebase's object mapping expects.
         */
        public UserInfo() {

        }

        /**
         * Argument order differs from the field declaration order: panchayat2 comes before status.
         */
        public UserInfo(
                String name,
                String designation,
                String password,
                String mobileNumber,
                String dpUrl,
                String admin,
                String panchayat,
                String panchayat2,
                String status) {
            this.name = name;
            this.designation = designation;
            this.password = password;
            this.mobileNumber = mobileNumber;
            this.dpUrl = dpUrl;
            this.admin = admin;
            this.panchayat = panchayat;
            this.panchayat2 = panchayat2;
            this.status = status;
        }
    }
}
