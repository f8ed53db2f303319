/*
 * Checks the registration form reached from SignIn. Its spinners list the seeded sites and the
 * admin. A complete form with a photo writes a waiting request under the chosen admin and stores
 * the photo. Missing or wrong inputs are refused in a fixed order. Each test reaches the form
 * through open(), which first seeds the server and signs up by phone.
 */
package com.tormetia.nsmap;

import static com.tormetia.nsmap.AppFixture.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.net.Uri;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 4: the registration request. */
@RunWith(RobolectricTestRunner.class)
public class EmployeeProfileTest {

    private static Activity open() {
        seedServer();
        Activity signIn = signUpByPhone("9876543210");
        // The sign-up button on SignIn opens the registration form.
        click(signIn, R.id.si_sign_up_btn);
        return follow(signIn);
    }

    private static List<Object> entries(Activity ep, int id) {
        Spinner s = ep.findViewById(id);
        List<Object> items = new ArrayList<>();
        // Reads the entries straight from the spinner's adapter, in display order.
        for (int i = 0; i < s.getAdapter().getCount(); i++) {
            items.add(s.getAdapter().getItem(i));
        }
        return items;
    }

    private static void choose(Activity ep, int id, int position) {
        Spinner s = ep.findViewById(id);
        s.setSelection(position);
        idle();
        // After selection and idle, the text shown in the spinner must equal the selected item.
        assertEquals(s.getSelectedItem(), ((TextView) s.getSelectedView()).getText().toString());
    }

    private static void fill(Activity ep, String id, String password) {
        type(ep, R.id.ep_name, "Sita Devi");
        type(ep, R.id.ep_employee_id, id);
        type(ep, R.id.ep_designation, "Surveyor");
        type(ep, R.id.ep_password, password);
    }

    private static void photo(Activity ep) throws Exception {
        installCamera();
        click(ep, R.id.ep_take_pic_btn);
        takePhoto(ep);
    }

    @Test
    public void photoAndFieldsSendWaitingRequestToChosenAdmin() throws Exception {
        Activity ep = open();
        // Each site spinner lists "Select" first, then the sites seeded under PanchayatList.
        List<Object> sites = Arrays.asList("Select", SITE, "Sonpur");
        assertEquals(sites, entries(ep, R.id.ep_panchayat));
        assertEquals(sites, entries(ep, R.id.ep_panchayat2));
        assertEquals(Arrays.asList("Select", ADMIN), entries(ep, R.id.ep_select_admin));

        photo(ep);
        // The spaces around " e9 " are trimmed and the ID is upper-cased, so the request lands
        // under E9.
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
        // ApplyDate is only checked to be a positive time.
        assertTrue(req.child("ApplyDate").getValue(Long.class) > 0);
        // The photo ends up under firebase-storage/Employee/E9 in the temp folder, and its file
        // must be non-empty.
        File stored = new File(Uri.parse(req.child("dpUrl").getValue(String.class)).getPath());
        assertEquals(new File(System.getProperty("java.io.tmpdir"), "firebase-storage/Employee/E9").getCanonicalPath(),
                stored.getParentFile().getCanonicalPath());
        assertTrue(stored.length() > 0);
        // Finishing closes the form and opens Home with the waiting title.
        assertTrue(ep.isFinishing());
        Activity home = follow(ep);
        assertEquals(home.getString(R.string.wait_for_approval), text(home, R.id.home_title));
    }

    @Test
    public void finishRefusesMissingPhotoShortPasswordNoAdminNoSiteSameSiteAndNoNetwork() throws Exception {
        Activity ep = open();
        // "12345" has five characters, one fewer than the form accepts.
        fill(ep, "E8", "12345");
        click(ep, R.id.ep_finish_btn);
        // Refusals come in this order: photo, password length, admin, first site. Each correction
        // lets the next check run.
        assertEquals("Click on Green Camera Button", toast());
        photo(ep);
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
        // Choosing the same site twice is refused at selection, before finish is pressed.
        assertEquals("Both Panchayat Cannot be same \n Select Different", toast());
        online(false);
        click(ep, R.id.ep_finish_btn);
        // Without a network, nothing is written and no screen opens.
        assertEquals("Turn on the Net", toast());
        assertFalse(read("Admin3/AdminList/" + ADMIN + "/Employee/E8").exists());
        assertNull(follow(ep));

        online(true);
        click(ep, R.id.ep_finish_btn);
        DataSnapshot req = read("Admin3/AdminList/" + ADMIN + "/Employee/E8");
        // The second site choice that matched the first is not kept: the request has Sonpur as its
        // first site and an empty second site.
        assertEquals("Sonpur", req.child("panchayat").getValue(String.class));
        assertEquals("", req.child("panchayat2").getValue(String.class));
        assertEquals(Home.class, follow(ep).getClass());
    }
}
