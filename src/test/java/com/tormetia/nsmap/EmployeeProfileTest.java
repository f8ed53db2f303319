package com.tormetia.nsmap;

import static com.tormetia.nsmap.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Job 4: the registration request. */
@RunWith(RobolectricTestRunner.class)
public class EmployeeProfileTest {

    private static Activity open() {
        seedServer();
        Activity signIn = signUpByPhone("9876543210");
        click(signIn, R.id.si_sign_up_btn);
        return follow(signIn);
    }

    private static List<Object> entries(Activity ep, int id) {
        Spinner s = ep.findViewById(id);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < s.getAdapter().getCount(); i++) {
            items.add(s.getAdapter().getItem(i));
        }
        return items;
    }

    private static void choose(Activity ep, int id, int position) {
        Spinner s = ep.findViewById(id);
        s.setSelection(position);
        idle();
        assertEquals(s.getSelectedItem(), ((TextView) s.getSelectedView()).getText().toString());
    }

    private static void fill(Activity ep, String id, String password) {
        type(ep, R.id.ep_name, "Sita Devi");
        type(ep, R.id.ep_employee_id, id);
        type(ep, R.id.ep_designation, "Surveyor");
        type(ep, R.id.ep_password, password);
    }

    private static void takePhoto(Activity ep) throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache"); // a process-wide cache of the old app dirs
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.camera";
        ri.activityInfo.name = "Camera";
        shadowOf(ep.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), ri);
        click(ep, R.id.ep_take_pic_btn);
        Intent camera = shadowOf(ep).getNextStartedActivityForResult().intent;
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        File file = new File(ep.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment());
        try (FileOutputStream os = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        shadowOf(ep).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
    }

    private static DataSnapshot read(String path) {
        DataSnapshot[] got = new DataSnapshot[1];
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

    @Test
    public void photoAndFieldsSendWaitingRequestToChosenAdmin() throws Exception {
        Activity ep = open();
        List<Object> sites = Arrays.asList("Select", SITE, "Sonpur");
        assertEquals(sites, entries(ep, R.id.ep_panchayat));
        assertEquals(sites, entries(ep, R.id.ep_panchayat2));
        assertEquals(Arrays.asList("Select", ADMIN), entries(ep, R.id.ep_select_admin));

        takePhoto(ep);
        fill(ep, " e9 ", PASSWORD);
        choose(ep, R.id.ep_panchayat, 1);
        choose(ep, R.id.ep_panchayat2, 2);
        choose(ep, R.id.ep_select_admin, 1);
        click(ep, R.id.ep_finish_btn);

        DataSnapshot req = read("Admin3/AdminList/" + ADMIN + "/Employee/E9");
        for (String[] kv : new String[][]{{"status", "w"}, {"name", "Sita Devi"}, {"designation", "Surveyor"},
                {"password", PASSWORD}, {"mobileNumber", "+919876543210"}, {"admin", ADMIN}, {"panchayat", SITE},
                {"panchayat2", "Sonpur"}}) {
            assertEquals(kv[1], req.child(kv[0]).getValue(String.class));
        }
        assertTrue(req.child("ApplyDate").getValue(Long.class) > 0);
        File stored = new File(Uri.parse(req.child("dpUrl").getValue(String.class)).getPath());
        assertEquals(new File(System.getProperty("java.io.tmpdir"), "firebase-storage/Employee/E9").getCanonicalPath(),
                stored.getParentFile().getCanonicalPath());
        assertTrue(stored.length() > 0);
        assertTrue(ep.isFinishing());
        Activity home = follow(ep);
        assertEquals(home.getString(R.string.wait_for_approval), text(home, R.id.home_title));
    }

    @Test
    public void finishRefusesMissingPhotoShortPasswordNoAdminNoSiteSameSiteAndNoNetwork() throws Exception {
        Activity ep = open();
        fill(ep, "E8", "12345");
        click(ep, R.id.ep_finish_btn);
        assertEquals("Click on Green Camera Button", toast());
        takePhoto(ep);
        click(ep, R.id.ep_finish_btn);
        assertEquals("Password length should be greater than 5 letters", toast());
        type(ep, R.id.ep_password, PASSWORD);
        click(ep, R.id.ep_finish_btn);
        assertEquals("Select Admin", toast());
        choose(ep, R.id.ep_select_admin, 1);
        click(ep, R.id.ep_finish_btn);
        assertEquals("Select Site 1", toast());
        choose(ep, R.id.ep_panchayat, 2);
        choose(ep, R.id.ep_panchayat2, 2);
        assertEquals("Both Panchayat Cannot be same \n Select Different", toast());
        ConnectivityManager cm = (ConnectivityManager) ep.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        click(ep, R.id.ep_finish_btn);
        assertEquals("Turn on the Net", toast());
        assertFalse(read("Admin3/AdminList/" + ADMIN + "/Employee/E8").exists());
        assertNull(follow(ep));

        shadowOf(cm).setActiveNetworkInfo(online);
        click(ep, R.id.ep_finish_btn);
        DataSnapshot req = read("Admin3/AdminList/" + ADMIN + "/Employee/E8");
        assertEquals("Sonpur", req.child("panchayat").getValue(String.class));
        assertEquals("", req.child("panchayat2").getValue(String.class));
        assertEquals(Home.class, follow(ep).getClass());
    }
}
