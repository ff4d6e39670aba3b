/*
 * Lets the user query the distance a vehicle travelled between two editable times. onCreate fills
 * the end field with the current time and the start field with one hour earlier. Pressing query
 * shows a loading dialog and runs RunnableHandler on a worker thread; it reads both fields, calls
 * the server through GetMileageData and stores the reply in str_mileage. UIHandler then receives
 * message 0 on the main thread, dismisses the dialog and shows the reply followed by "km".
 */
package com.example.gpsonline;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class MileageActivity extends AppCompatActivity  {	
	private Button  btn_query;
	private EditText edit_start,edit_end,edit_mileage;
	private String str_carID = "";
	private String str_carName = "";
	private ProgressDialog progressDialog;
	/**
	 * The worker thread writes this value before sending its message, and UIHandler reads it
	 * afterwards.
	 */
	private String str_mileage ="0";
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) { 
			finish();
            return true;
        }
		return super.onOptionsItemSelected(item);
	}	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mileage);
		Intent i = getIntent();
		// The "id" extra is sent as p1 in the mileage query.
		str_carID = i.getStringExtra("id");
		str_carName = i.getStringExtra("vehicle");
		 
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true); 		
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.mileage);			
		}		
		
		edit_start = findViewById(R.id.edit_start);
		edit_end = findViewById(R.id.edit_end);
		edit_mileage = findViewById(R.id.edit_mileage);
		 
		 Time date = new Time("Asia/Hong_Kong");
		 date.setToNow();  
		 
		 int year = date.year;
		 // Time.month is 0-based, hence the +1.
		 int month = date.month+1; 
		 int day = date.monthDay; 
		 
		 int hours = date.hour; 
		 int minutes = date.minute; 

		 // Values are not zero-padded, so 9 hours and 5 minutes give "9:5:00".
		 String strDate = year+"-"+month+"-"+day+" "+hours+":"+minutes+":00";
		 edit_end.setText(strDate);
		
		 // start one hour earlier, rolling back over midnight if needed
		 Time start = new Time(date);
		 start.hour -= 1;
		 // normalize(true) recomputes the fields while ignoring the daylight-saving flag; hour 0
		 // minus 1 becomes 23 of the previous day.
		 start.normalize(true);
		 strDate = start.year+"-"+(start.month+1)+"-"+start.monthDay+" "+start.hour+":"+start.minute+":00";
		 edit_start.setText(strDate); 
		
		btn_query = findViewById(R.id.btn_submit_query);		
		btn_query.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
        		
            	// Each press shows a new dialog and starts a new query thread.
            	progressDialog = ProgressDialog.show(MileageActivity.this, "", "Loading...");
    			Thread QueryThread  = new Thread (new RunnableHandler());
    			QueryThread.start();
            
            }
        });
		
		
	}
	class RunnableHandler implements Runnable {
		@Override
		public void run() {
			str_mileage = GetMileageData();			
			Message message = new Message();
			// UIHandler acts only on what 0; the bundle value is never read.
			message.what = 0;
			Bundle bundle = new Bundle();
			bundle.putString("setListData", "ok");
			message.setData(bundle);
			UIHandler.sendMessage(message);
		}
	} ;
	
	private Handler UIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				progressDialog.dismiss();
				// The reply is shown as received, with "km" appended.
				edit_mileage.setText(str_mileage+"km");
			}
		}
	};
	
	
	 
	private String GetMileageData(){
 
		 String startTime = edit_start.getText().toString();
		 String endTime = edit_end.getText().toString(); 
		 
		 String[] strTimeList =  startTime.split(" ");
		 // Spaces are turned into %20 just as in the history query, keeping only the first two
		 // parts.
		 startTime = strTimeList[0]+(strTimeList.length > 1 ? "%20"+strTimeList[1] : "");
		 
		 strTimeList =  endTime.split(" ");
		 endTime = strTimeList[0]+(strTimeList.length > 1 ? "%20"+strTimeList[1] : "");
		
	        // The car id is inserted without encoding.
	        String strParams = "act=7&p1="+str_carID+"&p2="+startTime+"&p3="+endTime;
	        String strResult = WSUtil.getPDAServerData(strParams);
	        System.out.println(strResult);
		    return strResult;
	}
 
	
}
