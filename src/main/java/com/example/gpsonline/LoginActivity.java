/*
 * Shows a login form, checks the entered credentials against the server through
 * WSUtil.getPDAServerData, and offers an in-app upgrade. onCreate fills the form from saved
 * preferences and starts a background thread that fetches a "version|notice" reply. Worker threads
 * never touch views themselves; they post command codes through ShowThreadMsg to ProgressHandler,
 * which shows toasts, sets the notice text, opens the upgrade dialog or starts installation.
 * Pressing login runs validate and then LoginRunnable on a worker thread. Success saves or clears
 * the remembered credentials and opens ExListView; failure is reported through loginHandler.
 */
package com.example.gpsonline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LoginActivity extends Activity implements View.OnClickListener {

	/**
	 * SaveUserData writes this SharedPreferences file and LoadUserData reads it, so both must use
	 * the same name.
	 */
	private static final String PREFS_NAME = "MyUserInfo";

	private Button btn_login;
	private TextView userEditText, pwdEditText, NoticeTV;
	private ProgressDialog proDialog;
	private CheckBox saveuserinfo;//save user info
	
	// cmd 0: progress toast, 1: download finished, 2: notice text, 3: new version available
	final Handler ProgressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Both values come from the Bundle built by ShowThreadMsg; a code outside 0–3 falls
			// through every branch and is ignored.
			int cmd = msg.getData().getInt("cmd");
			String strMessage = msg.getData().getString("Notice");
			if (cmd == 0) {
				Toast.makeText(LoginActivity.this, strMessage,
						Toast.LENGTH_SHORT).show();
			} else if (cmd == 1) {
				Toast.makeText(LoginActivity.this, strMessage,
						Toast.LENGTH_SHORT).show();
				// Installation starts only after the download thread has closed the output file
				// and sent code 1.
				install(LoginActivity.this);
			} else if (cmd == 2) {
				NoticeTV.setText(strMessage);

			} else if (cmd == 3) {
				UpdateNewVersion();
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws once content has
		// been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);

		initView();
		new Thread() {
			public void run() {
				try {
					String strListNew = getVersion();
					// The '|' is escaped because split takes a regex. For example, "2.1 | Welcome"
					// gives version "2.1" and notice "Welcome" after trimming. A reply without '|'
					// yields one element and is skipped.
					String[] strList = strListNew.split("\\|");
					if (strList.length >= 2) {
						String strVersion = strList[0];
						strVersion = strVersion.trim();
						String strNotice = strList[1];
						strNotice = strNotice.trim();
						ShowThreadMsg(2, strNotice);
						// This is a substring test, not an equality test. Any server version
						// string that contains WSUtil.AppVersion counts as current, and anything
						// else opens the upgrade dialog.
						if (!strVersion.contains(WSUtil.AppVersion)) {
							ShowThreadMsg(3, strVersion);
						}
					}
				} catch (Exception e) {
				}
			}
		}.start();

	}

	public void UpdateNewVersion() {
		AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
		alert.setTitle("Software upgrade");
		alert.setMessage("New version found, it is recommended to upgrade immediately.");
		alert.setPositiveButton("upgrade", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// downLoad blocks on network I/O, so it runs on its own thread and reports
				// progress only through ShowThreadMsg.
				new Thread() {
					public void run() {
						try {
							String url = "http://updates.example/App/GPSOnLine.apk";
							downLoad(url, getApplicationContext());
						} catch (Exception e2) {
						}
					}

				}.start();
				
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.create().show();
	}

	public String getVersion() {
		String strParams = "act=58&Lang=zh-CN";
		return WSUtil.getPDAServerData(strParams);
	}

	public String validateLocalLogin(String username, String password) {
		String strParams = "act=31&Lang=zh-CN";
		strParams = strParams + "&p1=";
		// Uri.encode percent-escapes both values, so a '&' or '=' typed by the user cannot split
		// the parameter string.
		strParams = strParams + Uri.encode(username);
		strParams = strParams + "&p2=";
		strParams = strParams + Uri.encode(password);
		return WSUtil.getPDAServerData(strParams);
	}

	private void loginFailed() {
		showDialog(2);
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Sends a command with its text to the UI thread handler.
	 * */
	public void ShowThreadMsg(int nType, String strMsg) {
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt("cmd", nType);
		bundle.putString("Notice", strMsg);
		message.setData(bundle);
		// The handler was created on the main thread during construction, so the message is
		// handled there.
		ProgressHandler.sendMessage(message);
	}

	private File createFile() {

		// install rebuilds this same external-storage path with the same file name, so the two
		// must change together.
		String root = Environment.getExternalStorageDirectory().getPath();

		File file = new File(root, "updateDemo.apk");
		// Any earlier copy is deleted before an empty file is created. The method returns null if
		// creation throws.
		if (file.exists()) {
			file.delete();
		}
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return file;
	}

	public void downLoad(String path, Context context) throws Exception {
		int down_step = 5;// progress step in percent
		int downloadCount = 0;// bytes downloaded so far
		int updateCount = 0;// last reported percentage
		URL uri = new URL(path);

		HttpURLConnection httpURLConnection = (HttpURLConnection) uri
				.openConnection();
		httpURLConnection.setConnectTimeout(60 * 1000);
		httpURLConnection.setReadTimeout(60 * 1000);

		// getContentLength returns -1 when the server sends no length.
		int totalSize = httpURLConnection.getContentLength();
		// A 404 throws here. Other error codes make getInputStream throw an IOException for codes
		// of 400 and above.
		if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
			throw new Exception("fail!");
		}
		InputStream inputStream = httpURLConnection.getInputStream();
		File file = createFile();
		OutputStream outputStream = new FileOutputStream(file);
		byte[] buffer = new byte[1024];
		int readsize = 0;
		// read returns -1 at end of stream, which ends the loop.
		while ((readsize = inputStream.read(buffer)) > 0) {
			outputStream.write(buffer, 0, readsize);
			downloadCount += readsize;
			// The first chunk always reports 5%. After that, with totalSize 100000 and
			// downloadCount 12000, 12 - 5 >= 5 moves updateCount to 10 and reports "10%". Each
			// report advances only one 5-point step, however large the chunk.
			if (updateCount == 0
					|| (downloadCount * 100 / totalSize - down_step >= updateCount)) {
				updateCount += down_step;
				ShowThreadMsg(0, "App is upgrading......" + String.valueOf(updateCount) + "%");
			}
		}
		if (httpURLConnection != null) {
			httpURLConnection.disconnect();
		}
		inputStream.close();
		outputStream.close();
		// Code 1 makes the UI thread show the toast and call install.
		ShowThreadMsg(1, "Download is finished!");

	}

	public void install(Context context) {

		Toast.makeText(context, "install:", Toast.LENGTH_SHORT).show();
		String root = Environment.getExternalStorageDirectory().getPath();

		File file = new File(root, "updateDemo.apk");
		// getTotalSpace gives the size of the partition holding the file, not the file's length.
		long nTotalSpace = file.getTotalSpace();
		Toast.makeText(context, "nTotalSpace:" + String.valueOf(nTotalSpace),
				Toast.LENGTH_SHORT).show();

		String authority = "com.example.gpsonline.fileprovider";
		Toast.makeText(context, "url:" + authority, Toast.LENGTH_SHORT).show();
		// FileProvider resolves this authority against a provider declared in the manifest, and
		// throws IllegalArgumentException if none matches.
		Uri uri = FileProvider.getUriForFile(context, authority, file);
		Toast.makeText(context, "getUriForFile:" + uri.getPath(), Toast.LENGTH_SHORT).show();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
		} else {
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
		}
		// start.
		context.startActivity(intent);
		// Kills this app's own process right after the installer intent is started, so nothing
		// runs after this line.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private void initView() {
		NoticeTV = findViewById(R.id.noticetext);
		userEditText = findViewById(R.id.et_qqNum);
		pwdEditText = findViewById(R.id.et_qqPwd);
		btn_login = findViewById(R.id.btn_login);
		saveuserinfo = findViewById(R.id.checkPwd);
		// LoadUserData writes into the fields, so it must run after they are looked up.
		LoadUserData();	
		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A login thread starts only for non-empty fields. The progress dialog stays up
				// until LoginRunnable or loginHandler dismisses it.
				if (validate()) {
					proDialog = ProgressDialog.show(LoginActivity.this, "", "Loading...");
					Thread loginThread = new Thread(new LoginRunnable());
					loginThread.start();
				}
			}
		});
	}

	private boolean validate() {

		String username = userEditText.getText().toString();
		// Only an exactly empty string is rejected; whitespace-only input passes.
		if (username.equals("")) {
			showDialog("Invalidate username.");
			return false;
		}
		String pwd = pwdEditText.getText().toString();
		if (pwd.equals("")) {
			showDialog("Invalidate password.");
			return false;
		}

		return true;
	}

	private void SaveUserData() {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor sp_ED = sp.edit();
		// When the box is unchecked, the stored name and password are overwritten with empty
		// strings, so the next launch shows blank fields.
		if (saveuserinfo.isChecked()) {
			sp_ED.putBoolean("isSave", true);
			sp_ED.putString("name", userEditText.getText().toString());
			sp_ED.putString("password", pwdEditText.getText().toString());
		} else {
			sp_ED.putBoolean("isSave", false);
			sp_ED.putString("name", "");
			sp_ED.putString("password", "");
		}
		// commit writes synchronously and is called from the login worker thread.
		sp_ED.commit();
	}

	private void LoadUserData() {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		boolean isSavePassword = sp.getBoolean("isSave", false);
		if (isSavePassword) {
			String username = sp.getString("name", "");
			String userpassword = sp.getString("password", "");
			// The fields are filled when either stored value is non-empty.
			if ((!"".equals(username)) || (!"".equals(userpassword))) {
				userEditText.setText(username);
				pwdEditText.setText(userpassword);
				saveuserinfo.setChecked(true);
			}
		}
	}

	private void showDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
		builder.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	Handler loginHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			boolean isNetError = msg.getData().getBoolean("isNetError");
			if (proDialog != null)
				proDialog.dismiss();
			// isNetError is true only when the server reply was empty; any other failed reply is
			// shown as wrong credentials.
			if (isNetError) {
				Toast.makeText(LoginActivity.this, "Network connect failed!", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(LoginActivity.this, "Please verify that your information is correct.", Toast.LENGTH_SHORT).show();
			}
		}

	};

	/**
	 * Checks the login with the server; opens the vehicle list on success,
	 * otherwise reports the failure to loginHandler.
	 * */
	class LoginRunnable implements Runnable {

		@Override
		public void run() {

			// The username is trimmed and lower-cased before sending, while the password is sent
			// exactly as typed.
			String userName = userEditText.getText().toString().trim().toLowerCase();
			String password = pwdEditText.getText().toString();
			String strLoginUID = validateLocalLogin(userName, password);
			// A reply of "0,0" or "" means failure; any other reply is passed to ExListView as the
			// "id" extra. "0,0" leads to the credentials toast, and "" leads to the network toast.
			boolean loginState = !(strLoginUID.equals("0,0")) && !strLoginUID.equals("");
			Log.e("login state", strLoginUID);
			if (loginState) {
				SaveUserData();
				
				Intent intent = new Intent(LoginActivity.this, ExListView.class);
				intent.putExtra("id", strLoginUID);
				intent.putExtra("username", userEditText.getText().toString());
				startActivity(intent);
				proDialog.dismiss();
			} else {
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putBoolean("isNetError", strLoginUID.equals(""));
				message.setData(bundle);

				loginHandler.sendMessage(message);
			}
		}
	}

}
