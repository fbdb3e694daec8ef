/*
 * Shows the offline screen with an account button and a go-online button. Going online checks
 * connectivity and then runs a GoOnline task that posts the driver id from the "driver_app"
 * preferences. On success it starts location updates through CommonUtilities and closes the
 * screen; on refusal it shows the server's message if one was sent. The up arrow also closes the
 * screen, and DriverPositionUpdate is stopped whenever the screen is destroyed.
 */
package com.ralvatra.driver;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralvatra.driver.conncetdb.ConnectDb;
import com.ralvatra.driver.utilities.ConnectionDetector;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeAvailability extends Activity {
	
	/**
	 * Set in onCreate so other screens can reach the running instance.
	 */
	public static Activity changeAvailability;
	private ConnectionDetector cd;
	private SharedPreferences pref;
	private String driverId;
	private ProgressBar progressBar;
	ImageView Account;
	ImageView offline;

	@Override
	protected void onCreate(Bundle savedInstaceState) {
		super.onCreate(savedInstaceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.off_line);
		changeAvailability=this;
		cd= new ConnectionDetector(this);
		progressBar = (ProgressBar)findViewById(R.id.progressBar1);
		pref = getSharedPreferences("driver_app", MODE_PRIVATE);
		// Read once when the screen is created; if no id is stored, an empty string is sent.
		driverId=pref.getString("driver_id", "");
		getActionBar();
		ActionBar actionBar = getActionBar();
		actionBar.setIcon(R.drawable.meauto);
		// The up arrow is handled in onOptionsItemSelected, which finishes this screen.
		actionBar.setDisplayHomeAsUpEnabled(true);
	
		Account=(ImageView)findViewById(R.id.account);
		offline=(ImageView)findViewById(R.id.goonline);	
		
		Account.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens DriverAccount on top, leaving this screen in place.
				Intent driveraccount = new Intent(ChangeAvailability.this, DriverAccount.class);
	        	 startActivity(driveraccount);
				
			}
		});
		
		offline.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Check for Internet Connection
		  		   if (!cd.isConnectingToInternet()) {
		  				alert("Please check your Internet Connection and try again!");
		  			} else{
		  				// A fresh task each tap, because an AsyncTask instance can execute only
		  				// once.
		  				new GoOnline().execute();
		  			}
			}
		});
	}
	
	/**
	 * To show cool alerts.
	 * 
	 * @param message the alert to show to user.
	 */
	void alert(String message){
		// Unlike Cancel.alert, every call builds and shows a new dialog, even if one is already
		// visible.
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
        Log.d("DRIVER", "Showing alert dialog: " + message);
        bld.create().show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy(); 
		// Runs on every destruction, including the finish that follows a successful go-online.
		Intent myService =new Intent(this, DriverPositionUpdate.class);
		stopService(myService);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        
        // After finishing, the item still goes to the superclass handler, whose result is
        // returned.
        case android.R.id.home:
            finish();
            break;
        default:
            break;

        }
        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Returns 1 when the server accepts, 0 when it refuses, and null when there is no response,
	 * the JSON cannot be parsed, or "success" holds another value.
	 */
	public class GoOnline extends AsyncTask<Void,Void,Integer>{
		
		private String message;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar .setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			 StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	  			StrictMode.setThreadPolicy(policy);
	  			
	  			List<NameValuePair> params = new ArrayList<NameValuePair>();
	              params.add(new BasicNameValuePair("driver_id", driverId));
	              System.out.println("param "+params);

	              // Making a request to url and getting response
	              String jsonStr = ServiceHandler.makeServiceCall("https://www.driverapp.example/adminpanel/goonline", ConnectDb.MODE_POST, params);
	              System.out.println("response "+jsonStr);
	              if (jsonStr != null) {
	                  try {
	                      JSONObject jsonObj = new JSONObject(jsonStr);
	                      String success = jsonObj.getString("success");
	                      if(success.equals("0")){
	                      	// The message is optional on refusal: isNull is true when the key is
	                      	// absent or JSON null, so no exception is thrown and no toast appears.
	                      	if(!jsonObj.isNull("message")){
	                      		message = jsonObj.getString("message");
	                      	}
	                      	return 0;
	                      }else if(success.equals("1")){
	                      	// Success carries no message, so nothing is shown before the screen
	                      	// closes.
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
			progressBar .setVisibility(View.GONE);
			// A null result is ignored; the spinner is hidden and the screen stays open for
			// another try.
			if(result!=null){
				if(result==1){
					// Start location update
					CommonUtilities.startService(getApplicationContext());
					finish();
				}else if(result==0){
					if(message!=null){
						Toast.makeText(ChangeAvailability.this, message, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		
	}
}
