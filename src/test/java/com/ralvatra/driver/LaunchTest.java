/*
 * Tests for the launcher's routing and for activation. One trip is moved through its server-side
 * steps, and after each step the launcher is started again and the screen it opens is checked. No
 * driver leads to login, an accepted or arrived trip to BeginTrip, a begun trip to
 * CheckDriverStatus and an ended trip to TripCost. The activation tests cover the success path and
 * three refusals, in the order the screen checks them.
 */
package com.ralvatra.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.ralvatra.driver.conncetdb.SharedPref;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** Jobs 1 and 2: the launcher's routing and the driver's activation. */
public class LaunchTest extends AppTest {

	@Test
	public void launchRoutesAnIdleDriverToTheMapAndStartsThePositionService() throws Exception {
		activate();
		launch(CheckUserActivation.class);
		nextScreen(DriverLocation.class);
		// For an idle driver, the launch starts the position service, and the check reads the
		// first service start recorded.
		assertEquals(DriverPositionUpdate.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void launchRoutesByTheDriversTripState() throws Exception {
		// Before activation, there is no driver, so the launcher opens login.
		launch(CheckUserActivation.class);
		nextScreen(DriverLogin.class);

		String driver = activate();
		String trip = tripAt(driver, "accept");
		launch(CheckUserActivation.class);
		// The accepted trip's id reaches BeginTrip in the data extra.
		assertEquals(trip, nextScreen(BeginTrip.class).getStringExtra("data"));

		call("reached_pickuploc", "DriverId", driver, "TripId", trip, "status", "5");
		launch(CheckUserActivation.class);
		// After reached_pickuploc, the status "5" is passed on as the Status extra.
		assertEquals("5", nextScreen(BeginTrip.class).getStringExtra("Status"));

		call("begintrip", "TripId", trip, "pickup_lat", "11.0", "pickup_long", "76.9");
		launch(CheckUserActivation.class);
		// A begun trip routes to CheckDriverStatus, not to BeginTrip.
		nextScreen(CheckDriverStatus.class);

		call("end_trip", "trip_id", trip, "tot_distance_morning", "0", "tot_distance_night", "0",
				"tot_waittime_morning", "00:00:00", "tot_waittime_night", "00:00:00", "tot_distance", "0");
		launch(CheckUserActivation.class);
		nextScreen(TripCost.class);
	}

	@Test
	public void launchAppliesTheSavedLanguageAndAlertsWithoutNetwork() throws Exception {
		new SharedPref(app).put("language", "fr");
		// A null active network makes the device look disconnected, which shows the alert.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		launch(CheckUserActivation.class);
		assertEquals("fr", Locale.getDefault().getLanguage());
		assertEquals("Please check your Internet Connection and try again!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		screens.get(0).pause().stop().destroy();   // left before the check begins: it never does
		after(4000);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void activationStoresTheDriverAndOpensTheMap() throws Exception {
		DriverLogin login = launch(DriverLogin.class);
		((EditText) login.findViewById(R.id.name)).setText("ACT1001");
		// Terms are ticked before signing in; without this, the terms alert checked in the next
		// test is shown.
		login.findViewById(R.id.acceptterms).performClick();
		login.findViewById(R.id.signin).performClick();
		nextScreen(DriverLocation.class);
		assertEquals("1", app.getSharedPreferences("driver_app", 0).getString("driver_id", ""));
		// Activation stores a non-empty gcm_id along with the driver id.
		assertFalse(app.getSharedPreferences("driver_app", 0).getString("gcm_id", "").isEmpty());
		assertEquals("1", call("checkdriver", "device_id", deviceId).getString("success"));
	}

	@Test
	public void activationRefusesAnEmptyCodeUntickedTermsAndAWrongCode() throws Exception {
		DriverLogin login = launch(DriverLogin.class);
		EditText code = login.findViewById(R.id.name);
		// An empty code is refused first, with the activation code alert.
		login.findViewById(R.id.signin).performClick();
		assertEquals(app.getString(R.string.act_code_alert), ShadowToast.getTextOfLatestToast());
		code.setText("ACT1001");
		login.findViewById(R.id.signin).performClick();
		// With a code but terms unticked, the terms alert is shown.
		assertEquals(app.getString(R.string.terms_alert), ShadowToast.getTextOfLatestToast());
		code.setText("WRONG");
		login.findViewById(R.id.checkbox).performClick();
		login.findViewById(R.id.signin).performClick();
		// The expected message is fetched from the server with the same code, so the test follows
		// the server's wording.
		String wrong = call("driver_activation", "activation_code", "WRONG", "device_id", deviceId, "gcm_id", "")
				.getString("message");
		waitFor(() -> wrong.equals(ShadowToast.getTextOfLatestToast()));
		// A refused code leaves driver_id unset.
		assertEquals("", app.getSharedPreferences("driver_app", 0).getString("driver_id", ""));
	}
}
