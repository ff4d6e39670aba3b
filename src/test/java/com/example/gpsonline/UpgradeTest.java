/*
 * Robolectric tests of the upgrade check the login screen makes on start. When the server reports
 * the app's own version, only its notice text is shown. When it reports a newer one, a "Software
 * upgrade" dialog appears, and its positive button downloads the apk to external storage and
 * starts a view of it through the file provider.
 */
package com.example.gpsonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest extends AppTest {

	// the upgrade's host reaches the stand-in through the JVM's proxy settings
	@BeforeClass
	public static void proxyToServer() {
		// Plain HTTP requests to any host then go to the local server, which answers
		// /App/GPSOnLine.apk with placeholder text.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@Test
	public void sameVersionShowsNoticeOnly() throws Exception {
		// version is a public field of the server, so each test chooses what the act 58 reply
		// reports.
		server.version = WSUtil.AppVersion;
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		TextView notice = login.findViewById(R.id.noticetext);
		until(() -> notice.getText().length() > 0);
		assertEquals(server.notice, notice.getText().toString());
		// No dialog at all, because the versions match.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void newerVersionDownloadsAndInstalls() throws Exception {
		server.version = "1.1";
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Software upgrade", shadowOf(dialog).getTitle().toString());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> shadowOf(login).peekNextStartedActivity() != null);
		File apk = new File(Environment.getExternalStorageDirectory(), "updateDemo.apk");
		// The saved file holds the server's placeholder, whose text includes the version set
		// above.
		assertEquals("GPSOnLine 1.1 placeholder apk", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
		Intent install = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// A content URI built from the provider's authority, not a file path.
		assertEquals("content://com.example.gpsonline.fileprovider/external/updateDemo.apk", install.getData().toString());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}
}
