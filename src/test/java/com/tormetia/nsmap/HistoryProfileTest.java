/*
 * Drives the attendance history list and its detail screen through the real sign-in path.
 * history() signs an employee in, writes one local database row per given upload flag and opens
 * the list from Home. open() taps a row and follows to the screen that row starts. The first test
 * checks the list text, the round trip to the detail screen and back, and that an upgrade from
 * version 1 to 2 leaves the table empty. The second checks the detail fields, the offline refusal,
 * and an upload that marks the row done both locally and on the server.
 */
package com.tormetia.nsmap;

import static com.tormetia.nsmap.AppFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Calendar;

/** Jobs 10 (History -> Profile -> History) and 11 (Profile and its upload). */
@RunWith(RobolectricTestRunner.class)
public class HistoryProfileTest {

    /**
     * Builds local time 11:07:00 on the given day of the test month. Milliseconds are zeroed so
     * the stored upload time can be compared exactly with the server's uploadTime.
     */
    private static long time(int day) {
        Calendar c = Calendar.getInstance();
        c.set(2025, Calendar.JUNE, day, 11, 7, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Signs the employee in, keeps the given rows as Home writes them and opens History from Home. */
    private static ListView history(String id, String phone, String... rows) throws Exception {
        seedServer();
        seedEmployee(id, "a");
        signUpByPhone(phone);
        Activity home = follow(signIn(id.toLowerCase(), PASSWORD));
        DatabaseHelper helper = new DatabaseHelper(home);
        // Row i (counting from 1) gets day i, so rows[0] becomes the day-1 row. The day also goes
        // into the photo name: day 1 gives JPEG_162025_7.jpg, the file the upload test later looks
        // for in storage.
        for (int day = 1; day <= rows.length; day++) {
            File photo = new File(home.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "JPEG_" + day + "62025_7.jpg");
            // The photo must exist with content at its path, because the upload test asserts that
            // the stored copy is non-empty.
            jpeg(photo);
            // The ninth argument is the y/n upload flag taken from rows. Hour 11 and minute 7
            // match time(day), which is why the list later shows 11:7.
            helper.addData(day + "/6/2025", String.valueOf(time(day)), "12.0", "25.7861", "87.4611",
                    "content://com.tormetia.nsmap.provider/my_images/" + photo.getName(), photo.getPath(),
                    "null", rows[day - 1], "11", "7", "120.5");
        }
        click(home, R.id.home_history_btn);
        return follow(home).findViewById(R.id.history_list);
    }

    private static Activity open(ListView list, int position) {
        // performItemClick needs a row view, so the adapter builds one; the position doubles as
        // the id. The new screen is then taken from what the History activity started.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return follow((Activity) list.getContext());
    }

    @Test
    public void historyListsRowsOpensProfileAndBack() throws Exception {
        ListView list = history("E3", "9876543210", "y", "n");
        Activity history = (Activity) list.getContext();
        assertEquals(2, list.getCount());
        // Each item joins the date, hour:minute and the status string with three spaces; 11 and 7
        // appear unpadded.
        assertEquals("1/6/2025   11:7   " + history.getString(R.string.uploadStatusStringY), list.getItemAtPosition(0));
        assertEquals("2/6/2025   11:7   " + history.getString(R.string.uploadStatusStringN), list.getItemAtPosition(1));
        Activity profile = open(list, 1);
        assertEquals(Profile.class, profile.getClass());
        assertEquals("2/6/2025", text(profile, R.id.dateSimple));
        click(profile, R.id.goBackBtn);
        assertEquals(History.class, follow(profile).getClass());
        DatabaseHelper helper = new DatabaseHelper(history);
        // onUpgrade is called directly on the open database; the following count of 0 shows that
        // this upgrade drops the stored history rows.
        helper.onUpgrade(helper.getWritableDatabase(), 1, 2);
        try (Cursor rows = helper.getData()) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void profileShowsRowAndUploadsPendingOne() throws Exception {
        ListView list = history("E4", "9812345678", "n", "y");
        // Position 1 is the row seeded with flag y, so its detail screen hides the update button.
        Activity done = open(list, 1);
        assertEquals(done.getString(R.string.uploadStatusStringY), text(done, R.id.uploadStatus));
        assertEquals(View.GONE, done.findViewById(R.id.updateBtn).getVisibility());

        Activity p = open(list, 0);
        assertEquals("Ravi Kumar", text(p, R.id.nameView));
        assertEquals("1/6/2025", text(p, R.id.dateSimple));
        assertEquals("E4", text(p, R.id.employeeNumber));
        assertEquals("+919812345678", text(p, R.id.mobileNumber));
        assertEquals("11:7", text(p, R.id.timeHr));
        assertEquals(p.getString(R.string.uploadStatusStringN), text(p, R.id.uploadStatus));
        assertEquals(View.VISIBLE, p.findViewById(R.id.updateBtn).getVisibility());
        // The map fragment's view is read as a TextView. It lists the employee's point and the
        // site's, each printed with five decimals, so 25.7861 appears as 25.78610.
        String map = ((TextView) ((FragmentActivity) p).getSupportFragmentManager().findFragmentById(R.id.map).getView()).getText().toString();
        assertTrue(map, map.contains("Location 25.78610,87.46110\nPanchayat 25.78556,87.46024"));

        // While offline, the click only shows a toast and the button stays visible, so nothing is
        // marked uploaded.
        online(false);
        click(p, R.id.updateBtn);
        assertEquals("Internet Not Available", toast());
        assertEquals(View.VISIBLE, p.findViewById(R.id.updateBtn).getVisibility());
        online(true);

        // Deleted first so that a non-empty file afterwards can only come from this click's
        // upload. The path is the employee id followed by the photo name.
        File stored = new File(System.getProperty("java.io.tmpdir"), "firebase-storage/E4/JPEG_162025_7.jpg");
        stored.delete();
        click(p, R.id.updateBtn);
        // Gives the asynchronous upload and the writes that follow it time to finish before
        // anything is read back.
        idleFor(2);
        assertTrue(stored.length() > 0);
        // The attendance record is keyed by the month-and-year string 62025, then by the day, 1.
        DataSnapshot day = read("Employee/E4/Attendance/62025/1");
        assertEquals(Uri.fromFile(stored).toString(), day.child("picUrl").getValue(String.class));
        assertEquals(25.7861, day.child("userLat").getValue(Double.class), 1e-9);
        assertEquals(Long.valueOf(time(1)), day.child("uploadTime").getValue(Long.class));
        assertEquals(Long.valueOf(11), day.child("hour").getValue(Long.class));
        // After this single upload, the month's present count reads "1".
        assertEquals("1", read("Employee/E4/ListOfMonth/62025/present").getValue(String.class));
        // getRowData(1) reads the first inserted row, the pending one; its flag must have turned
        // from n to y.
        try (Cursor row = new DatabaseHelper(p).getRowData(1)) {
            row.moveToFirst();
            assertEquals("y", row.getString(row.getColumnIndex("UploadStatus")));
        }
        assertEquals(p.getString(R.string.uploadStatusStringY), text(p, R.id.uploadStatus));
        assertEquals(View.GONE, p.findViewById(R.id.updateBtn).getVisibility());
    }
}
