package com.ralvatra.driver;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission requests; the answer comes to the activity's onRequestPermissionsResult
 * with request code 6.
 */
public class MarshmallowPermission {

	public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 6;

	/**
	 * True when fine location and phone state are both granted; otherwise requests the missing
	 * ones, fine location first, and returns false.
	 */
	public static boolean checkAndRequestPermissions(Activity activity) {
		List<String> listPermissionsNeeded = new ArrayList<String>();
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
		}
		if (!listPermissionsNeeded.isEmpty()) {
			ActivityCompat.requestPermissions(activity,
					listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
					REQUEST_ID_MULTIPLE_PERMISSIONS);
			return false;
		}
		return true;
	}

	/**
	 * Same for the phone state permission alone.
	 */
	public static boolean checkPhoneStateRequestPermissions(Activity activity) {
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity,
					new String[] { Manifest.permission.READ_PHONE_STATE },
					REQUEST_ID_MULTIPLE_PERMISSIONS);
			return false;
		}
		return true;
	}

	/**
	 * Tells the driver which of the requested permissions were refused and that the app needs
	 * them; nothing is shown when all were granted.
	 */
	public static void PermissionList(Activity activity, String[] permissions, int[] grantResults) {
		StringBuilder refused = new StringBuilder();
		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				if (refused.length() > 0) {
					refused.append(", ");
				}
				refused.append(permissions[i].substring(permissions[i].lastIndexOf('.') + 1));
			}
		}
		if (refused.length() > 0) {
			Toast.makeText(activity, "Permission refused: " + refused
					+ ". The app needs these permissions to work; please allow them.", Toast.LENGTH_LONG).show();
		}
	}
}
