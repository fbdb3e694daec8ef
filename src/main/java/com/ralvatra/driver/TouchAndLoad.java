/*
 * Shows an incoming trip offer to the driver and waits a limited time for it to be accepted. The
 * trip id, arrival time and rider position come from the launching intent's "message" JSON; the
 * rider is marked on the map and the driver's first location fix adds a second marker. A
 * background thread counts 25 seconds down, ringing and updating the action bar each second.
 * Tapping accept clears isThreadRunning to stop it and posts the trip to the server, opening
 * BeginTrip on success; if the count reaches zero, GoOnline reports the driver online instead.
 * While resumed, a socket.io socket registers the driver, is reconnected every 12 seconds by a
 * timer, and "book" events replace the trip fields.
 */
package com.ralvatra.driver;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Criteria;
import android.location.GpsStatus.NmeaListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.IO.Options;
import com.github.nkzawa.socketio.client.Socket;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralvatra.driver.conncetdb.ConnectDb;
import com.ralvatra.driver.conncetdb.SharedPref;
import com.ralvatra.driver.utilities.ConnectionDetector;
import com.ralvatra.driver.utilities.PusherClass;
import com.ralvatra.driver.utilities.PusherClass.OnReceivePusher;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own countdown Runnable and its own location, touch and NMEA listener; the
 * countdown thread and the UI thread share progressBarStatus, progress and isThreadRunning.
 */
