/*
 * Runs the driver's home screen: a full-screen map that follows the device's fused location, an
 * online/offline switch that posts the driver id to the server, and buttons that open the
 * earnings, instant-trip and account screens. onCreate builds the Google API client, the views and
 * the map, and onStart connects the client so that onConnected can start location updates into
 * onLocationChanged. onResume opens a Socket.IO connection, attaches its listeners, starts a
 * 12-second reconnect timer and starts the position service, and onPause undoes each of these. A
 * "TripRequest" message from the socket or the push handler replaces this screen with
 * TouchAndLoad, while "TripCancel" only shows a message.
 */
package com.ralvatra.driver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralvatra.driver.conncetdb.ConnectDb;
import com.ralvatra.driver.module.BizarreTextView;
import com.ralvatra.driver.utilities.ConnectionDetector;
import com.ralvatra.driver.utilities.ImageLoader;
import com.ralvatra.driver.utilities.PusherClass;
import com.ralvatra.driver.utilities.WakeLocker;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverLocation extends Activity implements GpsStatus.NmeaListener,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener,
		View.OnClickListener {
	/**
	 * Bundle key under which onSaveInstanceState stores the location-updates flag and onCreate
	 * reads it back.
	 */
	private static final String REQUESTING_LOCATION_UPDATES_KEY = "RequestLocationUpdates";
	/**
	 * True from startLocationUpdates until stopLocationUpdates; onResume uses it so a connected
	 * client is not asked for updates twice.
	 */
	private boolean mRequestingLocationUpdates = false;
	private static final LocationRequest REQUEST = LocationRequest.create()
			.setInterval(5000)         // 5 seconds
		    .setFastestInterval(1000)    // 1 seconds
		    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	
	/**
     * Provides the entry point to Google Play services.
     */
    private GoogleApiClient mGoogleApiClient;
	
	/**
	 * Used both as the request code for the screens opened from onClick and as nothing else here;
	 * onActivityResult restarts this activity only when that request returns result code 1.
	 */
	private static final int LOCALE_REFRESH = 101;
	private LocationManager locationManager;
	private String driverId;
	private SharedPreferences pref;
	private Switch go_online_Switch;
	private TextView driver_status, driverName, taxiNo, taxiModel;
	/**
	 * Set only by the back key, so that the GoOffline it triggers does not open ChangeAvailability
	 * while the screen is closing.
	 */
	private boolean isExit = false;
	private double curLat, curLng;
	/**
	 * Null until the first location fix, which makes onLocationChanged take its one-time map setup
	 * branch; after that it holds the last fix.
	 */
	private LatLng driverLatLngPrevious;
	private ImageLoader imageLoader;
	private RatingBar ratingBar;
	private ImageView driverPhoto;
	private MapView mapView;
	private GoogleMap googleMap;
	/**
	 * Replaced on every fix, so at most one driver marker is on the map.
	 */
	private Marker driverMarker;
	private BizarreTextView home_Button, earning_Button, instant_Button,
			account_Button, rating_button;
	private ConnectionDetector cd;
	private ProgressBar progressBar;
	/**
	 * Holds the most recently created instance of this activity in a static field.
	 */
	public static Activity driverLocation;
	/**
	 * Last parsed socket message; kept in a field because the TripCancel runnable in receiveBook
	 * reads it after receiveBook has returned.
	 */
	private JSONObject jsonObj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides the status bar, and the next flag keeps the screen from sleeping while this map
		// screen is shown.
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.driver_location);
		// Update the value of mRequestingLocationUpdates from the Bundle.
		if (savedInstanceState != null) {
			// Restores the flag only when the key was saved, so a bundle without it leaves the
			// default false.
			if (savedInstanceState.keySet().contains(
					REQUESTING_LOCATION_UPDATES_KEY)) {
				mRequestingLocationUpdates = savedInstanceState
						.getBoolean(REQUESTING_LOCATION_UPDATES_KEY);
			}
		}
		
		
		// Kick off the process of building a GoogleApiClient and requesting the LocationServices
        // API.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
        .addApi(LocationServices.API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .build();
		
		
		// Created before any checkGPSWithPopup or checkINTERNET call, since both show their
		// dialogs through it.
		cd = new ConnectionDetector(this);

		progressBar = (ProgressBar) findViewById(R.id.progressBar1);

		driverLocation = this;
		pref = getSharedPreferences("driver_app", MODE_PRIVATE);
		// An empty string is used when no driver id has been stored, and that value is what
		// GoOnline, GoOffline and the socket register call send.
		driverId = pref.getString("driver_id", "");
		
		/* Runtime location permission (Android M and later) */
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
			// With the fine-location permission already granted, only the location setting is
			// checked here; otherwise the permission request is made and
			// onRequestPermissionsResult continues from the user's answer.
			checkGPSWithPopup();
		}else{
			if (MarshmallowPermission.checkAndRequestPermissions(this)) {
				// carry on the normal flow, as the case of  permissions  granted.
			}
		}
		
		getActionBar().setIcon(R.drawable.meauto);
		getActionBar().hide();

		home_Button = (BizarreTextView) findViewById(R.id.home_Button);
		earning_Button = (BizarreTextView) findViewById(R.id.earning_Button);
		instant_Button = (BizarreTextView) findViewById(R.id.Instant_Button);
		account_Button = (BizarreTextView) findViewById(R.id.account_Button);
		go_online_Switch = (Switch) findViewById(R.id.go_online_Switch);
		driver_status = (TextView) findViewById(R.id.driver_status);
		driverName = (TextView) findViewById(R.id.textView1);
		taxiNo = (TextView) findViewById(R.id.textView3);
		taxiModel = (TextView) findViewById(R.id.textView4);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar1);
		
		// getting LocationManager object from System service
		// LOCATION_SERVICE
		LocationManager service = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		mapView = (MapView) findViewById(R.id.map);
		// The MapView needs the activity lifecycle forwarded to it, so it gets onCreate here and
		// onResume, onPause, onDestroy and onLowMemory later.
		mapView.onCreate(savedInstanceState);
		mapView.onResume();
		MapsInitializer.initialize(this);
		googleMap = mapView.getMap();

		// The map from getMap above may be null; initilizeMap replaces it once the map is ready.
		mapView.getMapAsync(new OnMapReadyCallback() {

			@Override
			public void onMapReady(GoogleMap googlemap) {
				initilizeMap(googlemap);

			}
		});
		
		
		// Sends the server the state the switch starts in, once per creation, and only when
		// location and internet checks pass. With the switch off and a "1" reply, GoOffline opens
		// ChangeAvailability because isExit is still false here.
		if (go_online_Switch.isChecked()) {
			if (checkGPS() && checkINTERNET()) {
				new GoOnline().execute();
			}

		} else {
			if (checkGPS() && checkINTERNET()) {
				new GoOffline().execute();
			}
		}
		
		
		

		// By the time this listener runs the switch has already toggled, so isChecked is the state
		// the driver chose. When either check fails no request is sent, while the switch keeps its
		// new position.
		go_online_Switch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (checkGPSWithPopup() && checkINTERNET()) {
					if (go_online_Switch.isChecked()) {
						go_online_Switch.setChecked(true);
						new GoOnline().execute();

					} else {
						go_online_Switch.setChecked(false);
						new GoOffline().execute();
					}
				}

			}
		});
		home_Button.setOnClickListener(this);
		earning_Button.setOnClickListener(this);
		instant_Button.setOnClickListener(this);
		account_Button.setOnClickListener(this);
	}
	
	
	/* Node js call back message received functionality*/
	private void getNodeJsMessage() throws JSONException {
		// The socket must be created first, then onReceiveSocket must be set, because
		// emitterListener calls it as soon as Listen attaches it to the socket; the timer starts
		// last. A new socket is created on every onResume, and onPause closes it.
		try {
			IO.Options options = new IO.Options();
			options.port = Integer.parseInt("3000"); 
			
			// A bad address shows a toast and then rethrows as an unchecked exception, so nothing
			// after this in getNodeJsMessage runs and socket stays as it was.
			socket = IO.socket("http://www.driverapp.example:3000");
			
			
		} catch (URISyntaxException e) {
			Toast.makeText(getApplicationContext(), "Connection Error "+e.getMessage(), Toast.LENGTH_LONG).show();
			throw new RuntimeException(e);
		}
		
		/* Socket Connectivity */
		SocketConnect();
		OnReceiveSocket();
		
		Listen();
		
		startTimer();
		
	}
	
	 /**
	  * Leaves exactly one emitterListener on the "book" event, so the timer can call it every tick
	  * without adding a listener each time.
	  */
	 public void Listen() {
    	 
			if (!socket.hasListeners("book")) {
				socket.on("book", emitterListener);
			} else {
				// off() with no arguments clears the listeners of every event on this socket, not
				// just "book", before emitterListener is added back.
				socket.off();
				socket.on("book", emitterListener);
			}
			
			if(!socket.hasListeners("book")){
		    	socket.on("book",new Emitter.Listener() {
					
					@Override
					public void call(Object... args) {
						try {
							JSONObject obj = new JSONObject(args[0].toString());
							System.out.println("res book "+obj.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
				});
		    }
    }
	/**
	 * Created in getNodeJsMessage; SocketConnect and Listen dereference it, so they must not run
	 * before that.
	 */
	private Socket socket;
	public void SocketConnect(){
		
		// Connects and registers only when not already connected, so repeated timer ticks do
		// nothing on a live connection. Each reconnect sends "register" again with user_id
		// "driver_" plus the id, for example "driver_42" for id "42".
		if (!socket.connected()) {
			socket.connect();
			JSONObject object = new JSONObject();
			try {
				object.put("user_id", "driver_"+driverId);
				socket.emit("register",object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public void SocketDisconnect(){
		
		// The null check covers a pause in which getNodeJsMessage never created a socket.
		if(socket != null){
			socket.disconnect();
			socket.off();
			socket.close();
		}
	}
	
	private OnReceiveSocket onReceiveSocket;
	
	/**
	 * Builds the handler that emitterListener forwards "book" payloads to; it must exist before
	 * Listen attaches emitterListener.
	 */
	public void OnReceiveSocket(){
        onReceiveSocket = new OnReceiveSocket() {
            @Override
            public void onReceive(final JSONObject jsonObject) {
                // Payloads that arrive after the socket has disconnected are dropped.
                if (socket != null && socket.connected()) {
                	
                    runOnUiThread(new TimerTask(){
                        public String strData, from;

                        @Override
                        public void run() {
                            try {
                                // A payload without "TripId" throws here, is printed, and never
                                // reaches receiveBook.
                                from = jsonObject.getString("TripId");
                                strData = jsonObject.toString();
                                receiveBook(strData);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        };
    }
	
	public interface OnReceiveSocket {
        public void onReceive(JSONObject jsonObject);
    }
	
	/**
	 * An empty string is ignored. A parse failure of the whole string goes to the caller, and a
	 * missing "Type" is caught below. Types other than "TripRequest" and "TripCancel" are ignored.
	 */
	public void receiveBook(String strData) throws JSONException{
		
		if (!strData.isEmpty()) {
			jsonObj = new JSONObject(strData);
			System.out.println("pushMessage " + strData);
			try {
				String type = jsonObj.getString("Type");

				if (type.equals("TripRequest")) {
					Intent intent = new Intent(
							getApplicationContext(),
							TouchAndLoad.class);
					// The whole raw JSON string goes to TouchAndLoad under "message", and
					// finishing this activity then runs onPause and onDestroy, which close the
					// socket, timer and services.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
					intent.putExtra("message", strData);
					startActivity(intent);
					finish();
				} else if (type.equals("TripCancel")) {
					// Shows the optional "message" text of a cancellation on the UI thread; a
					// cancellation without "message" shows nothing.
					runOnUiThread(new Runnable() {

						@SuppressLint("NewApi")
						public void run() {

							if (jsonObj.has("message")) {
								try {
									Toast.makeText(DriverLocation.this,
											jsonObj.getString("message"),
											Toast.LENGTH_LONG).show();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							
						}
					});
				} 

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * A cancelled Timer cannot be reused, so each onResume builds a new Timer and a new task;
	 * onPause cancels it.
	 */
	public void startTimer() {
		// set a new Timer
		timer = new Timer();
		// initialize the TimerTask's job
		initializeTimerTask();
		// schedule the timer, after the first 3000ms the TimerTask will run
		// every 12000ms
		timer.schedule(timerTask, 3000, 12000);
	}

	public void initializeTimerTask() {

		// The task runs on the timer's own thread and posts to the UI thread so the socket calls
		// run there.
		timerTask = new TimerTask() {
			public void run() {

				// reconnect the socket and re-register the listener on the UI thread
				runOnUiThread(new Runnable() {
					public void run() {
						SocketConnect();
						Listen();
					}
				});
			}
		};
	}
	
	
	
	/**
	 * Expects the first argument to already be a JSONObject; any other type throws a
	 * ClassCastException, which is caught and printed.
	 */
	Emitter.Listener emitterListener = new Emitter.Listener() {
		public void call(final Object... args) {

			try {
				final JSONObject jsonObject = (JSONObject) args[0];
				onReceiveSocket.onReceive(jsonObject);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	
	PusherClass pusherClass;
	/**
	 * Handles the same two message types as receiveBook but through PusherClass. A trip request
	 * opens TouchAndLoad with the raw message, finishes this screen and then disconnects the
	 * pusher.
	 */
	private void getPushMesage() {
		pusherClass = new PusherClass(DriverLocation.this,
				new PusherClass.OnReceivePusher() {

					public void onPusherReceived(String pushMessage) {
						try {
							String type = new JSONObject(pushMessage)
									.getString("Type");

							if (type.equals("TripRequest")) {

								Intent intent = new Intent(
										getApplicationContext(),
										TouchAndLoad.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								
								intent.putExtra("message", pushMessage);
								startActivity(intent);
								finish();
								pusherClass.DisConnectPusher();
							} else if (type.equals("TripCancel")) {
								// A cancellation is passed on as the whole raw message string.
								CommonUtilities.displayMessage(
										getApplicationContext(), pushMessage);
							} 

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});
		pusherClass.ConnectPusher();
		
		

	}

	/**
	 * Despite the name, this tests whether the network location provider is enabled, not the GPS
	 * provider, and shows nothing when it is off.
	 */
	private boolean checkGPS() {

		LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean enabled = service
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!enabled) {
			return false;
		}
        return true;
	}
	
	/**
	 * Same test as checkGPS, but when the provider is off it also shows the ConnectionDetector
	 * alert before returning false.
	 */
	private boolean checkGPSWithPopup() {

		LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean enabled = service
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // if not enabled, show a dialog pointing the user to the location settings
        if (!enabled) {
        	cd.buildAlertMessageNoGps();
			return false;
		}
        return true;
	}

	/**
	 * Returns false after showing the no-internet alert, so callers can simply skip their action.
	 */
	private boolean checkINTERNET() {
		if (!cd.isConnectingToInternet()) {
			alert(getResources().getString(R.string.no_internet));
			return false;
		}
		return true;
	}

	/**
	 * Posts the driver id to the go-online endpoint, with the progress bar shown while the request
	 * runs.
	 */
	public class GoOnline extends AsyncTask<Void, Void, Integer> {
		/**
		 * Holds the server's "message" text from a "0" reply, for onPostExecute to show on the UI
		 * thread.
		 */
		private String message;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Loosens the StrictMode policy for the worker thread before the blocking call.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);

			// Making a request to url and getting response
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("driver_id", driverId));
			String jsonStr = ServiceHandler.makeServiceCall("http://www.driverapp.example/adminpanel/goonline",
					ConnectDb.MODE_POST, nameValuePairs);

			// Returns 1 for a "success" value of "1" and 0 for "0". It returns null for no
			// response, an unparsable body, a missing "success" field, or any other value.
			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);

					String success = jsonObj.getString("success");

					if (success.equals("0")) {
						if (!jsonObj.isNull("message")) {
							message = jsonObj.getString("message");
						}
						return 0;

					} else if (success.equals("1")) {
						return 1;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			return null;
		}

		/**
		 * A result of 1 starts the background service through CommonUtilities, 0 shows the server
		 * message if one came, and null only hides the progress bar.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			progressBar.setVisibility(View.GONE);
			if (result != null) {
				if (result == 1) {
					
					CommonUtilities.startService(getApplicationContext());

				} else if (result == 0) {
					if (message != null) {
						Toast.makeText(DriverLocation.this, message,
								Toast.LENGTH_LONG).show();
					}

				}
			}
		}
	}

	/**
	 * Posts the driver id to the go-offline endpoint; it returns 1, 0 or null by the same rules as
	 * GoOnline.
	 */
	public class GoOffline extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);

			// Making a request to url and getting response
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("driver_id", driverId));

			String jsonStr = ServiceHandler.makeServiceCall("http://www.driverapp.example/adminpanel/gooffline",
					ConnectDb.MODE_POST, nameValuePairs);

			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					String success = jsonObj.getString("success");

					if (success.equals("1")) {
						return 1;
					} else if (success.equals("0")) {
						return 0;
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
			// Only a "1" reply stops the service. It then opens ChangeAvailability unless the back
			// key started this request.
			if (result != null) {
				if (result == 1) {
					
					CommonUtilities.stopService(getApplicationContext());
					if (!isExit) {
						startActivity(new Intent(DriverLocation.this, ChangeAvailability.class));
					}

				}
			}
		}
	}

	/**
	 * Each button except home requires internet and opens its screen for a result with
	 * LOCALE_REFRESH. Home only runs the two checks, which may show their alerts.
	 */
	@Override
	public void onClick(View view) {
		int view_id = view.getId();
		if (view_id == R.id.home_Button) {
			if (checkGPS() && checkINTERNET()) {
			}
		} else if (view_id == R.id.earning_Button) {
			if (checkINTERNET()) {
				Intent earninglist = new Intent(DriverLocation.this,
						EarningList.class);
				DriverLocation.this.startActivityForResult(earninglist,
						LOCALE_REFRESH);
			}
		} else if (view_id == R.id.Instant_Button) {
			if (checkINTERNET()) {
				Intent instanttrip = new Intent(DriverLocation.this,
						InstantTripActivity.class);
				DriverLocation.this.startActivityForResult(instanttrip,
						LOCALE_REFRESH);
			}
		} else if (view_id == R.id.account_Button) {
			if (checkINTERNET()) {
				Intent driveraccount = new Intent(DriverLocation.this,
						DriverAccount.class);
				DriverLocation.this.startActivityForResult(driveraccount,
						LOCALE_REFRESH);
			}
		}
	}

	/**
	 * A single-button dialog whose OK button just dismisses it.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton(this.getResources().getString(R.string.ok), null);
		bld.create().show();
	}

	/**
	 * Saves the flag so that onCreate can restore it after the activity is recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putBoolean(REQUESTING_LOCATION_UPDATES_KEY,
				mRequestingLocationUpdates);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Reverses onPause: it reopens the socket and timer, restarts the position service and
	 * location updates, and repeats the online call if the switch is on.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		mapView.onResume();

        try {
			// A JSON failure during socket setup is only printed, and the rest of onResume still
			// runs.
			getNodeJsMessage();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
       startService(new Intent(DriverLocation.this, DriverPositionUpdate.class));
       // Only a driver whose switch is online goes online again.
       if (go_online_Switch.isChecked()) {
           new GoOnline().execute();
       }
		
		initilizeMap(mapView.getMap());
		// Within {@code onPause()}, we remove location updates. Here, we resume receiving
        // location updates if the user has requested them.

        if (mGoogleApiClient.isConnected() && !mRequestingLocationUpdates) {
            // onPause stopped updates and cleared the flag, so a client that is already connected
            // is restarted here; a client that is not yet connected starts them in onConnected.
            startLocationUpdates();
        }
			
	}

	/**
	 * Stores whichever map it is given, so a null map replaces a good one, and shows a toast in
	 * that case.
	 */
	private void initilizeMap(GoogleMap googlemap) {

		googleMap = googlemap;
		if (googleMap == null) {

			Toast.makeText(getApplicationContext(),
					"Sorry! unable to create maps", Toast.LENGTH_SHORT).show();

		}
	}

	/**
	 * Stops the position service and location updates, then disconnects the API client only if it
	 * is connected, since disconnecting earlier would make stopLocationUpdates skip its removal
	 * call.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Intent myService = new Intent(DriverLocation.this, DriverPositionUpdate.class);
		stopService(myService);
		mapView.onDestroy();
		// Remove location updates to save battery.
		stopLocationUpdates();
        // Disconnect the GoogleApiClient when the Activity is destroyed.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        // The receiver is unregistered inside a try, so an unregistered receiver cannot crash
        // teardown.
        try {
			unregisterReceiver(mHandleMessageReceiver);
			
		} catch (Exception e) {
			// receiver may not be registered
		}
	}

	/**
	 * Undoes what onResume started: the position service, map lifecycle, location updates, socket
	 * and reconnect timer.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Intent myService = new Intent(DriverLocation.this, DriverPositionUpdate.class);
		stopService(myService);
		
		mapView.onPause();
		// Remove location updates to save battery.
		stopLocationUpdates();
		SocketDisconnect();
		
		// The timer is null if no resume ever reached startTimer.
		if(timer != null){
			timer.cancel();
		}
		
	}

	/**
	 * Jitters a point by up to half of 1/500 degree each way. For example, Math.random of 0.75
	 * gives 0.25 / 500, which adds 0.0005 to the latitude. The third element lies between 145 and
	 * 155.
	 */
	private double[] createRandLocation(double latitude, double longitude) {
		return new double[] { latitude + ((Math.random() - 0.5) / 500),
				longitude + ((Math.random() - 0.5) / 500), 150 + ((Math.random() - 0.5) * 10) };
	}

	/**
	 * The home item finishes the activity, and the event is still passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The flag is set even when neither permission is granted, and then no request is made. Either
	 * fine or coarse permission is enough to request updates with the shared REQUEST settings.
	 */
	private void startLocationUpdates() {
        mRequestingLocationUpdates = true;

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
        	LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, REQUEST, this);
		}
        
    }
	
	private void stopLocationUpdates() {
        mRequestingLocationUpdates = false;

        // The removal call is made only on a connected client, so calling this before the first
        // connection only clears the flag.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

	/**
	 * The first fix sets up the map inside a try, including setMyLocationEnabled, which can throw
	 * without permission. Later fixes move the marker and camera, and every fix ends by recording
	 * itself as the previous one.
	 */
	@Override
	public void onLocationChanged(Location location) {
		curLat = location.getLatitude();
		curLng = location.getLongitude();
		if (driverLatLngPrevious != null) {

			// The old marker is removed before a new one is added, so the map shows only the
			// latest position.
			if (driverMarker != null) {
				driverMarker.remove();
			}

			MarkerOptions driverMarkerOption = new MarkerOptions()
					.position(new LatLng(curLat, curLng))
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.mapdriverpoint));
			driverMarker = googleMap.addMarker(driverMarkerOption);
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(new LatLng(curLat, curLng)).zoom(16)
					.build();
			// Centres the camera on the new fix at zoom 16 on every update.
			googleMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));

		} else if (driverLatLngPrevious == null) {

			try {
				progressBar.setVisibility(View.GONE);
				// Re-reads the map in case the ready callback has not yet run; a null map makes
				// the following calls throw, and the exception is caught below.
				initilizeMap(mapView.getMap());
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

				googleMap.setMyLocationEnabled(true);
				googleMap.getUiSettings().setZoomControlsEnabled(false);
				googleMap.getUiSettings().setMyLocationButtonEnabled(true);
				googleMap.getUiSettings().setCompassEnabled(true);
				googleMap.getUiSettings().setRotateGesturesEnabled(true);
				googleMap.getUiSettings().setZoomGesturesEnabled(true);

				MarkerOptions marker = new MarkerOptions()
						.position(new LatLng(curLat, curLng))
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.mapdriverpoint));
				driverMarker = googleMap.addMarker(marker);
				CameraPosition cameraPosition = new CameraPosition.Builder()
						.target(new LatLng(curLat, curLng))
						.zoom(16).build();
				googleMap.animateCamera(CameraUpdateFactory
						.newCameraPosition(cameraPosition));

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// Recorded even when setup failed, so the setup branch runs only on the first fix.
		driverLatLngPrevious = new LatLng(curLat, curLng);
	}
	
	/**
	 * Connecting here leads to onConnected, which starts location updates.
	 */
	@Override
    protected void onStart() {
        super.onStart();
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }

	@Override
	public void onNmeaReceived(long timestamp, String nmea) {
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		
	}
	
	/**
	 * Updates start on every connection, including the first one after onStart.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		 startLocationUpdates();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		
	}
	
	/**
	 * Marks the exit before starting GoOffline so its reply does not open ChangeAvailability, and
	 * the back key is still handled by the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			isExit = true;
			new GoOffline().execute();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Forwards the low-memory event to the MapView.
	 */
	@Override
    public void onLowMemory() {
        mapView.onLowMemory();
        super.onLowMemory();
    }
	
	/**
	 * Sets the result, finishes this instance and starts a new one from the same launching intent.
	 */
	private void restartActivity() {
		Intent intent = getIntent();
		setResult(LOCALE_REFRESH, intent);
		finish();
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Any other request code or result code is ignored.
			if (requestCode == LOCALE_REFRESH && resultCode == 1) {
				restartActivity();
			}
	}
	/**
	 * Acquires and then immediately releases the wake lock, and shows the intent's "message" extra
	 * as a toast.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

                // Waking up mobile if it is sleeping
                WakeLocker.acquire(getApplicationContext());
                
                // Releasing wake lock
                WakeLocker.release();
                
                System.out.println("broad cast message "+intent.getStringExtra("message"));
                		Toast.makeText(getApplicationContext(), intent.getStringExtra("message"), Toast.LENGTH_SHORT).show();

        }
	};
	
	
	/**
     * When requesting permission with requestPermissions(String[], int), and the user
     * provides an answer, this method is called with the user response.
     * Check the  request code first, as there can be multiple requests from the activity.
     * Depending on what the user answered for the location permission, different actions
     * can be taken.
     *
     * @param requestCode  The integer request code originally supplied to requestPermissions(),
     *                     allowing you to identify who this result came from.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the multiple-permissions request code is handled; other codes fall to the empty
        // default.
        switch (requestCode) {
            // request code used when asking for the permissions
            case MarshmallowPermission.REQUEST_ID_MULTIPLE_PERMISSIONS: {
                // A dismissed request has no results
                if (grantResults.length == 0) {
                    // A dismissed request delivers no results, so nothing is started.
                    break;
                }
                // The map is seeded with fine location as granted, and then only the first
                // returned pair overwrites it. If permissions[0] is fine location its result
                // decides the branch. If it is some other permission, fine location keeps the
                // seeded granted value.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Initial
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                // Fill with the first result
                perms.put(permissions[0], grantResults[0]);
                // Check for ACCESS_FINE_LOCATION
                if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // All Permissions Granted
                	if(checkGPSWithPopup()){
                		// Updates start only when the location setting is on as well; otherwise
                		// checkGPSWithPopup has already shown its alert.
                		startLocationUpdates();
	               	}
                } else {
                    // Permission Denied
                	MarshmallowPermission.PermissionList(this, permissions, grantResults);
                }
            }
            break;
            default: {
            }
        }
    }

}
