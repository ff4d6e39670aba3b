package com.example.gpsonline;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WSUtil {
	public static final String AppVersion = "1.0";
	// the platform server's query address; the request's params follow the '?'
	public static String ServerURL = "http://updates.example/App/PDAServer.aspx";

	/**
	 * Sends the params to the platform server and returns its reply,
	 * or "" when there is no reply.
	 * */
	public static String getPDAServerData(String strParams) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(ServerURL + "?" + strParams).openConnection();
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int readsize;
			while ((readsize = in.read(buffer)) > 0) {
				out.write(buffer, 0, readsize);
			}
			in.close();
			conn.disconnect();
			return out.toString("UTF-8").trim();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static void ks_delay(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
