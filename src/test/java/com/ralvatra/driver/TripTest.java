/*
 * Tests the trip screens TouchAndLoad, BeginTrip and Cancel under Robolectric against the server
 * reached through call(). Helpers set up server state and open each screen with the extras the app
 * itself passes it. On the app side, tests check the next started screen, the driver_app and
 * TAXI_BOOKING preferences and the DBHandler offline queue; on the server side, they check
 * checkdriver status and trip records. The asserts show the server status going to 1 on accept, 5
 * on reaching the pickup and 2 on begin.
 */
package com.ralvatra.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.github.nkzawa.socketio.client.Socket;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.List;

/** Jobs 6, 7 and 8: accepting a trip, pickup and begin, cancelling a trip. */
public class TripTest extends AppTest {
	/**
	 * The offline queue stores each request's JSON body under its URL; the no-network test reads
	 * these two back.
	 */
	static final String REACHED = "https://www.taxi-dispatch.example/adminpanel/reached_pickuploc";
	static final String BEGIN = "https://www.taxi-dispatch.example/adminpanel/begintrip";
	SharedPreferences prefs;

	@Before
	public void sound() {
		// Registers the tele sound as 100 ms long and ready at once, because Robolectric's
		// MediaPlayer shadow accepts only sources it has media info for.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.tele),
				new ShadowMediaPlayer.MediaInfo(100, 0));
		prefs = app.getSharedPreferences("driver_app", 0);
	}

	/** The online driver at 11.0, 76.9 gets a trip booked there; returns its id. */
	static String requested(String driver) throws Exception {
		call("goonline", "driver_id", driver);
		call("driver_latlong", "driver_id", driver, "lat", "11.0", "long", "76.9");
		return book().getString("trip_id");
	}

	/** TouchAndLoad as DriverLocation opens it on the server's TripRequest book event. */
	TouchAndLoad touchAndLoad(String trip) throws Exception {
		// RiderLat and RiderLong place the map marker and ArrivalTime fills timetoreach, as the
		// first test asserts.
		JSONObject event = new JSONObject().put("Type", "TripRequest").put("TripId", trip)
				.put("ArrivalTime", "1 min").put("RiderLat", "11.0").put("RiderLong", "76.9");
		return launch(TouchAndLoad.class, new Intent(app, TouchAndLoad.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("message", event.toString()));
	}

	static String countdown(TouchAndLoad touch) {
		// The countdown is shown in the action bar's custom view, not in the layout.
		return ((TextView) touch.getActionBar().getCustomView()).getText().toString();
	}

	/** BeginTrip as TouchAndLoad opens it after an accepted trip. */
	BeginTrip beginTrip() throws Exception {
		BeginTrip begin = launch(BeginTrip.class,
				new Intent(app, BeginTrip.class).putExtra("rider_latlng", new double[] {11.0, 76.9}));
		// Waits until the rider's details have loaded, so callers can read the pickup fields and
		// tap the buttons.
		waitFor(() -> "Ravi".equals(((TextView) begin.findViewById(R.id.ridername)).getText().toString()));
		return begin;
	}

	String status() throws Exception {
		return call("checkdriver", "device_id", deviceId).optString("status");
	}

	static String bookingCode(String driver, String trip) throws Exception {
		return call("rider_info", "Driverid", driver, "Tripid", trip).getJSONArray("driver_trip_history")
				.getJSONObject(0).getString("Booking_code");
	}

	/** Taps begin and enters the code in the idverify dialog; returns the code field. */
	static EditText enterCode(BeginTrip begin, String code) {
		begin.findViewById(R.id.begintrip).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText field = dialog.findViewById(R.id.codetext);
		field.setText(code);
		dialog.findViewById(R.id.ok1).performClick();
		return field;
	}

	@Test
	public void acceptTripShowsTheRequestCountsDownAndOpensBeginTrip() throws Exception {
		String driver = activate();
		String trip = requested(driver);
		TouchAndLoad touch = touchAndLoad(trip);
		assertEquals("1 min", ((TextView) touch.findViewById(R.id.timetoreach)).getText().toString());
		List<Marker> markers = ((MapFragment) touch.getFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers();
		assertEquals(11.0, markers.get(0).getPosition().latitude, 0);
		assertEquals(76.9, markers.get(0).getPosition().longitude, 0);
		waitFor(() -> countdown(touch).equals("Touch in 24 seconds"));

		touch.findViewById(R.id.accept).performClick();
		assertTrue(nextScreen(BeginTrip.class).hasExtra("rider_latlng"));
		assertEquals(trip, prefs.getString("trip_id", ""));
		// Accepting stores the trip id and value 0 in driver_app, and the server marks the driver
		// 1.
		assertEquals("0", prefs.getString("value", ""));
		assertEquals("1", status());
	}

	@Test
	public void acceptShowsARefusalOrTheTripCancelDialogOnTheOpenScreenUntilItsOk() throws Exception {
		String driver = activate();
		String trip = requested(driver);
		// The trip is accepted on the server first, so the app's own accept is refused with the
		// toast below.
		call("accept_trip", "driver_id", driver, "trip_id", trip);
		TouchAndLoad touch = touchAndLoad(trip);
		touch.findViewById(R.id.accept).performClick();
		waitFor(() -> "This trip is already accepted".equals(ShadowToast.getTextOfLatestToast()));

		// After the rider cancels, a fresh request screen's accept gets the cancel dialog instead.
		call("ridercancel", "trip_id", trip);
		TouchAndLoad gone = touchAndLoad(trip);
		gone.findViewById(R.id.accept).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		after(1500);   // past the countdown's last tick
		// Neither screen closes while the dialog is up; only its ok leads to DriverLocation and
		// finishes gone.
		assertFalse(touch.isFinishing());
		assertFalse(gone.isFinishing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("The rider cancelled this trip", ((TextView) dialog.findViewById(R.id.titleText)).getText().toString());
		dialog.findViewById(R.id.ok).performClick();
		nextScreen(DriverLocation.class);
		assertTrue(gone.isFinishing());
	}

	@Test
	public void unansweredRequestGoesOnlineAfter25SecondsAndReturnsToTheMap() throws Exception {
		String driver = activate();
		String trip = requested(driver);
		call("gooffline", "driver_id", driver);
		// With no active network, the request screen must still count down and hand the driver
		// back.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		TouchAndLoad touch = touchAndLoad(trip);   // opened without network
		waitFor(() -> countdown(touch).equals("Touch in 12 seconds"));
		nextScreen(DriverLocation.class);
		// A new booking at the same place reaches this driver only if the unanswered request put
		// it back online.
		assertEquals(driver, book().getString("driver_id"));
	}

	@Test
	public void pickupLoadsTheRiderAndTariffsReachesAndBeginsWithTheBookingCode() throws Exception {
		String driver = activate();
		String trip = tripAt(driver, "accept");
		BeginTrip begin = beginTrip();
		assertEquals("Station", ((TextView) begin.findViewById(R.id.pickup)).getText().toString());
		assertEquals("Airport", ((TextView) begin.findViewById(R.id.drop_off)).getText().toString());
		assertEquals("Landmark:Gate", ((TextView) begin.findViewById(R.id.landmark)).getText().toString());
		SharedPreferences meter = app.getSharedPreferences("TAXI_BOOKING", 0);
		// nightTariff is awaited as the sign that the tariff answer was stored. Each key is then
		// compared with its gettripdata field under its own name, such as night_tarrif to
		// nightTariff and adjust_distance to increase_distance.
		waitFor(() -> meter.contains("nightTariff"));
		JSONObject data = call("gettripdata", "Tripid", trip);
		assertEquals(data.getJSONArray("morning_tarrif").toString(), meter.getString("morningTariff", ""));
		assertEquals(data.getJSONArray("night_tarrif").toString(), meter.getString("nightTariff", ""));
		assertEquals(data.getString("night_start"), meter.getString("nightstart", ""));
		assertEquals(data.getString("adjust_distance"), meter.getString("increase_distance", ""));

		begin.findViewById(R.id.Reachedpickuptrip).performClick();
		waitFor(() -> begin.findViewById(R.id.begintrip).getVisibility() == View.VISIBLE);
		assertEquals("5", status());

		// A wrong code leaves the screen open and sets this error on the code field.
		EditText code = enterCode(begin, "0");
		assertEquals("Code doesn't match", code.getError().toString());
		enterCode(begin, bookingCode(driver, trip));
		nextScreen(OnTrip.class);
		assertEquals("start", meter.getString("trip_type", ""));
		assertEquals("2", status());
	}

	@Test
	public void withoutNetworkReachedAndBeginAreQueuedAndTheTripStarts() throws Exception {
		String driver = activate();
		String trip = tripAt(driver, "accept");
		BeginTrip begin = beginTrip();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		begin.findViewById(R.id.Reachedpickuptrip).performClick();
		// Offline, reached shows the begin button at once rather than after an answer.
		assertEquals(View.VISIBLE, begin.findViewById(R.id.begintrip).getVisibility());
		enterCode(begin, bookingCode(driver, trip));
		nextScreen(OnTrip.class);

		DBHandler queue = new DBHandler(app);
		// Both requests are queued under their URLs while the server status stays 1, because
		// nothing was sent.
		JSONObject reached = new JSONObject(queue.getSelectedControlData(REACHED));
		assertEquals(trip, reached.getString("TripId"));
		assertEquals("5", reached.getString("status"));
		assertEquals(trip, new JSONObject(queue.getSelectedControlData(BEGIN)).getString("TripId"));
		assertEquals("1", status());

		// opened offline, its rider not loaded, and a tariff request answered without tariffs
		SharedPreferences meter = app.getSharedPreferences("TAXI_BOOKING", 0);
		String tariff = meter.getString("morningTariff", "");
		BeginTrip unloaded = launch(BeginTrip.class, new Intent(app, BeginTrip.class).putExtra("data", "0").putExtra("Status", "5"));
		after(1000);   // past the tariff request's answer
		// With no rider loaded, even the right booking code is rejected.
		assertEquals("Code doesn't match", enterCode(unloaded, bookingCode(driver, trip)).getError().toString());
		// A tariff answer without tariffs must leave the stored tariffs as they were.
		assertEquals(tariff, meter.getString("morningTariff", ""));
	}

	@Test
	public void riderCancelAtThePickupOpensShowDialogAndClearsTheTrip() throws Exception {
		String driver = activate();
		String trip = tripAt(driver, "reached");
		BeginTrip begin = launch(BeginTrip.class,
				new Intent(app, BeginTrip.class).putExtra("data", trip).putExtra("Status", "5"));
		assertEquals(View.VISIBLE, begin.findViewById(R.id.begintrip).getVisibility());
		assertEquals(View.GONE, begin.findViewById(R.id.Reachedpickuptrip).getVisibility());
		// The private socket field is read by reflection so that the cancel below is sent only
		// after the screen is connected.
		Field socket = BeginTrip.class.getDeclaredField("socket");
		socket.setAccessible(true);
		waitFor(() -> ((Socket) socket.get(begin)).connected());
		Thread.sleep(300);

		call("ridercancel", "trip_id", trip);
		Intent dialog = nextScreen(ShowDialog.class);
		assertEquals("Trip cancelled", dialog.getStringExtra("title"));
		assertEquals("The rider cancelled trip " + trip, dialog.getStringExtra("message"));
		// A null default tells a cleared trip id, which is an empty string, apart from one never
		// stored.
		assertEquals("", prefs.getString("trip_id", null));
	}

	@Test
	public void cancelReasonCancelsTheTripAndDontCancelReturnsToBeginTrip() throws Exception {
		String driver = activate();
		String trip = tripAt(driver, "accept");
		BeginTrip begin = beginTrip();
		begin.findViewById(R.id.canceltrip).performClick();
		Intent toCancel = nextScreen(Cancel.class);
		// Cancel is opened with the intent BeginTrip started, so it sees the same extras.
		Cancel cancel = launch(Cancel.class, toCancel);

		cancel.findViewById(R.id.dont_cancel).performClick();
		Intent back = nextScreen(BeginTrip.class);
		assertEquals(trip, back.getStringExtra("data"));
		assertEquals("1", back.getStringExtra("passValue"));
		// Don't cancel returns to BeginTrip with the trip, passValue 1 and exactly the extra keys
		// Cancel was given.
		assertEquals(toCancel.getExtras().keySet(), back.getExtras().keySet());

		// traffic is one of the cancel reasons; choosing it cancels on the server and returns to
		// the map.
		cancel.findViewById(R.id.traffic).performClick();
		nextScreen(DriverLocation.class);
		List<Intent> services = shadowOf(app).getAllStartedServices();
		// The default true makes a missing stopservice extra fail: the last service start must be
		// an ordinary one, not a stop.
		assertFalse(services.get(services.size() - 1).getBooleanExtra("stopservice", true));
		assertEquals("", prefs.getString("trip_id", null));
		assertTrue(begin.isFinishing() && cancel.isFinishing());
		assertEquals("1", call("checkdriver", "device_id", deviceId).getString("success"));
		assertEquals("Cancelled", call("drivertriphistory", "driver_id", driver).getJSONArray("driver_trip_history")
				.getJSONObject(0).getString("status"));
	}
}
