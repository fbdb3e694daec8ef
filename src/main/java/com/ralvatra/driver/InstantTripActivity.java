/*
 * Books an instant trip for the driver id saved in the driver_app preferences. A background task
 * posts that id; when success is "1" the new trip_id and a "value" flag of "1" are committed to
 * those preferences, and BeginTrip opens with passValue "2". Any other outcome toasts the server's
 * message if one was sent and opens no other screen. The activity finishes in every case.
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

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Books an instant trip for the driver and opens BeginTrip ready to begin it.
 */
public class InstantTripActivity extends Activity {
	private ProgressBar progress;
	private SharedPreferences pref;
	private String driverId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_in_determinate_prgress);
		progress = (ProgressBar) findViewById(R.id.progressBar1);
		pref = getSharedPreferences("driver_app", MODE_PRIVATE);
		// An empty string is posted when no driver id is saved.
		driverId = pref.getString("driver_id", "");
		new InstantBooking().execute();
	}

	public class InstantBooking extends AsyncTask<Void, Void, Integer> {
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
			params.add(new BasicNameValuePair("driver_id", driverId));
			// The endpoint is NAMESPACE joined with INSTANT_BOOKING; ServiceHandler returns null
			// on failure or a non-2xx status, which gives the result 0.
			String response = ServiceHandler.makeServiceCall(CommonUtilities.NAMESPACE + CommonUtilities.INSTANT_BOOKING, ConnectDb.MODE_POST, params);
			System.out.println("response " + response);
			if (response != null) {
				try {
					JSONObject jsonObj = new JSONObject(response);
					String success = jsonObj.getString("success");
					if (success.equals("1")) {
						// "value" 1 lets BeginTrip fill in the booking code itself.
						SharedPreferences.Editor et = pref.edit();
						et.putString("trip_id", jsonObj.getString("trip_id"));
						et.putString("value", "1");
						// commit writes synchronously, so BeginTrip, started right after this in
						// onPostExecute, already finds the new trip_id.
						et.commit();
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
				Intent intent = new Intent(InstantTripActivity.this, BeginTrip.class);
				intent.putExtra("passValue", "2");
				startActivity(intent);
			} else if (message != null) {
				Toast.makeText(InstantTripActivity.this, message, Toast.LENGTH_LONG).show();
			}
			InstantTripActivity.this.finish();
		}
	}
}
