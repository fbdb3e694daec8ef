/*
 * Runs the driver's screen between accepting a ride and starting it: it loads the rider and fare
 * data, shows the driver and the pickup point on a map, and moves through two button stages,
 * "reached pickup" and then "begin trip" after a code check. onCreate reads the trip id from
 * preferences and extras, starts GetTripData and RiderInfo, and builds the Google API client.
 * onStart connects that client, and onConnected starts fused location updates that feed
 * onLocationChanged, which keeps curLat/curLng current and redraws the markers. onResume opens a
 * Socket.IO connection whose "book" events can cancel the trip, and schedules a timer that
 * reconnects it; onPause tears the socket, timer, location updates and position service down
 * again. When isConnectingToInternet returns false, the reached and begin requests are stored
 * through DBHandler.addControlJsonData instead of being sent, and the screen advances anyway.
 */
package com.ralvatra.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralvatra.driver.conncetdb.ConnectDb;
import com.ralvatra.driver.conncetdb.DbResponseListener;
import com.ralvatra.driver.conncetdb.ServiceCall;
import com.ralvatra.driver.conncetdb.SharedPref;
import com.ralvatra.driver.module.BizarreTextView;
import com.ralvatra.driver.utilities.ConnectionDetector;
import com.ralvatra.driver.utilities.ImageLoader;
import com.ralvatra.driver.utilities.PusherClass;
import com.ralvatra.driver.utilities.WakeLocker;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Play services connection callbacks and the fused LocationListener, so the client
 * built in onCreate reports back to this activity and location fixes arrive in onLocationChanged;
 * NMEA sentences are handled by onNmeaReceived.
 */
