/*
 * Starts the DriverPositionUpdate service under Robolectric with one request in the DBHandler
 * offline queue and feeds it one NMEA RMC sentence as its GPS fix. It then polls with waitFor: the
 * first test until the queue empties, the second until the service is started again with
 * stopservice true.
 */
package com.ralvatra.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Job 18: the position service posts the GPS position and replays the offline queue. */
public class PositionServiceTest extends AppTest {
	static final String QUEUED = "http://www.taxi-dispatch.example/adminpanel/";

	ServiceController<DriverPositionUpdate> startService() {
		return Robolectric.buildService(DriverPositionUpdate.class, new Intent().putExtra("stopservice", false))
				.create().startCommand(0, 1);
	}

	@Test
	public void positionServicePostsTheGpsPositionAndReplaysQueuedRequests() throws Exception {
		String driver = activate();
		String trip = tripAt(driver, "accept");
		DBHandler queue = new DBHandler(app);
		queue.addControlJsonData(QUEUED + "reached_pickuploc",
				new JSONObject().put("DriverId", driver).put("TripId", trip).put("status", "5").toString());
		ServiceController<DriverPositionUpdate> service = startService();
		// An RMC fix gives degrees and minutes: 1101.500 N is 11 + 1.5/60 = 11.025 and 07657.000 E
		// is 76 + 57/60 = 76.95, the values asserted below.
		service.get().onNmeaReceived(0, "$GPRMC,101500,A,1101.500,N,07657.000,E,10.0,0.0,181226,,,A*00");
		waitFor(() -> queue.getRowCount() == 0);
		// Status 5 is the status in the queued body, so it shows up only once the replayed request
		// has reached the server.
		assertEquals("5", call("checkdriver", "device_id", deviceId).getString("status"));

		call("tripcancel", "trip_id", trip, "cancel_by", "driver", "message", "test");
		after(6000);
		String instant = call("instant_booking", "driver_id", driver).getString("trip_id");
		JSONObject at = call("rider_info", "Driverid", driver, "Tripid", instant).getJSONArray("driver_trip_history").getJSONObject(0);
		assertEquals(11.025, at.getDouble("rider_lat"), 1e-4);
		assertEquals(76.95, at.getDouble("rider_long"), 1e-4);
		service.destroy();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Destroying the service must leave no listener registered with the location manager.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void positionServiceStopsOnARefusalAndKeepsUnansweredRequestsQueued() throws Exception {
		// A driver id the server never activated, so the service's requests are refused.
		app.getSharedPreferences("driver_app", 0).edit().putString("driver_id", "99").commit();
		DBHandler queue = new DBHandler(app);
		queue.addControlJsonData(QUEUED + "no_such_call", "{\"TripId\":\"1\"}");
		ServiceController<DriverPositionUpdate> service = startService();
		service.get().onNmeaReceived(0, "$GPRMC,101500,A,1101.500,S,07657.000,W,10.0,0.0,181226,,,A*00");
		Intent[] stop = new Intent[1];
		// A one-element array lets the lambda keep the intent it polled, because Java lambdas
		// cannot assign local variables.
		waitFor(() -> (stop[0] = shadowOf(app).getNextStartedService()) != null && stop[0].getBooleanExtra("stopservice", false));
		assertEquals(1, queue.getRowCount());
		service.destroy();
	}
}
