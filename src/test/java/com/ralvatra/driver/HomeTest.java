/*
 * Robolectric tests for the home map, the offline screen, socket trip requests, the account, the
 * trip history and instant trips, all run against the server through call and book. The helpers
 * work by reading recorded state. positionService scans the started-service intents, showsPhoto
 * advances the main looper and compares bitmaps, and history builds three trips at fixed server
 * clocks, then lays out the earnings list so its rows exist. Some tests depend on call order: a
 * latch holds the socket.io event thread while the map pauses, and the account test resumes the
 * map before destroying the account.
 */
package com.ralvatra.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.github.nkzawa.socketio.client.Socket;
import com.github.nkzawa.thread.EventThread;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.ralvatra.driver.conncetdb.SharedPref;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Jobs 3, 4, 5 (home map, offline screen, trip requests) and 14 to 17 (account, history, instant trip). */
public class HomeTest extends AppTest {

	/** Whether the position service was started with stopservice set to stop. */
	boolean positionService(boolean stop) {
		// Every recorded start is scanned, not only the latest one, so an earlier start still
		// counts. The default passed to getBooleanExtra is the opposite of stop, so only an extra
		// actually set to stop can match.
		for (Intent i : shadowOf(app).getAllStartedServices())
			if (i.getComponent().getClassName().equals(DriverPositionUpdate.class.getName())
					&& i.hasExtra("stopservice") && i.getBooleanExtra("stopservice", !stop) == stop) return true;
		return false;
	}

	/** A Picasso of this test's application, with nothing cached. */
	@Before
	public void freshPicasso() {
		// Clearing Picasso's static singleton makes the next use build a new instance on this
		// test's application with an empty cache. Without this, a bitmap cached by an earlier test
		// could be shown without a load.
		ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
	}

