/*
 * Gate screen that decides where a driver resumes when the app opens. A timer fires once after 3 s
 * on the main thread, reads the device ID once READ_PHONE_STATE is granted, checks Google Play
 * services and then runs CheckUser. CheckUser sends the device ID to the check-user service, saves
 * the driver and trip IDs into the "driver_app" preferences and SharedPref, and returns a code.
 * onPostExecute turns that code into the next activity and finishes this one. The fields driverId,
 * trip_id and Status are written on the background thread and read afterwards in onPostExecute.
 */
package com.ralvatra.driver;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.multidex.MultiDex;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ralvatra.driver.conncetdb.SharedPref;
import com.ralvatra.driver.utilities.ConnectionDetector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckUserActivation extends Activity {
	private   String driverId;
	private   String deviceId;
	String trip_id;
	/**
	 * Set from the response's "status" field; it keeps its old value when the field is absent, and
	 * the result-4 case forwards it to BeginTrip.
	 */
	private   String Status;
	private   ConnectionDetector cd;

	ProgressBar progress;
	Context context;


	/**
	 * Null once cancelled; stoptimertask and onDestroy both test it, so the check starts at most
	 * once per timer.
	 */
	private Timer timer;
	private TimerTask timerTask;

	/**
	 * Request code given to the Play services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private SharedPreferences pref;
	SharedPref sharedPref;
	/**
	 * Created while the activity is built on the main thread, so runnables posted to it from the
	 * timer thread run on the main thread.
	 */
	Handler handler= new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MultiDex.install(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context=this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_in_determinate_prgress);
		progress = (ProgressBar) findViewById(R.id.progressBar1);

		// The first timer run comes 3 s later and is posted to the main thread, so it runs after
		// the rest of onCreate has set cd, pref and sharedPref.
		startTimer();

		cd = new ConnectionDetector(CheckUserActivation.this);
		pref = getSharedPreferences("driver_app", 0);
		sharedPref = new SharedPref(CheckUserActivation.this);

		// On first launch only "en" is stored and the locale is left alone; later launches apply
		// the stored language to the base context's resources.
		if(!sharedPref.Has("language")){
			sharedPref.put("language", "en");
		} else {
			String lang = sharedPref.getString("language");
			Locale myLocale = new Locale(lang);
			Locale.setDefault(myLocale);
			Configuration config = new Configuration();
			config.locale = myLocale;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
		// May be null here; CheckUser overwrites it from the server reply.
		driverId = pref.getString("driver_id", null);



	// The timer is not stopped here, so the check still starts after 3 s unless the activity is
	// destroyed first.
	if(!cd.isConnectingToInternet()) {
		alert("Please check your Internet Connection and try again!");
	}
	}

	/**
	 * If the permission is already granted, the ID is read and checkactive runs at once.
	 * Otherwise, when the helper returns true, only deviceId is read here; checkactive is then
	 * reached through onRequestPermissionsResult once the user grants the permission.
	 */
	private void checkpermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
				== PackageManager.PERMISSION_GRANTED) {
			TelephonyManager TelephonyMgr = (TelephonyManager)
					getSystemService(
							Context.TELEPHONY_SERVICE);
			deviceId = TelephonyMgr.getDeviceId();
			checkactive();
		} else {
			if (MarshmallowPermission.checkPhoneStateRequestPermissions(this)) {
				TelephonyManager TelephonyMgr = (TelephonyManager)
						getSystemService(
								Context.TELEPHONY_SERVICE);
				deviceId = TelephonyMgr.getDeviceId();
			}
		}

	}

	// Waits 3 s, then the first run of the task stops the timer and starts the check
	public void startTimer() {
		timer = new Timer();
		initializeTimerTask();
		timer.schedule(timerTask, 3000,2000); 
	}

	public void initializeTimerTask() {
		timerTask = new TimerTask() {
			@Override
			public void run() {
				// The check touches views and starts an AsyncTask, which must happen on the main
				// thread, so the timer thread hands the work to the handler.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A tick already queued after the timer was cancelled, or after onDestroy
						// cleared it, does nothing.
						if(timer!=null) {
							stoptimertask();
						}
					}
				});
			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A screen left before the 3 s wait ends starts no check.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * timer is nulled before checkpermission, so a second call finds null and does not repeat the
	 * check.
	 */
	public void stoptimertask() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			checkpermission();
		}
	}

	/**
	 * A null or empty device ID goes straight to DriverLogin. If Play services are missing,
	 * nothing more happens here; checkPlayServices has already shown a dialog or finished the
	 * activity.
	 */
	private void checkactive() {
		if(deviceId != null && !deviceId.isEmpty()){
			if (checkPlayServices()) {
				new CheckUser().execute();
			} else {
				Log.i(CommonUtilities.TAG, "No valid Google Play Services APK found.");
			}
		} else {
			Intent intent = new Intent(this,DriverLogin.class);
			startActivity(intent);

			CheckUserActivation.this.finish();
		}
	}
	/**
	 * Returns true only for SUCCESS. A recoverable error shows the fix-up dialog and keeps this
	 * screen open; any other error finishes it.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if(GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(CommonUtilities.TAG, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}
	/**
	 * Result codes: 1 means an active driver with no trip, 2, 3 and 4 mean a trip in progress
	 * chosen by status, 5 means the trip cost screen, 9 means log in again, and 0 covers a null
	 * reply, bad JSON or any unmatched code.
	 */
	public class CheckUser extends AsyncTask<Void,Void,Integer> {
		/**
		 * Stays null unless the reply has a non-null "message"; it is shown as a toast whatever
		 * the result.
		 */
		private String message;
		@Override
		protected void onPreExecute() {
			progress.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		@Override
		protected Integer doInBackground(Void... arg0) {

			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("device_id",deviceId));
			System.out.println("param "+params); 

			// A null reply skips parsing and yields 0.
			String response=ServiceHandler.makeServiceCall(CommonUtilities.NAMESPACE+CommonUtilities.CHECK_USER, 2, params);

			System.out.println("response "+response);
			
            if(response!=null){
        		try {
        			JSONObject jsonObj = new JSONObject(response);
        			// A missing "success" throws JSONException, which is caught below, so the
        			// result is 0.
        			String success = jsonObj.getString("success");
        			if(jsonObj.has("status"))
        			    Status = jsonObj.getString("status");
                   
        			if(jsonObj.has("message") && !jsonObj.isNull("message"))
        			{
        				this.message = jsonObj.getString("message");
        			}
        		    // Here a driver_id holding the text "null" means no driver, so
        		    // {"success":"1","driver_id":"null"} returns 9.
        		    if(success.equals("1")){
        		    	if(!jsonObj.getString("driver_id").equals("null")){
        		    		driverId = jsonObj.getString("driver_id");
        		    		SharedPreferences.Editor et = pref.edit();
        					et.putString("driver_id", driverId);
        					// commit writes at once, so the next screen can read driver_id from
        					// the preferences.
        					et.commit();
        					 return 1;
        		    	}else{
        		    		return 9;
        		    	}

        		    }else if(success.equals("2") && Status.equals("2")){
   		    		trip_id = jsonObj.getString("trip_id");
        		    String rider_name = jsonObj.getString("rider_name");
   		    		driverId = jsonObj.getString("driver_id");
   		    		SharedPreferences.Editor et = pref.edit();
   		    		et.putString("driver_id", driverId);
   		    		et.putString("trip_id", trip_id);
        			et.commit();
        			sharedPref.put("c_trip_id", trip_id);
        			sharedPref.put("c_rider_name", rider_name);
        			return 2;
        		    }else if(success.equals("2") && Status.equals("1")){

        		    	trip_id = jsonObj.getString("trip_id");
        		    String rider_name = jsonObj.getString("rider_name");
        		    	driverId = jsonObj.getString("driver_id");
        		    	SharedPreferences.Editor et = pref.edit(); 
        				et.putString("driver_id", driverId);
        				et.putString("trip_id", trip_id);
            			et.commit();	
            			sharedPref.put("c_trip_id", trip_id);
            			sharedPref.put("c_rider_name", rider_name);
                    return 3;
        		    }else if(success.equals("2") && Status.equals("5")){
            		    trip_id = jsonObj.getString("trip_id");
            		    String rider_name = jsonObj.getString("rider_name");
          
            		    driverId = jsonObj.getString("driver_id");
            		    SharedPreferences.Editor et = pref.edit();
            		    et.putString("driver_id", driverId);
            		    et.putString("trip_id", trip_id);
            		    et.commit();
            		    sharedPref.put("c_trip_id", trip_id);
            		    sharedPref.put("c_rider_name", rider_name);
            		    return 4;	
                    }else if(success.equals("0")){
                        return 9;	
                    }else if(success.equals("2") && Status.equals("3")){

            		    trip_id = jsonObj.getString("trip_id");
            		    driverId = jsonObj.getString("driver_id");
            		    SharedPreferences.Editor et = pref.edit();
            		    et.putString("driver_id", driverId);
            		    et.putString("trip_id", trip_id);
           				et.commit();

                		return 5;
                			
                    }
        			
    			
        		} catch (JSONException e) {
        			e.printStackTrace();
        		}
            }
			// Reached for a null reply, a JSON error, or a success/status pair that matched no
			// branch.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			progress.setVisibility(View.GONE);
			if(message!=null){
				
				Toast.makeText(CheckUserActivation.this, message, Toast.LENGTH_LONG).show();
				
			}
			// Only result 1 starts the position service before opening DriverLocation.
			if(result==1){
				CommonUtilities.startService(getApplicationContext());
				Intent intent = new Intent(CheckUserActivation.this,DriverLocation.class);
				startActivity(intent);	
				
				CheckUserActivation.this.finish();
				
			}else if(result==2){
				Intent intent = new Intent(CheckUserActivation.this,CheckDriverStatus.class);
			
				startActivity(intent);	
				
				CheckUserActivation.this.finish();
			} else if(result==3) {
				Intent intent = new Intent(CheckUserActivation.this,BeginTrip.class);
				// The trip ID is passed under the extra key "data".
				intent.putExtra("data", trip_id);
			
				startActivity(intent);	
				
				CheckUserActivation.this.finish();
			} else if(result==4) {
				Intent intent = new Intent(CheckUserActivation.this,BeginTrip.class);
				intent.putExtra("data", trip_id);
				// Status is "5" on this path, so BeginTrip can tell it apart from result 3.
				intent.putExtra("Status", Status);
				startActivity(intent);	
				
				CheckUserActivation.this.finish();
			}
			else if(result==5) {
				Intent intent = new Intent(CheckUserActivation.this,TripCost.class);
		
				startActivity(intent);	
				
				CheckUserActivation.this.finish();
			}else if(result==9){
				Intent intent = new Intent(CheckUserActivation.this,DriverLogin.class);
				startActivity(intent); 
				CheckUserActivation.this.finish();
			} else {
				Intent intent = new Intent(CheckUserActivation.this,DriverLocation.class);
				startActivity(intent);	
				
				CheckUserActivation.this.finish();
			}		
		}
		
		
	
	}
	/**
	 * Pressing OK closes this screen.
	 */
	void alert(String message)
	{
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CheckUserActivation.this.finish();
			}
		});

		bld.create().show();
	}
	/**
	 * Request code 6 must match the one the permission helper uses. The map starts as granted and
	 * only the first returned permission overwrites it, e.g. READ_PHONE_STATE with
	 * PERMISSION_DENIED leads to finish().
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		switch (requestCode) {

			case 6:
				Map<String, Integer> perms = new HashMap<String, Integer>();

				perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);

				perms.put(permissions[0], grantResults[0]);

				if (perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

					TelephonyManager TelephonyMgr = (TelephonyManager)
							getSystemService(
									Context.TELEPHONY_SERVICE);
					deviceId = TelephonyMgr.getDeviceId();
					checkactive();

				} else {
					finish();
				}
				break;

		}

	}
}
