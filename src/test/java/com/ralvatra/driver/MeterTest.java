package com.ralvatra.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.ralvatra.driver.conncetdb.SharedPref;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** Jobs 9 to 11: the trip meter (OnTrip), its end online and offline, and resuming a started trip. */
public class MeterTest extends AppTest {
	static final TimeZone ZONE = TimeZone.getDefault();
	final List<ActivityController<OnTrip>> meters = new ArrayList<>();
	long gps = System.currentTimeMillis() / 1000 * 1000;
	SharedPref pref;

	@Before
	public void meterSetUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		pref = new SharedPref(app);
	}

	@After
	public void meterTearDown() {
		for (ActivityController<OnTrip> meter : meters) meter.pause().stop().destroy();
		TimeZone.setDefault(ZONE);
	}

	/** The device's clock shows hour:30 (its time zone is set so; the app reads hours from Calendar). */
	static void clockAt(int hour) {
		int utc = (int) (System.currentTimeMillis() / 60000 % 1440);
		int offset = Math.floorMod(hour * 60 + 30 - utc + 720, 1440) - 720;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
				offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
	}

	/** A started trip as BeginTrip leaves it for OnTrip: rider, gettripdata's tariff, Starttime, trip_type. */
	String started(int startHour) throws Exception {
		String trip = tripAt(activate(), "begin");
		JSONObject data = call("gettripdata", "Tripid", trip);
		String[] keys = {"Driver_name", "Ravi", "Driver_pickup", "Station", "Driver_dropOff", "Airport",
				"destLat", "11.03", "destLong", "77.04", "increase_distance", data.getString("adjust_distance"),
				"nightstart", data.getString("night_start"), "nightend", data.getString("night_end"),
				"morningTariff", data.getJSONArray("morning_tarrif").toString(),
				"nightTariff", data.getJSONArray("night_tarrif").toString(), "trip_type", "start",
				"Starttime", new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + String.format(" %02d:10:00", startHour)};
		for (int i = 0; i < keys.length; i += 2) pref.put(keys[i], keys[i + 1]);
		return trip;
	}

	OnTrip meter(Intent intent) {
		meters.add(Robolectric.buildActivity(OnTrip.class, intent).setup());
		return meters.get(meters.size() - 1).get();
	}

	/** The receiver's RMC sentence for GPS time t, at 11°00'N (or lat) 76°54'E. */
	static String rmc(long t, String fix, double knots, String lat) {
		return "$GPRMC," + new SimpleDateFormat("HHmmss").format(t) + "," + fix + "," + lat + ",N,07654.0000,E,"
				+ knots + ",0.0," + new SimpleDateFormat("ddMMyy").format(t) + ",,,A";
	}

	/** Sentences at the device's hour: each a second after the last, at 964 knots (0.4959 km). */
	void drive(int hour, int seconds) {
		clockAt(hour);
		for (int i = 0; i < seconds; i++) meters.get(meters.size() - 1).get().onNmeaReceived(0, rmc(gps += 1000, "A", 964, "1100.0000"));
	}

	/** The meter's display after one more sentence. */
	String sentence(long t, String fix, double knots) {
		OnTrip on = meters.get(meters.size() - 1).get();
		on.onNmeaReceived(0, rmc(t, fix, knots, "1100.0000"));
		return ((TextView) on.findViewById(R.id.landmark)).getText().toString();
	}

	/** End, confirmed with Yes. */
	void end() {
		meters.get(meters.size() - 1).get().findViewById(R.id.endtrips).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
	}

	void offline() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/**
	 * The fare of a trip ended without network, begun at startHour and ended at endHour (while waiting
	 * since half an hour before, if asked), driven legs of (hour, seconds).
	 */
	String fare(int startHour, int endHour, boolean waitedHalfAnHour, int... legs) throws Exception {
		pref.put("Starttime", String.format("2025-06-01 %02d:10:00", startHour));
		clockAt(endHour);
		if (waitedHalfAnHour) {   // as OnTrip saves it when left while waiting
			pref.put("last_click_trip", "continue");
			pref.put("waitTimePause", new Date(System.currentTimeMillis() - 1800000).toString());
		}
		meter(new Intent(app, OnTrip.class));
		for (int i = 0; i < legs.length; i += 2) drive(legs[i], legs[i + 1]);
		clockAt(endHour);
		end();   // a wait still running counts
		nextScreen(TripCost.class);
		return pref.getString("trip_cost");
	}

	@Test
	public void meterCountsGpsDistanceAndWaitingPostsUpdatesAndEndTripOpensTripCost() throws Exception {
		String trip = started(12);
		clockAt(12);
		OnTrip on = meter(new Intent(app, OnTrip.class));
		drive(12, 4);
		assertEquals("DistanceTravelled:1.98", ((TextView) on.findViewById(R.id.landmark)).getText().toString());
		on.findViewById(R.id.stopBackground).performClick();
		Thread.sleep(1100);
		on.findViewById(R.id.stopBackground).performClick();
		waitFor(() -> call("retrieve_trip", "trip_id", trip).optString("morning_distance").equals("1.98"));
		assertTrue(call("retrieve_trip", "trip_id", trip).getLong("transit_waittime") >= 1000);

		String url = System.getProperty("adminpanel.url");
		System.setProperty("adminpanel.url", "http://127.0.0.1:9");   // nothing answers
		try {
			end();
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());   // the progress dialog
		} finally {
			System.setProperty("adminpanel.url", url);
		}
		assertFalse(on.isFinishing());
		end();
		nextScreen(TripCost.class);
		JSONObject ended = call("end_trip", "trip_id", trip);   // a repeated end answers the same
		assertEquals(ended.getDouble("final_cost"), Double.parseDouble(pref.getString("trip_cost")), 0);
		assertEquals("1.98", ended.getString("distance"));
		assertEquals("1.98", pref.getString("distance"));
		assertEquals("3", call("checkdriver", "device_id", deviceId).getString("status"));
	}

	@Test
	public void meterStopsPostingUpdatesWhenItStops() throws Exception {
		String trip = started(12);
		clockAt(12);
		meter(new Intent(app, OnTrip.class));
		drive(12, 2);
		waitFor(() -> call("retrieve_trip", "trip_id", trip).optString("morning_distance").equals("0.99"));
		meters.get(0).pause().resume();
		meters.remove(0).pause().stop().destroy();
		call("update_trip_data", "trip_id", trip, "morning_distance", "5", "latitude", "11.0", "longitude", "76.9");
		after(6000);
		assertEquals("5", call("retrieve_trip", "trip_id", trip).getString("morning_distance"));

		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ActivityController<OnTrip> denied = Robolectric.buildActivity(OnTrip.class).create();
		assertTrue(denied.get().isFinishing());
		denied.destroy();
	}

	@Test
	public void offlineEndComputesTheFareFromTheSavedTariffAndOpensTripCost() throws Exception {
		started(22);
		offline();
		// night 22 to 6, 2 free km, night Start 25, PerKm 12, fee 10: 4.96 km at night -> 25 + 2.96 x 12 + 10
		assertEquals("71", fare(22, 23, false, 23, 10));
		assertEquals(4.96, Double.parseDouble(pref.getString("distance")), 0.005);
		assertEquals(4.96, Double.parseDouble(pref.getString("distance_night")), 0.005);
		assertEquals("0.0", pref.getString("distance_morning"));
		assertEquals("61.0", pref.getString("amount_without_con"));
		assertEquals("00:00:00", pref.getString("waittime"));
		assertTrue(pref.getString("end_time").matches("\\d{4}-\\d\\d-\\d\\d 23:\\d\\d:\\d\\d"));
	}

	@Test
	public void resumingAStartedTripAddsTheDistanceSinceTheLastSavedPoint() throws Exception {
		String trip = started(12);
		call("update_trip_data", "trip_id", trip, "distance_covered", "3.5", "night_distance", "1.5",
				"morning_distance", "2", "latitude", "11.0", "longitude", "76.9", "transit_waittime", "60000");
		launch(CheckDriverStatus.class);
		Intent next = nextScreen(OnTrip.class);
		assertEquals("continue", pref.getString("trip_type"));
		assertEquals("2", pref.getString("rt_morning_distance"));
		assertEquals("11.0", pref.getString("rt_latitude"));

		clockAt(12);
		OnTrip on = meter(next);
		// the first fix, 0.05° north of the saved point: 5.56 km more in the morning band
		on.onNmeaReceived(0, rmc(gps, "A", 0, "1103.0000"));
		assertEquals("DistanceTravelled:9.06", ((TextView) on.findViewById(R.id.landmark)).getText().toString());
		assertEquals("start", pref.getString("trip_type"));
		waitFor(() -> call("retrieve_trip", "trip_id", trip).optString("morning_distance").equals("7.56"));
		JSONObject saved = call("retrieve_trip", "trip_id", trip);
		assertEquals("1.5", saved.getString("night_distance"));
		assertEquals("60000", saved.getString("transit_waittime"));
	}

	@Test
	public void gprmcSentencesDriveTheOdometerByGpsTimeAndTheDevicesHour() throws Exception {
		String trip = started(12);
		pref.put("increase_distance", "10");
		clockAt(12);
		meter(new Intent(app, OnTrip.class));
		long t = gps;
		// 100 knots = 185.2 km/h = 0.0514 km a second; the display adds 10 %
		assertEquals("DistanceTravelled:0.06", sentence(t, "A", 100));          // the first counts 1 s
		assertEquals("DistanceTravelled:0.62", sentence(t + 10000, "A", 100));  // 10 s: + 0.514
		assertEquals("DistanceTravelled:0.68", sentence(t + 10000, "A", 100));  // same second counts 1 s
		assertEquals("DistanceTravelled:0.68", sentence(t + 40000, "A", 100));  // 1.54 km in 30 s: dropped
		assertEquals("DistanceTravelled:0.68", sentence(t + 41000, "V", 100));  // no fix
		assertEquals("DistanceTravelled:0.96", sentence(t + 45000, "A", 100));  // 5 s since the dropped one
		clockAt(23);
		assertEquals("DistanceTravelled:1.02", sentence(t + 46000, "A", 100));
		// the server gets the bands unadjusted: 0.87 km in the morning, 0.05 km at night
		waitFor(() -> call("retrieve_trip", "trip_id", trip).optString("night_distance").equals("0.05"));
		assertEquals("0.87", call("retrieve_trip", "trip_id", trip).getString("morning_distance"));
	}

	@Test
	public void waitingCountsInTheBandOfTheHourItEnds() throws Exception {
		started(20);
		offline();
		pref.put("last_click_trip", "continue");   // left while waiting, half an hour ago
		pref.put("waitTimePause", new Date(System.currentTimeMillis() - 1800000).toString());
		clockAt(23);
		OnTrip on = meter(new Intent(app, OnTrip.class));
		drive(23, 1);
		on.findViewById(R.id.stopBackground).performClick();
		clockAt(12);
		on.findViewById(R.id.stopBackground).performClick();
		Thread.sleep(1100);
		on.findViewById(R.id.stopBackground).performClick();
		Thread.sleep(2000);
		meters.get(0).pause().resume();   // left and back while not waiting: nothing more
		end();
		nextScreen(TripCost.class);
		assertTrue(pref.getString("waittime_night"), pref.getString("waittime_night").startsWith("00:30:0"));
		assertTrue(pref.getString("waittime_morning"), pref.getString("waittime_morning").matches("00:00:0[1-3]"));
		assertTrue(pref.getString("waittime"), pref.getString("waittime").startsWith("00:30:0"));
	}

	@Test
	public void offlineFareFollowsTheBandsFreeKmWaitChargeAndFee() throws Exception {
		started(12);
		offline();
		// morning: Start 20, PerKm 10, WaitingPH 60, fee 5; night (22 to 6): 25, 12, 90, 10; 2 free km;
		// the fee is the start band's; a second of driving is 0.4959 km
		assertEquals("47", fare(23, 2, false, 1, 6));             // night, past midnight: 25 + 0.98 x 12 + 10
		assertEquals("55", fare(8, 12, false, 12, 10));           // morning: 20 + 2.96 x 10 + 5
		assertEquals("65", fare(5, 7, false, 5, 2, 7, 8));        // night 0.99 km, then 3.97 km: 25 + 2.96 x 10 + 10
		assertEquals("59", fare(20, 23, false, 20, 6, 23, 4));    // morning 2.98 km, then 1.98 km: 20 + 0.98 x 10 + 1.98 x 12 + 5
		assertEquals("25", fare(8, 12, false, 12, 3));            // 1.49 km, within the free km: 20 + 5
		assertEquals("56", fare(8, 12, true, 12, 3));             // and half an hour's wait (and seconds): + 30.0x
		assertEquals("81", fare(23, 23, true, 23, 3));            // at night: 25 + 45.0x + 10
	}
}