	/**
	 * Whether the view shows the stand-in server's photo of that name; Picasso hands results on in
	 * batches 200 ms apart (on the looper clock).
	 */
	static boolean showsPhoto(ImageView view, String name) {
		// Each call runs only the main-looper tasks due within the next 200 ms. waitFor repeats
		// the call until a batch has delivered the image.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// sameAs compares the pixels with the decoded file. A placeholder or any drawable that is
		// not a bitmap gives false.
		return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap()
				.sameAs(BitmapFactory.decodeFile("stubs/driverimage/" + name));
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void homeGoesOnlineAtStartAndTheSwitchTakesTheDriverOfflineAndBack() throws Exception {
		activate();
		// the socket.io thread is held, so the map's socket still connects when the map is left
		CountDownLatch socketThread = new CountDownLatch(1);
		// EventThread.exec queues this task on socket.io's event thread, where it blocks on the
		// latch. The socket's own work on that thread waits behind it until countDown.
		EventThread.exec(() -> {
			try {
				socketThread.await();
			} catch (InterruptedException e) {
				// let the socket go on
			}
		});
		DriverLocation home = launch(DriverLocation.class);
		try {
			// The map is paused while its socket is blocked, and the check confirms the book
			// listener is already gone.
			screens.get(0).pause();
			assertFalse(((Socket) ReflectionHelpers.getField(home, "socket")).hasListeners("book"));
		} finally {
			// The latch is released in finally, so the event thread never stays blocked, even when
			// the assertion fails.
			socketThread.countDown();
		}
		screens.get(0).resume();
		// An empty permission result, as comes back from a dismissed dialog, must not keep the map
		// from starting the position service.
		home.onRequestPermissionsResult(6, new String[0], new int[0]);   // a dismissed request
		waitFor(() -> positionService(false));
		View online = home.findViewById(R.id.go_online_Switch);
		online.performClick();
		nextScreen(ChangeAvailability.class);
		// The switch opens the offline screen and also starts the position service with
		// stopservice set to true.
		assertTrue(positionService(true));
		screens.get(0).pause().resume();   // back on the map, switched offline
		waitFor(() -> home.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		// "No driver available" shows that the server now counts this driver as offline.
		assertEquals("No driver available", book().getString("message"));

		// Clearing the recorded starts means the check below sees only the start caused by this
		// click, not the one made earlier.
		shadowOf(app).clearStartedServices();
		online.performClick();
		waitFor(() -> positionService(false));
		assertEquals("1", book().getString("driver_id"));
	}

	@Test
	public void homeBackGoesOfflineAndLeavesWithoutTheOfflineScreen() throws Exception {
		activate();
		DriverLocation home = launch(DriverLocation.class);
		waitFor(() -> positionService(false));
		// A key down and a key up make one full back press.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		waitFor(() -> positionService(true));
		assertTrue(home.isFinishing());
		// No activity is started, so back closes the map without opening the offline screen.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("No driver available", book().getString("message"));
	}

	@Test
	public void homeButtonsOpenTheirScreensAndFixesMoveTheDriversMarker() throws Exception {
		activate();
		DriverLocation home = launch(DriverLocation.class);
		home.findViewById(R.id.earning_Button).performClick();
		nextScreen(EarningList.class);
		home.findViewById(R.id.Instant_Button).performClick();
		nextScreen(InstantTripActivity.class);
		home.findViewById(R.id.account_Button).performClick();
		nextScreen(DriverAccount.class);
		// the account, left with back: the map resumes its position updates before the account closes
		ActivityController<?> mapScreen = screens.get(0);
		mapScreen.pause();
		launch(DriverAccount.class);
		ActivityController<?> account = screens.get(1);
		account.pause();
		// The loop below drains the stops recorded so far. The check after it then sees only what
		// destroying the account stops, which must be nothing.
		mapScreen.resume();
		while (shadowOf(app).getNextStoppedService() != null);
		account.stop().destroy();
		assertNull(shadowOf(app).getNextStoppedService());

		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Two fixes 0.02° apart in latitude. The map must keep a single marker, move it to the
		// last fix and center the camera there.
		for (double lat : new double[] {11.0, 11.02}) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(lat);
			fix.setLongitude(76.95);
			fix.setTime(System.currentTimeMillis());
			shadowOf(lm).simulateLocation(fix);
		}
		// Idling runs the queued location callbacks on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		GoogleMap map = ((MapView) home.findViewById(R.id.map)).getMap();
		List<Marker> markers = map.getMarkers();
		// A count of one shows the marker was moved, not that a second marker was added.
		assertEquals(1, markers.size());
		assertEquals(11.02, markers.get(0).getPosition().latitude, 1e-9);
		assertEquals(11.02, map.getCameraPosition().target.latitude, 1e-9);
	}

	@Test
	public void offlineScreenOpensTheAccountAndGoesOnline() throws Exception {
		activate();
		ChangeAvailability offline = launch(ChangeAvailability.class);
		offline.findViewById(R.id.account).performClick();
		nextScreen(DriverAccount.class);
		offline.findViewById(R.id.goonline).performClick();
		// Going online finishes the screen asynchronously, so the test waits for it.
		waitFor(offline::isFinishing);
		assertTrue(positionService(false));
		assertEquals("1", book().getString("driver_id"));
	}

	@Test
	public void offlineScreenShowsTheRefusalAndStays() throws Exception {
		// No driver is activated here, and the server's refusal for an empty driver_id becomes the
		// expected toast text.
		String refusal = call("goonline", "driver_id", "").getString("message");
		ChangeAvailability offline = launch(ChangeAvailability.class);
		offline.findViewById(R.id.goonline).performClick();
		waitFor(() -> refusal.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(offline.isFinishing());
		assertFalse(positionService(false));
	}

	@Test
	public void tripRequestOverTheSocketOpensTouchAndLoadAndARiderCancelIsShown() throws Exception {
		activate();
		launch(DriverLocation.class);
		waitFor(() -> positionService(false));
		// The id that book returns must match the TripId inside the JSON text that TouchAndLoad
		// receives in its message extra.
		String trip = book().getString("trip_id");
		JSONObject message = new JSONObject(nextScreen(TouchAndLoad.class).getStringExtra("message"));
		assertEquals("TripRequest", message.getString("Type"));
		assertEquals(trip, message.getString("TripId"));

		call("ridercancel", "trip_id", trip);
		waitFor(() -> ("The rider cancelled trip " + trip).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void accountShowsTheDriversDetailsAndPhoto() throws Exception {
		activate();
		DriverAccount account = launch(DriverAccount.class);
		// The details load asynchronously, so the test waits for the name before reading the other
		// fields.
		waitFor(() -> text(account, R.id.drivername).equals("Arun Kumar"));
		assertEquals("TN 38 AB 1001", text(account, R.id.textView3));
		assertEquals("Sedan", text(account, R.id.textView4));
		assertEquals("9000000001", text(account, R.id.textView5));
		assertEquals(4.5f, ((RatingBar) account.findViewById(R.id.ratingBar1)).getRating(), 0);
		waitFor(() -> showsPhoto(account.findViewById(R.id.driverimg), "driver1.jpg"));
	}

	static Clock at(String time) {
		// The local date-time is read as UTC and the clock is fixed there. A server time of 14:07
		// therefore appears as "02:07 PM" in the list.
		return Clock.fixed(LocalDateTime.parse(time).toInstant(ZoneOffset.UTC), ZoneOffset.UTC);
	}

	/**
	 * EarningList, laid out, over a trip begun on 4 March, ended without network and paid from TripCost,
	 * a trip cancelled on 5 March and a 5 km trip with 2 min waiting ended on 6 March.
	 */
	RecyclerView history() throws Exception {
		String driver = activate();
		server.setClock(at("2024-03-04T10:00:00"));
		tripAt(driver, "begin");
		String[] offline = {"trip_cost", "68", "distance", "5.31", "Starttime", "2024-03-04 10:02:00", "end_time", "2024-03-04 10:25:00"};
		// The array holds key and value pairs, read two at a time, with the values that a meter
		// ended offline would leave for TripCost.
		for (int i = 0; i < offline.length; i += 2) new SharedPref(app).put(offline[i], offline[i + 1]);
		// Going online from TripCost pays the trip with these values, which later show as "68.00",
		// "5.31 km", "10:02 am" and "10:25 am".
		launch(TripCost.class).findViewById(R.id.goonline).performClick();
		nextScreen(DriverLocation.class);
		server.setClock(at("2024-03-05T09:30:00"));
		// The driver cancels an accepted trip, and its row then shows a fare of "0.00".
		call("tripcancel", "trip_id", tripAt(driver, "accept"), "cancel_by", "driver", "message", "No show");
		server.setClock(at("2024-03-06T14:07:00"));
		// This trip is ended on the server only and never paid from TripCost. Its details later
		// show the status Unpaid and the fare 57.00.
		call("end_trip", "trip_id", tripAt(driver, "begin"), "tot_distance_morning", "5", "tot_distance_night", "0",
				"tot_waittime_morning", "00:02:00", "tot_waittime_night", "00:00:00", "tot_distance", "5", "tot_waittime", "00:02:00");
		RecyclerView rows = launch(EarningList.class).findViewById(R.id.driver_History);
		// The adapter is set only after the history has loaded.
		waitFor(() -> rows.getAdapter() != null);
		// RecyclerView creates view holders only during layout. Without measuring and laying out
		// at 480 by 800, findViewHolderForAdapterPosition would return null.
		rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 480, 800);
		return rows;
	}

	static String rowText(RecyclerView rows, int position, int id) {
		return ((TextView) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
	}

	@Test
	public void earningsListEachTripWithDateAndFareAndARowOpensItsDetails() throws Exception {
		RecyclerView rows = history();
		// The newest trip comes first, so position 0 is the last trip built and position 2 is the
		// first.
		assertEquals(3, rows.getAdapter().getItemCount());
		assertEquals("06-03-2024 02:07 PM", rowText(rows, 0, R.id.trip_datetime));
		assertEquals("57.00", rowText(rows, 0, R.id.trip_Fare));
		assertEquals("05-03-2024 09:30 AM", rowText(rows, 1, R.id.trip_datetime));
		assertEquals("0.00", rowText(rows, 1, R.id.trip_Fare));
		assertEquals("68.00", rowText(rows, 2, R.id.trip_Fare));
		rows.findViewHolderForAdapterPosition(2).itemView.performClick();
		// A row click passes its trip as the serializable extra trip_list.
		DriverHistoryList trip = (DriverHistoryList) nextScreen(DriverTripList.class).getSerializableExtra("trip_list");
		assertEquals("Completed", trip.getStatus());
		assertEquals("68.00", trip.getTotal_amount());
		assertEquals("5.31 km", trip.getDistance());
		assertEquals("10:02 am", trip.getStart_time());
		assertEquals("10:25 am", trip.getEnd_time());
	}

	@Test
	public void tripDetailsShowTheChosenTripAndTheRiderPhoto() throws Exception {
		RecyclerView rows = history();
		rows.findViewHolderForAdapterPosition(0).itemView.performClick();
		// The details screen is launched with the intent that the row click produced.
		DriverTripList details = launch(DriverTripList.class, nextScreen(DriverTripList.class));
		assertEquals("Date: 2024-03-06 14:07:00", text(details, R.id.trip_date));
		assertEquals("Status: Unpaid", text(details, R.id.trip_status));
		assertEquals("Pickup: Station", text(details, R.id.trip_pickup));
		assertEquals("Drop-off: Airport", text(details, R.id.trip_dropoff));
		assertEquals("Fare: 57.00", text(details, R.id.trip_fare));
		assertEquals("Distance: 5 km", text(details, R.id.trip_distance));
		assertEquals("Wait time: 00:02:00", text(details, R.id.trip_waittime));
		assertEquals("Start time: 02:07 pm", text(details, R.id.trip_start_time));
		assertEquals("Vehicle type: Sedan", text(details, R.id.trip_vehicle_type));
		waitFor(() -> showsPhoto(details.findViewById(R.id.rider_photo), "driver1.jpg"));
	}

	@Test
	public void instantTripOpensBeginTripReadyToBeginWithTheBookingCode() throws Exception {
		String driver = activate();
		// The driver goes online first; the refusal test below skips this step and is refused.
		call("goonline", "driver_id", driver);
		InstantTripActivity instant = launch(InstantTripActivity.class);
		Intent begin = nextScreen(BeginTrip.class);
		assertEquals("2", begin.getStringExtra("passValue"));
		assertTrue(instant.isFinishing());
		String trip = app.getSharedPreferences("driver_app", 0).getString("trip_id", "");
		assertEquals("1", app.getSharedPreferences("driver_app", 0).getString("value", ""));
		JSONObject state = call("checkdriver", "device_id", deviceId);
		assertEquals(trip, state.getString("trip_id"));
		// The instant trip is the driver's current trip, with status "5", the same status that
		// reached_pickuploc sets in the launcher test.
		assertEquals("5", state.getString("status"));

		BeginTrip beginTrip = launch(BeginTrip.class, begin);
		// The begin button is checked only after the rider's name has loaded.
		waitFor(() -> !text(beginTrip, R.id.ridername).isEmpty());
		View beginButton = beginTrip.findViewById(R.id.begintrip);
		assertEquals(View.VISIBLE, beginButton.getVisibility());
		beginButton.performClick();
		// The dialog must be prefilled with the booking code that rider_info reports for this
		// trip.
		String code = call("rider_info", "Driverid", driver, "Tripid", trip).getJSONArray("driver_trip_history")
				.getJSONObject(0).getString("Booking_code");
		assertEquals(code, ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.codetext)).getText().toString());
	}

	@Test
	public void instantTripRefusedWhileOfflineShowsTheMessageAndCloses() throws Exception {
		// Without going online, instant_booking is refused, and its message is the expected toast.
		String refusal = call("instant_booking", "driver_id", activate()).getString("message");
		InstantTripActivity instant = launch(InstantTripActivity.class);
		waitFor(instant::isFinishing);
		assertEquals(refusal, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
