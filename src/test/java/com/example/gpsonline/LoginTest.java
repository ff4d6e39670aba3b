/*
 * Robolectric tests of the login screen against the server that AppTest starts. A right password
 * opens the vehicle list with the server's reply as the user id, and the fields are refilled on
 * the next start when remembered. A wrong password or an unreachable server gets a toast, and an
 * empty name gets a dialog at once. logIn fills the fields and taps login, and the network cases
 * then wait with until, because the reply is posted back to the main thread.
 */
package com.example.gpsonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

	/**
	 * setupActivity creates, starts and resumes the screen before its fields are filled; the click
	 * only begins the login, so callers that expect a reply must wait.
	 */
	private static LoginActivity logIn(String name, String password, boolean remember) {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		((TextView) login.findViewById(R.id.et_qqNum)).setText(name);
		((TextView) login.findViewById(R.id.et_qqPwd)).setText(password);
		((CheckBox) login.findViewById(R.id.checkPwd)).setChecked(remember);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	@Test
	public void rightPasswordOpensVehicleListAndIsRemembered() throws Exception {
		LoginActivity login = logIn("Alice", "gps123", true);
		until(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ExListView.class.getName(), next.getComponent().getClassName());
		// "17,0" is the server's whole reply to a right login, the user's id followed by ",0", and
		// it must reach the list unchanged.
		assertEquals("17,0", next.getStringExtra("id"));
		assertEquals("Alice", next.getStringExtra("username"));

		// A fresh login screen must read back the name, password and checked box that the first
		// login saved.
		LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
		assertEquals("Alice", ((TextView) again.findViewById(R.id.et_qqNum)).getText().toString());
		assertEquals("gps123", ((TextView) again.findViewById(R.id.et_qqPwd)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.checkPwd)).isChecked());
	}

	@Test
	public void wrongPasswordGetsToast() throws Exception {
		LoginActivity login = logIn("alice", "wrong", false);
		// The server matches the name without regard to case but the password exactly, so "alice"
		// with a wrong password still gets the toast.
		until(() -> "Please verify that your information is correct.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void passwordKeepsItsSeparators() throws Exception {
		// The '&' would split the password into two query params if it were sent raw, so reaching
		// user 18 needs it encoded in the request.
		LoginActivity login = logIn("bob", "tom&jerry", false);
		until(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals("18,0", shadowOf(login).getNextStartedActivity().getStringExtra("id"));
	}

	@Test
	public void noServerGetsNetworkToast() throws Exception {
		// The address is saved and restored in finally, so a failing assertion can't leave later
		// tests pointed at a closed port.
		String url = WSUtil.ServerURL;
		WSUtil.ServerURL = noServer();
		try {
			LoginActivity login = logIn("alice", "gps123", false);
			until(() -> "Network connect failed!".equals(ShadowToast.getTextOfLatestToast()));
			assertNull(shadowOf(login).getNextStartedActivity());
		} finally {
			WSUtil.ServerURL = url;
		}
	}

	@Test
	public void emptyNameGetsDialog() {
		LoginActivity login = logIn("", "gps123", false);
		// Checked without waiting, so the dialog must appear during the click itself, and no
		// activity may start.
		assertEquals("Invalidate username.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
