/*
 * Checks employee sign-in against seeded server data. A right password stores the profile in the
 * userInfo preferences and finishes into Home. The three refusals leave userId unset and start no
 * screen. The sign-up control opens the profile form while the sign-in screen stays open.
 */
package com.tormetia.nsmap;

import static com.tormetia.nsmap.AppFixture.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: employee sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Each test starts from freshly seeded server data; employees are added inside the tests.
     */
    @Before
    public void server() {
        seedServer();
    }

    @Test
    public void rightPasswordStoresProfileWithSiteCoordinatesAndOpensHome() {
        seedEmployee("E1", "a");
        db().child("Employee/E1/userInfo/panchayat2").setValue("Sonpur");
        signUpByPhone("9876543210");
        // Spaces and lower case in the id are accepted, and the stored userId is the trimmed
        // upper-case E1.
        SignIn signIn = signIn(" e1 ", PASSWORD);
        SharedPreferences p = signIn.getSharedPreferences("userInfo", 0);
        assertEquals("E1", p.getString("userId", null));
        assertEquals("Ravi Kumar", p.getString("name", null));
        assertEquals(ADMIN, p.getString("myAdmin", null));
        assertEquals(SITE, p.getString("myPanchayat", null));
        assertEquals("a", p.getString("status", null));
        // Coordinates are stored as strings: the first site's from SITE_LAT and SITE_LANG, the
        // second site's from Sonpur's entry.
        assertEquals(String.valueOf(SITE_LAT), p.getString("siteLat", null));
        assertEquals(String.valueOf(SITE_LANG), p.getString("siteLang", null));
        assertEquals("25.9", p.getString("siteLat2", null));
        assertEquals("87.6", p.getString("siteLang2", null));
        assertTrue(signIn.isFinishing());
        assertEquals(Home.class, follow(signIn).getClass());
    }

    @Test
    public void emptyFieldsUnknownIdAndWrongPasswordAreRefused() {
        seedEmployee("E2", "a");
        SignIn signIn = signIn("E2", "");
        assertEquals("Fields cannot be empty", toast());
        // An unknown id is reported in the message view rather than a toast, and the form stays
        // visible.
        signIn = signIn("E404", PASSWORD);
        assertEquals("Wrong Employee Id", text(signIn, R.id.si_message));
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.si_middle_layout).getVisibility());
        signIn = signIn("E2", "wrong1");
        assertEquals("Password does not match", toast());
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.si_middle_layout).getVisibility());
        assertNull(signIn.getSharedPreferences("userInfo", 0).getString("userId", null));
        assertNull(follow(signIn));
    }

    @Test
    public void signUpControlOpensEmployeeProfile() {
        SignIn signIn = start(SignIn.class);
        click(signIn, R.id.si_sign_up_btn);
        assertEquals(EmployeeProfile.class, follow(signIn).getClass());
        // The sign-in screen is not finished, so Back returns to it.
        assertFalse(signIn.isFinishing());
    }
}
