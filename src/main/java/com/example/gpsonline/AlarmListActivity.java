/*
 * Lets the user pick a time window and lists the alarms raised by one vehicle in it. onCreate
 * reads the vehicle id and name from the intent. It fills the end field with the current Hong Kong
 * time and the start field with the time one hour earlier. The query button shows a progress
 * dialog and starts a worker thread that calls GetAlarmData, which sends the request, parses the
 * reply and stores the rows in listData. The thread then posts a message with what 0 to UIHandler,
 * which closes the dialog and binds listData to the list on the main thread.
 */
package com.example.gpsonline;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlarmListActivity extends AppCompatActivity {

    private String str_carID = "";
    private String str_carName = "";

    private ListView cornerListView = null;
    /**
     * Swapped for a new list by the worker thread and read by UIHandler only after the worker's
     * message arrives.
     */
    private List<Map<String, String>> listData = null;
    private SimpleAdapter adapter = null;

    private Button btn_query;
    private EditText edit_start;
    private EditText edit_end;
    private ProgressDialog progressDialog;
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_list);

        // get car id and name
        Intent i = getIntent();
        str_carID = i.getStringExtra("id");
        str_carName = i.getStringExtra("vehicle");

        edit_start = findViewById(R.id.edit_start);
        edit_end = findViewById(R.id.edit_end);

        // The clock is read in the Asia/Hong_Kong zone; values are not zero-padded, so minute 5
        // shows as 5.
        Time date = new Time("Asia/Hong_Kong");
        date.setToNow();

        final int year = date.year;
        // Time.month counts from 0, so 1 is added.
        final int month = (date.month)+1;
        final int day = date.monthDay;
        final int hours = date.hour;
        final int minutes = date.minute;

        // one hour earlier, rolled back across midnight if needed
        Time lastHour = new Time(date);
        // normalize carries an hour of -1 into the previous day, so 00:30 becomes 23:30 of the day
        // before, across month and year ends too.
        lastHour.hour -= 1;
        lastHour.normalize(false);

        String str_date1 = year + "-" + month+ "-" + day + " " + hours+ ":" + minutes+ ":00";
        edit_end.setText(str_date1);
        String str_date2 = lastHour.year + "-" + (lastHour.month+1)+ "-" + lastHour.monthDay + " " + lastHour.hour+ ":" + lastHour.minute+ ":00";
        edit_start.setText(str_date2);

        // ActionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.alarmreport);
        }

        listData = new ArrayList<Map<String, String>>();
        cornerListView = findViewById(R.id.setting_list);
        btn_query = findViewById(R.id.btn_submit_query);

        btn_query.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored so that UIHandler can dismiss it.
                progressDialog = ProgressDialog.show(AlarmListActivity.this,"","Loading...");
                Thread QueryThread = new Thread(new RunnableHandler());
                QueryThread.start();
            }
        });
    }

    /**
     * Keeps the network call off the main thread. The message is posted after GetAlarmData
     * returns, even when no record was found, so an empty result still closes the dialog.
     */
    class RunnableHandler implements Runnable {
        public void run() {
            GetAlarmData();

            Message message = new Message();
            message.what=0;
            Bundle bundle = new Bundle();
            bundle.putString("setListData", "ok");
            message.setData(bundle);
            UIHandler.sendMessage(message);
        }
    }

    private void GetAlarmData()
    {
        // A new list per query means results replace the previous ones.
        listData = new ArrayList<>();

        String str_start = edit_start.getText().toString();
        String str_end = edit_end.getText().toString();
        // Only the first space becomes %20, so "Y-M-D h:m:s" is sent as "Y-M-D%20h:m:s"; text
        // after a second space is lost.
        String[] str1 = str_start.split(" ");
        str_start = str1[0] + (str1.length > 1 ? "%20" + str1[1] : "");
        String[] str2 = str_end.split(" ");
        str_end = str2[0] + (str2.length > 1 ? "%20" + str2[1] : "");

        // The request is act=21 with p1 set to the vehicle id and p2 and p3 set to the start and
        // end times.
        String strParams = "act=21&p1=" + str_carID;
        strParams = strParams + "&p2=" + str_start;
        strParams = strParams + "&p3=" + str_end;

        // Writes the full parameter string to the error log with an empty tag.
        Log.e("",strParams);

        String strResult = WSUtil.getPDAServerData(strParams);
        System.out.println(strResult);

        // records are separated by '$', fields by '|'
        String data_list[] = strResult.split("\\$");
        for(int i=0; i<data_list.length; i++) {
            String record = data_list[i];
            System.out.println("=======record:"+record);

            String curPos[] = record.split("\\|");
            // Records with fewer than 8 fields are skipped, such as the empty piece left by a
            // trailing '$'.
            if( curPos.length >= 8 )
            {
                String carname = curPos[0];
                String alarmtype = curPos[1];
                String carstate = curPos[2];
                String angle = curPos[3];
                String speed = curPos[4];
                String vol = curPos[5];
                String alarmtime = curPos[6];
                String gpstime = curPos[7];

                String str_alarmtype = "";
                // Integer.parseInt throws on a non-numeric field. Codes 1 to 9 pick a label: 6 and
                // 8 both map to infencealarm, and 7 and 9 both map to outfencealarm. Any other
                // code leaves the status empty.
                int nAlarmtype = Integer.parseInt(alarmtype);
                if( nAlarmtype == 1 )
                {
                    str_alarmtype = getString(R.string.fencealarm);
                }
                else if( nAlarmtype == 2 )
                {
                    str_alarmtype = getString(R.string.vibrationalarm);
                }
                else if( nAlarmtype == 3 )
                {
                    str_alarmtype = getString(R.string.movealarm);
                }
                else if( nAlarmtype == 4 )
                {
                    str_alarmtype = getString(R.string.overspeedalarm);
                }
                else if( nAlarmtype == 5 )
                {
                    str_alarmtype = getString(R.string.sosalarm);
                }
                else if( nAlarmtype == 6 )
                {
                    str_alarmtype = getString(R.string.infencealarm);
                }
                else if( nAlarmtype == 7 )
                {
                    str_alarmtype = getString(R.string.outfencealarm);
                }
                else if( nAlarmtype == 8 )
                {
                    str_alarmtype = getString(R.string.infencealarm);
                }
                else if( nAlarmtype == 9 )
                {
                    str_alarmtype = getString(R.string.outfencealarm);
                }

                Map<String, String> map = new HashMap<String, String>();
                // The plate column uses the name from the intent, not the name field of the
                // record.
                map.put("licenseplate", str_carName);
                map.put("time", alarmtime);
                map.put("status",str_alarmtype);
                map.put("speed",speed);

                listData.add(map);
            }
        }
    }

    /**
     * Built on the main thread with the activity, so handleMessage may update the views.
     */
    private Handler UIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if( msg.what == 0 )
            {
                progressDialog.dismiss();

                // The four keys fill the row's four text views in the order given.
                adapter = new SimpleAdapter(
                        getApplicationContext(), listData,
                        R.layout.layout_alarmlist_item,
                        new String[] {"licenseplate", "time", "status", "speed"},
                        new int[] {R.id.setting_list_item_text,
                                R.id.setting_list_item_text1,
                                R.id.setting_list_item_text2,
                                R.id.setting_list_item_text3});

                cornerListView.setAdapter(adapter);
            }
        }
    };
}
