/*
 * Exercises Home's attendance flow end to end: a location fix, the start button, the photo, and
 * what lands on the server and in the local database. Each test builds its own employee through
 * home(), which seeds the server and signs up and in. Fixes are fed through Robolectric's
 * LocationManager, and the hour of day is set by changing the default time zone, which is restored
 * after each test. Positions are degree offsets from the site: 0.001 of latitude shows as 111m,
 * 0.015 as 1.7Km and 0.05 as 5.5Km.
 */
package com.tormetia.nsmap;

import static com.tormetia.nsmap.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.ServerValue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

/** Jobs 7, 8, 9 and 16: attendance on Home, online and offline, the live distance and the location permission. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {
    /**
     * 0.001 degree of latitude north of the site, shown as 111m, which the tests treat as close
     * enough to accept.
     */
    private static final double NEAR = SITE_LAT + 0.001;
    /**
     * The exact toast text Home shows for a fix flagged as mock.
     */
    private static final String FAKE = "Fake location \n A complain has been registered against you";
    private final TimeZone zone = TimeZone.getDefault();
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void restoreZone() {
        // zoneAt changes the JVM-wide default zone; putting it back keeps later tests at the real
        // hour.
        TimeZone.setDefault(zone);
    }

    @Test
    public void onlineAttendanceIsWrittenOnServerAndLocally() throws Exception {
        // Local hour 11 is accepted for attendance; hour 16 in the next test is refused.
        zoneAt(11);
        Calendar c = Calendar.getInstance();
        // The month key joins the one-based month and the year with no separator, so the third
        // month of year Y gives "3" followed by Y.
        String day = today(c), month = (c.get(Calendar.MONTH) + 1) + "" + c.get(Calendar.YEAR);
        // Two rows already exist today, so this attempt is the third and is still allowed.
        rows(2, day);
        Home home = home("A1");
        fix(home, NEAR, SITE_LANG);
        click(home, R.id.home_start_process);
        // Pressing start writes the server time to LastTime. The 5 s bound checks that it is the
        // current time, and c is moved to it so the day key below matches it.
        long last = read("Employee/A1/LastTime").getValue(Long.class);
        assertTrue(Math.abs(System.currentTimeMillis() - last) < 5000);
        c.setTimeInMillis(last);
        takePhoto(home);
        assertEquals("Upload Complete", toast());
        fix(home, NEAR, SITE_LANG);
        DataSnapshot att = read("Employee/A1/Attendance/" + month + "/" + c.get(Calendar.DATE));
        assertEquals(NEAR, att.child("userLat").getValue(Double.class), 1e-9);
        assertEquals(SITE_LANG, att.child("userLang").getValue(Double.class), 1e-9);
        assertTrue(new File(Uri.parse(att.child("picUrl").getValue(String.class)).getPath()).length() > 0);
        assertEquals(c.get(Calendar.HOUR_OF_DAY), (long) att.child("hour").getValue(Long.class));
        // Three local rows; the last holds today's date, the LastTime millis as its time and "y"
        // for uploaded.
        assertArrayEquals(new String[]{"3", day, String.valueOf(last), "y"}, lastRow());
        // The present count is not written at once; after one more second of looper time it reads
        // "1".
        assertFalse(read("Employee/A1/ListOfMonth/" + month + "/present").exists());
        idleFor(1);
        assertEquals("1", read("Employee/A1/ListOfMonth/" + month + "/present").getValue(String.class));
        ShadowToast.reset();
        // A later LastTime write, as a leave request makes it, must not bring another upload
        // toast.
        db().child("Employee/A1/LastTime").setValue(ServerValue.TIMESTAMP); // as a leave request writes it
        idle();
        assertNull(toast());
    }

    @Test
    public void attemptsAreRefusedFarFromSiteOutsideHoursAndAfterThreeADay() throws Exception {
        zoneAt(11);
        Home home = home("A2");
        fix(home, NEAR, SITE_LANG);
        click(home, R.id.home_start_process);
        takePhoto(home);
        refusedOnceFromFar(home);
        // The refused attempt writes nothing under Attendance.
        assertFalse(read("Employee/A2/Attendance").exists());

        zoneAt(16);
        // Each home() call seeds and signs in afresh, so A3 and A4 each start with a new Home.
        click(home("A3"), R.id.home_start_process);
        assertEquals("Attendance time is between 10am to 10:59am", toast());

        zoneAt(11);
        // Three rows already today reach the daily limit.
        rows(3, today(Calendar.getInstance()));
        click(home("A4"), R.id.home_start_process);
        assertEquals("Already Registered 3 Times Today \n Try Tomorrow", toast());
    }

    @Test
    public void offlineAttendanceIsSavedLocallyFromTheFixTimeAndRefusedFarFromSite() throws Exception {
        zoneAt(11);
        Home home = home("A5");
        fix(home, NEAR, SITE_LANG);
        online(false);
        click(home, R.id.home_start_process);
        // Nine seconds without a network brings up the offline dialog.
        idleFor(9);
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_offline_dialog).getVisibility());
        // With automatic time off, going offline is refused and the date settings screen is opened
        // for a result.
        Settings.Global.putInt(ctx.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        click(home, R.id.home_go_offline_btn);
        assertEquals("Turn On Automatic Time", toast());
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(home).getNextStartedActivityForResult().intent.getAction());
        Settings.Global.putInt(ctx.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        click(home, R.id.home_go_offline_btn);
        // A fix stamped 86400000 ms, one day, earlier shows that the offline row takes its date
        // and time from the fix, not from the clock.
        long yesterday = System.currentTimeMillis() - 86400000L;
        fix(home, NEAR, SITE_LANG, yesterday);
        takePhoto(home);
        fix(home, NEAR, SITE_LANG);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(yesterday);
        // One row, dated the fix's day, with the fix time and "n" for not uploaded.
        assertArrayEquals(new String[]{"1", today(c), String.valueOf(yesterday), "n"}, lastRow());
        assertFalse(read("Employee/A5/Attendance").exists());

        // Restores the network saved by online(false) above before the next employee signs in.
        online(true);
        home = home("A6");
        fix(home, NEAR, SITE_LANG);
        online(false);
        click(home, R.id.home_start_process);
        idleFor(9);
        click(home, R.id.home_go_offline_btn);
        fix(home, NEAR, SITE_LANG);
        takePhoto(home);
        refusedOnceFromFar(home);
        // Still one row: the refused offline attempt added none.
        assertEquals("1", lastRow()[0]);
    }

    @Test
    public void liveDistanceEnablesStartNearTheSiteAndRefusesMockFixes() throws Exception {
        // Sonpur is set as the second site, panchayat2.
        Home home = home("L1", true, "Sonpur");
        View start = home.findViewById(R.id.home_start_process);
        fix(home, NEAR, SITE_LANG);
        assertEquals("111m", text(home, R.id.home_distance_from_site));
        // While the activity is paused, fixes are not applied, so the shown distance stays 111m.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        fix(home, SITE_LAT + 0.015, SITE_LANG);
        assertEquals("111m", text(home, R.id.home_distance_from_site));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        fix(home, SITE_LAT + 0.015, SITE_LANG);
        assertEquals("1.7Km", text(home, R.id.home_distance_from_site));
        // 1.7 km still enables start; 5.5 km disables it.
        assertTrue(start.isEnabled());
        fix(home, SITE_LAT + 0.05, SITE_LANG);
        assertEquals("5.5Km", text(home, R.id.home_distance_from_site));
        assertFalse(start.isEnabled());
        // A fix 0.001 degree from the second site shows 111m and enables start, so nearness to
        // either site counts.
        fix(home, 25.9 + 0.001, 87.6);
        assertEquals("111m", text(home, R.id.home_distance_from_site));
        assertTrue(start.isEnabled());
        Location mock = location(SITE_LAT + 0.05, SITE_LANG, System.currentTimeMillis());
        mock.setMock(true);
        // A fix flagged as mock is refused with the FAKE toast and leaves the shown distance at
        // 111m.
        feed(home, mock);
        assertEquals(FAKE, toast());
        assertEquals("111m", text(home, R.id.home_distance_from_site));
    }

    @Test
    public void locationPermissionRefusedIsExplainedAndGrantedStartsUpdates() throws Exception {
        // With the rationale flag set and the permission not granted, Home shows the explanation
        // Snackbar instead of asking at once.
        shadowOf(ctx.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        Home home = home("L2", false, "");
        assertNull(shadowOf(home).getLastRequestedPermission());
        assertNotNull(shows(home, home.getString(R.string.permission_rationale)));
        shows(home, home.getString(android.R.string.ok)).performClick();
        // The request is sent only after OK, with request code 34.
        assertEquals(34, shadowOf(home).getLastRequestedPermission().requestCode);
        fix(home, NEAR, SITE_LANG);
        // Without the permission, a fix leaves the distance empty.
        assertEquals("", text(home, R.id.home_distance_from_site));
        String[] perm = {Manifest.permission.ACCESS_FINE_LOCATION};
        // Results are delivered by hand. The denied one shows a Snackbar whose Settings action
        // opens this app's details page.
        home.onRequestPermissionsResult(34, perm, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertNotNull(shows(home, home.getString(R.string.permission_denied_explanation)));
        shows(home, home.getString(R.string.settings)).performClick();
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.tormetia.nsmap", settings.getDataString());
        // The grant is recorded on the application as well as delivered as a result; after that, a
        // fix shows 111m.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perm);
        home.onRequestPermissionsResult(34, perm, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        fix(home, NEAR, SITE_LANG);
        assertEquals("111m", text(home, R.id.home_distance_from_site));
    }

    private Home home(String id) throws Exception {
        return home(id, true, "");
    }

    /**
     * When grant is false, the location permission stays ungranted; site2 overwrites the empty
     * panchayat2 that seedEmployee writes.
     */
    private Home home(String id, boolean grant, String site2) throws Exception {
        installCamera();
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        seedServer();
        seedEmployee(id, "a");
        db().child("Employee/" + id + "/userInfo/panchayat2").setValue(site2);
        signUpByPhone("9876543210");
        // Signs in with the lower-case ID and follows SignIn to Home.
        Home home = (Home) follow(signIn(id.toLowerCase(), PASSWORD));
        idle();
        return home;
    }

    /** A fix 5.5 km away after the photo: one distance refusal, and none more once the 30 s timer has run. */
    private static void refusedOnceFromFar(Home home) {
        // Clears earlier toasts so that the count below covers only this fix.
        ShadowToast.reset();
        fix(home, SITE_LAT + 0.05, SITE_LANG);
        // 35 s runs past the 30 s timer, so any repeat refusal would already have shown.
        idleFor(35);
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(toast(), toast().startsWith("Distance to Site: 55"));
    }

    private static void zoneAt(int hour) {
        // Finds a whole-hour GMT offset in -12..11 that puts local time at the wanted hour. With
        // UTC hour 20 and hour 11: floorMod(11 - 20 + 12, 24) - 12 = 3 - 12 = -9, so GMT-9, and 20
        // - 9 = 11.
        int off = Math.floorMod(hour - (int) (System.currentTimeMillis() / 3600000 % 24) + 12, 24) - 12;
        // "%+d" always writes a sign, giving IDs such as GMT+8 or GMT-9.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", off)));
    }

    private static String today(Calendar c) {
        // Day/month/year with no zero padding and a one-based month, the form the tests compare
        // local rows against.
        return c.get(Calendar.DATE) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR);
    }

    private void rows(int n, String day) {
        DatabaseHelper h = new DatabaseHelper(ctx);
        for (int i = 0; i < n; i++) {
            // Each row is dated day; the "y" in ninth place is the upload status that lastRow
            // reads back as column 9.
            h.addData(day, "0", "9", "25.78", "87.46", "", "", "", "y", "10", "5", "90");
        }
        h.close();
    }

    /** The row count, and the date, time and upload status of the last local row. */
    private String[] lastRow() {
        DatabaseHelper h = new DatabaseHelper(ctx);
        try (Cursor c = h.getData()) {
            // moveToLast fails the test if the table is empty. Column 1 is the date, column 2 the
            // time in millis and column 9 the upload status.
            assertTrue(c.moveToLast());
            return new String[]{"" + c.getCount(), c.getString(1), c.getString(2), c.getString(9)};
        } finally {
            h.close();
        }
    }


    private static void fix(Activity home, double lat, double lang) {
        fix(home, lat, lang, System.currentTimeMillis());
    }

    private static void fix(Activity home, double lat, double lang, long time) {
        feed(home, location(lat, lang, time));
    }

    private static Location location(double lat, double lang, long time) {
        // Advances the main looper's clock 2 s before each fix, so consecutive fixes are spaced in
        // time.
        idleFor(2);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lang);
        fix.setAccuracy(12f);
        fix.setTime(time);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    private static void feed(Activity home, Location fix) {
        // simulateLocation hands the fix to listeners registered with the LocationManager; idle
        // lets Home handle it.
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    /** The view in the window that shows the text (a Snackbar's message or action), or null. */
    private static View shows(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text);
    }

    private static View find(View v, String text) {
        // Searches the view tree depth first; the first TextView whose text matches exactly is
        // returned, and a Button, being a TextView, matches too.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