@SuppressWarnings("deprecation")
public class TouchAndLoad extends Activity implements Runnable,
		LocationListener, OnTouchListener, NmeaListener {

	private GoogleMap googleMap;
	private static final String REQUESTING_LOCATION_UPDATES_KEY = "RequestLocationUpdates";

	/**
	 * Intervals are in milliseconds: a fix is wanted every 5000 ms and accepted as often as every
	 * 1000 ms, at high-accuracy priority.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create().setInterval(5000)// 5 seconds
			.setFastestInterval(1000)
			// 1 second
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

	private LocationManager locationManager;
	private Socket socket;
	private Button button;
	private ConnectionDetector cd;
	private double curLat, curLng;
	private String driverId;
	private ProgressBar progBar;
	/**
	 * Seconds left, starting at 25 to match the first "Touch in 25 seconds" text; run() lowers it
	 * once per tick and calls GoOnline only when it reaches exactly 0.
	 */
	private int progressBarStatus = 25, status = 1;
	private long fileSize = 0;
	private Handler mHandler = new Handler();
	/**
	 * Progress bar value, raised by 4 per tick, so the 25th tick shows 4 × 25 = 100.
	 */
	double progress = 4;
	private RelativeLayout touchInTenSeconds;
	private Thread countdownThread;
	/**
	 * Volatile because the UI thread writes it (accept click, touch, onDestroy) while the
	 * countdown thread reads it; setting it false ends the loop and keeps GoOnline from running.
	 */
	private volatile boolean isThreadRunning = true;
	private SharedPreferences pref;
	private GoogleApiClient mGoogleApiClient;
	private MediaPlayer mediaPlayer = null;
	TextView driverName, taxiNo, modelNo;
	PusherClass pusherClass;
	TextView countdownText;
	private boolean mRequestingLocationUpdates = false;
	private static boolean activityVisible = false;
	private ProgressBar progressBar;
	private boolean isExit = false;
	private String tripId;
	private String arrivalTime;
	Button timetoReach;
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Holds [latitude, longitude]; it stays null if parsing fails before it is created, and
	 * doSomeWork's catch then swallows the resulting exception, so no rider marker or camera move
	 * happens.
	 */
	private double[] riderLatLng;
	private OnReceiveSocket onReceiveSocket;
	SharedPref sharedPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Full screen, and the screen stays on so the countdown remains visible without a touch.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.go_online);
		cd = new ConnectionDetector(this);
		// The returned flags are not used here; these calls only raise the no-GPS or no-internet
		// alerts.
		checkGPS();
		checkINTERNET();
		touchInTenSeconds = (RelativeLayout) findViewById(R.id.touchInTenSeconds);
		progressBar = (ProgressBar) findViewById(R.id.progressBar2);
		pref = getSharedPreferences("driver_app", MODE_PRIVATE);
		// An empty string is sent as driver_id if no id was ever stored.
		driverId = pref.getString("driver_id", "");
		/**
		 * Get Beckground Message (Tripid)
		 */
		String message = getIntent().getExtras().getString("message", "");
		System.out.println("touch and load message" + message);
		try {
			JSONObject jsonObj = new JSONObject(message);
			tripId = jsonObj.getString("TripId");
			arrivalTime = jsonObj.getString("ArrivalTime");
			System.out.println("tripId " + tripId);
			System.out.println("arrival time " + arrivalTime);
			// The array is created only after TripId and ArrivalTime parse, so a missing earlier
			// key leaves riderLatLng null.
			riderLatLng = new double[2];
			riderLatLng[0] = Double.parseDouble(jsonObj.getString("RiderLat"));
			riderLatLng[1] = Double.parseDouble(jsonObj.getString("RiderLong"));

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// The thread is only created here; doSomeWork starts it, so the countdown begins during
		// onCreate.
		countdownThread = new Thread(this);

		ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayOptions(actionBar.getDisplayOptions()
				| ActionBar.DISPLAY_SHOW_CUSTOM);
		// Custom action bar view that run() rewrites on every tick.
		countdownText = new TextView(actionBar.getThemedContext());
		countdownText.setText("Touch in " + 25 + " seconds");
		countdownText.setTypeface(TypefaceFont.boldItalic);
		countdownText.setTextSize(20);
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER);
		countdownText.setLayoutParams(layoutParams);
		actionBar.setCustomView(countdownText);
		actionBar.setDisplayShowHomeEnabled(false);

		timetoReach = (Button) findViewById(R.id.timetoreach);
		timetoReach.setText(arrivalTime);
		progBar = (ProgressBar) findViewById(R.id.progressBar1);
		doSomeWork();
		// The spinner stays visible until the first location fix, from onLocationChanged or a
		// valid NMEA sentence, hides it.
		progressBar.setVisibility(View.VISIBLE);
		startLoctionUpdates();
		checkINTERNET();
		button = (Button) findViewById(R.id.accept);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the flag first stops the ringing and keeps the countdown from calling
				// GoOnline while the accept request is in flight.
				isThreadRunning = false;
				new AcceptTrip().execute();
			}
		});

	}

	/**
	 * Reports whether the network location provider is enabled; when it is not, it shows the
	 * detector's no-GPS alert and returns false.
	 */
	private boolean checkGPS() {
		LocationManager mlocManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		boolean mgpsEnabled = mlocManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (!mgpsEnabled) {
			cd.buildAlertMessageNoGps();
			return false;
		} else {
			return true;
		}
	}

	private boolean checkINTERNET() {
		if (!cd.isConnectingToInternet()) {
			alert(getResources().getString(R.string.no_internet));
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 
	 * GetNodeJSMessage
	 * 
	 * @throws JSONException
	 * 
	 * */
	private void getNodeJsMessage() throws JSONException {
		// Sets up the socket and then, in this order, connects and registers, installs the receive
		// callback, attaches the "book" listener and starts the reconnect timer.
		Options opt = new IO.Options();
		try {
			opt.port = Integer.parseInt("3000");
			socket = IO.socket("http://www.app-server.example:3000");
		} catch (URISyntaxException e) {
			Toast.makeText(getApplicationContext(),
					"Connection Error " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
			// After the toast, the rethrown unchecked exception propagates out of onResume.
			throw new RuntimeException(e);
		}

		SocketConnect();
		OnReceiveSocket();
		Listen();
		startTimer();
	}

	/**
	 * 
	 * Socket Listen
	 * 
	 * 
	 * */

	public void Listen() {
		// When a "book" listener is already attached, off() with no arguments removes every
		// listener on every event before it is attached again, so repeated onResume calls do not
		// stack duplicate handlers.
		if (!socket.hasListeners("book")) {
			socket.on("book", emitterListener);
		} else {
			socket.off();
			socket.on("book", emitterListener);
		}
		if (!socket.hasListeners("book")) {
			socket.on("book", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					try {
						JSONObject jsonObject = new JSONObject(args[0]
								.toString());
						System.out.println("res book " + jsonObject.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Expects the first argument to be a JSONObject; any other payload, or a null onReceiveSocket,
	 * throws, and the catch only prints the exception.
	 */
	Emitter.Listener emitterListener = new Emitter.Listener() {

		@Override
		public void call(Object... args) {
			try {
				JSONObject jsonObject = (JSONObject) args[0];
				onReceiveSocket.onReceive(jsonObject);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public interface OnReceiveSocket {
		public void onReceive(JSONObject jsonObject);
	}

	/**
	 * Registers as "driver_" plus the id only when the socket was not connected, so each reconnect
	 * triggered by the timer registers again.
	 */
	public void SocketConnect() {
		if (!socket.connected()) {
			socket.connect();

			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("user_id", "driver_" + driverId);
				socket.emit("register", jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * After this, the timer's SocketConnect can reconnect and register again, but the "book"
	 * listeners stay removed until Listen runs on the next onResume.
	 */
	public void SocketDisconnect() {
		if (socket != null) {
			socket.disconnect();
			socket.off();
			socket.close();
		}
	}

	/**
	 * Moves each received event onto the UI thread, using a TimerTask only as a Runnable; events
	 * arriving while the socket is null or disconnected are dropped.
	 */
	public void OnReceiveSocket() {
		onReceiveSocket = new OnReceiveSocket() {

			@Override
			public void onReceive(final JSONObject jsonObject) {
				if (socket != null) {
					if (socket.connected()) {
						runOnUiThread(new TimerTask() {
							String strData;

							@Override
							public void run() {
								strData = jsonObject.toString();
								receiveBook(strData);
							}
						});
					}
				}
			}
		};
	}

	/**
	 * Replaces the trip fields so a later accept sends the newest trip id; the map and the
	 * arrival-time button are not redrawn. The disconnect runs only after all four fields parse,
	 * so a JSONException leaves the fields parsed so far changed and the socket still connected.
	 */
	public void receiveBook(String getdata) {

		if (getdata != null) {
			try {
				JSONObject jsonObj = new JSONObject(getdata);

				tripId = jsonObj.getString("TripId");
				arrivalTime = jsonObj.getString("ArrivalTime");
				riderLatLng = new double[2];
				riderLatLng[0] = Double.parseDouble(jsonObj
						.getString("RiderLat"));
				riderLatLng[1] = Double.parseDouble(jsonObj
						.getString("RiderLong"));

				SocketDisconnect();

			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		}
	}

	/**
	 * The first run comes after 3000 ms, then one every 12000 ms; onPause cancels the timer and
	 * onResume creates a new one.
	 */
	public void startTimer() {
		timer = new Timer();

		initializeTimerTask();

		timer.schedule(timerTask, 3000, 12000);
	}

	public void initializeTimerTask() {
		// Timer tasks run on the timer's own thread, so the connect call is moved onto the UI
		// thread.
		timerTask = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						SocketConnect();
					}
				});
			}
		};

	}

	/**
	 * Parses the same four trip fields as receiveBook, but does not disconnect anything
	 * afterwards.
	 */
	private void getPushMessage() {

		pusherClass = new PusherClass(this, new OnReceivePusher() {

			@Override
			public void onPusherReceived(String getdata) {

				if (getdata != null) {
					try {
						JSONObject jsonObj = new JSONObject(getdata);

						tripId = jsonObj.getString("TripId");
						arrivalTime = jsonObj.getString("ArrivalTime");
						riderLatLng = new double[2];
						riderLatLng[0] = Double.parseDouble(jsonObj
								.getString("RiderLat"));
						riderLatLng[1] = Double.parseDouble(jsonObj
								.getString("RiderLong"));

					} catch (JSONException e1) {
						e1.printStackTrace();
					}

				}
			}
		});

		pusherClass.ConnectPusher();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			System.out.println("unregister broad cast");
		} catch (Exception e) { // Catch the exception that may be thrown from
								// this
			Log.e("UnRegister Receiver Error", "> " + e.getMessage());
		}
		// Drops any progress updates the countdown thread posted but the UI thread has not yet
		// run.
		mHandler.removeCallbacksAndMessages(null);
		// The countdown ends with the screen, and so do location updates not yet given a fix.
		isThreadRunning = false;
		stopLocationUpdates();
	}

	public void doSomeWork() {
		// Started before the map setup, so the countdown runs even if the map code below throws.
		countdownThread.start();
		try {

			// inisilize Map here
			initilizeMap();
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			googleMap.setMyLocationEnabled(true);

			googleMap.getUiSettings().setZoomControlsEnabled(false);
			googleMap.getUiSettings().setMyLocationButtonEnabled(true);
			googleMap.getUiSettings().setCompassEnabled(true);
			googleMap.getUiSettings().setRotateGesturesEnabled(true);
			googleMap.getUiSettings().setZoomGesturesEnabled(true);
			createRandLocation(curLat, curLng);

			// The rider marker, with the camera centred on it at zoom 16.
			MarkerOptions riderMarkerOption = new MarkerOptions()
					.position(
							new LatLng(riderLatLng[0], riderLatLng[1]))
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.mapuserpoint));
			googleMap.addMarker(riderMarkerOption);
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(new LatLng(
							riderLatLng[0], riderLatLng[1])).zoom(16)
					// Sets the zoom
					.build();
			googleMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// BackButton Disable
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed, so the offer can only end by accepting, by the countdown
		// running out or by a dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The dialog cannot be cancelled; its OK button opens DriverLocation and finishes this
	 * activity.
	 */
	private void showDialog(String getTitle, String msg) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.trip_cancel);

		TextView headerText = (TextView) dialog.findViewById(R.id.headerText);
		headerText.setText(getTitle);
		// Setting the dialog texttitle
		TextView titleText = (TextView) dialog.findViewById(R.id.titleText);
		titleText.setText(msg);
		ImageView ok = (ImageView) dialog.findViewById(R.id.ok);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(TouchAndLoad.this, DriverLocation.class);
				startActivity(intent);
				finish();
			}
		});
		dialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Has no effect once googleMap is set; it must run before the socket is set up.
		initilizeMap();
		try {
			getNodeJsMessage();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		SocketDisconnect();
		if (timer != null){
			timer.cancel();
		}

	}

	/**
	 * function to load map If map not created it Will create it for you
	 * */

	private void initilizeMap() {

		// The map is fetched from the fragment only once; later map clicks recheck location and
		// connectivity.
		if (googleMap == null) {
			googleMap = ((MapFragment) (getFragmentManager()
					.findFragmentById(R.id.map))).getMap();
			// check if map is created successfully or not
			if (googleMap == null) {
				Toast.makeText(getApplicationContext(),
						"Sorry! unable to create maps", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng arg0) {
					if (checkGPS()) {
						if (!cd.isConnectingToInternet()) {
							alert(getResources().getString(R.string.no_internet));
						}
					}

				}
			});

		}
	}

	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton(getResources().getString(R.string.ok), null);
		bld.create().show();
	}

	/*
	 * Random Location Data
	 */
	private double[] createRandLocation(double Latitude, double Longitude) {
		// Each coordinate is shifted by (random − 0.5) / 500, which lies in [−0.001, 0.001)
		// degrees; for example, a random value of 0.75 adds 0.25 / 500 = 0.0005. The third value
		// lies in [145, 155).
		return new double[] {
				(Math.random() - .5) / 500 + Latitude,
				(Math.random() - .5) / 500 + Longitude,
				150 + (Math.random() - .5) * 10 };
	}

	/*
	 * Counts down once a second with a ring tone; goes online if the trip
	 * was not accepted in time.
	 */
	public void run() {

		// Each tick creates and starts a tone, posts a UI update, sleeps one second, releases the
		// tone and decrements the count. From 25 the loop ends after 25 ticks, with GoOnline
		// running on this background thread.
		while (progressBarStatus > 0 && isThreadRunning) {
			if (isThreadRunning) {

				try {
					// If the tone cannot be created or played, the exception is printed and the
					// tick goes on.
					mediaPlayer = MediaPlayer.create(this, R.raw.tele);
					mediaPlayer.start();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The posted runnable reads progress and progressBarStatus when it runs on the UI
				// thread, not when it is posted.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						progBar.setProgress((int) progress);

						countdownText.setText("Touch in " + progressBarStatus
								+ " seconds");
					}

				});
				try {
					Thread.sleep(1000);
					// Released only after the sleep, so each tone can play for up to one second.
					mediaPlayer.release();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				progressBarStatus--;

				progress = progress + 4;
			}

		}
		// GoOnline runs only if the countdown was not cancelled and actually reached zero.
		if (isThreadRunning) {
			if (progressBarStatus == 0) {
				GoOnline();
			}
		}

	}

	/**
	 * Maps the server's "success" value to 1 for "1", 0 for "0" or "2", and 3 for "3"; a null
	 * response, unparsable JSON or any other value gives null.
	 */
	public class AcceptTrip extends AsyncTask<Void, Void, Integer> {

		private String message;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			sharedPref = new SharedPref(TouchAndLoad.this);
			String url = "http://www.app-server.example/adminpanel/accept_trip";
			StrictMode
					.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
							.permitAll().build());
			// Making a request to url and getting response
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("driver_id", driverId));
			params.add(new BasicNameValuePair("trip_id", tripId));
			System.out.println("param " + params);
			String jsonStr = ServiceHandler.makeServiceCall(url, ConnectDb.MODE_POST, params);
			
			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					String result = jsonObj.getString("success");
					if (result.equals("1")) {
						return 1;
					} else if (result.equals("0") || result.equals("2")) {
						message = jsonObj.getString("message");
						return 0;
					} else if (result.equals("3")) {
						message = jsonObj.getString("message");
						return 3;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer statusCode) {
			super.onPostExecute(statusCode);
			// A null status only hides the spinner; the countdown stays stopped because
			// isThreadRunning was cleared, so pressing accept again is the way to retry.
			progressBar.setVisibility(View.GONE);
			if (statusCode != null) {
				if (statusCode == 1) {
					/*
					 * Shared Pref
					 */
					Editor edit = pref.edit();
					edit.putString("trip_id", tripId);
					edit.putString("value", "0");

					edit.commit();
					Intent intent = new Intent(TouchAndLoad.this,
							BeginTrip.class);
					// BeginTrip receives the rider position as a two-element double array extra.
					intent.putExtra("rider_latlng", riderLatLng);
					startActivity(intent);
					finish();
				} else if (statusCode == 0) {
					if (message != null) {
						Toast.makeText(TouchAndLoad.this, message,
								Toast.LENGTH_LONG).show();
					}
				} else if (statusCode == 3) {
					// Code 3 shows the server's message in the dialog that leads back to
					// DriverLocation.
					showDialog("", message);
				}
			}
		}
	}

	/**
	 * Runs on the countdown thread. A "success" of "0" finishes the activity in either branch, "1"
	 * opens DriverLocation, and a parse error also finishes it; a null response or any other value
	 * leaves the activity open.
	 */
	private void GoOnline() {
		StrictMode
				.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
						.permitAll().build());
		String url = "http://www.app-server.example/adminpanel/goonline";
		// Making a request to url and getting response
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("driver_id", driverId));
		String jsonStr = ServiceHandler.makeServiceCall(url, ConnectDb.MODE_POST, params);
		System.out.println("response " + jsonStr);
		if (jsonStr != null) {
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);

				String status = jsonObj.getString("success");

				if (status.equals("0")) {
					if (!jsonObj.isNull("message")) {
						finish();
					} else {
						finish();
					}
				} else if (status.equals("1")) {
					Intent intent = new Intent(TouchAndLoad.this,
							DriverLocation.class);
					startActivity(intent);
					finish();
				}
			} catch (Exception e) {
				finish();
			}
		}

	}

	@Override
	public void onLocationChanged(Location location) {

		// The first fix also stops every location update, so only one driver marker is added here.
		curLat = location.getLatitude();
		curLng = location.getLongitude();
		progressBar.setVisibility(View.GONE);
		stopLocationUpdates();
		MarkerOptions driverMarkerOption = new MarkerOptions().position(
				new LatLng(curLat, curLng)).icon(
				BitmapDescriptorFactory
						.fromResource(R.drawable.mapdriverpoint));
		if (googleMap != null) {
			googleMap.addMarker(driverMarkerOption);
		}

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// ACTION_DOWN starts the same accept flow as the button; returning false leaves the event
		// unconsumed for other handlers.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			Toast.makeText(getApplicationContext(), "Screen touched",
					Toast.LENGTH_SHORT).show();
			isThreadRunning = false;
			new AcceptTrip().execute();
		}
		return false;
	}

	/**
	 * Start location service
	 */

	private void startLoctionUpdates() {
		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		locationManager.getBestProvider(criteria, true);

		try {
			// Both providers feed this listener every 2000 ms with no minimum distance; whichever
			// fixes first wins, because onLocationChanged removes all updates.
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 2000, 0, this);
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 2000, 0, this);
		} catch (SecurityException ex) {
			Log.i("", "fail to request location update, ignore", ex);
		} catch (IllegalArgumentException ex) {

			Log.d("",
					"network provider does not exist, "
							+ ex.getMessage());
		}
	}

	/**
	 * Stop location service
	 */
	private void stopLocationUpdates() {
		try {
			// Removes the GPS and network registrations together; any failure is logged and
			// ignored.
			locationManager.removeUpdates(this);
		} catch (Exception ex) {
			Log.i("", "fail to remove location listners, ignore", ex);
		}
	}

	@Override
	public void onNmeaReceived(long timestamp, String nmea) {
		// The no-GPS alert is raised again for every sentence received while the network provider
		// is off.
		if (!locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			cd.buildAlertMessageNoGps();
		}

		double aLatitude = 0, aLongitude = 0;
		// Only $GPRMC sentences are parsed: field 2 is the status ("A" for valid), fields 3 and 4
		// are latitude and N/S, and fields 5 and 6 are longitude and E/W.
		if (nmea.startsWith("$GPRMC")) {
			String[] nmeaData = nmea.split(",");
			boolean mySatelliteResponse;

			if (nmeaData[2].equals("A")) {
				mySatelliteResponse = true;
			} else {
				mySatelliteResponse = false;
			}

			if (!nmeaData[3].equals("")) {
				// Converts ddmm.mmmm to degrees. For example, 4807.038 gives 48 degrees plus 7.038
				// minutes, and 48 + 7.038 / 60 = 48.1173.
				double aLat = Double.parseDouble(nmeaData[3]);
				int aParseLat = (int) (aLat / 100);
				aLatitude = aParseLat + (aLat - aParseLat * 100) / 60;

			} else {
				curLat = 0.0;
			}
			if (!nmeaData[4].equals("")) {
				if (nmeaData[4].equals("S")) {
					// The float cast drops precision to about seven significant digits before the
					// value is stored back as a double.
					curLat = -(float) aLatitude;
				} else {
					curLat = (float) aLatitude;

				}
			} else {
				curLat = 0.0;
			}
			if (!nmeaData[5].equals("")) {
				double aLongit = Double.parseDouble(nmeaData[5]);
				int aParseLongit = (int) (aLongit / 100);
				aLongitude = aParseLongit + (aLongit - aParseLongit * 100) / 60;
			} else {
				curLng = 0.0;
			}
			if (!nmeaData[6].equals("")) {
				if (nmeaData[6].equals("W")) {
					curLng = -(float) aLongitude;
				} else {
					curLng = (float) aLongitude;
				}
			} else {
				curLng = 0.0;
			}

			// A marker is added only for a valid fix with both coordinates non-zero, so a position
			// exactly on the equator or the prime meridian is never accepted.
			if (curLat != 0.0 && curLng != 0.0 && mySatelliteResponse) {
				progressBar.setVisibility(View.GONE);
				stopLocationUpdates();
				MarkerOptions driverMarkerOption = new MarkerOptions().position(
						new LatLng(curLat, curLng)).icon(
						BitmapDescriptorFactory
								.fromResource(R.drawable.mapdriverpoint));
				googleMap.addMarker(driverMarkerOption);
			}
			System.out.println("curlat " + curLat + " curlng " + curLng);

			if (!nmeaData[7].equals("")) {

				if (mySatelliteResponse) {

				}
			}

		}
	}

}
