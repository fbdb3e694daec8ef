/*
 * Tests for the trip-cost screen, going back online, the fare review and two shared formatting
 * helpers, all checked against the server reached through call. The helper ended finishes a 5 km
 * trip on the server and writes its answer into the shared preferences, so each test starts from
 * an ended trip with a known fare. The first test checks the shown fare, keeps the trip across a
 * recreate, then goes online and checks the trip is paid and its saved values cleared. The second
 * reviews one trip, then reviews a no-show and waits for the next booking.
 */
package com.ralvatra.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvatra.driver.conncetdb.CommonFunc;
import com.ralvatra.driver.conncetdb.SharedPref;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.DecimalFormat;

/** Jobs 12 and 13: the trip's cost, going back online, and the fare review. */
public class CostTest extends AppTest {

	/** A trip of 5 km ended on the server, with the cost and distance OnTrip stores from end_trip's answer. */
	JSONObject ended(String driver) throws Exception {
		String trip = tripAt(driver, "begin");
		// All 5 km are in the morning band with no waiting. The final_cost and distance in this
		// answer are what the tests compare against later.
		JSONObject end = call("end_trip", "trip_id", trip, "tot_distance", "5", "tot_distance_morning", "5",
				"tot_distance_night", "0", "tot_waittime_morning", "00:00:00", "tot_waittime_night", "00:00:00");
		SharedPref pref = new SharedPref(app);
		// The ##.## pattern keeps at most two decimals and drops trailing zeros, so 57.0 is stored
		// as "57" and 57.456 as "57.46".
		pref.put("trip_cost", new DecimalFormat("##.##").format(end.getDouble("final_cost")));
		pref.put("distance", end.getString("distance"));
		pref.put("Starttime", "2025-06-01 12:10:00");
		// JSONObject.put returns the same object, so callers get end_trip's answer with trip_id
		// added to it.
		return end.put("trip_id", trip);
	}

	@Test
	public void tripCostShowsTheFareAndGoOnlinePaysTheTripAndOpensTheMap() throws Exception {
		String driver = activate();
		JSONObject end = ended(driver);
		TripCost cost = launch(TripCost.class);
		// The distance is shown with two decimals, so "5" from the server appears as "5.00".
		assertEquals("Total Distance: 5.00 KM", ((TextView) cost.findViewById(R.id.distance)).getText().toString());
		// The rate view is compared with final_cost exactly as the server returned it, not with
		// the value formatted into trip_cost.
		assertEquals(end.getString("final_cost"), ((TextView) cost.findViewById(R.id.rate)).getText().toString());
		cost.findViewById(R.id.fairreview).performClick();
		nextScreen(FareReview.class);

		// recreate builds a new instance, as a configuration change would, so the new instance
		// must still hold the trip in order to pay it.
		cost = (TripCost) screens.get(screens.size() - 1).recreate().get();   // turned: the trip stays
		cost.findViewById(R.id.goonline).performClick();
		nextScreen(DriverLocation.class);
		assertEquals(DriverPositionUpdate.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("1", call("checkdriver", "device_id", deviceId).getString("success"));
		// This test has only one trip, so index 0 is that trip.
		JSONObject row = call("drivertriphistory", "driver_id", driver).getJSONArray("driver_trip_history").getJSONObject(0);
		assertEquals("Completed", row.getString("status"));
		assertEquals(end.getString("final_cost"), row.getString("total_amount"));
		SharedPref pref = new SharedPref(app);
		// Paying the trip removes distance and Starttime, which ended had set.
		assertFalse(pref.Has("distance"));
		assertFalse(pref.Has("Starttime"));
	}

	@Test
	public void fareReviewPostsTheCommentEndsTheTripAndTheDriverGetsTheNextRequest() throws Exception {
		String driver = activate();
		ended(driver);
		TripCost cost = launch(TripCost.class);
		FareReview review = launch(FareReview.class);
		review.findViewById(R.id.mbox).performClick();
		// With the comment box empty, the first click only shows a toast and posts nothing.
		assertEquals(app.getString(R.string.enter_comments), ShadowToast.getTextOfLatestToast());
		((EditText) review.findViewById(R.id.entertext)).setText("The rider paid 50 in cash");
		review.findViewById(R.id.mbox).performClick();
		Intent home = nextScreen(DriverLocation.class);
		assertTrue(review.isFinishing());
		assertTrue(cost.isFinishing());
		// trip_id is set to an empty string, not removed. If it were removed, the null default
		// would be returned and this check would fail.
		assertEquals("", app.getSharedPreferences("driver_app", 0).getString("trip_id", null));
		assertEquals("1", call("checkdriver", "device_id", deviceId).getString("success"));

		tripAt(driver, "begin");   // a trip ended without network: the server has it started
		launch(FareReview.class).findViewById(R.id.email).performClick();   // "Client didn't show"
		nextScreen(DriverLocation.class);
		assertEquals("1", call("checkdriver", "device_id", deviceId).getString("success"));
		// Index 1 holds this test's first trip, because the list puts the newest trip first. It
		// carries the review text and stays Unpaid.
		JSONObject row = call("drivertriphistory", "driver_id", driver).getJSONArray("driver_trip_history").getJSONObject(1);
		assertEquals("Unpaid", row.getString("status"));
		assertEquals("The rider paid 50 in cash", row.getString("review"));

		// The map is relaunched with the intent that the review opened, so it listens for bookings
		// again.
		launch(DriverLocation.class, home);
		String[] next = new String[1];
		// The single-element array lets the lambda store the id, since a lambda can only capture
		// effectively final locals. book is retried until a trip_id comes back.
		waitFor(() -> !(next[0] = book().optString("trip_id")).isEmpty());
		assertEquals(next[0], new JSONObject(nextScreen(TouchAndLoad.class).getStringExtra("message")).getString("TripId"));
	}

	@Test
	public void commonFormatsTakeGoodEmptyAndBadInput() {
		// currency_format groups thousands and pads to two decimals. Input that is not a number
		// comes back unchanged, and empty input stays empty.
		assertEquals("1,234.50", CommonFunc.currency_format("1234.5"));
		assertEquals("", CommonFunc.currency_format(""));
		assertEquals("12 km", CommonFunc.currency_format("12 km"));
		assertEquals("3.14", CommonFunc.DecimalFomatting("3.14159"));
		// DecimalFomatting turns empty input into "0.00" but throws on text that is not a number.
		assertEquals("0.00", CommonFunc.DecimalFomatting(""));
		assertThrows(NumberFormatException.class, () -> CommonFunc.DecimalFomatting("12 km"));
	}
}