public class BeginTrip extends Activity implements
		com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
		com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener,
		com.google.android.gms.location.LocationListener, GpsStatus.NmeaListener, View.OnClickListener {

	/**
	 * onCreate makes only one of these two visible: reachedlocation in stage "1", beginTrip in
	 * stage "2".
	 */
	Button beginTrip, reachedlocation;
	private GoogleMap googleMap;
	private String provider;
	private LocationManager locationManager;
	private Timer timer;
	private TimerTask timerTask;
	private Socket socket;
	/**
	 * Read from preference "trip_id", then replaced by the "data" extra when present; it is sent
	 * as the trip id in every request here.
	 */
	private String tripId;
	private String trip_id;
	/**
	 * Filled by RiderInfo from "rider_lat"/"rider_long"; they stay empty until that reply arrives,
	 * and onLocationChanged draws the rider at 0,0 while they are empty.
	 */
	private String riderLat = "", riderLong = "";
	/**
	 * Updated by startLocationUpdates, onLocationChanged and onNmeaReceived; 0.0 until the first
	 * fix, and sent as the pickup coordinates when the trip begins.
	 */
	private double curLat;
	private double curLng;
	/**
	 * Null until the first location callback; null selects the one-time map setup branch in
	 * onLocationChanged and onNmeaReceived.
	 */
	private LatLng userLatLngPrevious = null;
	private LatLng userLatLng = null;
	Activity activity;
	DBHandler mDBHandler;
	private ImageView cancelTrip;
	private ConnectionDetector cd;
	private Context context = this;
	PusherClass pusherClass;
	private OnReceiveSocket onReceiveSocket;
	/**
	 * driverMarker is removed and re-added on each redraw so only the newest driver position stays
	 * on the map.
	 */
	private Marker driverMarker, riderMarker;
	/**
	 * Taken from the "rider_latlng" extra and only passed on to the Cancel screen.
	 */
	private double[] riderLatLng;
	private SharedPreferences pref;
	private ProgressBar progressBar;
	/**
	 * Written by RiderInfo on its background thread and read by the UI; str_tripcode is one of the
	 * two codes accepted in the begin-trip dialog.
	 */
	String str_rider, str_mobileno, str_pickup, str_dropoff, str_landmark,
			str_tripcode;
	private ImageLoader imageLoader;
	private ImageView driverPhoto,pickup_icon,dropoff_icon;
	private TextView ridername_txt, taxiNo, taxiModel, driverName,drop_off_txt,landmark_txt,pickup_txt;
	/**
	 * booking_id comes from the "book" extra and is the second code the begin-trip dialog accepts.
	 */
	private String booking_id, driverId;
	private RatingBar ratingBar;
	BizarreTextView navigation_view_txt;
	BizarreTextView rider_call_icon,driver_call_icon;
	private ImageView landmark_icon;
	/**
	 * A status of "5" from the extras means the pickup was already reported, so onCreate goes
	 * straight to the begin stage.
	 */
	String code, status = "";
	SharedPref sharedPref;
	Location mLastLocation;
	boolean mUpdatesRequested = false;
	boolean isConnectionSuccessfull = false;
	/**
	 * Static, so other classes can ask through isActivityVisible whether this screen is between
	 * onResume and onPause.
	 */
	private static boolean activityVisible;
	/**
	 * Static handle set in onCreate so other code can reach the current instance.
	 */
	public static Activity beginTripActivity;
	/**
	 * Used as the fastest interval, in milliseconds, for REQUEST.
	 */
	private static final int LOCATION_INTERVAL = 1000;
	private static final float LOCATION_DISTANCE = 0;
	/**
	 * Bundle key for mRequestingLocationUpdates in onSaveInstanceState and onCreate.
	 */
	private static final String REQUESTING_LOCATION_UPDATES_KEY = "RequestLocationUpdates";
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Fused request registered last in startLocationUpdates: updates about every 5 s, never faster
	 * than every 1 s, at high accuracy.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create()
			.setInterval(5000) // 5 seconds
			.setFastestInterval(LOCATION_INTERVAL)
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	private LocationRequest mLocationRequest;
	private boolean mRequestingLocationUpdates = false;
	/**
	 * Stage marker: "1" while the reached button shows and "2" once the begin button shows; it is
	 * handed to Cancel so that screen knows the stage.
	 */
	String passValue = "";
	Location location;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fullscreen flag is set before setContentView so the layout is laid out without the
		// status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.begin_trip);
		cd = new ConnectionDetector(this);
		// Restores the flag only when the key was saved, so a fresh start keeps false.
		if (savedInstanceState != null
				&& savedInstanceState.keySet().contains(
						REQUESTING_LOCATION_UPDATES_KEY)) {
			mRequestingLocationUpdates = savedInstanceState
					.getBoolean(REQUESTING_LOCATION_UPDATES_KEY);
		}
		// The receiver stays registered until onDestroy, which unregisters it.
		registerReceiver(mHandleMessageReceiver, new IntentFilter(
				"com.bizarre.taxi_driver.DISPLAY_MESSAGE"));

		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		beginTripActivity = this;
		pref = getSharedPreferences("driver_app", MODE_PRIVATE);
		sharedPref = new SharedPref(this);
		pref.getString("push_message", null);
		mDBHandler = new DBHandler(this);
		Intent passIntent = getIntent();
		if (passIntent.hasExtra("passValue")) {
			passValue = passIntent.getStringExtra("passValue");
		}
		// Preferences give the defaults; the extras below override the trip id.
		tripId = pref.getString("trip_id", "");
		driverId = pref.getString("driver_id", "");
		Bundle bundle = getIntent().getExtras();
		// Without extras, booking_id and riderLatLng stay null and status keeps its "" default, so
		// the equals call further down still works.
		if (bundle != null) {
			if (bundle.containsKey("data")) {
				tripId = bundle.getString("data");
			}
			booking_id = bundle.getString("book");
			riderLatLng = bundle.getDoubleArray("rider_latlng");
			if (bundle.containsKey("Status")) {
				status = bundle.getString("Status");
			} else {
				status = "";
			}
		}
		ridername_txt = (TextView) findViewById(R.id.ridername);
		pickup_txt = (TextView) findViewById(R.id.pickup);
		drop_off_txt = (TextView) findViewById(R.id.drop_off);
		pickup_icon=(ImageView)findViewById(R.id.pickup_icon);
		dropoff_icon=(ImageView)findViewById(R.id.dropoff_icon);
		landmark_txt = (TextView) findViewById(R.id.landmark);
		rider_call_icon = (BizarreTextView) findViewById(R.id.rider_call_icon);
		reachedlocation = (Button) findViewById(R.id.Reachedpickuptrip);
		driverPhoto = (ImageView) findViewById(R.id.driverimg);
		driverName = (TextView) findViewById(R.id.drivername);
		taxiNo = (TextView) findViewById(R.id.textView3);
		taxiModel = (TextView) findViewById(R.id.textView4);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar1);
		imageLoader = new ImageLoader(getApplicationContext());
		navigation_view_txt = (BizarreTextView) findViewById(R.id.navigation_view_txt);
		driver_call_icon = (BizarreTextView) findViewById(R.id.driver_call_icon);
		navigation_view_txt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Builds a directions link from the current fix to the rider; before RiderInfo
				// returns and the first fix arrives, these are "" and 0.0.
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse("http://maps.google.com/maps?saddr="
								+ curLat + "," + curLng + "&daddr=" + riderLat
								+ "," + riderLong));
				intent.setClassName("com.google.android.apps.maps",
						"com.google.android.maps.MapsActivity");
				startActivity(intent);
			}
		});
		rider_call_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_DIAL opens the dialer prefilled with the rider's number from RiderInfo
				// and does not place the call itself.
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				callIntent.setData(Uri.parse("tel:" + str_mobileno));
				startActivity(callIntent);

			}
		});
		// This only warns when the network location provider is off and does not stop the screen
		// from loading.
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean isNetworkEnable = lm
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (!isNetworkEnable) {

			cd.buildAlertMessageNoGps();
		}
		// GetTripData is started whatever the connectivity; RiderInfo only when
		// isConnectingToInternet returns true, otherwise an alert is shown.
		new GetTripData().execute();
		if (cd.isConnectingToInternet()) {
			new RiderInfo().execute();
		} else {
			alert("Please check your Internet Connection and try again!");
		}

		android.app.ActionBar actionBar = getActionBar();
		actionBar.hide();
		beginTrip = (Button) findViewById(R.id.begintrip);

		cancelTrip = (ImageView) findViewById(R.id.canceltrip);
		// Chooses the stage. Status "5" or passValue "2" shows the begin button and sets "2";
		// anything else shows the reached button and sets "1". For example, started with Status
		// "5", beginTrip becomes visible and passValue becomes "2".
		if (status.equals("5")) {
			beginTrip.setVisibility(View.VISIBLE);
			reachedlocation.setVisibility(View.GONE);
			passValue = "2";
		} else {
			if (passValue.equals("2")) {
				reachedlocation.setVisibility(View.GONE);
				beginTrip.setVisibility(View.VISIBLE);
				passValue = "2";
			} else {
				reachedlocation.setVisibility(View.VISIBLE);
				beginTrip.setVisibility(View.GONE);
				passValue = "1";
			}
		}

		reachedlocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Online, the server reply decides the stage change. Offline, the same DriverId,
				// TripId and status "5" are stored as JSON against the reached-pickup endpoint,
				// and the buttons switch at once without waiting for a reply.
				if (cd.isConnectingToInternet()) {
					reachedWebservice();
				} else {
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("DriverId", driverId);
						jsonObject.put("TripId", tripId);
						jsonObject.put("status", "5");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mDBHandler
							.addControlJsonData(
									"https://www.taxi-dispatch.example/adminpanel/reached_pickuploc",
									jsonObject.toString());

					reachedlocation.setVisibility(View.GONE);
					beginTrip.setVisibility(View.VISIBLE);
					passValue = "2";
				}
			}
		});
		beginTrip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				showTripCodeDialog();
			}
		});

		cancelTrip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Cancel gets the same trip extras this screen received, and finish removes this
				// screen from the back stack.
				if (cd.isConnectingToInternet()) {
					Intent cancel = new Intent(BeginTrip.this, Cancel.class);
					cancel.putExtra("passValue", passValue);
					cancel.putExtra("data", tripId);
					cancel.putExtra("book", booking_id);
					cancel.putExtra("rider_latlng", riderLatLng);
					startActivity(cancel);
					finish();
				} else {
					alert(getResources().getString(
							R.string.no_internet));
				}

			}
		});
		// Built here but connected in onStart; onConnected then starts the location updates.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();

	}

	/**
	 * Posts DriverId, TripId and status "5". A "success" of "1" swaps to the begin button and
	 * stage "2"; any other value keeps the reached button and shows a toast; a null reply or a
	 * parse error leaves the screen unchanged.
	 */
	private void reachedWebservice() {
		String QUERY = "https://www.taxi-dispatch.example/adminpanel/reached_pickuploc";
		new ServiceCall(this).execute(QUERY, new String[] { "DriverId",
				"TripId", "status" }, new String[] { driverId, tripId, "5" },
				new DbResponseListener() {
					@Override
					public void onServerResponse(String sJSON) {
						if (sJSON != null) {
							try {
								JSONObject joJSON = new JSONObject(sJSON);
								String success = joJSON.getString("success");
								if (success.equals("1")) {
									reachedlocation.setVisibility(View.GONE);
									beginTrip.setVisibility(View.VISIBLE);
									passValue = "2";
								} else {
									reachedlocation.setVisibility(View.VISIBLE);
									Toast.makeText(BeginTrip.this,
											"not updated status",
											Toast.LENGTH_LONG).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onTouchBack() {

					}
				});
	}

	/**
	 * The dialog forces the soft keyboard open and is prefilled with the trip code when preference
	 * "value" is "1". OK accepts the entered text if it equals str_tripcode or booking_id,
	 * ignoring case and surrounding spaces, then checks location and either runs StartTrip online
	 * or stores the begin request and opens OnTrip offline.
	 */
	private void showTripCodeDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.idverify_dialog);
		dialog.getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		final EditText editText = (EditText) dialog.findViewById(R.id.codetext);
		if (pref.getString("value", "").equals("1")) {
			editText.setText(str_tripcode);
		}
		code = editText.getText().toString();
		Button ok = (Button) dialog.findViewById(R.id.ok1);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The start time is saved under "Starttime" on every OK press, before the code is
				// checked, so a wrong code also overwrites it.
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Calendar cal = Calendar.getInstance();
				Date tDate = cal.getTime();
				Log.d("TAGZ", cal + dateFormat.format(tDate));
				sharedPref.put("Starttime", dateFormat.format(tDate));
				// str_tripcode is null until RiderInfo succeeds, so the booking id check below is
				// the only way in before that. Example: code "AB12" and input " ab12 " match after
				// trim with case ignored.
				if (str_tripcode != null && str_tripcode.equalsIgnoreCase(editText.getText()
						.toString().trim())) {
					if (checkGPS()) {
						if (cd.isConnectingToInternet()) {
							// SetActivity must run before StartTrip, because StartTrip's
							// doInBackground and onPostExecute use the activity field.
							SetActivity(BeginTrip.this);
							new StartTrip().execute("start");
						} else {
							// The offline payload uses the latest fix in curLat/curLng as the
							// pickup point.
							JSONObject jsonObject = new JSONObject();
							try {
								jsonObject.put("TripId", tripId);
								jsonObject.put("pickup_lat",
										String.valueOf(curLat));
								jsonObject.put("pickup_long",
										String.valueOf(curLng));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							mDBHandler
									.addControlJsonData(
											"https://www.taxi-dispatch.example/adminpanel/begintrip",
											jsonObject.toString());
							// Stops this activity's location listener before handing over to
							// OnTrip.
							stopLocationUpdates();
							sharedPref.put("trip_type", "start");
							Intent intent = new Intent(BeginTrip.this,
									OnTrip.class);
							startActivity(intent);
							finish();
						}
					}
					// The dialog is dismissed after a matching code even when checkGPS returned
					// false; the provider alert is then left on screen.
					dialog.dismiss();
				} else if (booking_id != null) {
					if (booking_id.equalsIgnoreCase(editText.getText()
							.toString().trim())) {
						if (checkGPS()) {
							if (cd.isConnectingToInternet()) {
								SetActivity(BeginTrip.this);
								new StartTrip().execute("start");
							} else {
								JSONObject jsonObject = new JSONObject();
								try {
									jsonObject.put("TripId", tripId);
									jsonObject.put("pickup_lat",
											String.valueOf(curLat));
									jsonObject.put("pickup_long",
											String.valueOf(curLng));
									// In this branch the offline payload also carries the vehicle
									// number from preference "Taxinumber", trimmed.
									jsonObject.put("vehicle_reg_number",
											pref.getString(
													"Taxinumber",
													"")
													.trim());
								} catch (JSONException e) {
									e.printStackTrace();
								}
								mDBHandler
										.addControlJsonData(
												"https://www.taxi-dispatch.example/adminpanel/begintrip",
												jsonObject.toString());
								sharedPref.put("trip_type", "start");
								Intent intent = new Intent(BeginTrip.this,
										OnTrip.class);
								startActivity(intent);
								finish();
							}
						}
						dialog.dismiss();
					} else {
						// A mismatch only marks the field with an error; the dialog stays open for
						// another try.
						editText.setError("Code doesn't match");
					}
				} else {
					editText.setError("Code doesn't match");
				}
			}
		});
		dialog.show();
	}

	/**
	 * Checks the network location provider, not the GPS provider: when it is off, shows the
	 * provider alert and returns false.
	 */
	private boolean checkGPS() {
		boolean valid = true;
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean isNetworkEnable = lm
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (!isNetworkEnable) {
			cd.buildAlertMessageNoGps();
			valid = false;
		}
		return valid;
	}

	// Set Activity
	public void SetActivity(Activity activity) {
		// Stores the activity that StartTrip later uses for its context and for starting OnTrip.
		this.activity = activity;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the flag so onCreate can restore it after recreation.
		outState.putBoolean(REQUESTING_LOCATION_UPDATES_KEY,
				mRequestingLocationUpdates);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Replaces the client with a fresh unconnected one; it is connected on the next onStart,
		// because that client reports not connected.
		buildGoogleApiClient();
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Location updates start only once the client is connected, because the fused API calls
		// need a connected client.
		startLocationUpdates();
	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	/**
	 * Simple message dialog whose OK button just closes it.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton(getResources().getString(R.string.ok), null);
		bld.create().show();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Connect the client.
		if (!mGoogleApiClient.isConnected()) {
			mGoogleApiClient.connect();
		}

		pref.getString("push_message", null);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Order on resume: map, socket and timer, visibility flag, location updates, then the
		// DriverPositionUpdate service, which onPause stops again.
		initilizeMap();
		try {
			getNodeJsMessage();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		activityResumed();

		// The flag stops a second registration when onConnected has already started updates;
		// onPause clears it, so each resume registers again.
		if (mGoogleApiClient.isConnected() && !mRequestingLocationUpdates) {
			startLocationUpdates();
		}

		Intent myService = new Intent(this, DriverPositionUpdate.class);
		startService(myService);
	}

	/**
	 * Registers a 100 ms high-accuracy request, seeds curLat/curLng from the last known fix, then
	 * registers REQUEST with the same listener. The fused API replaces an earlier request made
	 * with the same listener, so REQUEST is the one left in effect.
	 */
	private void startLocationUpdates() {
		mLocationRequest = LocationRequest.create();

		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setInterval(100);

		LocationServices.FusedLocationApi.requestLocationUpdates(
				mGoogleApiClient, mLocationRequest, this);
		mLastLocation = LocationServices.FusedLocationApi
				.getLastLocation(mGoogleApiClient);

		// getLastLocation returns null when no fix is known, so curLat/curLng then keep their
		// previous values.
		if (mLastLocation != null) {
			curLat = mLastLocation.getLatitude();
			curLng = mLastLocation.getLongitude();

		}
		mRequestingLocationUpdates = true;
		LocationServices.FusedLocationApi.requestLocationUpdates(
				mGoogleApiClient, REQUEST, this); // LocationListener
	}

	synchronized void buildGoogleApiClient() {
		// Same setup as in onCreate; the new client is not connected here.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(LocationServices.API)
				.build();
	}

	private void stopLocationUpdates() {
		// The flag is cleared even when the client is not connected, so onResume requests updates
		// again after reconnecting.
		mRequestingLocationUpdates = false;
		if (mGoogleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(
					mGoogleApiClient, this);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {

		super.onPause();
		// Disconnects the socket and cancels the reconnect timer, so no reconnect runs while
		// paused; onResume builds a new socket and timer.
		SocketDisconnect();
		if (timer != null) {
			timer.cancel();
		}
		stopLocationUpdates();
		activityPaused();
		Intent myService = new Intent(this, DriverPositionUpdate.class);
		stopService(myService);
	}

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}

	/**
	 * Runs on each resume: it creates a new socket and connects it, creates the handler before
	 * events are attached, attaches the "book" listener and starts the reconnect timer. A
	 * malformed address shows a toast and is rethrown unchecked, which stops onResume.
	 */
	private void getNodeJsMessage() throws JSONException {
		try {
			IO.Options options = new IO.Options();
			options.port = Integer.parseInt("3000");
			socket = IO.socket("http://www.taxi-dispatch.example:3000");

		} catch (URISyntaxException e) {
			Toast.makeText(getApplicationContext(),
					"Connection Error " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
			throw new RuntimeException(e);
		}

		SocketConnect();
		OnReceiveSocket();
		Listen();
		startTimer();
	}

	public void Listen() {

		// When "book" already has listeners, off() removes every listener for every event before
		// one is attached again, so resumes do not stack handlers.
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
						JSONObject res = new JSONObject(args[0].toString());
						System.out.println("res book " + res.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	// Socket Connect
	public void SocketConnect() {
		// Does nothing while the socket is connected, so the 12 s timer costs nothing then. After
		// a connect it emits "register" with user_id "driver_" plus the driver id, e.g.
		// "driver_42".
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

	// Socket Emitter Listener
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

	// Socket Disconnect
	public void SocketDisconnect() {
		// Disconnects, drops all listeners and closes the socket; the null check covers the case
		// where getNodeJsMessage never created one.
		if (socket != null) {
			socket.disconnect();
			socket.off();
			socket.close();
		}
	}

	// On Receive Socket
	public void OnReceiveSocket() {
		// Drops events once the socket is no longer connected, and moves the rest to the UI thread
		// because receiveBook starts activities and touches views.
		onReceiveSocket = new OnReceiveSocket() {
			public String strData;

			@Override
			public void onReceive(final JSONObject jsonObject) {
				if (socket != null && socket.connected()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							strData = jsonObject.toString();
							receiveBook(strData);
						}
					});
				}
			}
		};
	}

	// socket receiver
	public void receiveBook(String data) {
		// Only a "Type" of "TripCancel" is acted on: it stops location, starts the service through
		// CommonUtilities, clears the stored push message and trip id, shows ShowDialog with the
		// server's title and message, and closes this screen. A missing key throws JSONException,
		// which is only printed.
		JSONObject jsonObj;
		if (data != null) {
			try {
				jsonObj = new JSONObject(data);

				if (jsonObj.getString("Type").equals("TripCancel")) {

					// receiveBook is already called on the UI thread, and runOnUiThread then runs
					// the Runnable at once.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							stopLocationUpdates();
						}
					});

					CommonUtilities.startService(getApplicationContext());
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("push_message", null);
					editor.putString("trip_id", "");
					editor.commit();
					Intent tripcancel = new Intent(BeginTrip.this,
							ShowDialog.class);
					tripcancel.putExtra("title",
							jsonObj.getString("message_title"));
					tripcancel.putExtra("message", jsonObj.getString("message"));
					startActivity(tripcancel);
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// on calls timer
	public void startTimer() {
		// First reconnect check after 3 s, then every 12 s until onPause cancels the timer.
		timer = new Timer();
		initializeTimerTask();
		timer.schedule(timerTask, 3 * 1000, 12 * 1000);
	}

	public void initializeTimerTask() {
		// TimerTask runs on the Timer's own thread, so the connect is posted to the UI thread.
		timerTask = new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Set Socket Connect
						SocketConnect();

					}
				});
			}
		};
	}

	private void pushMessage() {
		// Same TripCancel handling as receiveBook, fed by PusherClass; the Pusher connection is
		// closed before the screen finishes.
		pusherClass = new PusherClass(this, new PusherClass.OnReceivePusher() {
			public void onPusherReceived(String data) {
				JSONObject jsonObj;
				if (data != null) {
					try {
						jsonObj = new JSONObject(data);

						if (jsonObj.getString("Type").equals("TripCancel")) {
							String messageBody = jsonObj.getString("message");
							String messageTitle = jsonObj
									.getString("message_title");

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									stopLocationUpdates();
								}
							});
							CommonUtilities
									.startService(getApplicationContext());
							SharedPreferences.Editor editor = pref.edit();
							editor.putString(
									"push_message", null);
							editor.putString("trip_id", "");
							editor.commit();
							Intent tripcancel = new Intent(BeginTrip.this,
									ShowDialog.class);
							tripcancel.putExtra("title",
									jsonObj.getString("message_title"));
							tripcancel.putExtra("message",
									jsonObj.getString("message"));
							startActivity(tripcancel);
							if (pusherClass != null) {
								pusherClass.DisConnectPusher();
							}
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		});

		pusherClass.ConnectPusher();
	}

	/**
	 * Same TripCancel handling for a stored push message string, but the message is shown in an
	 * in-screen dialog instead of ShowDialog.
	 */
	private void moveToDesiredScreen(String pushMessage) {
		if (pushMessage != null) {
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(pushMessage);

				if (jsonObj.getString("Type").equals("TripCancel")) {
					String messageBody = jsonObj.getString("message");
					String messageTitle = jsonObj.getString("message_title");
					stopLocationUpdates();
					CommonUtilities.startService(getApplicationContext());
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("push_message", null);
					editor.putString("trip_id", "");
					editor.commit();
					showDialog(messageTitle, messageBody);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	@SuppressWarnings("deprecation")
	private void showDialog(String title, String body) {

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.trip_cancel);

		TextView headerText = (TextView) dialog.findViewById(R.id.headerText);
		headerText.setText(title);

		TextView bodyText = (TextView) dialog.findViewById(R.id.titleText);
		bodyText.setText(body);

		ImageView ok = (ImageView) dialog.findViewById(R.id.ok);

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(BeginTrip.this, DriverLocation.class);
				startActivity(intent);
				finish();

			}
		});
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		// The catch covers unregisterReceiver throwing when the receiver is not registered; the
		// stored push message is cleared last.
		super.onDestroy();
		stopLocationUpdates();
		// If the client is connected
		if (mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
		try {
			unregisterReceiver(mHandleMessageReceiver);
			System.out.println("unregister broad cast");
		} catch (Exception e) {
			Log.e("UnRegister Receiver Error", "> " + e.getMessage());
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("push_message", null);
		editor.commit();
	}

	@Override
	public void onClick(View view) {
		view.getId();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key-down event, so back does not leave this screen
		// through this path.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initilizeMap() {
		// The map is looked up only once it exists; getMap can return null, and googleMap then
		// stays null, so a later call tries again.
		if (googleMap == null) {
			googleMap = ((MapFragment) getFragmentManager().findFragmentById(
					R.id.map)).getMap() ;
			if (googleMap == null) {

				Toast.makeText(getApplicationContext(),
						"Sorry! unable to create maps", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Adds a random offset to each coordinate: (Math.random() - 0.5) / 500 lies in [-0.001,
	 * 0.001), e.g. 0.75 gives +0.0005 degrees. The third value is 150 ± 5.
	 */
	private double[] createRandLocation(double latitude, double longitude) {
		return new double[] {
				latitude + ((Math.random() - 0.5) / 500),
				longitude + ((Math.random() - 0.5) / 500),
				150 + ((Math.random() - 0.5) * 10) };
	}

	@Override
	public void onNmeaReceived(long timestamp, String nmea) {
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			cd.buildAlertMessageNoGps();
		}
  
		// Parses RMC sentences: field 2 is the fix status ("A" valid), 3/4 latitude ddmm.mmmm with
		// N/S, 5/6 longitude dddmm.mmmm with E/W, 7 speed over ground.
		if (nmea.startsWith("$GPRMC")) {
			String[] nmeaData = nmea.split(",");

			float fLatitude=0,fLongitude=0;
			boolean mySatelliteResponse = false;
			// Parse out GPRMC
			if (nmeaData[2].equals("A")) {
				mySatelliteResponse = true;
			}
			if (!nmeaData[3].equals("")) {
				double aLat = Double.parseDouble(nmeaData[3]);
				// Degrees-minutes to decimal degrees: 4807.038 gives 48 + 7.038/60 = 48.1173.
				int aParseLat = (int) (aLat / 100.0);
				fLatitude = (float) (aParseLat + (aLat - (aParseLat * 100)) / 60.0);
			} else {
				// An empty field zeroes the coordinate, and the check below then skips the map
				// update for this sentence.
				curLat = 0.0;
			}
			if (!nmeaData[4].equals("")) {
				if (nmeaData[4].equals("S")) {
					curLat = -fLatitude;
				} else {
					curLat = fLatitude;
				}
				
			} else {
				curLat = 0.0;
			}
			if (!nmeaData[5].equals("")) {
				double aLongit = Double.parseDouble(nmeaData[5]);
				int aParseLongit = (int) (aLongit / 100.0);
				fLongitude = (float) (aParseLongit + ((aLongit - (aParseLongit * 100)) / 60.0));
			} else {

				curLng = 0.0;
			}
			if (!nmeaData[6].equals("")) {
				if (nmeaData[6].equals("W")) {
					curLng = -fLongitude;
				} else {
					curLng = fLongitude;
				}

			} else {

				curLng = 0.0;
			}
			
			// Redraws only with both coordinates nonzero and a valid fix.
			if (curLat != 0.0 && curLng != 0.0 && mySatelliteResponse) {

				double speed = 0;
				if (!nmeaData[7].equals("")) {
					speed = Double.parseDouble(nmeaData[7]);
				} 
				// After the first fix, markers move only when field 7 reports a nonzero speed, so
				// a stationary device keeps its old marker.
				if (userLatLngPrevious != null && speed != 0) {
					if (driverMarker != null) {
						driverMarker.remove();
					}
					MarkerOptions riderMarkerOption = new MarkerOptions()
							.position(
									new LatLng(Double.parseDouble(riderLat),
											Double.parseDouble(riderLong)))
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.mapuserpoint));
					MarkerOptions driverMarkerOption = new MarkerOptions()
							.position(new LatLng(curLat, curLng)).icon(
									BitmapDescriptorFactory
											.fromResource(R.drawable.mapdriverpoint));

					CameraPosition cameraPosition = new CameraPosition.Builder()
							.target(new LatLng(Double.parseDouble(String
									.valueOf(curLat)), Double.parseDouble(String
									.valueOf(curLng)))).zoom(16f).build();
					System.out.println("Add New marker");

					googleMap.animateCamera(CameraUpdateFactory
							.newCameraPosition(cameraPosition));
					driverMarker = googleMap.addMarker(driverMarkerOption);
					riderMarker = googleMap.addMarker(riderMarkerOption);

				} else if (userLatLngPrevious == null) {
					try {

						progressBar.setVisibility(View.GONE);
						initilizeMap();
						googleMap .setMapType(GoogleMap.MAP_TYPE_NORMAL);
						googleMap .setMyLocationEnabled(true);
						googleMap .getUiSettings().setZoomControlsEnabled(false);
						googleMap .getUiSettings()
								.setMyLocationButtonEnabled(true);
						googleMap .getUiSettings().setCompassEnabled(true);
						googleMap .getUiSettings().setRotateGesturesEnabled(true);
						googleMap .getUiSettings().setZoomGesturesEnabled(true);

						MarkerOptions riderMarkerOption = new MarkerOptions()
								.position(
										new LatLng(Double
												.parseDouble(riderLat),
												Double.parseDouble(riderLong)))
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.mapuserpoint));
					 riderMarker = googleMap .addMarker(riderMarkerOption);
						MarkerOptions driverMarkerOption = new MarkerOptions()
								.position(new LatLng(curLat, curLng))
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.mapdriverpoint));

						driverMarker = googleMap.addMarker(driverMarkerOption);

						CameraPosition cameraPosition = new CameraPosition.Builder()
								.target(new LatLng(Double.parseDouble(String
										.valueOf(curLat)), Double
										.parseDouble(String.valueOf(curLng))))
								.zoom(16f).build();

						googleMap .animateCamera(CameraUpdateFactory
								.newCameraPosition(cameraPosition));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Saved so the next valid sentence takes the redraw branch instead of the setup
				// branch.
				userLatLngPrevious = new LatLng(curLat, curLng);
			}

			System.out.println("curlat " + curLat + " curlng " + curLng);
				if (!nmeaData[7].equals("")) {
				if (mySatelliteResponse) {
				}
			}
			
				}
	}

	@Override
	public void onLocationChanged(Location location) {
		// After the first fix, each update removes the old driver marker, adds fresh driver and
		// rider markers and moves the camera to zoom 16 on the driver. The first update instead
		// sets up the map controls and hides the progress bar.
		curLat = location.getLatitude();
		curLng = location.getLongitude();

		if (userLatLngPrevious != null) {
			
			if (driverMarker != null) {
				driverMarker.remove();
			}

			Double dLat =0.0;
			Double dLng =0.0;

            // Until RiderInfo has filled riderLat/riderLong, the rider marker falls back to 0,0
            // instead of parsing "".
            if (!riderLat.isEmpty() && !riderLong.isEmpty() ) {
                 dLat = Double.parseDouble(riderLat);
                 dLng = Double.parseDouble(riderLong);

            }

			MarkerOptions riderMarkerOption = new MarkerOptions()
					.position(
							new LatLng(dLat , dLng ))
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.mapuserpoint));

			MarkerOptions driverMarkerOption = new MarkerOptions()
					.position(new LatLng(curLat, curLng))
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.mapdriverpoint));

			driverMarker = googleMap .addMarker(driverMarkerOption);
			riderMarker = googleMap .addMarker(riderMarkerOption);

			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(new LatLng(curLat, curLng)).zoom(16f)
					.build();

			googleMap .animateCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));
		}

		else if (userLatLngPrevious == null) {
			// The setup runs in try so a map that is still null only prints the exception instead
			// of crashing the callback.
			try {
				progressBar.setVisibility(View.GONE);
				initilizeMap();
				googleMap .setMapType(GoogleMap.MAP_TYPE_NORMAL);
				googleMap .setMyLocationEnabled(true);
				googleMap .getUiSettings().setZoomControlsEnabled(false);
				googleMap .getUiSettings()
						.setMyLocationButtonEnabled(true);
				googleMap .getUiSettings().setCompassEnabled(true);
				googleMap .getUiSettings().setRotateGesturesEnabled(true);
				googleMap .getUiSettings().setZoomGesturesEnabled(true);
				Double dLat =0.0;
				Double dLng =0.0;

				if (!riderLat.isEmpty() && !riderLong.isEmpty() ) {
					dLat = Double.parseDouble(riderLat);
					dLng = Double.parseDouble(riderLong);

				}
				MarkerOptions riderMarkerOption = new MarkerOptions()
						.position(
								new LatLng(dLat,
										dLng))
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.mapuserpoint));
				googleMap .addMarker(riderMarkerOption);
				MarkerOptions driverMarkerOption = new MarkerOptions()
						.position(new LatLng(curLat, curLng))
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.mapdriverpoint));

				driverMarker = googleMap.addMarker(driverMarkerOption);

				CameraPosition cameraPosition = new CameraPosition.Builder()
						.target(new LatLng(Double.parseDouble(String
								.valueOf(curLat)), Double
								.parseDouble(String.valueOf(curLng))))
						.zoom(16f).build();

				googleMap .animateCamera(CameraUpdateFactory
						.newCameraPosition(cameraPosition));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Set after either branch, so the setup branch runs only on the first callback.
		userLatLngPrevious = new LatLng(curLat, curLng);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs for the DISPLAY_MESSAGE action registered in onCreate; it takes and releases
			// the wake lock and reads the "message" extra.
			WakeLocker.acquire(getApplicationContext());

			WakeLocker.release();
			System.out.println("broad cast message "
					+ intent.getStringExtra("message"));

			String newMessage = intent
					.getStringExtra("message");

		}
	};

	/**
	 * Posts TripId and the current fix as the pickup to the begin-trip endpoint. doInBackground
	 * returns 1 or 0 from "success" and null for no reply, a parse error or any other value;
	 * onPostExecute shows the message, and on 1 stops location, saves trip_type "start", opens
	 * OnTrip and finishes.
	 */
	public class StartTrip extends AsyncTask<String, Void, Integer> {
		private String message;

		public Activity getActivity() {
			return activity;
		}

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... urls) {
			// permitAll lifts StrictMode checks for this worker thread while the blocking request
			// runs.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
			// Rebuilt from the activity set by SetActivity, which must therefore be set before
			// execute.
			sharedPref = new SharedPref(activity);

			// Making a request to url and getting response
			List<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair("TripId", tripId));
			params.add(new BasicNameValuePair("pickup_lat",
					String.valueOf(curLat)));
			params.add(new BasicNameValuePair("pickup_long",
					String.valueOf(curLng)));

			String jsonStr = ServiceHandler
					.makeServiceCall(
							"https://www.taxi-dispatch.example/adminpanel/begintrip",
							ConnectDb.MODE_POST, params);

			System.out.println("response " + jsonStr);
			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					String success = jsonObj.getString("success");
					if (success.equals("0")) {
						this.message = jsonObj.getString("message");
						return 0;
					} else if (success.equals("1")) {
						this.message = jsonObj.getString("message");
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
			// A null result only hides the progress bar, and the driver stays on this screen.
			if (result != null) {
				if (message != null) {
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG)
							.show();
				}
				if (result == 1) {
					stopLocationUpdates();
					sharedPref.put("trip_type", "start");
					Intent intent = new Intent(getActivity(), OnTrip.class);
					activity.startActivity(intent);
					finish();

				}
			}

		}
	}

	/**
	 * Posts Driverid and Tripid. On "success" "1" it copies each entry of driver_trip_history into
	 * the shared fields and preferences, so with two entries the second one's values are shown. It
	 * returns 1 even for an empty array, 0 with the server message on "0", and null otherwise.
	 */
	public class RiderInfo extends AsyncTask<Void, Void, Integer> {
		private String message, driver_name, driver_photo, taxi_model,
				taxi_plateno, rating;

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
			List<NameValuePair> postParams = new ArrayList<>();

			postParams.add(new BasicNameValuePair("Driverid", driverId));
			postParams.add(new BasicNameValuePair("Tripid", tripId));
			System.out.println("param " + postParams);
			String jsonStr = ServiceHandler.makeServiceCall(
					"https://www.taxi-dispatch.example/adminpanel/rider_info",
					ConnectDb.MODE_POST, postParams);
			System.out.println("response " + jsonStr);
			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);

					String success = jsonObj.getString("success");
					if (success.equals("1")) {
						JSONArray jsonArray = jsonObj
								.getJSONArray("driver_trip_history");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							str_rider = jsonObject.getString("Name");
							sharedPref.put("Driver_name", str_rider);
							str_mobileno = jsonObject.getString("Mobile");
							sharedPref.put("Driver_mobile", str_mobileno);
							str_pickup = jsonObject.getString("pickupaddress");
							sharedPref.put("Driver_pickup", str_pickup);
							// dropaddress is optional; without it str_dropoff stays null, which
							// the drop-off checks below allow for.
							if (jsonObject.has("dropaddress")) {
								str_dropoff = jsonObject
										.getString("dropaddress");
								sharedPref.put("Driver_dropOff", str_dropoff);

							}
							// The booking code becomes the expected entry in showTripCodeDialog.
							str_tripcode = jsonObject.getString("Booking_code");
							str_landmark = jsonObject.getString("landmark");
							riderLat = jsonObject.getString("rider_lat");
							riderLong = jsonObject.getString("rider_long");
							// dropoff_long is read only when dropoff_lat exists; if it is missing,
							// JSONException ends the loop and the task returns null, so the text
							// views stay as they were.
							if (jsonObject.has("dropoff_lat")) {
								sharedPref.put("destLat",
										jsonObject.getString("dropoff_lat"));
								sharedPref.put("destLong",
										jsonObject.getString("dropoff_long"));
							}

							System.out.println("code" + str_tripcode);
						}
						return 1;
					} else if (success.equals("0")) {

						this.message = jsonObj.getString("message");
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
			if (result != null) {
				if (result == 1) {

					ridername_txt.setText(str_rider);
					// The landmark line is made visible only for a non-empty landmark, which is
					// also saved under "Landmark".
					if (!str_landmark.isEmpty()) {
						landmark_txt.setVisibility(View.VISIBLE);
						landmark_txt.setText("Landmark:" + str_landmark);
						sharedPref.put("Landmark", str_landmark);
					}
					pickup_txt.setText(str_pickup);
					// The pickup icon is hidden when the address is empty.
					if (str_pickup.length()>0){
						pickup_icon.setVisibility(View.VISIBLE);

					}
					else{
						pickup_icon.setVisibility(View.GONE);
					}
					drop_off_txt.setText(str_dropoff);
					if (str_dropoff != null && str_dropoff.length() > 0){
						dropoff_icon.setVisibility(View.VISIBLE);
					}
					else {
						dropoff_icon.setVisibility(View.GONE);
					}
				} else if (result == 0) {
					Toast.makeText(BeginTrip.this, message, Toast.LENGTH_LONG)
							.show();
				}
			}
		}
	}

	/**
	 * Posts Tripid to the calculation endpoint. Distance adjustment and night hours are saved
	 * during the background step, and the tariff arrays are saved later in onPostExecute. Keys are
	 * read in order, so a reply without night_end has already saved adjust_distance and nightstart
	 * but no tariffs. The result is always null and not used.
	 */
	public class GetTripData extends AsyncTask<Void, Void, Integer> {
		private String message;
		private JSONArray jsonArraymorningTariff;
		private JSONArray jsonArraynightTariff;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
			List<NameValuePair> postParams = new ArrayList<>();

			postParams.add(new BasicNameValuePair("Tripid", tripId));

			System.out.println("param " + postParams);
			String jsonStr = ServiceHandler.makeServiceCall(
					"https://www.taxi-dispatch.example/adminpanel/"
							+ CommonUtilities.CALCULATION,
					ConnectDb.MODE_POST, postParams);
			System.out.println("calculation" + jsonStr);
			if (jsonStr != null) {
				try {

					JSONObject jsonObj = new JSONObject(jsonStr);
					sharedPref.put("increase_distance",
							jsonObj.getString("adjust_distance"));
					sharedPref.put("nightstart", jsonObj.getString("night_start"));
					sharedPref.put("nightend", jsonObj.getString("night_end"));

					jsonArraymorningTariff = jsonObj
							.getJSONArray("morning_tarrif");
					jsonArraynightTariff = jsonObj.getJSONArray("night_tarrif");

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// A failed request or a reply without both tariffs keeps the saved ones.
			if (jsonArraymorningTariff != null && jsonArraynightTariff != null) {
				sharedPref.put("morningTariff", jsonArraymorningTariff.toString());
				sharedPref.put("nightTariff", jsonArraynightTariff.toString());
			}

		}
	}

	/**
	 * Single callback that emitterListener forwards "book" payloads to; OnReceiveSocket() installs
	 * the implementation before the listener is attached.
	 */
	public interface OnReceiveSocket {
		public void onReceive(JSONObject jsonObject);
	}

}
