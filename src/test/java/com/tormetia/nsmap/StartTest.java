/*
 * Checks where opening Home leads. With no phone user, Home finishes and hands off to phone
 * sign-up. With a phone user but no employee session, it hands off to sign-in. A waiting employee
 * sees a cut-down Home, which switches to the suspended message when the admin-side status
 * changes.
 */
package com.tormetia.nsmap;

import static com.tormetia.nsmap.AppFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/** Job 1: where the app's start leads. Runs in name order: the first test has no phone user yet. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void a_newUserIsSentToMobileSignup() {
        Home home = start(Home.class);
        // Home finishes itself, so Back cannot return to it.
        assertTrue(home.isFinishing());
        assertEquals(MobileSignup.class, follow(home).getClass());
    }

    @Test
    public void b_phoneUserWithoutEmployeeSessionIsSentToSignIn() {
        seedServer();
        signUpByPhone("9876543210");
        Home home = start(Home.class);
        assertTrue(home.isFinishing());
        assertEquals(SignIn.class, follow(home).getClass());
    }

    @Test
    public void c_waitingAndSuspendedEmployeesSeeDisabledHome() {
        seedServer();
        seedEmployee("E7", "w");
        signUpByPhone("9876543210");
        // Status w seeds a waiting employee. Sign-in still leads to Home, but with its middle and
        // bottom sections hidden.
        Activity home = follow(signIn("e7", PASSWORD));
        assertEquals(Home.class, home.getClass());
        assertEquals(home.getString(R.string.wait_for_approval), text(home, R.id.home_title));
        assertEquals(View.GONE, home.findViewById(R.id.home_middle).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.home_bottom).getVisibility());

        // Setting the admin-side status to d updates the open Home in place, and no new screen is
        // started.
        db().child("Admin3/AdminList/" + ADMIN + "/Employee/E7/status").setValue("d");
        idle();
        assertEquals(home.getString(R.string.account_suspended), text(home, R.id.home_title));
        assertNull(follow(home));
    }
}
