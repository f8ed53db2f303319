/*
 * Checks three things. Home follows live changes to the employee's status in the admin's list. The
 * server's version numbers lead either to an update prompt or to the store page. The four-step
 * tutorial's buttons move between steps. The status and version tests first seed the server, then
 * sign up and sign in through the screens.
 */
package com.tormetia.nsmap;

import static com.tormetia.nsmap.AppFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 (approval, app version) and 6 (tutorial). */
@RunWith(RobolectricTestRunner.class)
public class ApprovalTest {

    private static String stored(Activity a) {
        // Reads the status Home saved in the "userInfo" preferences, or null if none was saved.
        return a.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("status", null);
    }

    @Test
    public void adminApprovesThenSuspendsWaitingEmployee() {
        seedServer();
        seedEmployee("E1", "w");
        signUpByPhone("9876543210");
        Activity home = follow(signIn("e1", PASSWORD));
        assertEquals(home.getString(R.string.wait_for_approval), text(home, R.id.home_title));
        // A waiting employee is given no next screen.
        assertNull(follow(home));

        // Only the admin's copy of the status changes, and Home is already open, so the title
        // change shows that Home listens for updates rather than reading once.
        db().child("Admin3/AdminList/" + ADMIN + "/Employee/E1/status").setValue("a");
        idle();
        assertEquals(home.getString(R.string.register), text(home, R.id.home_title));
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_middle).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_bottom).getVisibility());
        assertEquals("a", stored(home));
        // Approval also opens the tutorial as the next screen.
        assertEquals(tutorial.class, follow(home).getClass());

        db().child("Admin3/AdminList/" + ADMIN + "/Employee/E1/status").setValue("d");
        idle();
        assertEquals(home.getString(R.string.account_suspended), text(home, R.id.home_title));
        assertEquals(View.GONE, home.findViewById(R.id.home_middle).getVisibility());
        assertEquals("d", stored(home));
    }

    @Test
    public void newerVersionAsksForUpdateOrOpensStore() {
        seedServer();
        seedEmployee("E2", "a");
        signUpByPhone("9876543210");
        db().child("GlobalParameter/AppVersion/Employee/LV").setValue("22");
        db().child("GlobalParameter/AppVersion/Employee/MV").setValue("21");
        Activity home = follow(signIn("e2", PASSWORD));
        // LV 22 with MV 21 gives an update toast but no store link.
        assertEquals("Update Your App", toast());
        assertNull(view(home));

        ShadowToast.reset();
        db().child("GlobalParameter/AppVersion/Employee/MV").setValue("22");
        // A fresh Home reads the versions again; with MV equal to LV there is no toast and the
        // store page opens.
        home = start(Home.class);
        assertNull(toast());
        Intent store = view(home);
        assertEquals("market://details?id=com.tormetia.nsmap", store.getDataString());
    }

    private static Intent view(Activity a) {
        // Drains started intents until one has ACTION_VIEW. Intents passed on the way are
        // consumed, and null means none was started.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void tutorialStepsAndDone() {
        tutorial t = start(tutorial.class);
        // Goes forward to step 4, back to 1 and forward again. A step above the previous one
        // clicks next; any other step clicks previous.
        int[] path = {1, 2, 3, 4, 3, 2, 1, 2, 3, 4};
        int[] images = {R.drawable.step1, R.drawable.step2, R.drawable.step3, R.drawable.step4};
        for (int i = 0; i < path.length; i++) {
            if (i > 0) {
                click(t, path[i] > path[i - 1] ? R.id.next_btn : R.id.previous_Btn);
            }
            int s = path[i];
            ImageView image = t.findViewById(R.id.tutorialImage);
            // The index is s - 1 because steps are numbered from 1.
            assertEquals(images[s - 1], shadowOf(image.getDrawable()).getCreatedFromResId());
            // Previous is hidden only on step 1; done shows, and next hides, only on step 4.
            assertEquals(s > 1 ? View.VISIBLE : View.GONE, t.findViewById(R.id.previous_Btn).getVisibility());
            assertEquals(s == 4 ? View.VISIBLE : View.GONE, t.findViewById(R.id.done_Btn).getVisibility());
            assertEquals(s == 4 ? View.GONE : View.VISIBLE, t.findViewById(R.id.next_btn).getVisibility());
        }
        click(t, R.id.done_Btn);
        assertEquals(Home.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
    }
}
