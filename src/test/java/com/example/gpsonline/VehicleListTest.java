/*
 * Robolectric tests of the vehicle list that follows login. It shows a group header and one row
 * per vehicle of the user, opens the tracker only after a vehicle is tapped, and keeps its rows
 * until the main thread takes a refresh's result. It asks before exiting on back, and the demo
 * user id sees the demo vehicles. load starts the list for a user and waits until the expected
 * number of rows is laid out.
 */
package com.example.gpsonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class VehicleListTest extends AppTest {

	// each list starts as in a new process, where the first load builds the adapter
	@Before
	public void newProcess() throws Exception {
		// Reflection is needed because the field is private, and being static it would otherwise
		// keep the value an earlier test left.
		Field isload = ExListView.class.getDeclaredField("isload");
		isload.setAccessible(true);
		isload.set(null, true);
	}

	private static ExpandableListView load(String id, String username, int rows) throws Exception {
		Intent intent = new Intent().putExtra("id", id).putExtra("username", username);
		ExListView list = Robolectric.buildActivity(ExListView.class, intent).setup().get();
		ExpandableListView exList = list.findViewById(R.id.list);
		// rows counts the group header too, so 3 is the header plus two vehicles.
		until(() -> exList.getChildCount() == rows);
		return exList;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	// ExListView.onDestroy ends the process: the list is never destroyed here
	@Test
	public void listsVehiclesAndTracksTheTappedOne() throws Exception {
		ExpandableListView exList = load("17,0", "Alice", 3);
		// The list view's context is the ExListView activity itself.
		ExListView list = (ExListView) exList.getContext();
		assertEquals("My vehicles", text(exList.getChildAt(0), R.id.content_001));
		assertEquals("Truck 1", text(exList.getChildAt(1), R.id.child_text));
		assertEquals("Online", text(exList.getChildAt(1), R.id.child_text2));
		assertEquals("Van 2", text(exList.getChildAt(2), R.id.child_text));
		assertEquals("Offline", text(exList.getChildAt(2), R.id.child_text2));

		RadioGroup tabs = list.findViewById(R.id.main_tab);
		// Choosing the second tab before any vehicle is tapped only shows a toast.
		tabs.check(R.id.radio_button2);
		assertEquals("No data or device not selected", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());

		// Tapping row 1 selects Truck 1, and the same tab then opens the tracker with id 1001 as
		// "imei".
		exList.getChildAt(1).performClick();
		tabs.check(R.id.radio_button2);
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(MapTracker.class.getName(), next.getComponent().getClassName());
		assertEquals("1001", next.getStringExtra("imei"));
		assertEquals("Truck 1", next.getStringExtra("vehicle"));

		// a refresh that finds no reply leaves the rows shown alone until the main thread takes the new ones
		String url = WSUtil.ServerURL;
		WSUtil.ServerURL = noServer();
		// Running the refresh task on a plain thread and joining it queues its result for the main
		// thread without running it; the address is restored at once for later requests.
		Thread refresh = new Thread(list.time);
		refresh.start();
		refresh.join();
		WSUtil.ServerURL = url;
		assertEquals(2, exList.getExpandableListAdapter().getChildrenCount(0));
		// Once the main looper runs, the empty reply leaves no vehicles in group 0.
		until(() -> exList.getExpandableListAdapter().getChildrenCount(0) == 0);
	}

	@Test
	public void demoUserSeesDemoVehiclesAndBackAsksBeforeExit() throws Exception {
		ExpandableListView exList = load("2,0", "Demo", 2);
		assertEquals("Demo car", text(exList.getChildAt(1), R.id.child_text));

		((ExListView) exList.getContext()).onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The back key is sent straight to onKeyDown, and it must raise an exit question rather
		// than close the list.
		assertEquals("Exit GPSOnLine?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
