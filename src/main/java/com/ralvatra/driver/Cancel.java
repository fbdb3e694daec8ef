/*
 * Lets the driver cancel the current trip by tapping one of several reason labels, whose displayed
 * text is sent to the server as the cancellation message. Each tap first checks location and
 * connectivity, then runs a CancelTrip task that posts the trip id stored in the "driver_app"
 * preferences. On success the task restarts location updates, clears the stored trip id, opens
 * DriverLocation and closes both the BeginTrip screen and this one. "Don't cancel" returns to
 * BeginTrip with the extras this screen received.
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
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvatra.driver.conncetdb.ConnectDb;
import com.ralvatra.driver.utilities.ConnectionDetector;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Cancel extends Activity{
	
	AlertDialog alertDialog;
	private  String trip_id;
	private ConnectionDetector cd;
	/**
	 * Set in onCreate so other screens can reach the running instance.
	 */
	public static Activity cancelActivity;
	private double [] latlongrider;
	private ProgressBar progressBar;
	private SharedPreferences pref;
	private TextView Purpose;
	private TextView dont_cancel;
	private TextView traffic;
	private TextView clientNoShow;
	private TextView clientReqCancel;
	private TextView wrongAddr;
	private TextView technicalIssue;
	private String tripId,booking;
	private double curLat;
	private double curLng;
	/**
	 * Stays empty unless the launching intent carries "passValue"; it is passed back to BeginTrip
	 * unchanged.
	 */
	String passValue="";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.cancel);
		cancelActivity=this;
		progressBar = (ProgressBar)findViewById(R.id.progressBar1);
		cd= new ConnectionDetector(this);
		// The launching intent must carry extras, since the bundle is read without a null check;
		// "data", "book" and "rider_latlng" are only used again when going back to BeginTrip.
		Bundle bundle = getIntent().getExtras();
		trip_id = bundle.getString("data");
		booking=bundle.getString("book");
		latlongrider = bundle.getDoubleArray("rider_latlng");
		// The same preferences file ChangeAvailability uses; its "trip_id" entry is what
		// CancelTrip actually sends, not the "data" extra.
		pref = getSharedPreferences("driver_app", MODE_PRIVATE);
		getActionBar().setIcon(R.drawable.meauto);
		
		traffic = (TextView) findViewById(R.id.traffic);
		traffic.setTypeface(TypefaceFont.mediumItalic);
		
		clientNoShow=(TextView) findViewById(R.id.client_no_show);
		clientNoShow.setTypeface(TypefaceFont.mediumItalic);
		
		clientReqCancel=(TextView) findViewById(R.id.client_req_cancel);
		clientReqCancel.setTypeface(TypefaceFont.mediumItalic);
		
		wrongAddr=(TextView) findViewById(R.id.wrong_addr);
		wrongAddr.setTypeface(TypefaceFont.mediumItalic);
		
		technicalIssue=(TextView)findViewById(R.id.technical_issue);
		technicalIssue.setTypeface(TypefaceFont.mediumItalic);
		
		Purpose=(TextView)findViewById(R.id.purpose);
		Purpose.setTypeface(TypefaceFont.regularItalic);
		
		dont_cancel = (TextView) findViewById(R.id.dont_cancel);
		dont_cancel.setTypeface(TypefaceFont.regularItalic);
		
		Intent i = getIntent();
		if (i.hasExtra("passValue")) {
			passValue = i.getStringExtra("passValue");
		}
		
		// Called here only so the prompts appear on opening; the results are ignored and each tap
		// checks again.
		checkGPS();
		checkINTERNET();
		dont_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Rebuilds the BeginTrip intent with the trip id, booking, rider coordinates and
				// passValue exactly as received; this screen is not finished.
				Intent dontcancel = new Intent(Cancel.this, BeginTrip.class);
				dontcancel.putExtra("data", trip_id);
				dontcancel.putExtra("book", booking);
				dontcancel.putExtra("rider_latlng", latlongrider);
				dontcancel.putExtra("passValue", passValue);
		        startActivity(dontcancel);
				
			}
		});
		
		traffic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// checkGPS runs first and short-circuits, so when location is off no internet
				// alert is shown; the label's visible text becomes the message sent to the server.
				if(checkGPS()){
					if(checkINTERNET()){
					new CancelTrip().execute(traffic.getText().toString());
					}
				} 
			}
		});
		
		clientNoShow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(checkGPS()){
					if(checkINTERNET()){
					new CancelTrip().execute(clientNoShow.getText().toString());
					}
				} 
			}
		});
		
		clientReqCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(checkGPS()){
					if(checkINTERNET()){
					new CancelTrip().execute(clientReqCancel.getText().toString());
					}
				} 
			}
		});
		
		wrongAddr.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(checkGPS()){
					if(checkINTERNET()){
					new CancelTrip().execute(wrongAddr.getText().toString());
					}
				} 
			}
		});
		
		technicalIssue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(checkGPS()){
					if(checkINTERNET()){
					new CancelTrip().execute(technicalIssue.getText().toString());
					}
				} 
			}
		});
	}
		
	/**
	 * Returns false after showing ConnectionDetector's no-GPS prompt when the network location
	 * provider is disabled, otherwise true.
	 */
	private boolean checkGPS(){
		boolean gpsStatus = true;
        LocationManager mlocManager = null;
        mlocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		if(!mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
		{
			cd.buildAlertMessageNoGps();
			gpsStatus = false;
		}
		return gpsStatus;
	}
	
	/**
	 * Returns false after showing an alert when ConnectionDetector reports no connection,
	 * otherwise true.
	 */
	private  boolean checkINTERNET(){
		boolean internetStatus = true;
		if(!cd.isConnectingToInternet())
		{
			alert("Please check your Internet Connection and try again!");
			internetStatus= false;
		}
		return internetStatus;
	}
	
	
	/**
	 * To show cool alerts.
	 * 
	 * @param message the alert to show to user.
	 */
	void alert(String message){
		// Keeps a single alert on screen: if the previous dialog is still showing, the new message
		// is dropped; otherwise a new dialog replaces the stored reference.
		if(alertDialog!=null){
			if(!alertDialog.isShowing()){
			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			bld.setMessage(message);
			bld.setNeutralButton("OK", null);
			alertDialog = bld.create();
	        alertDialog.show();
			}
		}else{
			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			bld.setMessage(message);
			bld.setNeutralButton("OK", null);
			alertDialog = bld.create();
	        alertDialog.show();
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy(); 
		// Stops the DriverPositionUpdate service on every destruction of this screen, including
		// the finish that follows a successful cancel.
		Intent myService =new Intent(Cancel.this, DriverPositionUpdate.class);
		stopService(myService);
	}
	
	/**
	 * Takes the reason text as its only parameter and returns 1 for success, 0 for a server
	 * refusal, and null when there is no response, the JSON cannot be parsed, or "success" holds
	 * another value.
	 */
	public class CancelTrip extends AsyncTask<String,Void, Integer>{

		private String message,tripId;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar .setVisibility(View.VISIBLE);
			// Read on the UI thread before the background step; an unset entry yields an empty
			// trip id.
			tripId=pref.getString("trip_id", "");
		}
		
		@Override
		protected Integer doInBackground(String... param) {
			
			   StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	  			StrictMode.setThreadPolicy(policy);
	  			
	  			List<NameValuePair> params = new ArrayList<NameValuePair>();
	              params.add(new BasicNameValuePair("trip_id", tripId));
	              params.add(new BasicNameValuePair("cancel_by", "driver"));
	              params.add(new BasicNameValuePair("message", param[0]));
	              System.out.println("param "+params);

	              // Making a request to url and getting response
	              String jsonStr = ServiceHandler.makeServiceCall("https://www.driverapp.example/adminpanel/tripcancel", ConnectDb.MODE_POST, params);
	              System.out.println("response "+jsonStr);
	              if (jsonStr != null) {
	                  try {
	                      JSONObject jsonObj = new JSONObject(jsonStr);
	                      String success = jsonObj.getString("success");
	                      	// Android's getString turns a numeric success into text, so 0 and "0"
	                      	// both match; a missing "message" throws JSONException and the result
	                      	// falls through to null.
	                      	if(success.equals("0")){
	                      		message = jsonObj.getString("message");
	                      		return 0;
	                      	}else if(success.equals("1")){
	                      		message=jsonObj.getString("message");
	                      		return 1;
	                      	}
	                  	} catch (JSONException e) {
	                  		e.printStackTrace();
	                  	}
			  } 
			// A null result makes onPostExecute close this screen without any message.
			return null;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);  
			progressBar .setVisibility(View.GONE);
			// On 0 the screen stays open with the server's message shown, so the driver can choose
			// another reason or go back.
			if(result!=null){
				if(result==0){
					if(message!=null){
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
					}
				}else if(result==1){
					// Start location update service again
					CommonUtilities.startService(getApplicationContext());
					if(message!=null){
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
					}
					
					// Remove the trip id from preferences
					SharedPreferences.Editor edit=pref.edit();
					// Storing an empty string makes later reads with the default "" behave as if
					// no trip were set.
					edit.putString("trip_id", "");
					edit.commit();

					// Open the driver location screen and close the trip screens
					Intent intent = new Intent(Cancel.this, DriverLocation.class);
					startActivity(intent);
					// Finishes the BeginTrip instance held in its static field, closing the trip
					// screen behind this one before this screen finishes too.
					BeginTrip.beginTripActivity.finish();
					Cancel.this.finish();
				}
			}else{
				Cancel.this.finish();
			}
		}
	}

}
