package com.example.gpsonline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubs.PlatformServer;

/** Starts the platform stand-in and points WSUtil at it. */
public abstract class AppTest {
	static PlatformServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system choose a free port. The data file path is relative to the working
		// directory.
		server = PlatformServer.start(0, Paths.get("stubs/platform.txt"));
		// ServerURL is static, so every test in the class reaches this server unless a test swaps
		// the URL and puts it back.
		WSUtil.ServerURL = "http://localhost:" + server.port() + "/App/PDAServer.aspx";
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** The address of a port where nothing listens. */
	static String noServer() throws IOException {
		// The socket is closed when this block ends, so the returned address has a free port where
		// nothing listens.
		try (ServerSocket closed = new ServerSocket(0)) {
			return "http://localhost:" + closed.getLocalPort() + "/App/PDAServer.aspx";
		}
	}

	/** Runs what the app's threads post to the main thread until the condition holds. */
	static void until(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 400 tries of 50 ms, about 20 seconds, and then the assertion fails.
		// idle() runs the tasks posted to the main looper, which Robolectric runs only when told.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
