/*
 * Runs the driver activation screen and sends the activation request. onCreate first makes sure
 * there is a push registration id: it reuses the stored one, or registers in the background and
 * saves the new id with the app's version code. It then reads the device id when phone-state
 * permission allows and wires up the input controls. Sign-in checks the connection, the code and
 * the terms box, then AcitvateDriver posts the code, device id and registration id. On success it
 * saves driver_id in the shared "driver_app" preferences and opens DriverLocation.
 */
package com.ralvatra.driver;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralvatra.driver.utilities.ConnectionDetector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverLogin extends Activity {

	private static final String TAG = "DRIVER";

	EditText activationCode;
	CheckBox checkBox;
	TextView acceptTerms;
	private Button signin;
	private ConnectionDetector cd;
	/**
	 * driverId comes from the activation reply, deviceId from TelephonyManager, and gcmId from
	 * preferences or a fresh registration.
	 */
	private String driverId, deviceId, gcmId;
	private ProgressBar progressBar;
	private SharedPreferences pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().addFlags(
	                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_driver_login);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		cd = new ConnectionDetector(DriverLogin.this);
		// This is the same "driver_app" file that getGcmPreferences returns and that
		// DriverPositionUpdate reads driver_id from.
		pref = getSharedPreferences("driver_app", MODE_PRIVATE);
		// gcm
		context = getApplicationContext();
		// When checkPlayServices returns false, gcm and gcmId are left unset, and the activation
		// request is sent without a registration id.
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			gcmId = getRegistrationId(context);
			// getRegistrationId returns "" when no id is stored and also when the stored id was
			// saved under another app version, so either case starts a new registration.
			if (gcmId.isEmpty()) {
				registerInBackground();
			}
		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}

		// device id
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == 0) {
			// This branch runs when READ_PHONE_STATE is already granted (0 equals
			// PERMISSION_GRANTED). Otherwise MarshmallowPermission.checkAndRequestPermissions
			// decides whether the second read runs. If neither runs, deviceId stays null.
			TelephonyManager TelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			this.deviceId = ( TelephonyMgr.getDeviceId());
		} else if (MarshmallowPermission.checkAndRequestPermissions(this)) {
			TelephonyManager TelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			this.deviceId = ( TelephonyMgr.getDeviceId());
		}

		activationCode = (EditText) findViewById(R.id.name);
		acceptTerms = (TextView) findViewById(R.id.acceptterms);
		checkBox = (CheckBox) findViewById(R.id.checkbox);
		signin = (Button) findViewById(R.id.signin);

		// The button background only signals whether the terms are accepted. The real check
		// happens again in the sign-in handler.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					signin.setBackgroundResource(R.drawable.signbtnyellow);
				} else {
					signin.setBackgroundResource(R.drawable.signbtn);
				}

			}
		});
		signin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Checks run in order: connectivity, then an empty code, then the terms box. Only
				// when all three pass does the activation request start.
				if (!cd.isConnectingToInternet()) {
					alert(getResources().getString(R.string.no_internet));
				} else if (activationCode.getText().toString().equals("")) {
					Toast.makeText(DriverLogin.this, getResources().getString(R.string.act_code_alert),
							Toast.LENGTH_SHORT).show();
				} else if (!checkBox.isChecked()) {
					Toast.makeText(DriverLogin.this, getResources().getString(R.string.terms_alert),
							Toast.LENGTH_SHORT).show();
				} else {
					new AcitvateDriver().execute();
				}
			}
		});
		// Tapping the terms label toggles the checkbox and sets the same background the checkbox
		// listener would.
		acceptTerms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (checkBox.isChecked()) {
					checkBox.setChecked(false);
					signin.setBackgroundResource(R.drawable.signbtn);
				} else {
					checkBox.setChecked(true);
					signin.setBackgroundResource(R.drawable.signbtnyellow);
				}

			}
		});
	}

	// gcm code

	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String PROPERTY_REG_ID = "gcm_id";
	/**
	 * Request code passed to the Play services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	GoogleCloudMessaging gcm;
	Context context;

	/**
	 * Shows the progress bar while registering off the main thread. On IOException no id is stored
	 * and gcmId is left unchanged. The message built in doInBackground is passed to onPostExecute,
	 * which only hides the bar.
	 */
	private void registerInBackground() {

		new AsyncTask<Void, Void, String>() {
			String msg = "";

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					// Creates the instance here if onCreate did not set it.
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					gcmId = gcm.register("YOUR_GCM_SENDER_ID");
					msg = "Device registered, registration ID=" + gcmId;
					// Saving the id together with the current version code lets getRegistrationId
					// discard it after an app update.
					storeRegistrationId(context, gcmId);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();

				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				progressBar.setVisibility(View.GONE);
			}

		}.execute(null, null, null);
	}

	/**
	 * Returns true only when Play services reports SUCCESS. A recoverable error shows the system
	 * dialog, and an unrecoverable one finishes the activity. Both of these return false.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGcmPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously, which is acceptable here because the caller is the
		// background thread of registerInBackground.
		editor.commit();
	}

	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGcmPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// The MIN_VALUE default means an id saved without a version is treated as stale and
		// re-registered.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	private SharedPreferences getGcmPreferences(Context context) {
		// Uses the same preference file as pref, so gcm_id, appVersion and driver_id live
		// together.
		return getSharedPreferences("driver_app", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the installed versionCode. If the package cannot be found, the checked exception is
	 * turned into a RuntimeException.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	// alert method
	void alert(String message) {
		// Shows a message with a single neutral OK button that only dismisses the dialog.
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton(getResources().getString(R.string.ok), null);
		bld.create().show();
	}
	// The AsyncTask class

	public class AcitvateDriver extends AsyncTask<Void, Void, Integer> {
		/**
		 * AcitvateDriver returns 1 or 0 from doInBackground, and onPostExecute uses that to decide
		 * whether to move on. message keeps the server's text, if there is one, for either
		 * outcome.
		 */
		ProgressDialog mProgressDialog; // Declare Progress Dialog
		private String message;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The wait is shown as a separate activity, and onPostExecute closes it through its
			// static indeterminateProgress field.
			Intent intent = new Intent(DriverLogin.this, InDeterminatePrgress.class);
			startActivity(intent);
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
			// deviceId or gcmId may be null here if they were never obtained.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("activation_code", activationCode
					.getText().toString()));
			params.add(new BasicNameValuePair("device_id", deviceId));
			params.add(new BasicNameValuePair("gcm_id", gcmId));
			
			String jsonStr = ServiceHandler.makeServiceCall(
					"https://www.driverservice.example/adminpanel/driver_activation", 2,
					params);
			System.out.println("response " + jsonStr);
			// A null reply skips parsing and the task returns 0.
			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					// getString throws JSONException if "success" is missing, which also ends in
					// 0. For example, {"success":"1","driver_id":"42"} stores "42" and returns 1,
					// while {"success":"0","message":"Invalid"} returns 0 and shows "Invalid".
					String success = jsonObj.getString("success");
					if (!jsonObj.isNull("message")) {
						message = jsonObj.getString("message");
					}
					if (success.equals("1") && !jsonObj.isNull("driver_id")) {
						driverId = jsonObj.getString("driver_id");
						SharedPreferences.Editor et = pref.edit();
						et.putString("driver_id", driverId);
						// driver_id is committed before returning, so the location service started
						// from the next screens can read it from the same file.
						et.commit();
						return 1;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The static field is null when the progress activity was never created or has already
			// cleared it.
			if (InDeterminatePrgress.indeterminateProgress != null)
				InDeterminatePrgress.indeterminateProgress.finish();
			if (message != null)
				Toast.makeText(DriverLogin.this, message, Toast.LENGTH_LONG)
						.show();
			// Only a successful activation leaves this screen. On 0 the user stays here and can
			// retry.
			if (result == 1) {
				Intent intent = new Intent(DriverLogin.this,
						DriverLocation.class);
				startActivity(intent);
				finish();
			}

		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		// Permission results for this request code are handed back to
		// MarshmallowPermission.PermissionList.
		case MarshmallowPermission.REQUEST_ID_MULTIPLE_PERMISSIONS:
			MarshmallowPermission.PermissionList(this, permissions,
					grantResults);
			break;
		}
	}
}
