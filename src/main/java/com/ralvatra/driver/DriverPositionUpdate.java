/*
 * Runs as a sticky background service that tracks the driver's position and pushes it to the
 * server. onStartCommand starts or stops location and NMEA listening, depending on the
 * "stopservice" extra. NMEA $GPRMC sentences are converted into decimal coordinates. One Timer
 * posts the latest coordinates every 15 s while a fix exists; if the server reply is not "1",
 * CommonUtilities.stopService is called. A second Timer replays rows saved through DBHandler to
 * their stored URLs and deletes each row once a reply arrives. onLocationChanged removes the
 * listeners once every tracked screen reference is null.
 */
package com.ralvatra.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.ralvatra.driver.conncetdb.ConnectDb;
import com.ralvatra.driver.utilities.ConnectionDetector;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverPositionUpdate extends Service implements LocationListener,
		GpsStatus.NmeaListener {

	private static final String TAG = "DRIVER";
	private LocationManager locationManager;
	/**
	 * Updates are requested by time only, every 30 s, and distance is set to 0 so it never filters
	 * them.
	 */
	private static final int LOCATION_INTERVAL = 30000; // in Milliseconds
	private static final float LOCATION_DISTANCE = 0; // in Meters
	private Timer locationUpdateTimer, syncTimer;
	private String driverId;
	/**
	 * volatile because the NMEA callback writes these values and the Timer threads read them.
	 */
	private volatile double curLat, curLng;

	private SharedPreferences pref;

	private ConnectionDetector cd;
	private DBHandler mDBHandler;

	private LocationManager mLocationManager = null;
	AlertDialog alertDialog;
	/**
	 * These hold the last converted coordinates. Unlike curLat and curLng, they are not reset to 0
	 * when a sentence field is empty, and they are the values callWebservice sends.
	 */
	private double recent_Long = 0.0;
	private double recent_Lat = 0.0;

	@Override
	public void onLocationChanged(android.location.Location location) {
		// The location value itself is ignored; this callback only checks whether any of the
		// listed screens is still alive.
		cd = new ConnectionDetector(DriverPositionUpdate.this);

		ArrayList<Activity> activities = new ArrayList<Activity>();
		activities.add(BeginTrip.beginTripActivity);
		activities.add(Cancel.cancelActivity);
		activities.add(ChangeAvailability.changeAvailability);
		activities.add(DriverAccount.driverAccount);
		activities.add(DriverLocation.driverLocation);
		activities.add(FareReview.fareReview);
		activities.add(OnTrip.onTrip);
		activities.add(TripCost.driverFairReview);
		activities.add(BeginTrip.beginTripActivity);

		// One non-null reference is enough to keep listening; only when all are null are the
		// listeners removed.
		boolean isAppRunning = false;
		for (Activity activity : activities) {
			if (activity != null) {
				isAppRunning = true;
			}
		}
		if (!isAppRunning) {
			stopLocationUpdates();
		}
	}

	private boolean checkGPS() {
		final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Checks the network location provider. When it is disabled, it calls
		// buildAlertMessageNoGps and returns false.
		if (!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

			cd.buildAlertMessageNoGps();
			return false;
		}
		return true;
	}

	private boolean checkINTERNET() {
		if (!cd.isConnectingToInternet()) {
			alert(getResources().getString(R.string.no_internet));
			return false;
		}
		return true;
	}

	// alert method
	void alert(String message) {
		// A new dialog is shown only when none exists yet or the previous one is no longer
		// showing, so repeated calls do not stack dialogs.
		if (alertDialog != null) {
			if (!alertDialog.isShowing()) {
				AlertDialog.Builder bld = new AlertDialog.Builder(this);
				bld.setMessage(message);
				bld.setNeutralButton(getResources().getString(R.string.ok),
						null);
				alertDialog = bld.create();
				alertDialog.show();
			}
		} else {
			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			bld.setMessage(message);
			bld.setNeutralButton(getResources().getString(R.string.ok), null);
			alertDialog = bld.create();
			alertDialog.show();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onNmeaReceived(long timestamp, String nmea) {

		// parse NMEA from gps
		if (nmea.startsWith("$GPRMC")) {

			// In $GPRMC, field 2 is the status, fields 3–4 are latitude and N/S, fields 5–6 are
			// longitude and E/W, and field 7 is the speed.
			String[] nmeaData = nmea.split(",");
			boolean mySatelliteResponse;   // A - Satellite Response Available, V-Error
			double aLatitude = 0.0, aLongitude = 0.0;
			double aLat, aLongit;
			int aParseLat, aParseLongit;

			// "A" marks a valid fix and anything else (normally "V") a warning.
			if (nmeaData[2].equals("A")) { 	mySatelliteResponse = true; }
			else { 			mySatelliteResponse = false; 		}

			//latitude

			if(!nmeaData[3].equals("")) {

				aLat = Double.parseDouble(nmeaData[3]);
				aParseLat = (int) (aLat / 100);
				// Converts ddmm.mmmm to degrees. For example, 4807.038 gives 48 + 7.038/60 =
				// 48.1173.
				aLatitude = aParseLat + (aLat - (aParseLat * 100)) / 60;
			} else {
				// A zero latitude keeps callUpdateTrip from sending.
				curLat = 0;
			}

			if(!nmeaData[4].equals("")) {
				if(nmeaData[4].equals("S")) {
					aLatitude = -aLatitude;
					// South gives a negative latitude. The float cast keeps only about seven
					// significant digits.
					curLat =(float) aLatitude;
					recent_Lat = curLat;
				} else {
					curLat =(float)  aLatitude;
					recent_Lat = curLat;
				}
			} else {
				curLat = 0;
			}

			//longitude

			if(!nmeaData[5].equals("")) {
				aLongit = Double.parseDouble(nmeaData[5]);
				aParseLongit = (int) (aLongit / 100);
				// Converts dddmm.mmmm the same way. For example, 01131.000 gives 11 + 31/60 ≈
				// 11.5167. West gives a negative value below.
				aLongitude = aParseLongit + (aLongit - (aParseLongit * 100)) / 60;
			} else {
				curLng = 0;
			}

			if(!nmeaData[6].equals("")){
				if(nmeaData[6].equals("W")) {
					aLongitude = -aLongitude;
					curLng = (float) aLongitude;
					recent_Long=curLng;
				} else {
					curLng = (float) aLongitude;
					recent_Long = curLng;
				}
			} else {
				curLng = 0;
			}

			if( curLat!= 0 && curLng!=0) {
				if (mySatelliteResponse == true) {
				}
			}
			if (!nmeaData[7].equals("")) {
				//speed
				if (mySatelliteResponse == true) {
				}
			}
		}

	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// When the system restarts this START_STICKY service, the intent is null, so stopService
		// stays false and updates start again.
		boolean stopService = false;
		if (intent != null) {
			stopService = intent.getBooleanExtra("stopservice", false);
		}
		if (stopService) {
			stopLocationUpdates();
		} else {
			startLoctionUpdates();
		}
		return START_STICKY;
	}

	private void startLoctionUpdates() {

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Without fine-location permission, no listener is registered at all.
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			locationManager.addNmeaListener(this);
		try {
			// GPS and network updates both deliver to this same listener. A provider that does not
			// exist throws IllegalArgumentException, which is logged.
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, LOCATION_INTERVAL,
					LOCATION_DISTANCE, this);
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL,
					LOCATION_DISTANCE, this);
			
		} catch (SecurityException ex) {
			Log.i("", "fail to request location update, ignore", ex);
		} catch (IllegalArgumentException ex) {
			Log.d("", "network provider does not exist, " + ex.getMessage());
		}

		}
	}

	private void stopLocationUpdates() {
		try {
			// locationManager is null if startLoctionUpdates never ran; the resulting exception is
			// caught and logged.
			locationManager.removeNmeaListener(this);
			if((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED)||(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED)){
			locationManager.removeUpdates(this);}
		} catch (Exception ex) {
			Log.i("", "fail to remove location listners, ignore", ex);
		}
	}

	@Override
	public void onCreate() {
		// onCreate runs once per service instance, before onStartCommand, and starts both timers.
		// driverId is read only once here.
		cd = new ConnectionDetector(getApplicationContext());

		pref = getSharedPreferences("driver_app", MODE_PRIVATE);
		driverId = pref.getString("driver_id", "");

		callUpdateTrip();
		SyncnowTimer();
	}

	private void SyncnowTimer() {

		// The first run is after 1 s and then every 15 s, on the Timer's own thread, so the
		// network calls stay off the main thread.
		syncTimer = new Timer();

		syncTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (cd.isConnectingToInterneService()) {

					// A new DBHandler is opened on each tick and closed at the end of the tick.
					mDBHandler = new DBHandler(DriverPositionUpdate.this);
					if (mDBHandler.getRowCount() > 0) {

						Cursor cursor = mDBHandler.getAllDetails();

						if (cursor.moveToFirst()) {
							do {
								Log.d(TAG, "Name:" + cursor.getString(0)
										+ " Data:" + cursor.getString(1));

								// Column 0 is used as the request URL and also as the key for
								// deleting the row. Column 1 is a JSON object of the fields to
								// post.
								syncLocalToServer(cursor.getString(0),
										cursor.getString(1));
							} while (cursor.moveToNext());
						}
						cursor.close();
					}
					mDBHandler.close();
				}
			}
		}, 1000, 15000); // timer

	}

	private void syncLocalToServer(String keyName, String keyData) {
		String url = keyName;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		JSONObject jsonobject;

		try {
			jsonobject = new JSONObject(keyData);
			// Each JSON property becomes one POST field. For example, {"a":"1","b":"2"} posts a=1
			// and b=2. If parsing fails, whatever fields were added before the failure are posted.
			for (int i = 0; i < jsonobject.length(); i++) {
				params.add(new BasicNameValuePair(jsonobject.names()
						.getString(i), jsonobject.getString(jsonobject.names()
						.getString(i))));
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		String jsonStr = ServiceHandler.makeServiceCall(url,
				ConnectDb.MODE_POST, params);
		// Any non-null reply deletes the row, whatever the reply contains.
		if (jsonStr != null) {

			 try { 
				 System.out.println("jsondatazzzzz" + jsonStr); 
				 mDBHandler.deleteRecord(keyName); } catch
			 (Exception e) { e.printStackTrace(); }
			 
		}
	}

	private void callUpdateTrip() {
		// The first run is after 5 s and then every 15 s. A post is sent only when both curLat and
		// curLng are non-zero and the connection check passes.
		locationUpdateTimer = new Timer();

		locationUpdateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (curLat != 0 && curLng != 0) {
					if (cd.isConnectingToInterneService()) {
						callWebservice();
					}
				}
			}

		}, 5000, 15000); // timer

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopLocationUpdates();
		// Cancels only the timers that were actually created.
		if (locationUpdateTimer != null)
			locationUpdateTimer.cancel();
		if (syncTimer != null)
			syncTimer.cancel();
	}

	private void callWebservice() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// driver_id is read from preferences on every call rather than from the driverId field.
		params.add(new BasicNameValuePair("driver_id", pref.getString(
				"driver_id", "")));

		params.add(new BasicNameValuePair("lat",  String.valueOf(recent_Lat)));
		System.out.println(" curlat " + curLat + " curlng " + curLng);
		params.add(new BasicNameValuePair("long", String.valueOf(recent_Long)));

		String jsonStr = ServiceHandler.makeServiceCall(
				"https://www.driverservice.example/adminpanel/driver_latlong", ConnectDb.MODE_POST, params);
		if (jsonStr != null) {

			try {
				System.out.println("jsondata" + jsonStr);
				JSONObject jsonobject = new JSONObject(jsonStr);
				String status = jsonobject.getString("success");
				// Any value other than "1" calls CommonUtilities.stopService. A JSONException is
				// only printed.
				if (status.equals("1")) {

					System.out.println("driver location updated");
				} else {
					CommonUtilities.stopService(getApplicationContext());
					System.out.println("cannot update location");

				}
				
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}
}
