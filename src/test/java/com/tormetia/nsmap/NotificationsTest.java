/*
 * Checks the notices screen. Notices are written under GlobalParameter/Notification, keyed by a
 * millisecond timestamp, and appear as cards newest first. A notice added while the screen is open
 * shows at the top after idle(). The default time zone is set to UTC in the test and restored
 * after it, because the shown day and month depend on the zone.
 */
package com.tormetia.nsmap;

import static com.tormetia.nsmap.AppFixture.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** Job 12: the admins' notices, newest first. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Captured when the test instance is created, before the test changes the default.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static void notice(long key, String title) {
        Map<String, Object> n = new HashMap<>();
        n.put("title", title);
        n.put("notification", title + " text");
        n.put("issuerName", "Asha Devi");
        n.put("issuerId", ADMIN);
        n.put("issuerPost", "BDO");
        // The key is the notice's timestamp. The card's date comes from this key, since the map
        // holds no date field.
        db().child("GlobalParameter/Notification/" + key).setValue(n);
    }

    /** The cards top to bottom as laid out on a screen: title|subtitle|text|date month. */
    private static List<String> cards(Activity a) {
        // Laying out first makes the RecyclerView create its cards. Child order need not match
        // screen order, so the cards are then sorted by their top edge.
        RecyclerView rv = a.findViewById(R.id.n_recyclerview);
        layOut(rv);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            views.add(rv.getChildAt(i));
        }
        views.sort(Comparator.comparingInt(View::getTop));
        List<String> out = new ArrayList<>();
        for (View v : views) {
            // The subtitle joins the issuer's name and post with " | ".
            out.add(text(v, R.id.aio_title) + "|" + text(v, R.id.aio_subtitle) + "|" + text(v, R.id.aio_description)
                    + "|" + text(v, R.id.aio_date) + " " + text(v, R.id.aio_month));
        }
        return out;
    }

    @Test
    public void noticesAreListedNewestFirstWithTheirDateAndLaterOnesAppear() {
        // A fixed zone makes the timestamp keys show the asserted day and month on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        seedServer();
        seedEmployee("E2", "a");
        notice(1763208000000L, "Holiday");
        notice(1773576000000L, "Meeting");
        signUpByPhone("9876543210");
        Activity home = follow(signIn("e2", PASSWORD));
        click(home, R.id.home_notification_btn);
        Activity n = follow(home);
        String meeting = "Meeting|Asha Devi | BDO|Meeting text|15 Mar 26";
        String holiday = "Holiday|Asha Devi | BDO|Holiday text|15 Nov 25";
        assertEquals(asList(meeting, holiday), cards(n));

        // Added while the screen is open; the list picks it up without being reopened.
        notice(1775131200000L, "Survey");
        idle();
        assertEquals(asList("Survey|Asha Devi | BDO|Survey text|2 Apr 26", meeting, holiday), cards(n));
    }
}
