/*
 * Walks the phone sign-up screen through its states in one test. It covers the length check, the
 * offline refusal, the code being sent and the auto-verification wait. Then comes the manual code
 * form, where a wrong or empty code is refused and the logged code signs the user in and moves on
 * to sign-in.
 */
package com.tormetia.nsmap;

import static com.tormetia.nsmap.AppFixture.*;
import static org.junit.Assert.*;

import android.view.View;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 2: phone sign-up. */
@RunWith(RobolectricTestRunner.class)
public class MobileSignupTest {

    private static int shown(MobileSignup s, int id) {
        return s.findViewById(id).getVisibility();
    }

    @Test
    public void codeFormAfterCountdownRefusesWrongCodeAndSignsInWithLoggedOne() {
        MobileSignup s = start(MobileSignup.class);
        // Nine digits fail the ten-digit check before any network check runs.
        type(s, R.id.msu_mobile_no_view, "987654321");
        click(s, R.id.msu_sign_up_button);
        assertEquals("Enter 10 Digit Mobile No", toast());
        online(false);
        type(s, R.id.msu_mobile_no_view, "9876543210");
        click(s, R.id.msu_sign_up_button);
        assertEquals("No Network", toast());
        assertEquals(View.VISIBLE, shown(s, R.id.msu_fill_up_form));

        online(true);
        click(s, R.id.msu_sign_up_button);
        assertEquals("Code sent", toast());
        assertEquals(View.GONE, shown(s, R.id.msu_fill_up_form));
        // After 30 the auto-verification panel is still shown. After 31 more, 61 in all, it is
        // replaced by the manual code form.
        idleFor(30);
        assertEquals(View.VISIBLE, shown(s, R.id.msu_auto_verification));
        idleFor(31);
        assertEquals(View.GONE, shown(s, R.id.msu_auto_verification));
        assertEquals(View.VISIBLE, shown(s, R.id.msu_verificationform));

        String code = loggedCode();
        int shownBefore = ShadowToast.shownToastCount();
        // Picks a code guaranteed to differ from the logged one, whatever that code is.
        type(s, R.id.msu_otp, code.equals("000000") ? "111111" : "000000");
        click(s, R.id.msu_verify_btn);
        assertEquals("Invalid OTP", toast());
        type(s, R.id.msu_otp, "");
        click(s, R.id.msu_verify_btn);
        // Counting toasts proves that the empty code raised its own toast, rather than the earlier
        // toast being read again.
        assertEquals(2, ShadowToast.shownToastCount() - shownBefore);
        assertEquals("Invalid OTP", toast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(follow(s));

        type(s, R.id.msu_otp, code);
        click(s, R.id.msu_verify_btn);
        // The account's number is the ten entered digits with the +91 prefix.
        assertEquals("+919876543210", FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
        assertTrue(s.isFinishing());
        assertEquals(SignIn.class, follow(s).getClass());
    }
}
