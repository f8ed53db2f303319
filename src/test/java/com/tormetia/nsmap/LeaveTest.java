/*
 * Exercises the leave screen end to end. open() signs an employee in and opens the screen from
 * Home. form() shows the apply form and picks dates through the date dialog. apply() chooses the
 * second leave type, types a reason, submits, and returns whichever Leave screen is resumed
 * afterwards. The assertions then read the request written under the admin's Leave node for that
 * employee, the card in the request list and the status panel it opens. The third test checks the
 * three refusals and that nothing reaches the server.
 */
package com.tormetia.nsmap;

import static com.tormetia.nsmap.AppFixture.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.firebase.database.DataSnapshot;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 13: applying for leave and reading its status. */
@RunWith(RobolectricTestRunner.class)
public class LeaveTest {

    /**
     * Each test passes its own employee id, so its requests land under a separate Leave node.
     */
    private static Activity open(String id) {
        seedServer();
        seedEmployee(id, "a");
        signUpByPhone("9876543210");
        Activity home = follow(signIn(id.toLowerCase(), PASSWORD));
        click(home, R.id.home_leave_btn);
        return follow(home);
    }

    /**
     * The dialog is found by the DatePicker tag. updateDate takes a zero-based month, so 2 is the
     * third month. Pressing the positive button runs the screen's date callback, and idle() lets
     * the list update that follows it run.
     */
    private static void pick(Activity leave, int year, int month, int day) {
        click(leave, R.id.l_date_picker_btn);
        DialogFragment f = (DialogFragment) ((Leave) leave).getSupportFragmentManager().findFragmentByTag("DatePicker");
        DatePickerDialog dialog = (DatePickerDialog) f.getDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Reads the adapter's items, so the strings are what the list holds rather than what is drawn.
     */
    private static List<String> items(Activity a, int id) {
        ListView v = a.findViewById(id);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < v.getCount(); i++) {
            out.add(v.getItemAtPosition(i).toString());
        }
        return out;
    }

    /** Opens the form and picks the dates (y, m, d, ...). */
    private static void form(Activity leave, int... dates) {
        click(leave, R.id.l_addButton);
        assertEquals(View.VISIBLE, leave.findViewById(R.id.l_apply_form).getVisibility());
        // Dates come in triples of year, zero-based month and day; a length that is not a multiple
        // of three would index past the array.
        for (int i = 0; i < dates.length; i += 3) {
            pick(leave, dates[i], dates[i + 1], dates[i + 2]);
        }
    }

    /** Submits the form as Sick Leave and returns the recreated screen. */
    private static Activity apply(Activity leave, String reason) {
        ((Spinner) leave.findViewById(R.id.l_type_of_leave)).setSelection(1);
        // Lets the spinner's selection handling run before the reason is typed.
        idle();
        type(leave, R.id.l_reason, reason);
        click(leave, R.id.l_apply_btn);
        // Submitting recreates the screen, so the old reference is stale. The loop keeps the last
        // resumed Leave, or the one passed in if none is resumed.
        for (Object a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            leave = a instanceof Leave ? (Activity) a : leave;
        }
        return leave;
    }

