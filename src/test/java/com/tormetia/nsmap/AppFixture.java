/*
 * Drives the app under Robolectric for the tests. It seeds server nodes through FirebaseDatabase,
 * starts activities and follows the screens they open, types and clicks, and plays the outside
 * world: the camera, the network and the phone verification code. The helpers that act (start,
 * follow, click, read, takePhoto) idle the main looper afterwards, so posted work and database
 * callbacks have run before the caller asserts; type does not. A test usually calls seedServer and
 * seedEmployee, then signUpByPhone and signIn, then follow to reach Home.
 */
package com.tormetia.nsmap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.MeasureSpec;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helpers. Server data is written through the database stand-in's own API, as the admins'
 * tool would; the employee's own steps go through the app's screens.
 */
final class AppFixture {
    /**
     * ADMIN and SITE are node keys under Admin3/AdminList and GlobalParameter/PanchayatList;
     * seedServer writes SITE_LAT and SITE_LANG as strings.
     */
    static final String ADMIN = "ADM1";
    static final String SITE = "Rampur";
    static final double SITE_LAT = 25.785563;
    static final double SITE_LANG = 87.4602421;
    static final String PASSWORD = "secret1";

    /**
     * Holds the network saved by online(false) and put back by online(true). It is null until
     * online(false) runs, so calling online(true) first leaves the device with no network.
     */
    private static NetworkInfo network;

    private AppFixture() {
    }

    static DatabaseReference db() {
        return FirebaseDatabase.getInstance().getReference();
    }

