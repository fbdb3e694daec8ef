/*
 * Looks up the trip whose id is saved under trip_id and decides which screen comes next. A
 * background task posts that id, and only a JSON answer whose success is "1" leads to OnTrip,
 * after its fields are copied into SharedPref. A null response, a parse error or any other success
 * value leads to DriverLocation instead, with the server's message toasted when one was sent. The
 * activity finishes itself after starting either screen.
 */
package com.ralvatra.driver;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralvatra.driver.conncetdb.ConnectDb;
import com.ralvatra.driver.conncetdb.SharedPref;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resumes a trip that was already started: fetches its last saved state, stores it for OnTrip
 * (rt_* keys, trip_type "continue") and opens OnTrip; otherwise returns to DriverLocation.
 */
public class CheckDriverStatus extends Activity {
	private ProgressBar progress;
	private SharedPreferences pref;
	SharedPref sharedPref;
	private String tripId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_in_determinate_prgress);
		progress = (ProgressBar) findViewById(R.id.progressBar1);
		pref = getSharedPreferences("driver_app", MODE_PRIVATE);
		sharedPref = new SharedPref(CheckDriverStatus.this);
		// An empty string is posted when no trip id was saved, and the server's answer still
		// decides the route.
		tripId = pref.getString("trip_id", "");
		new RetrieveTrip().execute();
	}

	public class RetrieveTrip extends AsyncTask<Void, Void, Integer> {
		/**
		 * Set only on the background thread, when success is not "1" and the answer holds a
		 * non-null message; read afterwards in onPostExecute on the main thread.
		 */
		private String message;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("trip_id", tripId));
			// Blocks until the call ends; ServiceHandler returns null on any failure or non-2xx
			// status, which falls through to the result 0.
			String response = ServiceHandler.makeServiceCall(CommonUtilities.RETRIVE_TRIP, ConnectDb.MODE_POST, params);
			System.out.println("response " + response);
			if (response != null) {
				try {
					JSONObject jsonObj = new JSONObject(response);
					// A missing success key throws JSONException, which is caught below, so the
					// result is 0 with no message.
					String success = jsonObj.getString("success");
					if (success.equals("1")) {
						sharedPref.put("rt_tripID", jsonObj.getString("trip_id"));
						sharedPref.put("rt_latitude", jsonObj.getString("latitude"));
						sharedPref.put("rt_longitude", jsonObj.getString("longitude"));
						sharedPref.put("rt_morning_distance", jsonObj.getString("morning_distance"));
						sharedPref.put("rt_night_distance", jsonObj.getString("night_distance"));
						sharedPref.put("rt_waittime", jsonObj.getString("transit_waittime"));
						sharedPref.put("trip_type", "continue");
						return 1;
					} else if (!jsonObj.isNull("message")) {
						message = jsonObj.getString("message");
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
			progress.setVisibility(View.GONE);
			if (result == 1) {
				Intent intent = new Intent(CheckDriverStatus.this, OnTrip.class);
				startActivity(intent);
			} else {
				if (message != null) {
					Toast.makeText(CheckDriverStatus.this, message, Toast.LENGTH_LONG).show();
				}
				Intent intent = new Intent(CheckDriverStatus.this, DriverLocation.class);
				startActivity(intent);
			}
			// Runs on both branches, so this progress screen does not stay beneath the next one.
			CheckDriverStatus.this.finish();
		}
	}
}
