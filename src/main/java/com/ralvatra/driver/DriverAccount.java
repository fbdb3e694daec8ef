/*
 * Shows the signed-in driver's account details (name, taxi plate and model, phone, rating and
 * photo), fetched from a web service. onCreate reads the stored driver id and checks connectivity,
 * then either shows an alert or starts AccountInfo. AccountInfo posts the id in the background,
 * parses the JSON reply into its own fields, and fills the views on the UI thread. Leaving the
 * screen stops the DriverPositionUpdate service. A locale refresh result restarts the activity.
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
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvatra.driver.conncetdb.ConnectDb;
import com.ralvatra.driver.utilities.ConnectionDetector;
import com.ralvatra.driver.utilities.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverAccount extends Activity{
	
	private TextView driverName,taxiNo,taxiModel,phoneNum;
	ImageView driverImg,arrow;
	private ImageLoader imageLoader;
	private SharedPreferences pref;
	/**
	 * Assigned this instance in onCreate, so other classes can reach the running screen through
	 * it.
	 */
	public static Activity driverAccount;
	RatingBar ratingBar;
	private ProgressBar progressBar;
	
	private String driverId;private ConnectionDetector cd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView so the window is fullscreen and keeps the display awake from
		// the first frame.
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.account_info);
		ActionBar actionBar = DriverAccount.this.getActionBar();
		actionBar.setLogo(R.drawable.meauto);
		actionBar.setDisplayHomeAsUpEnabled(true);
	    driverAccount = this;
		cd=new ConnectionDetector(this);
		imageLoader = new ImageLoader(getApplicationContext());
		progressBar = (ProgressBar)findViewById(R.id.progressBar1);
		driverName =(TextView)findViewById(R.id.drivername);
		taxiNo=(TextView)findViewById(R.id.textView3);
		taxiModel=(TextView)findViewById(R.id.textView4);
		phoneNum=(TextView)findViewById(R.id.textView5);
		ratingBar=(RatingBar)findViewById(R.id.ratingBar1);
		driverImg=(ImageView)findViewById(R.id.driverimg);
		pref=getSharedPreferences("driver_app", MODE_PRIVATE);
		// The id saved under "driver_id" in the "driver_app" preferences is the only parameter
		// sent to the service.
		driverId=pref.getString("driver_id", "");
		// Without a connection no request is made and only the alert appears; the views keep their
		// layout contents.
		if(!cd.isConnectingToInternet()){
			alert(getResources().getString(R.string.no_internet));
		}else{
			new AccountInfo().execute();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		default:
			break;
		}
		// Home closes the screen, and the item is still passed to the superclass.
		return super.onOptionsItemSelected(item);
	}
	
	
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);

		bld.setNeutralButton(getResources().getString(R.string.ok), null);
		Log.d("DRIVER", "Showing alert dialog: " + message);
		bld.create().show();

	}
	
		/**
		 * Result codes: 1 means the fields hold driver data, 0 means the server sent a message,
		 * and null means no reply, a parse error or an unknown success value. Fields written in
		 * doInBackground are read in onPostExecute only after it finishes.
		 */
		public class AccountInfo extends  AsyncTask<Void, Void, Integer>{
			private String message,driver_name,mobie,taxi_model,taxi_plateno,rating,driverPhoto;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressBar.setVisibility(View.VISIBLE);
			}
			
			@Override
			protected Integer doInBackground(Void... arg0) {
				// This sets a permit-all policy on the worker thread only, before the network
				// call.
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
						.permitAll().build();
				StrictMode.setThreadPolicy(policy);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("driver_id", driverId));
				String jsonStr = ServiceHandler.makeServiceCall("http://www.taxiservice.example/adminpanel/driver_info", ConnectDb.MODE_POST,params);
				 if (jsonStr != null) {
					 try {
						JSONObject jsonObj = new JSONObject(jsonStr);
						String success = jsonObj.getString("success");
						// The flag is compared as a string, so "0" and "1" are the only values
						// handled.
						if(success.equals("0")){
							message=jsonObj.getString("message");
							return 0;
						}else if(success.equals("1")){
							driver_name=jsonObj.getString("driver_name");
							mobie=jsonObj.getString("mobile");
							taxi_model=jsonObj.getString("taxi_model");
							taxi_plateno=jsonObj.getString("taxi_plateno");
							rating=jsonObj.getString("rating");
							driverPhoto=jsonObj.getString("driver_photo");
							return 1;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				 }
				// Reached when the reply is null, parsing throws, or success is neither "0" nor
				// "1".
				return null;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				progressBar.setVisibility(View.GONE);
				// On a null result only the progress bar is hidden, with no message shown.
				if(result!=null){
			     if(result==1){
				    // The photo file name from the reply is appended to the upload folder URL, and
				    // ImageLoader fills driverImg with it.
				    imageLoader.DisplayImage("http://www.taxiservice.example/adminpanel/public/assets/uploads/driverimage/"+driverPhoto,driverImg);
			     	driverName.setText(driver_name);
			     	taxiNo.setText(taxi_plateno);
			     	taxiModel.setText(taxi_model);
			     	phoneNum.setText(mobie);
			     	// The rating arrives as text and is parsed to a float; for example "4.5" shows
			     	// four and a half stars.
			     	ratingBar.setRating(Float.parseFloat(rating));
			     }else if(result==0){
			    	Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			     }
				}
			}	
		}
		
		 @Override
			protected void onPause() {
				 super.onPause();
				 System.out.println("onpause called");
				 // Stopped on leaving, before the screen below resumes and starts them again.
				 Intent myService= new Intent(this,DriverPositionUpdate.class);
		     	stopService(myService);
				
			}

			@Override
			protected void onStop() {
				super.onStop();
				System.out.println("onstop called");
			}
			 
			/**
			 * Result 1 is set before finishing, so a caller that also restarts on code 1 refreshes
			 * too. The same intent then reopens this screen.
			 */
			private void restartActivity() {
				Intent intent = getIntent();
				setResult(1, intent);
				finish();
				startActivity(intent);
			}
			
			@Override
			protected void onDestroy() {
				super.onDestroy();
			}
			
			@Override
			protected void onActivityResult(int requestCode, int resultCode,
					Intent data) {
				// Only a LOCALE_REFRESH request that returns code 1 restarts the screen; other
				// results are ignored.
				if (requestCode == CommonUtilities.LOCALE_REFRESH && resultCode == 1) {

					restartActivity();
				}
			}
}