    static void idle() {
        // Runs every task that is due now on the main looper, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long seconds) {
        // Moves the main looper's clock forward and runs tasks posted with delays up to that many
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Sites, app version and the admin, as GlobalParameter and Admin3 hold them. */
    static void seedServer() {
        db().child("GlobalParameter/PanchayatList/" + SITE + "/lat").setValue(String.valueOf(SITE_LAT));
        db().child("GlobalParameter/PanchayatList/" + SITE + "/lang").setValue(String.valueOf(SITE_LANG));
        // A second site, so the site spinners list Select, Rampur and Sonpur.
        db().child("GlobalParameter/PanchayatList/Sonpur/lat").setValue("25.9");
        db().child("GlobalParameter/PanchayatList/Sonpur/lang").setValue("87.6");
        // In ApprovalTest, raising these to 22 and 21 makes Home ask for an update, and setting
        // both to 22 makes it open the store.
        db().child("GlobalParameter/AppVersion/Employee/LV").setValue("21");
        db().child("GlobalParameter/AppVersion/Employee/MV").setValue("20");
        db().child("Admin3/AdminList/" + ADMIN + "/userInfo/name").setValue("Asha Devi");
        db().child("Admin3/AdminList/" + ADMIN + "/userInfo/mobileNum").setValue("9800000001");
    }

    /** An approved (or waiting, or suspended) employee record, as the admins' tool writes it. */
    static void seedEmployee(String id, String status) {
        Map<String, Object> info = new HashMap<>();
        info.put("password", PASSWORD);
        info.put("name", "Ravi Kumar");
        info.put("admin", ADMIN);
        info.put("designation", "Surveyor");
        info.put("dpUrl", "file:///nonexistent/dp.jpg");
        info.put("mobileNumber", "+919876543210");
        info.put("panchayat", SITE);
        info.put("panchayat2", "");
        info.put("status", status);
        // setValue replaces the whole userInfo node, so seeding the same ID again drops any child
        // not in this map.
        db().child("Employee/" + id + "/userInfo").setValue(info);
        // The status is written in two places; ApprovalTest changes only this copy under the
        // admin, and Home reacts to it.
        db().child("Admin3/AdminList/" + ADMIN + "/Employee/" + id + "/status").setValue(status);
    }

    static <T extends Activity> T start(Class<T> activityClass) {
        // setup() carries the activity through create, start and resume; idle then lets its posted
        // work and database listeners run.
        T activity = Robolectric.buildActivity(activityClass).setup().get();
        idle();
        return activity;
    }

    /** The next screen of the app that the activity opened, started as the system would, or null. */
    static Activity follow(Activity from) {
        Intent intent;
        // Intents without a component, such as ACTION_VIEW or the camera request, are consumed and
        // skipped, so the first explicit screen is the one returned.
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> next = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // Building with the started intent hands its extras to the new activity, as the system
            // would.
            Activity activity = Robolectric.buildActivity(next, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * No idle here; the next click idles.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        // performClick runs the listeners at once; the idle afterwards lets the database work they
        // post complete.
        activity.findViewById(id).performClick();
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Lays the view out on a 1080 x 4000 screen, as the window would. */
    static void layOut(View view) {
        // EXACTLY specs force the view to 1080 x 4000 pixels, whatever its layout params ask for.
        view.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    /** Reads a node once, as the app does. */
    static DataSnapshot read(String path) {
        final DataSnapshot[] got = new DataSnapshot[1];
        // The callback runs only while idle drains the main looper, so got[0] is set by the time
        // this returns. It stays null if the read is cancelled.
        db().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                got[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return got[0];
    }

    /** Takes the device's network away, or gives it back. */
    static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!on) {
            // The network is saved only when going offline, so online(true) restores the network
            // that was active before.
            network = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(on ? network : null);
    }

    static void jpeg(File file) throws IOException {
        // A 400 x 300 image filled with one colour; compressed at quality 90 it gives a non-empty
        // file, which tests check with length() > 0.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** A camera app on the device (and FileProvider's process-wide cache of an earlier test's folders dropped). */
    static void installCamera() throws Exception {
        // sCache is a static map of path roots per authority. Clearing it makes FileProvider read
        // this test's application folders again instead of reusing a previous test's.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registering a handler for ACTION_IMAGE_CAPTURE lets a query for a camera intent find
        // one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** Plays the camera the activity asked for: a JPEG in the file it named, and RESULT_OK. */
    static void takePhoto(Activity activity) throws IOException {
        // Takes the next activity started for result, which must be the capture request; anything
        // else throws AssertionError.
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        if (!MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.intent.getAction())) {
            throw new AssertionError("no camera asked: " + camera.intent);
        }
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file name is the last segment of the EXTRA_OUTPUT URI, placed under the app's
        // external pictures folder, so that URI must name a file directly in that folder.
        jpeg(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment()));
        // Delivers RESULT_OK with no data Intent, the result a camera gives after writing to
        // EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Signs up by phone through MobileSignup with the code the sign-in stand-in logs; returns the SignIn that opens. */
    static Activity signUpByPhone(String tenDigits) {
        MobileSignup signup = start(MobileSignup.class);
        type(signup, R.id.msu_mobile_no_view, tenDigits);
        click(signup, R.id.msu_sign_up_button);
        // Any work the sign-up posts with a delay of up to 61 s has run before the code is read
        // from the log.
        idleFor(61);
        type(signup, R.id.msu_otp, loggedCode());
        click(signup, R.id.msu_verify_btn);
        // The tests expect this screen to be SignIn.
        return follow(signup);
    }

    static String loggedCode() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PhoneAuthStub");
        // Uses the newest message with tag PhoneAuthStub and takes its last six characters as the
        // code; if there is no such log, get(-1) throws.
        String message = logs.get(logs.size() - 1).msg;
        return message.substring(message.length() - 6);
    }

    /** Signs the employee in through SignIn; returns the SignIn activity (Home is its next screen). */
    static SignIn signIn(String id, String password) {
        SignIn signIn = start(SignIn.class);
        // Tests pass IDs in lower case, for example "e1" for the record seeded as E1, and still
        // reach that record's Home.
        type(signIn, R.id.si_employee_id, id);
        type(signIn, R.id.si_password, password);
        click(signIn, R.id.si_sign_in_btn);
        return signIn;
    }
}
