/*
 * Shows a list of three further screens for one vehicle and opens the one tapped, passing on the
 * "id" and "vehicle" extras this screen was started with. The action bar's up arrow closes the
 * screen.
 */
package com.example.gpsonline;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class MoreActivity extends AppCompatActivity {
	// the screens of the list, in its order
	private static final Class<?>[] Screens = {AccStatusActivity.class, AntitheftActivity.class, MileageActivity.class};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// android.R.id.home is the up arrow enabled in onCreate, so tapping it finishes this
		// screen and goes back to the one that started it.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		// Kept final so the click listener can read the starting extras on every tap; an extra
		// that is missing is passed on as null.
		final Intent intent = getIntent();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.more);
		}

		// The labels must stay in the same order as Screens, because a tap's position indexes that
		// array directly: position 1 opens AntitheftActivity.
		String[] items = {getString(R.string.accstatus), getString(R.string.antitheftopt), getString(R.string.mileage)};
		ListView list = findViewById(R.id.more_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(MoreActivity.this, Screens[position]);
				i.putExtra("id", intent.getStringExtra("id"));
				i.putExtra("vehicle", intent.getStringExtra("vehicle"));
				startActivity(i);
			}
		});
	}
}
