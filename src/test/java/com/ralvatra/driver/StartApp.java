/*
 * Walks the app screen by screen after faking the device: location and phone-state permissions
 * granted, a device id set and both location providers enabled. Each activity intent is built and
 * set up with Robolectric and its visible texts are printed. The main looper is then idled every
 * 100 ms, printing each new toast and alert, until the app starts the next activity or 10 s pass.
 */
package com.ralvatra.driver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import adminpanel.AdminPanelServer;

/**
 * The start command of the README (mvn test -Dtest=StartApp), not a test: the stand-in server and
 * the launcher activity under Robolectric, with the device's part played, printing each screen the
 * app opens, its visible texts, toasts and alerts, until no new screen opens for 10 s.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		AdminPanelServer.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId(System.getProperty("device.id", "device-" + UUID.randomUUID()));
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Toast toast = null;
		AlertDialog alert = null;
		while (next != null) {
			// The intent must name an explicit Activity class: asSubclass throws for a class that
			// is not one.
			Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			Activity shown = Robolectric.buildActivity(screen, next).setup().get();
			System.out.println("[screen] " + screen.getSimpleName());
			print(shown.getWindow().getDecorView());
			// Cleared so that the wait below ends only on an activity started after this screen
			// was built.
			next = null;
			for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
				// Runs the work queued on the main thread, so callbacks posted from other threads
				// take effect during the wait.
				shadowOf(Looper.getMainLooper()).idle();
				// Toasts and alerts are compared by reference, so each one is printed once, when
				// it first becomes the latest.
				if (ShadowToast.getLatestToast() != toast) {
					toast = ShadowToast.getLatestToast();
					System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
				}
				if (ShadowAlertDialog.getLatestAlertDialog() != alert) {
					alert = ShadowAlertDialog.getLatestAlertDialog();
					System.out.println("[alert] " + shadowOf(alert).getMessage());
				}
				next = shadowOf(app).getNextStartedActivity();
			}
		}
	}

	static void print(View view) {
		// isShown is false for a hidden view or for one under a hidden parent, so a hidden subtree
		// is skipped whole.
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
