/*
 * Robolectric tests of the report screens for vehicle "1001", named "Truck 1": alarm and ACC lists
 * of a time range, the list of further screens, the antitheft command and the mileage of a range.
 * open starts a screen with the "id" and "vehicle" extras these screens read. query fills in a
 * range, taps query, waits for a new adapter whose rows are all laid out, and then reads each
 * row's text fields.
 */
package com.example.gpsonline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest extends AppTest {

	private static <T extends Activity> T open(Class<T> screen) {
		Intent intent = new Intent().putExtra("id", "1001").putExtra("vehicle", "Truck 1");
		// setup runs create through resume, so the views can be used at once.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	// queries the range and returns "status time speed" of each row listed; the rows shown before stay as they were until then
	private static String query(Activity report, String start, String end) throws Exception {
		((TextView) report.findViewById(R.id.edit_start)).setText(start);
		((TextView) report.findViewById(R.id.edit_end)).setText(end);
		ListView list = report.findViewById(R.id.setting_list);
		// The old adapter is kept so that the wait can tell a new result from the rows shown
		// before.
		ListAdapter before = list.getAdapter();
		int shown = list.getChildCount();
		report.findViewById(R.id.btn_submit_query).performClick();
		until(() -> list.getAdapter() != before && list.getChildCount() == list.getAdapter().getCount());
		// The old adapter's count must still match the rows that were shown, so it was not changed
		// while the request ran.
		if (before != null) assertEquals(shown, before.getCount());
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			assertEquals("Truck 1", ((TextView) row.findViewById(R.id.setting_list_item_text)).getText().toString());
			// Rows are read as status (text2), time (text1) and speed (text3), the order of the
			// expected strings.
			rows.append(((TextView) row.findViewById(R.id.setting_list_item_text2)).getText()).append(' ')
					.append(((TextView) row.findViewById(R.id.setting_list_item_text1)).getText()).append(' ')
					.append(((TextView) row.findViewById(R.id.setting_list_item_text3)).getText()).append('\n');
		}
		return rows.toString();
	}

	@Test
	public void alarmReportListsAlarmsOfRange() throws Exception {
		AlarmListActivity alarms = open(AlarmListActivity.class);
		// The second range ends at the bare date, which is midnight, so only the SOS alarm of the
		// evening before is found, and it must replace the two rows before it.
		assertEquals("Overspeed alarm 2026-12-10 9:10:00 54\nVibration alarm 2026-12-10 9:30:00 60\n",
				query(alarms, "2026-12-10 9:0:00", "2026-12-10 10:0:00"));
		assertEquals("SOS alarm 2026-12-9 22:00:00 0\n", query(alarms, "2026-12-9 21:0:00", "2026-12-10"));
	}

	@Test
	public void moreOpensEachScreenForTheVehicle() {
		MoreActivity more = open(MoreActivity.class);
		ListView list = more.findViewById(R.id.more_list);
		// The same order as MoreActivity's Screens and labels.
		Class<?>[] screens = {AccStatusActivity.class, AntitheftActivity.class, MileageActivity.class};
		for (int i = 0; i < screens.length; i++) {
			// getNextStartedActivity removes the intent it returns, so each pass of the loop sees
			// only the one its own click started.
			shadowOf(list).performItemClick(i);
			Intent next = shadowOf(more).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertEquals("1001", next.getStringExtra("id"));
			assertEquals("Truck 1", next.getStringExtra("vehicle"));
		}
	}

	@Test
	public void accStatusListsOnAndOff() throws Exception {
		AccStatusActivity acc = open(AccStatusActivity.class);
		// Starting at midnight includes the 8:55 ACC on; starting at 9:00 drops it, leaving only
		// the 9:55 ACC off.
		assertEquals("ACC on 2026-12-10 8:55:00 0\nACC off 2026-12-10 9:55:00 0\n", query(acc, "2026-12-10", "2026-12-10 10:0:00"));
		assertEquals("ACC off 2026-12-10 9:55:00 0\n", query(acc, "2026-12-10 9:0:00", "2026-12-10 10:0:00"));
	}

	@Test
	public void antitheftSetThenCancel() throws Exception {
		AntitheftActivity antitheft = open(AntitheftActivity.class);
		antitheft.findViewById(R.id.btn_send).performClick();
		// The spinner's first entry must store "0", set, for 1001 on the server; the toast count
		// keeps the second send from being taken for the first.
		until(() -> "0".equals(server.antitheft.get("1001")) && ShadowToast.shownToastCount() == 1);
		assertEquals("Command sent successfully", ShadowToast.getTextOfLatestToast());

		((Spinner) antitheft.findViewById(R.id.Spinner01)).setSelection(1);
		// Idling the main looper lets any posted selection callback run before the second send.
		shadowOf(antitheft.getMainLooper()).idle();
		antitheft.findViewById(R.id.btn_send).performClick();
		// Selection 1 must store "1", cancelled.
		until(() -> "1".equals(server.antitheft.get("1001")) && ShadowToast.shownToastCount() == 2);
	}

	@Test
	public void mileageOfRange() throws Exception {
		MileageActivity mileage = open(MileageActivity.class);
		((TextView) mileage.findViewById(R.id.edit_start)).setText("2026-12-10");
		((TextView) mileage.findViewById(R.id.edit_end)).setText("2026-12-10 9:45:00");
		mileage.findViewById(R.id.btn_submit_query).performClick();
		TextView result = mileage.findViewById(R.id.edit_mileage);
		until(() -> result.getText().length() > 0);
		// The server sums great-circle distances between the range's successive positions and
		// replies with two decimals, and the screen must append "km".
		assertEquals("4.03km", result.getText().toString());
	}
}
