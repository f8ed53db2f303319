/*
 * Reads every attendance row from the local database once, when the screen is created, and shows
 * each row as one text line: date, hour:minute and a localized upload label. Row IDs go into a
 * second list in the same order as the text lines. A tapped position therefore maps straight to
 * its ID, which is passed to Profile as the int extra "id". The list is not rebuilt while the
 * screen stays open.
 */
package com.tormetia.nsmap;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the attendance rows kept on the device (date, time, upload status). Tapping a row opens
 * Profile for that row's ID.
 */
public class History extends AppCompatActivity {

    /**
     * Runs parallel to listId: entry i of both lists comes from the same cursor row, and the click
     * handler depends on that order.
     */
    private ArrayList<String> listData = new ArrayList<>();
    private ArrayList<Integer> listId = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        DatabaseHelper mDatabaseHelper = new DatabaseHelper(this);
        Cursor data = mDatabaseHelper.getData();
        while (data.moveToNext()) {
            int id = data.getInt(data.getColumnIndex("ID"));
            String date = data.getString(data.getColumnIndex("Date"));
            String hour = data.getString(data.getColumnIndex("Hour"));
            String min = data.getString(data.getColumnIndex("Min"));
            String uploadStatus = data.getString(data.getColumnIndex("UploadStatus"));
            String status;
            // Only the exact value "y" counts as uploaded; null or any other value shows the
            // not-uploaded label.
            if ("y".equals(uploadStatus)) {
                status = getString(R.string.uploadStatusStringY);
            } else {
                status = getString(R.string.uploadStatusStringN);
            }
            listId.add(id);
            // Hour and Min are joined as stored, with no padding added here, so "9" and "5" give
            // "9:5".
            listData.add(date + "   " + hour + ":" + min + "   " + status);
        }
        // The cursor is closed once its rows are copied; the adapter reads only listData.
        data.close();

        ListView mListView = (ListView) findViewById(R.id.history_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, listData);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Intent intent = new Intent(History.this, Profile.class);
                // The position indexes listId directly because both lists were filled in the same
                // loop.
                intent.putExtra("id", listId.get(position).intValue());
                startActivity(intent);
            }
        });
    }
}
