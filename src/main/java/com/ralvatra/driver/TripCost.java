/*
 * Shows the fare and distance of a finished trip and lets the driver go back online. onCreate
 * reads the distance and cost from SharedPref, formats them with CommonFunc and wires two
 * controls: the image opens FareReview, and the button runs GoOnline once the network location
 * provider and an internet connection are both present. GoOnline posts the trip summary to the
 * goonline endpoint off the UI thread. A success value of "1" starts a service through
 * CommonUtilities, removes the trip keys from SharedPref and replaces this screen with
 * DriverLocation. Two stores are involved: the "driver_app" preferences hold the driver and trip
 * ids, and the SharedPref file holds the trip figures.
 */
package com.ralvatra.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvatra.driver.conncetdb.CommonFunc;
import com.ralvatra.driver.conncetdb.ConnectDb;
import com.ralvatra.driver.conncetdb.SharedPref;
import com.ralvatra.driver.utilities.ConnectionDetector;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class TripCost extends Activity {
	/**
	 * Static handle to the most recent instance, assigned in onCreate.
	 */
	public static Activity driverFairReview;
	private ImageView fairReview;
	Button goOnline;
	private TextView rates, distance;
	/**
	 * tripCost is read once in onCreate and reused as the Amount sent by GoOnline, so the posted
	 * amount is the one shown on screen.
	 */
	private String tripCost, tripId, driverId;
	private SharedPreferences pref;
	SharedPref sharedPref;
	private ConnectionDetector cd;
	private ProgressBar progressBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs full-screen and keeps the display on while the fare is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.driver_fairreview);
		cd = new ConnectionDetector(this);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		driverFairReview = this;
		pref = getSharedPreferences("driver_app", MODE_PRIVATE);
		// When no driver id is stored, an empty id is sent unchanged.
		driverId = pref.getString("driver_id", "");
		
		getActionBar().setIcon(R.drawable.meauto);
		sharedPref=new SharedPref(this);
		goOnline = (Button) findViewById(R.id.goonline);
		fairReview = (ImageView) findViewById(R.id.fairreview);
		fairReview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(TripCost.this, FareReview.class));
			}
		});
		rates = (TextView) findViewById(R.id.rate);
		// SharedPref returns "" for a missing key. DecimalFomatting turns that into "0.00", but
		// currency_format returns "" unchanged, so a missing cost shows a blank rate.
		String dist= sharedPref.getString("distance");
		tripCost= sharedPref.getString("trip_cost");
		distance = (TextView) findViewById(R.id.distance);
		distance.setText("Total Distance: "+CommonFunc.DecimalFomatting(dist)+" KM");
		rates.setText(CommonFunc.currency_format(tripCost));
		
		goOnline.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The location check runs first. When it fails, checkGPS shows its own dialog, and
				// neither the internet check nor the request happens.
				if(checkGPS())
				{
					if(!cd.isConnectingToInternet())
						alert(getResources().getString(R.string.no_internet));
					else
					new GoOnline().execute();
				}
			}
		});
	}
	
	/**
	 * Posts the trip summary and maps the server's success field to 1, 0 or null; only 1 leads
	 * anywhere.
	 */
	public class GoOnline extends AsyncTask<Void, Void, Integer> {

		private String message;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress bar is shown and the button disabled so a second tap cannot start
			// another request while this one runs. onPostExecute reverses both whatever the
			// result.
			progressBar.setVisibility(View.VISIBLE);
			goOnline.setEnabled(false);
		}

		@Override
		protected Integer doInBackground(Void... args) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("driver_id", driverId));
			// The trip id comes from the "driver_app" store, while every other trip value below
			// comes from the SharedPref file.
			params.add(new BasicNameValuePair("Trip_id", pref.getString("trip_id", "")));
			params.add(new BasicNameValuePair("Amount", tripCost));
			params.add(new BasicNameValuePair("option", "1"));
			// Optional fields are added only when their key exists. Has checks presence, so a key
			// stored with an empty value is still sent, empty.
			if (sharedPref.Has("waittime"))
			{
				params.add(new BasicNameValuePair("Total_wait_time", sharedPref.getString("waittime")));
			}
			if (sharedPref.Has("waittime_morning"))
			{
				params.add(new BasicNameValuePair("Total_wait_time_morning", sharedPref.getString("waittime_morning")));
			}
			if (sharedPref.Has("waittime_night"))
			{
				params.add(new BasicNameValuePair("Total_wait_time_night",sharedPref.getString( "waittime_night")));
			}
			if (sharedPref.Has("amount_without_con"))
			{
				params.add(new BasicNameValuePair("amount_without_con", sharedPref.getString("amount_without_con")));
			}
			if (sharedPref.Has("distance"))
			{
				params.add(new BasicNameValuePair("distance", sharedPref.getString( "distance")));
			}
			if (sharedPref.Has("distance_morning"))
			{
				params.add(new BasicNameValuePair("distance_morning", sharedPref.getString("distance_morning")));
			}

			if (sharedPref.Has("distance_night"))
			{
				params.add(new BasicNameValuePair("distance_night",sharedPref.getString( "distance_night")));
			}
			if (sharedPref.Has("Starttime"))
			{
				params.add(new BasicNameValuePair("Starttime", sharedPref.getString("Starttime")));
			}
			if (sharedPref.Has("end_time"))
			{
				params.add(new BasicNameValuePair("end_time", sharedPref.getString("end_time")));
			}
			System.out.println("params"+params);
			String jsonStr = ServiceHandler.makeServiceCall(
					"https://driver-service.example/adminpanel/goonline", ConnectDb.MODE_POST,
					params);
			// Trace: {"success":"1"} returns 1 and {"success":"0"} returns 0. Any other value, a
			// missing field (getString throws JSONException), unparseable JSON or a null reply
			// falls through to null.
			if (jsonStr != null) {
				try {
					JSONObject object = new JSONObject(jsonStr);
					String status = object.getString("success");
					if(status.equals("0")){
						return 0;
					}else if(status.equals("1")){
						return 1;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			progressBar.setVisibility(View.GONE);
			goOnline.setEnabled(true);
			// A null or 0 result only restores the button: no message is shown, and the driver
			// stays here and can tap again.
			if (result != null) {
				if (result == 1) {
					CommonUtilities.startService(getApplicationContext());
					// Removes the listed trip keys from SharedPref before leaving, so the optional
					// fields GoOnline sends are absent until they are set again.
					clearString();
					Intent map = new Intent(TripCost.this,
							DriverLocation.class);
					// finish() removes this screen, so back from DriverLocation cannot return
					// here. CLEAR_TOP drops any screens above an existing DriverLocation in the
					// task.
					map.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(map);
					finish();
				}
			} 
		}
	}
		
		/**
		 * Returns false and shows the connection detector's dialog when the network location
		 * provider is disabled. Only NETWORK_PROVIDER is consulted.
		 */
		private boolean checkGPS() {
			boolean valid = true;
			LocationManager locationManagerNetwork = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			if (!locationManagerNetwork.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				cd.buildAlertMessageNoGps();
				valid = false;
			}
			return valid;
		}

	private boolean checkINTERNET(){
		boolean connected = true;
		if(!cd.isConnectingToInternet() ){
			alert(getResources().getString(R.string.no_internet));
			connected = false;
		}
		return connected;
	}
	/**
	 * Plain message dialog whose OK button, having a null listener, just dismisses it.
	 */
	void alert(String message)
	{
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton(getResources().getString(R.string.ok),null);
		bld.create().show();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A rotation or other configuration change keeps the trip for the recreated screen.
		if (isChangingConfigurations()) {
			return;
		}
		// Leaving for good stops the position-update service and blanks trip_cost, trip_id and
		// distance in the "driver_app" store. This also runs after the finish() that follows a
		// successful GoOnline.
		Intent myService = new Intent(this, DriverPositionUpdate.class);
		stopService(myService);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("trip_cost", "");
		edit.putString("trip_id", "");
		edit.putString("distance", "");
		edit.commit();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is swallowed on this screen
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			// Returning true marks the key as handled, so the default back handling that would
			// finish the activity is skipped.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Removes each listed key from the SharedPref file, one commit per key; a key that is absent
	 * is left as is.
	 */
	private void clearString(){
		sharedPref.clearString("distance");
			sharedPref.clearString("tripCost");
			sharedPref.clearString("Driver_name");
			sharedPref.clearString("Driver_mobile");
			sharedPref.clearString("Driver_pickup");
			sharedPref.clearString("Driver_dropOff");
			sharedPref.clearString("Landmark");
			sharedPref.clearString("distance_morning");
			sharedPref.clearString("distance_night");
			sharedPref.clearString("waittime");
			sharedPref.clearString("waittime_morning");
			sharedPref.clearString("waittime_night");
			sharedPref.clearString("tripId");
			sharedPref.clearString("Starttime");
			sharedPref.clearString("end_time");
			sharedPref.clearString("destLat");
			sharedPref.clearString("destLong");
			sharedPref.clearString("nightstart");
			sharedPref.clearString("nightend");
			sharedPref.clearString("value");
	  }
}
