package com.jalvanor.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalvanor.utility.Cryptography;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mchannel.MChannelServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each test gets a fresh service stand-in on a free port, and the app is pointed at it through
 * its own "saveservice" setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected MChannelServer server;
	protected Context app;
	protected String token;
	private final List<ServerSocket> rawServers = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		server = MChannelServer.start(0);
		app = RuntimeEnvironment.getApplication();
		SystemClock.setCurrentTimeMillis(new java.util.Date().getTime());
		ManageData.savePre(app, "saveservice", server.url());
		Data.STATUS_ONLINE_NET = true;
		Data.STATUS_RECVSTATUS = "";
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	@After
	public void stopServer() throws IOException {
		server.stop();
		for (ServerSocket raw : rawServers) {
			raw.close();
		}
	}

	/**
	 * A bare HTTP server on 127.0.0.1 for what the stand-in never does: it adds each request line
	 * to requests and answers every request with the given raw reply, head and body.
	 */
	protected String rawServer(String reply, List<String> requests) throws IOException {
		ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		rawServers.add(socket);
		Thread thread = new Thread(() -> {
			while (true) {
				try (Socket client = socket.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
					String line = in.readLine();
					requests.add(line);
					while (line != null && !line.isEmpty()) {
						line = in.readLine();
					}
					client.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
					return;
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		return "http://127.0.0.1:" + socket.getLocalPort() + "/MChannel.aspx?";
	}

	/** What Login leaves after registering SV001 and logging in: user, pass, token and master data. */
	protected void signIn() throws Exception {
		post("req=regis&sid=SV001");
		token = new JSONObject(post("req=login&User=SV001&pass=" + Cryptography.md5("1234"))).getJSONObject("login").getString("TokenId");
		ManageData.savePre(app, "ServiceId", "SV001");
		ManageData.savePre(app, "user", "SV001");
		ManageData.savePre(app, "pass", "1234");
		ManageData.savePre(app, "TokenId", token);
		ManageData.savePre(app, "LastTimeData", "17/12/2026 08:00");
		ManageData.savePre(app, "SAVE_RSCODE", post("req=datalist&User=SV001&token=" + token));
	}

	/** The server-side check-in of a drop, as an earlier session of the app would have left it. */
	protected void checkedIn(String dropId) throws Exception {
		post("req=chkin&dropId=" + dropId + "&chkstatus=Y&chktime=08:00&lat=13&lng=100&token=" + token);
	}

	/** Loads MainOLT and taps a queue number of a drop's row, as the driver does. */
	protected static MainOLT tapQueue(int drop, int queue) {
		MainOLT main = open(MainOLT.class, new Intent());
		ListView list = main.findViewById(R.id.listView_olt);
		waitFor(() -> list.getAdapter() != null);
		View row = list.getAdapter().getView(drop, null, list);
		((ViewGroup) ((ViewGroup) row.findViewById(R.id.home_linear_list_qno)).getChildAt(queue)).getChildAt(0).performClick();
		return main;
	}

	protected String post(String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.url()).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Runs the main looper (and real time, for the requests) until done, for 10 s at the most. */
	protected static void waitFor(BooleanSupplier done) {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out; dialog: " + alertText());
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** The newest message dialog on screen, or null. */
	protected static AlertDialog alert() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	protected static String alertText() {
		AlertDialog alert = alert();
		return alert == null ? null : String.valueOf(shadowOf(alert).getMessage());
	}

	/** Waits for a message dialog whose text contains the given part, and returns its text. */
	protected static String waitForAlert(String part) {
		waitFor(() -> alertText() != null && alertText().contains(part));
		return alertText();
	}

	protected static void press(int button) {
		alert().getButton(button).performClick();
		idle();
	}

	protected static Intent waitForStart(Activity from, Class<?> screen) {
		Intent[] next = new Intent[1];
		waitFor(() -> {
			Intent intent = shadowOf(from).getNextStartedActivity();
			while (intent != null && (intent.getComponent() == null || !screen.getName().equals(intent.getComponent().getClassName()))) {
				intent = shadowOf(from).getNextStartedActivity();
			}
			next[0] = intent;
			return intent != null;
		});
		return next[0];
	}

	protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	protected void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(online ? cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null);
	}

	protected static File storage(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	/** Writes a small JPEG, as the camera or another app would. */
	protected static File picture(File file, int color) throws Exception {
		file.getParentFile().mkdirs();
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(800, 600, android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}
}