    @Test
    public void leaveIsSentToTheApproverAndItsCardShowsStatusAndDates() {
        Activity leave = open("E3");
        assertEquals("Approver: Asha Devi", text(leave, R.id.l_approver));
        form(leave, 2026, 2, 16);
        click(leave, R.id.l_cancel_btn);
        // Reopening the form after cancel must show an empty date list, so cancel clears the date
        // picked before it.
        form(leave);
        assertEquals(asList(), items(leave, R.id.l_listivew));
        pick(leave, 2026, 2, 5);
        pick(leave, 2026, 10, 20);
        // Month index 10 is the eleventh month. Dates are listed in full weekday form, in the
        // order they were picked.
        assertEquals(asList("Thursday, March 5, 2026", "Friday, November 20, 2026"), items(leave, R.id.l_listivew));
        leave = apply(leave, "Family wedding");

        // One request is expected, so the first child is that request. Its key must equal the
        // employee's LastTime value.
        DataSnapshot req = read("Admin3/AdminList/" + ADMIN + "/Leave/E3").getChildren().iterator().next();
        assertEquals(read("Employee/E3/LastTime").getValue(Long.class).toString(), req.getKey());
        // Dates nest as the one-based month followed by the year, then the day: index 2 of 2026
        // gives 32026/5, holding w. Days counts the two picked dates.
        assertEquals(asList("2", "w", "w", "Sick Leave", "Sick Leave", "Family wedding", "Pending"),
                asList(req.child("Days").getValue(String.class), req.child("dates/32026/5").getValue(String.class),
                        req.child("dates/112026/20").getValue(String.class), req.child("leaveType").getValue(String.class),
                        req.child("typeOfLeave").getValue(String.class), req.child("reason").getValue(String.class),
                        req.child("status").getValue(String.class)));
        RecyclerView rv = leave.findViewById(R.id.l_recyclerview);
        // Laying out makes the RecyclerView create its card views so they can be read.
        layOut(rv);
        View card = rv.getChildAt(0);
        // Title and subtitle are joined here with | for a single comparison.
        assertEquals("E3 | Ravi Kumar|Sick Leave | 2 Days | Pending", text(card, R.id.aio_title) + "|" + text(card, R.id.aio_subtitle));
        card.findViewById(R.id.aio_cardview).performClick();
        idle();
        assertEquals(View.VISIBLE, leave.findViewById(R.id.l_leave_status).getVisibility());
        assertEquals("Pending", text(leave, R.id.l_status));
        // The status panel lists the same dates in short form: day, short month, two-digit year.
        assertEquals(asList("5 Mar 26", "20 Nov 26"), items(leave, R.id.l_status_date_list));
    }

    @Test
    public void aSecondRequestHoldsOnlyItsOwnDates() {
        Activity leave = open("E8");
        form(leave, 2026, 2, 5);
        leave = apply(leave, "Family wedding");
        idleFor(2);
        form(leave, 2026, 3, 1);
        // The returned screen is not needed; only server data is read after this.
        apply(leave, "Medical checkup");
        List<String> got = new ArrayList<>();
        for (DataSnapshot req : read("Admin3/AdminList/" + ADMIN + "/Leave/E8").getChildren()) {
            got.add(req.child("Days").getValue(String.class) + " " + req.child("dates").getValue(Object.class) + " " + req.child("reason").getValue(String.class));
        }
        // Each request's dates hold only its own day, so picked dates are cleared after a
        // submission. Children are read in key order.
        assertEquals(asList("1 {32026={5=w}} Family wedding", "1 {42026={1=w}} Medical checkup"), got);
    }

    @Test
    public void noDateRepeatedDateAndShortReasonAreRefused() {
        Activity leave = open("E4");
        form(leave);
        type(leave, R.id.l_reason, "Family wedding");
        click(leave, R.id.l_apply_btn);
        // With no date picked, submission is refused before the reason is looked at.
        assertEquals("Select Date \nClick on Calendar", toast());
        pick(leave, 2026, 2, 5);
        // Picking the same date twice is refused, and the list keeps a single entry.
        pick(leave, 2026, 2, 5);
        assertEquals("Date Already Selected", toast());
        assertEquals(1, items(leave, R.id.l_listivew).size());
        // Five letters padded with spaces are refused, so the padding does not count toward the
        // reason's length.
        type(leave, R.id.l_reason, "  leave  ");
        click(leave, R.id.l_apply_btn);
        assertEquals("Write Reason", toast());
        assertEquals(View.VISIBLE, leave.findViewById(R.id.l_apply_form).getVisibility());
        // After the refusals, no Leave node exists for this employee on the server.
        assertFalse(read("Admin3/AdminList/" + ADMIN + "/Leave/E4").exists());
    }
}
