/*
 * Robolectric tests of the map screens. The tracker must load its page from the assets and then
 * pass the vehicle name and the newest position record to the page's parse_tracking_data, and stop
 * its task when closed. The history form proposes the last hour and passes its range and vehicle
 * to playback. Playback draws each point of the range in time order, can be paused and played
 * again, and posts nothing once it is backed out and destroyed. drain reads the WebView's last
 * script between single main-thread tasks so that no drawn point is missed.
 */
package com.example.gpsonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MapTest extends AppTest {

	@Test
	public void trackerHandsLatestPositionToPage() throws Exception {
		// The tracker is expected to pass "vehicle" to the page unchanged as the first argument,
		// and to ask the server for the positions of "imei".
		Intent intent = new Intent().putExtra("imei", "358240051111110").putExtra("vehicle", "Kim's car");
		ActivityController<MapTracker> controller = Robolectric.buildActivity(MapTracker.class, intent).setup();
		MapTracker tracker = controller.get();
		WebView web = tracker.findViewById(R.id.webview);
		assertEquals("file:///android_asset/BingTracker.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(new Scanner(tracker.getAssets().open("BingTracker.html")).useDelimiter("\\A").next()
				.contains("function parse_tracking_data(vehicle, data)"));

		// The first script appears only after the position reply is posted back to the main
		// thread, so until runs the looper while it waits.
		until(() -> shadowOf(web).getLastEvaluatedJavascript() != null);
		String script = shadowOf(web).getLastEvaluatedJavascript();
		assertTrue(script.startsWith("parse_tracking_data(") && script.endsWith(");"));
		// The arguments are wrapped in brackets and parsed as a JSON array so that each one can be
		// compared as a plain string; this needs them to be double-quoted literals.
		JSONArray args = new JSONArray("[" + script.substring("parse_tracking_data(".length(), script.length() - 2) + "]");
		assertEquals("Kim's car", args.getString(0));
		// Checks id, name, time, online, longitude, latitude, speed and angle in the server's
		// position order; the trailing antitheft, user id, acc and receive time are not checked.
		assertTrue(args.getString(1).startsWith("358240051111110|Demo car|2026-12-10 8:30:00|1|-74.0100|40.4200|20|180|"));

		tracker.onBackPressed();
		controller.pause().stop().destroy();
		// cancel() answering false shows the task was already stopped by the back press or by
		// destruction.
		assertFalse(tracker.time.cancel());
	}

	@Test
	public void historySetOffersLastHourAndOpensPlayback() throws Exception {
		Intent intent = new Intent().putExtra("imei", "1001").putExtra("vehicle", "Truck 1");
		HistorySet set = Robolectric.buildActivity(HistorySet.class, intent).setup().get();
		EditText start = set.findViewById(R.id.edit_start), end = set.findViewById(R.id.edit_end);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d H:m:ss");
		// On creation the two fields are filled one hour apart, 3,600,000 ms, in the yyyy-M-d
		// H:m:ss form.
		assertEquals(3600 * 1000, format.parse(end.getText().toString()).getTime() - format.parse(start.getText().toString()).getTime());

		// An empty start must give a toast and open nothing; the toast's text is not checked.
		start.setText("");
		set.findViewById(R.id.btn_submit_history).performClick();
		assertNotNull(ShadowToast.getLatestToast());
		assertNull(shadowOf(set).getNextStartedActivity());

		// Single-digit fields such as "9:5:00" must be passed on exactly as typed.
		start.setText("2026-12-10 9:5:00");
		set.findViewById(R.id.btn_submit_history).performClick();
		Intent next = shadowOf(set).getNextStartedActivity();
		assertEquals(MapHistory.class.getName(), next.getComponent().getClassName());
		assertEquals("2026-12-10 9:5:00", next.getStringExtra("startTime"));
		assertEquals(end.getText().toString(), next.getStringExtra("endTime"));
		assertEquals("1001", next.getStringExtra("imei"));
		assertEquals("Truck 1", next.getStringExtra("vehicle"));
	}

	// runs the main thread's messages one at a time, noting each history point drawn
	private static void drain(WebView web, List<String> drawn) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		while (true) {
			String script = shadowOf(web).getLastEvaluatedJavascript();
			// A script is noted only when it differs from the last one noted, because the last
			// evaluated script stays the same across tasks; two equal points in a row would count
			// once.
			if (script != null && (drawn.isEmpty() || !drawn.get(drawn.size() - 1).equals(script))) drawn.add(script);
			// Reading before the idle check lets the script from the last task run be noted before
			// returning.
			if (looper.isIdle()) return;
			looper.runOneTask();
		}
	}

	@Test
	public void historyDrawsRangeInOrderPausesAndStopsOnBack() throws Exception {
		Intent intent = new Intent().putExtra("imei", "1001").putExtra("vehicle", "Kim's car")
				.putExtra("startTime", "2026-12-10").putExtra("endTime", "2026-12-10 9:35:00");
		// Only create() is run, and pause is tapped straight away so that playback is held from
		// its start.
		ActivityController<MapHistory> controller = Robolectric.buildActivity(MapHistory.class, intent).create();
		MapHistory history = controller.get();
		history.findViewById(R.id.btn_pause).performClick();
		WebView web = history.findViewById(R.id.webview);
		ProgressBar progress = history.findViewById(R.id.pb_main_download);
		List<String> drawn = new ArrayList<>();
		// A max of 4 is the number of positions the server has for 1001 in this range; the wait is
		// bounded at 200 × 50 ms, about ten seconds.
		for (int i = 0; i < 200 && progress.getMax() != 4; i++) Thread.sleep(50);
		drain(web, drawn);
		int paused = drawn.size();
		// No new script after 600 ms shows that playback is held, with fewer than all four points
		// drawn.
		Thread.sleep(600);
		drain(web, drawn);
		assertEquals(paused, drawn.size());
		assertTrue(paused < 4);

		history.findViewById(R.id.btn_play).performClick();
		for (int i = 0; i < 200 && drawn.size() < 4; i++) {
			Thread.sleep(50);
			drain(web, drawn);
		}
		// Points come in time order as latitude, longitude, angle, a quoted '1' and the name; the
		// bare start date counts as midnight, so the 8:30 position is outside the range.
		assertEquals(List.of("draw_history(\"40.4300\",\"-74.0000\",\"0\",'1',\"Kim's car\");",
				"draw_history(\"40.4390\",\"-74.0000\",\"0\",'1',\"Kim's car\");",
				"draw_history(\"40.4390\",\"-73.9880\",\"90\",'1',\"Kim's car\");",
				"draw_history(\"40.4480\",\"-73.9880\",\"0\",'1',\"Kim's car\");"), drawn);
		// The progress matches the four points drawn.
		assertEquals(4, progress.getProgress());

		history.onBackPressed();
		controller.destroy();
		// After destroy, two more 600 ms waits must leave the main looper idle, so no playback
		// step goes on posting itself.
		Thread.sleep(600);
		drain(web, drawn);
		Thread.sleep(600);
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
	}
}
