/*
 * Builds a default one-hour window ending now, lets the user edit it, and passes both times with
 * the device's IMEI and name to MapHistory. Both times come from the "Asia/Hong_Kong" zone and are
 * shown as plain text without zero padding. The button checks only that neither field is empty.
 */
package com.example.gpsonline;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class HistorySet extends AppCompatActivity{
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes this screen and returns to the previous one.
		if(item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_set_view);
		final EditText edit_start  = findViewById(R.id.edit_start);
		final EditText edit_end  = findViewById(R.id.edit_end);
		final Button btn_history  = findViewById(R.id.btn_submit_history);
		// 添加ActionBar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// 显示ActionBar的Up按钮
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.history);
		}

		Time t=new Time("Asia/Hong_Kong");
		t.setToNow(); 
		int year = t.year;
		// Time.month is zero-based, hence +1. Fields are not padded, so hour 9 and minute 5 give
		// "9:5:00"; seconds are always "00".
		int month = t.month+1;
		int day = t.monthDay;
		int hour =  t.hour;
		int minute = t.minute;
		String date_tmp = year+"-"+month+"-"+day+" "+hour+":"+minute+":00";
		edit_end.setText(date_tmp);
		// 起始时间为一小时前，跨日时进位到前一天
		Time start = new Time(t);
		start.hour -= 1;
		// normalize carries a negative hour into the previous day: at hour 0 the start becomes
		// hour 23 of the day before, and month or year roll back too when needed.
		start.normalize(false);
		date_tmp = start.year+"-"+(start.month+1)+"-"+start.monthDay+" "+start.hour+":"+start.minute+":00";
		edit_start.setText(date_tmp);

		Intent i =getIntent();
		// Read once from the launching intent; a missing extra is passed on as null.
		final String imei = i.getStringExtra("imei");
		final String vehiclename = i.getStringExtra("vehicle");

		btn_history.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only emptiness is checked; the text is forwarded exactly as typed, in whatever
				// format the user entered.
				if(!edit_start.getText().toString().isEmpty() && !edit_end.getText().toString().isEmpty())
				{
					Intent current_i = new Intent(HistorySet.this, MapHistory.class);
					current_i.putExtra("startTime", edit_start.getText().toString());
					current_i.putExtra("endTime", edit_end.getText().toString());
					current_i.putExtra("imei", imei);
					current_i.putExtra("vehicle", vehiclename);
					startActivity(current_i);
				}
				else
				{
					// Shown when either field is blank.
					Toast.makeText(getApplicationContext(),"\ufffd\ufffd\u0461\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
