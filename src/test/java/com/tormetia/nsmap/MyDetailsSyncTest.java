/*
 * Compares the profile screen with server data and the sync control with the local userInfo
 * preferences. Each test changes the employee's userInfo on the server, after sign-in or in one
 * case before it. It then opens the profile or presses sync and compares labels or preference
 * values with the server values.
 */
package com.tormetia.nsmap;

import static com.tormetia.nsmap.AppFixture.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Jobs 14 and 15: the employee's profile as the server holds it, and syncing it into the app. */
@RunWith(RobolectricTestRunner.class)
public class MyDetailsSyncTest {

    private static Activity home(String id) {
        seedServer();
        seedEmployee(id, "a");
        signUpByPhone("9876543210");
        return follow(signIn(id.toLowerCase(), PASSWORD));
    }

    @Test
    public void myDetailsShowTheServerProfile() {
        Activity home = home("E5");
        // Written after sign-in, so the profile screen must read the server rather than what
        // sign-in stored.
        db().child("Employee/E5/userInfo/panchayat2").setValue("Sonpur");
        click(home, R.id.home_my_profile_btn);
        Activity md = follow(home);
        assertEquals(asList("Ravi Kumar", "E5", "Designation: Surveyor", "Site1: " + SITE, "Site2: Sonpur", "Admin: " + ADMIN),
                asList(text(md, R.id.md_name), text(md, R.id.md_id), text(md, R.id.md_designation),
                        text(md, R.id.md_site1), text(md, R.id.md_site2), text(md, R.id.md_admin)));
    }

    @Test
    public void aProfileWithoutSecondSiteSignsInSyncsAndShows() {
        seedServer();
        seedEmployee("E7", "a");
        // Removing the second site before sign-in checks that sign-in, sync and the profile all
        // cope without it.
        db().child("Employee/E7/userInfo/panchayat2").setValue(null);
        signUpByPhone("9876543210");
        // Signs in with the id in its stored upper case, unlike the other tests.
        Activity home = follow(signIn("E7", PASSWORD));
        click(home, R.id.home_sync_btn);
        assertEquals("Synced", toast());
        click(home, R.id.home_my_profile_btn);
        assertEquals("Site1: " + SITE, text(follow(home), R.id.md_site1));
    }

    @Test
    public void syncCopiesTheChangedProfileAndSiteCoordinates() {
        Activity home = home("E6");
        String info = "Employee/E6/userInfo/";
        db().child(info + "name").setValue("Ravi Singh");
        db().child(info + "designation").setValue("Supervisor");
        db().child(info + "panchayat").setValue("Sonpur");
        db().child(info + "panchayat2").setValue(SITE);
        // The test writes no coordinates. Sonpur's come out as 25.9 and 87.6 and the former first
        // site's as SITE_LAT and SITE_LANG, so sync looks them up by site name.
        click(home, R.id.home_sync_btn);
        assertEquals("Synced", toast());
        SharedPreferences p = home.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        List<String> got = new ArrayList<>();
        for (String k : asList("name", "designation", "myPanchayat", "siteLat", "siteLang", "myPanchayat2", "siteLat2", "siteLang2", "status")) {
            got.add(p.getString(k, null));
        }
        // Coordinates are stored as strings in the double's default text form, and status keeps
        // the seeded "a".
        assertEquals(asList("Ravi Singh", "Supervisor", "Sonpur", "25.9", "87.6", SITE,
                String.valueOf(SITE_LAT), String.valueOf(SITE_LANG), "a"), got);
    }
}
