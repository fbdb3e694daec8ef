package com.ralvatra.driver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import com.github.nkzawa.socketio.client.Socket;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import adminpanel.AdminPanelServer;

/** Shared set-up of the job tests: the stand-in server and the device's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static AdminPanelServer server;
	static List<ActivityController<?>> screens = new ArrayList<>();
	Application app;
	String deviceId;

	@BeforeClass
	public static void startServer() {
		server = AdminPanelServer.start();
	}

	@Before
	public void device() {
		server.reset();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
		deviceId = "dev-" + UUID.randomUUID();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(deviceId);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	/**
	 * Closes the screens a test opened, and their socket.io clients (the app leaves a client that is
	 * still connecting open), so no later test gets their events or timers.
	 */
	@After
	public void closeScreens() {
		server.setClock(Clock.systemDefaultZone());
		for (ActivityController<?> screen : screens) {
			try {
				screen.pause().stop().destroy();
				((Socket) ReflectionHelpers.getField(screen.get(), "socket")).close();
			} catch (RuntimeException e) {
				// finished by the app already, or a screen without a socket
			}
		}
		screens.clear();
	}

	/** Posts to the stand-in server as the app does and returns its answer. */
	static JSONObject call(String name, String... fields) throws Exception {
		List<NameValuePair> params = new ArrayList<>();
		for (int i = 0; i < fields.length; i += 2) params.add(new BasicNameValuePair(fields[i], fields[i + 1]));
		return new JSONObject(ServiceHandler.makeServiceCall(CommonUtilities.NAMESPACE + name, 2, params));
	}

	/** Activates driver 1 on this device, as DriverLogin leaves it, and returns the driver id. */
	String activate() throws Exception {
		String id = call("driver_activation", "activation_code", "ACT1001", "device_id", deviceId, "gcm_id", "g")
				.getString("driver_id");
		app.getSharedPreferences("driver_app", 0).edit().putString("driver_id", id).commit();
		return id;
	}

	/** The rider books a trip with the online driver; returns the server's answer. */
	static JSONObject book() throws Exception {
		return call("book", "rider_name", "Ravi", "rider_mobile", "9000", "pickup_address", "Station",
				"pickup_lat", "11.0", "pickup_long", "76.9", "drop_address", "Airport", "drop_lat", "11.03",
				"drop_long", "77.04", "landmark", "Gate");
	}

	/** A trip of the activated driver taken to the given step: accept, reached, begin. */
	String tripAt(String driverId, String step) throws Exception {
		call("goonline", "driver_id", driverId);
		String trip = book().getString("trip_id");
		call("accept_trip", "driver_id", driverId, "trip_id", trip);
		if (!step.equals("accept")) call("reached_pickuploc", "DriverId", driverId, "TripId", trip, "status", "5");
		if (step.equals("begin")) call("begintrip", "TripId", trip, "pickup_lat", "11.0", "pickup_long", "76.9");
		app.getSharedPreferences("driver_app", 0).edit().putString("trip_id", trip).commit();
		return trip;
	}

	static <T extends Activity> T launch(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
		screens.add(controller);
		return controller.setup().get();
	}

	<T extends Activity> T launch(Class<T> screen) {
		return launch(screen, new Intent(app, screen));
	}

	/** Runs the main looper until the condition holds (background tasks and timers run for real). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Runs the main looper for that many milliseconds of real time. */
	static void after(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Waits for the next screen the app starts and returns its intent. */
	Intent nextScreen() throws Exception {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Waits for the next screen and checks which one it is. */
	Intent nextScreen(Class<? extends Activity> expected) throws Exception {
		Intent intent = nextScreen();
		while (intent.getComponent().getClassName().equals(InDeterminatePrgress.class.getName())) intent = nextScreen();
		org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
