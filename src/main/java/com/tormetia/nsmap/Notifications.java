/*
 * Lists global notifications stored under GlobalParameter/Notification in Firebase Realtime
 * Database. The key of each child is a millisecond timestamp. onChildAdded turns it into a day of
 * the month and a short month-year label through properMonth, builds a Notification_item and
 * rebinds the RecyclerView. The child listener is attached in loadNotifications and removed in
 * onDestroy from the same path.
 */
package com.tormetia.nsmap;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Notifications extends AppCompatActivity {
    private DatabaseReference mDatabaseReference;
    private  RecyclerView recyclerView;
    private  RecyclerView.Adapter adapter;
    private List<Notification_item> notification_items;
    private ChildEventListener notificationListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        mDatabaseReference = FirebaseDatabase.getInstance().getReference();
        loadNotifications();

    }

    /**
     * Handler for a view click, most likely set from the layout. It behaves the same as the system
     * back action.
     */
    public void back(View view){
        onBackPressed();
    }

    private void loadNotifications() {
        recyclerView = (RecyclerView) findViewById(R.id.n_recyclerview);
        recyclerView.hasFixedSize();
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(Notifications.this);
        // Together with stackFromEnd, the reversed layout puts the last item added to the list at
        // the top of the screen.
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(mLayoutManager);

        notification_items = new ArrayList<>();

        DatabaseReference mNotificationRef = mDatabaseReference.child("GlobalParameter").child("Notification");
        // Keeps a local copy of this path in sync, so the listener can also deliver cached
        // children while offline.
        mNotificationRef.keepSynced(true);
        // onChildAdded fires once for each existing child and then again for every new child while
        // the listener is attached.
        notificationListener = mNotificationRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if(dataSnapshot.exists()){

                    String issuerName  = dataSnapshot.child("issuerName").getValue(String.class);
                    String issuerId  = dataSnapshot.child("issuerId").getValue(String.class);
                    String issuerPost = dataSnapshot.child("issuerPost").getValue(String.class);
                    // The key must parse as a long. Otherwise Long.parseLong below throws
                    // NumberFormatException.
                    String time = dataSnapshot.getKey();
                    int type = 1;

                    Calendar cal = Calendar.getInstance(Locale.ENGLISH);
                    cal.setTimeInMillis(Long.parseLong(time));
                    // Calendar.MONTH counts from 0, so 1 is added. For example, March 2024 gives
                    // "3", which is then joined with "2024" to make "32024" for properMonth.
                    String month = String.valueOf((cal.get(Calendar.MONTH))+1);
                    String year = String.valueOf(cal.get(Calendar.YEAR));
                    String date = String.valueOf(cal.get(Calendar.DATE));

                    //these notifications have no display picture

                    String notification = dataSnapshot.child("notification").getValue(String.class);
                    String title = dataSnapshot.child("title").getValue(String.class);

                    // The subtitle reads "issuerName | issuerPost". There is no picture, the
                    // rating is 0, the type is 1 and the employee id is null. issuerId is stored
                    // in the adminId slot.
                    Notification_item notification_item = new Notification_item(title, issuerName+" | "+issuerPost,notification, date,
                            properMonth(month+year),null,0,type,null,
                            issuerId);
                    notification_items.add(notification_item);
                    // Each added child creates a new adapter over the same growing list and sets
                    // it, so every row is bound again.
                    adapter = new NotificationAdapter(notification_items, Notifications.this);
                    recyclerView.setAdapter(adapter);
                }
            }

            // Changes, removals and moves are ignored, so while this activity is open the list
            // only grows.
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener instance that was returned when it was added. It is looked up again
        // from the same path.
        mDatabaseReference.child("GlobalParameter").child("Notification").removeEventListener(notificationListener);
    }



    /**
     * Expects the month digits directly followed by a four-digit year. A length of 5 means a
     * one-digit month ("32024" becomes "3" and "24", giving "Mar 24"). Any other length is read as
     * a two-digit month ("112024" becomes "11" and "24", giving "Nov 24").
     */
    public String properMonth(String monthName)
    {
        String monthDigits;
        String yearLastTwoDigits;
        String monthShortName="";

        if(monthName.length()==5)
        {
            monthDigits=monthName.substring(0,1);
            yearLastTwoDigits=monthName.substring(3,5);
        }
        else {
            monthDigits=monthName.substring(0,2);
            yearLastTwoDigits=monthName.substring(4,6);
        }


        int monthNumber= Integer.parseInt(monthDigits);
        // A number outside 1 to 12 leaves the name empty, so the result is just a space followed
        // by the year digits, such as " 24".
        switch (monthNumber)
        {
            case 1:{
                monthShortName="Jan";
                break;
            }
            case 2:{
                monthShortName="Feb";
                break;
            }
            case 3:{
                monthShortName="Mar";
                break;
            }
            case 4:{
                monthShortName="Apr";
                break;
            }
            case 5:{
                monthShortName="May";
                break;
            }
            case 6:{
                monthShortName="Jun";
                break;
            }
            case 7:{
                monthShortName="Jul";
                break;
            }
            case 8:{
                monthShortName="Aug";
                break;
            }
            case 9:{
                monthShortName="Sep";
                break;
            }
            case 10:{
                monthShortName="Oct";
                break;
            }
            case 11:{
                monthShortName="Nov";
                break;
            }
            case 12:{
                monthShortName="Dec";
                break;
            }
        }

        return monthShortName+" "+yearLastTwoDigits;
    }

}
