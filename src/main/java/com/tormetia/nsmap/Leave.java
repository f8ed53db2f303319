/*
 * Lets an employee pick leave dates, a leave type and a reason, store the request under their
 * admin's record in Firebase Realtime Database, and browse earlier requests. onCreate reads the
 * employee id, admin id and name from the "userInfo" preferences, and every database path below is
 * built from the two ids. Picked dates sit in three parallel lists that onDateSet fills and that
 * clearList and onResume empty. Submitting runs a chain: putTimeLeave writes a server timestamp,
 * getTimeLeave reads it back, and applyForLeave stores the request under that timestamp before
 * recreating the screen so that loadLeave lists it.
 */
package com.tormetia.nsmap;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * As the date-set listener, onDateSet receives each day chosen in the picker and appends it to the
 * pending selection.
 */
public class Leave extends AppCompatActivity implements DatePickerDialog.OnDateSetListener{
    private RecyclerView recyclerView;
    private RecyclerView.Adapter recyclerAdapter;
    private ListView mListView, mDateListView;
    private DatabaseReference mDatabaseReference;
    private FloatingActionButton addButton;
    private ConstraintLayout leaveForm,statusLayout;
    /**
     * typeOfLeave is set by the spinner listener, reason is set in putTimeLeave, and myAdmin
     * selects which admin's node is read and written.
     */
    private String employeeId,name,typeOfLeave,reason,myAdmin;
    private EditText reasonView;
    /**
     * 0 means the form may be submitted; putTimeLeave raises it before its asynchronous writes so
     * that repeated taps cannot send a second request, and addButton resets it.
     */
    private int buttonClick;
    private ListAdapter adapter,adapterDate;
    /**
     * These three lists are kept index-aligned, so index i in each describes the same picked day;
     * listData also holds the strings used for the duplicate check.
     */
    private ArrayList<String> listData = new ArrayList<String>();
    private ArrayList<String> listRawDate = new ArrayList<>();
    private ArrayList<String> listRawMonth = new ArrayList<>();
    private List<Notification_item> leave_items;
    /**
     * Null until loadApprover's read returns, and dialPhoneNumber does nothing while it is null.
     */
    private String mobileNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave);

        mListView = (ListView) findViewById(R.id.l_listivew);
        SharedPreferences sharedPref = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        employeeId = sharedPref.getString("userId", "");
        myAdmin = sharedPref.getString("myAdmin", "");
        name = sharedPref.getString("name", "");

        buttonClick = 0;
        mDatabaseReference = FirebaseDatabase.getInstance().getReference();
        reasonView = (EditText) findViewById(R.id.l_reason);
        leaveForm = (ConstraintLayout)findViewById(R.id.l_apply_form);
        // The form and the status panel start hidden, so the list of past leaves is the first view
        // shown.
        leaveForm.setVisibility(View.GONE);
        addButton = (FloatingActionButton)findViewById(R.id.l_addButton);
        // Caps the reason at 100 characters while it is typed.
        reasonView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});

        mDateListView = (ListView)findViewById(R.id.l_status_date_list);
        statusLayout = (ConstraintLayout)findViewById(R.id.l_leave_status);
        statusLayout.setVisibility(View.GONE);

        // Runs after the preferences are read because the approver path needs myAdmin.
        loadApprover();


        /*

        This is clear List method!

         */
        TextView clearListView = (TextView)findViewById(R.id.l_clear_list);
        clearListView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearList(view);
            }
        });

        final Spinner spinnerLeave = (Spinner)findViewById(R.id.l_type_of_leave);
        ArrayAdapter<CharSequence> adapterLeave = ArrayAdapter.createFromResource(this,
                R.array.leave_type_array, android.R.layout.simple_spinner_item);

        adapterLeave.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLeave.setAdapter(adapterLeave);
        spinnerLeave.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> ad, View view, int position, long id) {
                // A Spinner reports its initial selection once it is laid out, so typeOfLeave
                // holds the first entry even if the user never touches the spinner.
                typeOfLeave = (String) ad.getItemAtPosition(position);
                toastMessage(typeOfLeave);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // Assigns recyclerView, which addButton, cancelButton and putTimeLeave later use, so it
        // has to run here in onCreate.
        loadLeave();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume starts with an empty selection and a freshly bound list, so dates picked
        // before a pause are not submitted.
        listRawDate.clear();
        listRawMonth.clear();
        listData.clear();
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, listData);
        mListView.setAdapter(adapter);
    }

    /*

        Date Picker callback
        Keeps three strings
        1) Raw Date
        2) Raw Month with Year
        3) Full formatted date shown in the list
         */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, monthOfYear);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        // The FULL style is locale-dependent; this string is both what the list shows and what the
        // duplicate check compares.
        String dateChoose = DateFormat.getDateInstance(DateFormat.FULL).format(c.getTime());
        String rawDate = String.valueOf(dayOfMonth);
        // Month key is the 1-based month followed directly by the four-digit year: March gives "3"
        // plus the year (five characters), and October to December give six characters, the two
        // lengths properMonth tells apart.
        String month = String.valueOf(monthOfYear + 1) + String.valueOf(year);

        if (listData.contains(dateChoose)){
            toastMessage("Date Already Selected");
        }else{
            listRawDate.add(rawDate);
            listRawMonth.add(month);
            listData.add(dateChoose);
            // The adapter is rebuilt on each addition so the ListView shows the new entry.
            adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, listData);
            mListView.setAdapter(adapter);
            toastMessage(String.valueOf(listData.size()) + " Days");
        }
    }

    public void datePickerButton(View view) {
        DialogFragment datePicker = new DatePickerFragment();
        datePicker.show(getSupportFragmentManager(), "DatePicker");
    }

    public void clearList(View view) {
        // All three lists are cleared together so their indexes stay aligned.
        listRawDate.clear();
        listRawMonth.clear();
        listData.clear();
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, listData);
        mListView.setAdapter(adapter);
    }


    /*

        Add leave button, Leave form will be shown
        And Listview will be cleared and List will be Hidden
         */
    public void addButton(View view) {
        leaveForm.setVisibility(View.VISIBLE);
        addButton.setVisibility(View.GONE);
        statusLayout.setVisibility(View.GONE);

        reasonView.setText("");
        // Hides the past-leave list while the form is open.
        recyclerView.setVisibility(View.GONE);
        clearList(view);
        // Makes a new submission possible after an earlier one.
        buttonClick=0;
    }

    public void statusCancel(View view) {
        statusLayout.setVisibility(View.GONE);
    }
    /*

        Cancel When You are in Leave Application From
        then this will do functions
     */

    public void cancelButton(View view) {
        leaveForm.setVisibility(View.GONE);
        addButton.setVisibility(View.VISIBLE);

        reasonView.setText("");
        // Brings back the past-leave list that addButton hid.
        recyclerView.setVisibility(View.VISIBLE);
        clearList(view);
    }

    /*

         Sending leave to Admin

        First Loading Admin Name From Database
         */
    private void loadApprover() {
        // Reads the approver's profile once from Admin3/AdminList/<myAdmin>/userInfo.
        DatabaseReference myAdminInfo = mDatabaseReference.child("Admin3").child("AdminList").child(myAdmin).child("userInfo");
        myAdminInfo.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // This local name is the approver's; the field name still holds the employee's own
                // name, which loadLeave uses.
                String name = dataSnapshot.child("name").getValue(String.class);
                // Kept for dialPhoneNumber.
                mobileNum = dataSnapshot.child("mobileNum").getValue(String.class);
                TextView nameView = (TextView) findViewById(R.id.l_approver);
                nameView.setText("Approver: " + name);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /*

        Common Method for Showing Toast Message
         */
    private void toastMessage(String s){
        Toast.makeText(this,s,Toast.LENGTH_LONG).show();
    }

    public void back(View view) {
        onBackPressed();
    }

    /*
    Calling Admin who approves your leave
     */
    public void dialPhoneNumber(View v) {
        if (mobileNum != null){
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + mobileNum));
            // Starts the dialer only when some app handles ACTION_DIAL; otherwise startActivity
            // would throw ActivityNotFoundException.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    }

    /*

    Getting Current Time so we can use it as Key for Leave
     */
    public void putTimeLeave(View view) {
        reason = reasonView.getText().toString().trim();
        // Needs at least one picked date and no submission already under way; in any other case
        // the date prompt below is shown.
        if (listRawDate.size() > 0 && buttonClick == 0) {
            // The trimmed reason must have six or more characters.
            if (reason.length() > 5) {
                // Raised before the writes begin so that further taps fall into the else branch.
                buttonClick++;
                recyclerView.setVisibility(View.VISIBLE);
                leaveForm.setVisibility(View.GONE);
                final DatabaseReference mRef = mDatabaseReference.child("Employee").child(employeeId).child("LastTime");
                // ServerValue.TIMESTAMP is replaced by the server with milliseconds since the
                // epoch, so the leave key comes from the server clock; it is read back only after
                // this write succeeds.
                mRef.setValue(ServerValue.TIMESTAMP).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        getTimeLeave();
                    }
                });
            } else {
                toastMessage("Write Reason");
            }
        }else {
            toastMessage("Select Date \nClick on Calendar");
        }
    }
    private void getTimeLeave() {
        DatabaseReference mRef = mDatabaseReference.child("Employee").child(employeeId).child("LastTime");
        mRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The resolved timestamp becomes the key of the new leave.
                long userLastSeen = dataSnapshot.getValue(Long.class);
                applyForLeave(userLastSeen);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /*

    After getting leave key we can add

        1) Days of Leave
        2) All Dates of Leave
        3) Type of Leave
        4) Reason
        5) Set default status to Pending

     */
    private void applyForLeave(long lastSeen) {
        // The key is the decimal millisecond value, which loadLeave parses back with
        // Long.parseLong to show the submission day, month and year.
        String lastSeenKey = String.valueOf(lastSeen);
        DatabaseReference mLeaveRef = mDatabaseReference.child("Admin3").child("AdminList").child(myAdmin).child("Leave").child(employeeId).child(lastSeenKey);
        // Stores the day count as a string; loadLeave reads it back as a String.
        mLeaveRef.child("Days").setValue(String.valueOf(listRawDate.size()));
        for (int i=0; i < listRawDate.size(); i++) {
            // Each day is stored as dates/<monthKey>/<day> with the marker "w", so two days in the
            // same month share one month node; loadDateListStatus reads back only the keys.
            mLeaveRef.child("dates").child(listRawMonth.get(i)).child(listRawDate.get(i)).setValue("w");
        }
        // The type is written twice, under leaveType and typeOfLeave; loadLeave reads typeOfLeave.
        mLeaveRef.child("leaveType").setValue(typeOfLeave);
        mLeaveRef.child("reason").setValue(reason);
        mLeaveRef.child("status").setValue("Pending");
        // Only this last write has a success listener; recreate reruns onCreate, which resets the
        // form and reloads the list, new leave included.
        mLeaveRef.child("typeOfLeave").setValue(typeOfLeave)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        addButton.setVisibility(View.VISIBLE);
                        recreate();
                    }
                });
    }

    /*

    Load leaves from Database and show them in the Recycler View
     */
    private void loadLeave(){
        recyclerView = (RecyclerView) findViewById(R.id.l_recyclerview);
        recyclerView.hasFixedSize();
        LinearLayoutManager mLayoutManager=new LinearLayoutManager(this);
        // Reverse layout with stack-from-end draws the last item of leave_items at the top, so the
        // last child read appears first.
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(mLayoutManager);
        leave_items = new ArrayList<>();

        DatabaseReference mLeaveListRef = mDatabaseReference.child("Admin3").child("AdminList").child(myAdmin).child("Leave").child(employeeId);
        // keepSynced keeps this path cached on the device and refreshed, so the list can also load
        // from the local cache.
        mLeaveListRef.keepSynced(true);
        mLeaveListRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Children arrive in key order, one per leave request.
                for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                    //Key of each leave is its timestamp
                    String time = postSnapshot.getKey();
                    //Translate Time in Year; Month; Date
                    Calendar cal = Calendar.getInstance(Locale.ENGLISH);
                    // Every child key must be a decimal millisecond value, or parseLong throws
                    // NumberFormatException.
                    cal.setTimeInMillis(Long.parseLong(time));
                    // Calendar months are 0-based, hence the +1; month + year below forms the same
                    // key shape as onDateSet for properMonth.
                    String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
                    String year = String.valueOf(cal.get(Calendar.YEAR));
                    String date = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));

                    String reason = postSnapshot.child("reason").getValue(String.class);
                    String days = postSnapshot.child("Days").getValue(String.class);
                    String status = postSnapshot.child("status").getValue(String.class);
                    String leaveType = postSnapshot.child("typeOfLeave").getValue(String.class);


                    // Builds a title of "employeeId | name" and a line of "type | n Days |
                    // status"; the leave's key and myAdmin are passed along with the item.
                    Notification_item leave_item = new Notification_item(
                            employeeId + " | " + name,leaveType + " | " + days + " Days | " + status ,reason, date,
                            properMonth(month + year),
                            null, 0.0F, 2, time , myAdmin);
                    leave_items.add(leave_item);
                    // The adapter is rebuilt after each added item, so the view ends up showing
                    // every item read.
                    recyclerAdapter = new NotificationAdapter(leave_items, Leave.this);
                    recyclerView.setAdapter(recyclerAdapter);


                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }


    /*

    Loads a leave and shows
    1 ) Status
    2 ) Place it in StatusView
    3 ) Place List of Dates where you took leave
     */

    public void loadDateListStatus(final String time){

        final TextView statusView = (TextView)findViewById(R.id.l_status);
        // Status and dates are two independent single reads, and the status panel becomes visible
        // only when the status read returns.
        DatabaseReference mApprovalRef = mDatabaseReference.child("Admin3").child("AdminList").child(myAdmin).child("Leave").child(employeeId).child(time).child("status");
        mApprovalRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String status = dataSnapshot.getValue(String.class);
                statusView.setText(status);
                statusLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        // Reads the dates/<monthKey>/<day> tree written by applyForLeave.
        final DatabaseReference mDatesRef = mDatabaseReference.child("Admin3").child("AdminList").child(myAdmin).child("Leave").child(employeeId).child(time).child("dates");
        mDatesRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final ArrayList<String> listDate = new ArrayList<String>();

                for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                    String mMonth = postSnapshot.getKey();
                    for(DataSnapshot dateSnap : postSnapshot.getChildren()){
                        String mDate = dateSnap.getKey();
                        // Each entry reads "day Mon YY"; for example, day 5 under month key "3"
                        // plus a year gives "5 Mar " plus the year's last two digits.
                        listDate.add(mDate + " " + properMonth(mMonth));
                        adapterDate = new ArrayAdapter<>(Leave.this, android.R.layout.simple_list_item_1, listDate);
                        mDateListView.setAdapter(adapterDate);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Turns a month key (month number then four-digit year) into "Mon YY"; a five-character key
     * means a one-digit month, and any other length is read as a two-digit month.
     */
    public String properMonth(String monthName){
        String first,last,monthFinal = "";
        int monthDigit;
        if (monthName.length() == 5){
            first = monthName.substring(0, 1);
            // Characters 3 to 4 of a five-character key are the last two digits of the year.
            last = monthName.substring(3, 5);
            monthDigit = Integer.parseInt(first);
            // A digit outside 1 to 9 leaves monthFinal empty, and the result then starts with a
            // space.
            switch (monthDigit){
                case 1:
                    monthFinal = "Jan";
                    break;
                case 2:
                    monthFinal = "Feb";
                    break;
                case 3:
                    monthFinal = "Mar";
                    break;
                case 4:
                    monthFinal = "Apr";
                    break;
                case 5:
                    monthFinal = "May";
                    break;
                case 6:
                    monthFinal = "Jun";
                    break;
                case 7:
                    monthFinal = "Jul";
                    break;
                case 8:
                    monthFinal = "Aug";
                    break;
                case 9:
                    monthFinal = "Sep";
                    break;
            }
        }else{
            first = monthName.substring(0, 2);
            // In a six-character key, characters 4 to 5 are the year's last two digits.
            last = monthName.substring(4, 6);
            monthDigit = Integer.parseInt(first);
            switch (monthDigit){
                case 10:
                    monthFinal = "Oct";
                    break;
                case 11:
                    monthFinal = "Nov";
                    break;
                case 12:
                    monthFinal = "Dec";
                    break;
            }
        }
        return monthFinal + " " + last;
    }
}
