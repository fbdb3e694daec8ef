/*
 * Runs the driver's screen while a trip is in progress: it measures distance from GPS RMC
 * sentences, times waiting periods, shows the route on a map and ends the trip with a fare. Each
 * valid sentence's speed, converted to kilometres over the seconds since the previous sentence, is
 * added to a morning or a night odometer, chosen by the device hour against nightstart and
 * nightend. The WAIT/CONTINUE button times waits into the same two bands, and a timer posts the
 * running totals to the server every 5 seconds. Ending the trip posts the totals through EndTrip
 * when online. Offline, calculation prices the trip from the stored tariffs. Both paths store the
 * result in SharedPref and open TripCost. Preference keys such as last_click_trip, today_time,
 * waitTimePause and the rt_ values let a recreated screen resume a wait or a continued trip.
 */
package com.ralvatra.driver;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.android.gms.maps.model.PolylineOptions;
import com.ralvatra.driver.conncetdb.CommonFunc;
import com.ralvatra.driver.conncetdb.ConnectDb;
import com.ralvatra.driver.conncetdb.DbResponseListener;
import com.ralvatra.driver.conncetdb.ServiceCall;
import com.ralvatra.driver.conncetdb.SharedPref;
import com.ralvatra.driver.module.BizarreTextView;
import com.ralvatra.driver.utilities.ConnectionDetector;
import com.ralvatra.driver.utilities.ImageLoader;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to raw NMEA sentences, which are the only source of distance here, and to the location
 * client's connection callbacks. It is also registered for fused location updates, but its
 * onLocationChanged does nothing.
 */
public class OnTrip extends Activity implements GpsStatus.NmeaListener, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks, LocationListener {
    private static final float LOCATION_DISTANCE = 1.0f;
    /**
     * Interval in milliseconds for the fused location request built into REQUEST below.
     */
    private static final int LOCATION_INTERVAL = 5000;
    /**
     * Bundle key under which onSaveInstanceState keeps mRequestingLocationUpdates for onCreate to
     * read back.
     */
    private static final String REQUESTING_LOCATION_UPDATES_KEY = "RequestLocationUpdates";
    /**
     * Set to the newest instance in onCreate; driverMap below is set to the same instance.
     */
    public static Activity onTrip;
    public static OnTrip driverMap;
    /**
     * Period in milliseconds of the timer in callUpdateTrip, which first fires one second after it
     * is scheduled.
     */
    private static int UPDATE_TRIP_TIMER = 5000;
    /**
     * Passed to the fused location API in startLocationUpdates: a 5 s interval, a 1 s fastest
     * interval and high accuracy.
     */
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(LOCATION_INTERVAL)         // 5 seconds
            .setFastestInterval(1000)    // 1 second
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    private Button cancel;
    private TextView distance;
    private TextView speed;
    private double Lat;
    private double Lng;
    /**
     * Sum of the morning and night distances, set in calculation after the uplift and in EndTrip
     * from the odometers.
     */
    private double distance_travelled_total;
    /**
     * Fare built up in calculation: base fare and per-km charges first, then wait charges and the
     * convenience fee.
     */
    private double traveled_amount;
    /**
     * Holds the morning tariff's "Start" value, the base fare, and the field below holds its
     * "PerKm" rate.
     */
    private double Minimum_mor_fare;
    private double Maximum_mor_fare;
    /**
     * The night tariff's "Start" base fare and, below, its "PerKm" rate.
     */
    private double Minimum_night_fare;
    private double Maximum_night_fare;
    /**
     * Kilometres covered by the base fare, read from the morning tariff only and used for both
     * bands.
     */
    private double No_Km_minimum;
    /**
     * Hours of day (0 to 23) of the trip start and of the moment calculation runs; together they
     * pick the band rule.
     */
    private int Starthour;
    private int Endhour;
    private Date end_time;
    private Date start_time;
    private Calendar today;
    /**
     * Kilometres beyond the free distance in the single-band fare cases.
     */
    private double traveled_distance;
    /**
     * Last point the route line was drawn from; null until the first valid fix has set up the map.
     */
    private LatLng driverLatLngPrevious;
    private MapView mapView;
    private GoogleMap googleMap;
    private Location mLastLocation;
    private Location driverLocationPrevious;
    private Marker mMarker;
    private LocationManager locationManager;
    private Location location;
    private ConnectionDetector cd;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private double[] randomLocation;
    public ProgressBar progressBar;
    private SharedPreferences pref;
    /**
     * Trip id read from the driver_app preferences and sent with every update and with the end
     * request.
     */
    private String tripId, Rotation;
    private String tripid;
    private String provider;
    private String driverId;
    private TextView driverName;
    private TextView taxiModel;
    private TextView taxiNo;
    TextView text, header;
    Toolbar toolbar;
    private TextView driverDetails;
    private ImageView driverPhoto;
    private BizarreTextView rider_call_icon;
    Activity activity;
    AlertDialog alertDialog;
    private TextView ridername_txt;
    private TextView pickup_txt;
    private TextView drop_off_txt;
    private TextView updateDistanceTraveltotal;
    private TextView dis_txt;
    private RatingBar ratingBar;
    Button stop;
    String str_rider, str_mobileno;
    private String str_pickup;
    private ImageView pickup_icon, dropoff_icon, pointer;
    private BizarreTextView navigation_view_txt;
    String str_dropoff = "";
    ImageView Yes, No;
    String Str_triptype;
    String str_landmark;
    double rt_lat = 0.0;
    double rt_lng = 0.0;
    double rt_dis = 0.0;
    String rt_tripid = "";
    String rt_distance_covered = "";
    String rt_latitude = "";
    String rt_longitude = "";
    private int tapCount=1;
    private ImageLoader imageLoader;
    SharedPref sharedPref;
    private double myMilesFraction;
    private double tariff3DistanceTravelled;
    private TextView t3distance;
    private TextView t3speed;
    private Location tariff3LocationPrevious;
    /**
     * Wait milliseconds that stopRiding adds here instead of to the local totals while
     * isTariff3Enabled is set.
     */
    private long tariff3WaitTime;
    private Switch tariff3;
    private double stepDistance;
    private BizarreTextView driver_call_icon;
    /**
     * Sent as tariff3_id by EndTrip, which resets it to "0" when isTariff3Enabled is false.
     */
    private String tariff3Id = "0";
    double double_meter;
    double tot_distance;
    private double waittimeoffline;
    private double morningwaittimecharge;
    private double nightwaittimecharge;
    private double convegiencefee;
    private double convegiencefee_mor;
    private double convegiencefee_night;
    private long startTime;
    /**
     * Total wait in milliseconds; the two fields below split the same waits by the hour at which
     * each wait ended.
     */
    private long localWaitTime;
    private long localWaitTimeMorning;
    private long localWaitTimeNight;
    private long endTime;
    /**
     * Milliseconds of the wait stopRiding is closing, computed from Date values.
     */
    private long difference;
    /**
     * Start of the running wait: the click time, or the pause time restored from waitTimePause.
     */
    private Date waitStart;
    private Date waitEnd;
    private Calendar todaya;
    private Calendar todaycheckhour;
    private Calendar waitCheckHour;
    /**
     * True while a wait runs and the button shows CONTINUE; onPause inverts it so that onResume
     * restores the same state.
     */
    Boolean continues = false;
    /**
     * False until the first onResume, which restores the wait state from last_click_trip instead
     * of from continues.
     */
    Boolean initLoad = false;
    String rt_waittime;
    private String destLat, destLong;
    /**
     * Position from the latest RMC sentence, reset to 0 when a coordinate field is empty.
     */
    private double curLat = 0.0;
    private double curLng = 0.0;
    /**
     * Last non-empty position, kept across empty sentences; used by the end-trip button check, by
     * UpdateTrip and by EndTrip.
     */
    private double recent_Lat = 0.0, recent_Long = 0.0;
    /**
     * Kilometres per band, each equal to its odometer whole kilometres plus the fraction.
     */
    private double localDistanceTravelledNight = 0.0;
    private double localDistanceTravelledMorning = 0.0;
    private Context context = this;
    /**
     * Millisecond sizes of a second, a minute and an hour, used to turn wait milliseconds into
     * hourly charges.
     */
    long secondsInMilli = 1000;
    long minutesInMilli = secondsInMilli * 60;
    long hoursInMilli = minutesInMilli * 60;
    /**
     * When true, stopRiding books waits into tariff3WaitTime instead of the local totals.
     */
    private boolean isTariff3Enabled = false;
    private double aSpeedInKnot;
    private Location localLocationPrevious;
    private ImageView lanadmarkicon;
    private boolean mRequestingLocationUpdates = false;
    private double mySpeed = 0.0;
    /**
     * Each band's odometer keeps whole kilometres in a Distance field and the part below one
     * kilometre in a Fraction field.
     */
    private double myOdometerFractionNight = 0.0;
    private double myOdometerFractionMorning = 0.0;
    private double myOdometerDistanceNight = 0.0;
    private double myOdometerDistanceMorning = 0.0;
    private double tariff3OdometerFraction = 0.0;
    private double tariff3OdometerDistance = 0.0;
    private boolean checkByPrg = false;
    /**
     * GPS times in seconds since the epoch; timeDiff is the gap between sentences and is never
     * below 1.
     */
    private long prevTime = 0;
    private long currentTime = 0;
    private long timeDiff = 0;
    /**
     * Pattern for the stored Starttime and end_time values.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",  Locale.US);
    /**
     * Pattern that takes only the hour of day, 00 to 23, out of a Date.
     */
    SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
    /**
     * Band distances of a continued trip, read back by getRetrieveData.
     */
    private double rt_dis_morning;
    private double rt_dis_night;
    ConnectDb connectDb = new ConnectDb();
    /**
     * Night is hour >= nightstart or hour < nightend. If parsing fails they stay 0; then hour >= 0
     * always holds, so every hour counts as night.
     */
    private int nightstart=0;
    private int nightend=0;
    /**
     * Band distances with the increase_distance percentage added, used only for the on-screen
     * total.
     */
    private double localDistanceTravelledNightfordisplay=0;
    private double localDistanceTravelledMorningfordisplay=0;
    private MediaPlayer mediaPlayer;
    /**
     * Drives the periodic UpdateTrip calls; it is cancelled in onStop and recreated in onResume.
     */
    Timer updateTripTimer = null ;

    /**
     * Plays the tick sound once a second while a wait runs.
     */
    Timer tickTimer = null ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//screen always on
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
         setContentView(R.layout.end_trip);
        // Restores whether fused updates were already requested, so onResume does not request them
        // again.
        if (savedInstanceState != null && savedInstanceState.keySet().contains(REQUESTING_LOCATION_UPDATES_KEY)) {
            mRequestingLocationUpdates = savedInstanceState.getBoolean(REQUESTING_LOCATION_UPDATES_KEY);
        }
        rider_call_icon=(BizarreTextView)findViewById(R.id.rider_call_icon);
        rider_call_icon.setVisibility(View.GONE);
        // Exposes this instance through the static onTrip field.
        onTrip = this;
        sharedPref = new SharedPref(OnTrip.this);
        cd = new ConnectionDetector(OnTrip.this);

        // Only prompts the driver when GPS is off; setup continues either way.
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            cd.buildAlertMessageNoGps();
        }
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Without fine-location permission, setup stops here, before any views or listeners are
        // wired, and the screen closes.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            finish();
            return;
        }
        // Sentences from this listener arrive in onNmeaReceived, which does all distance counting.
        locationManager.addNmeaListener(this);
        // Built here and connected in onStart; onConnected then starts the fused location updates.
        mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
       
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        // Trip and driver ids come from the driver_app preferences file, while the rest of the
        // screen reads the SharedPref wrapper.
        pref = getSharedPreferences("driver_app", MODE_PRIVATE);
        tripId = pref.getString("trip_id", "");
        driverId = pref.getString("driver_id", "");
        ridername_txt = (TextView) findViewById(R.id.ridername);

        pickup_txt = (TextView) findViewById(R.id.pickup);
        drop_off_txt = (TextView) findViewById(R.id.drop_off);
        updateDistanceTraveltotal = (TextView) findViewById(R.id.landmark);
        pickup_icon = (ImageView) findViewById(R.id.pickup_icon);
        dropoff_icon = (ImageView) findViewById(R.id.dropoff_icon);
        navigation_view_txt = (BizarreTextView) findViewById(R.id.navigation_view_txt);
        dis_txt = (TextView) findViewById(R.id.dis_txt);
        ratingBar = (RatingBar) findViewById(R.id.ratingBar1);
        imageLoader = new ImageLoader(getApplicationContext());

        // Night hours from preferences; a missing or non-numeric value leaves the hours not yet
        // parsed at 0.
        try {
            nightstart = Integer.parseInt(sharedPref.getString("nightstart"));
            nightend = Integer.parseInt(sharedPref.getString("nightend"));
        }catch (Exception e){
            e.printStackTrace();
        }
        // The name line is filled from the Driver_name preference.
        ridername_txt.setText(sharedPref.getString("Driver_name"));

        // Pickup text and icon are shown only when a pickup address is stored.
        if (!sharedPref.getString("Driver_pickup").equals("")) {
            pickup_txt.setText(sharedPref.getString("Driver_pickup"));
            pickup_txt.setVisibility(View.VISIBLE);
            pickup_icon.setVisibility(View.VISIBLE);
        } else {
            pickup_txt.setVisibility(View.GONE);
            pickup_icon.setVisibility(View.GONE);
        }

        // A stored drop-off also supplies the destination used by the navigation button, which is
        // shown only in this case.
        if (!sharedPref.getString("Driver_dropOff").equals("")) {
            drop_off_txt.setText(sharedPref.getString("Driver_dropOff"));
            destLat = sharedPref.getString("destLat");
            destLong = sharedPref.getString("destLong");
            drop_off_txt.setVisibility(View.VISIBLE);
            dropoff_icon.setVisibility(View.VISIBLE);
            navigation_view_txt.setVisibility(View.VISIBLE);
        } else {
            drop_off_txt.setVisibility(View.GONE);
            dropoff_icon.setVisibility(View.GONE);
            navigation_view_txt.setVisibility(View.GONE);
        }


        // The MapView must receive the activity lifecycle calls itself; here onCreate and onResume
        // are passed on.
        mapView = (MapView) findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        MapsInitializer.initialize(this);
        // Takes the map at once and again through the async callback; initilizeMap stores
        // whichever arrives.
        googleMap = mapView.getMap();
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googlemap) {
                initilizeMap(googlemap);
            }
        });
        driverMap = this;
        Button endtrip = (Button) findViewById(R.id.endtrips);
         stop = (Button) findViewById(R.id.stopBackground);
        // Toggles a wait. Each click creates a new tick player; starting a wait also starts the
        // tick timer, and ending one stops the sound and cancels that timer.
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaPlayer=MediaPlayer.create(OnTrip.this,R.raw.tick);
                if (continues == false) {
                    continueRiding();
                    startTickSound();

                } else {
                    stopRiding();
                    if(mediaPlayer!=null){
                        mediaPlayer.stop();
                    }
                    tickTimer.cancel();

                }
            }
        });



        // Asks for confirmation before ending; the dialog opens only after a first fix has been
        // received.
        endtrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                final Dialog dialog = new Dialog(context);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_align);
                text = (TextView) dialog.findViewById(R.id.middletext);
                header = (TextView) dialog.findViewById(R.id.headertext);
                Yes = (ImageView) dialog.findViewById(R.id.yes);
                No = (ImageView) dialog.findViewById(R.id.no);

                No.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();
                    }
                });
                Yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // With no connection the fare is computed on the device; otherwise EndTrip
                        // posts the totals and receives the fare from the server.
                        if (!cd.isConnectingToInternet()) {
                            // A wait still running is closed first, as EndTrip does.
                            if (continues == true) {
                                stopRiding();
                            }
                            calculation();
                        } else {
                            // EndTrip uses the activity field for its progress dialog and to open
                            // TripCost, so it must be set before execute.
                            SetActivity(OnTrip.this);
                            new EndTrip().execute("end");
                        }
                    }
                });
              // recent_Lat stays 0 until an RMC sentence with latitude and hemisphere arrives, so
              // ending needs a known end position.
              if (recent_Lat != 0.0) {
                  dialog.show();
              }  else {
                    alert("We could not get your current location ,Please try again");
                }
            }
        });

        // Opens directions in the maps app from the current position to the stored destination
        // coordinates.
        navigation_view_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr="+curLat+","+curLng+"&daddr="+destLat+","+destLong));
                i.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                startActivity(i);
            }
        });

        // Stays visible until the first valid fix in onNmeaReceived hides it.
        progressBar.setVisibility(View.VISIBLE);
      
    }

    /**
     * Prices the trip offline. It loads the tariffs, adds the distance uplift, picks a band rule
     * from the start and end hours, adds wait charges and the convenience fee, rounds up, stores
     * the results, clears the resume keys and opens TripCost.
     */
    private void calculation() {
        String Str_mor_tariff;String Str_night_tariff;String increase_distance;
        Str_mor_tariff = sharedPref.getString("morningTariff");
        Str_night_tariff = sharedPref.getString("nightTariff");
        increase_distance=sharedPref.getString("increase_distance");
        try {
            // Only the first object of each tariff array is read. On a JSON error the fields keep
            // their earlier values, which start at 0.
            JSONArray jsonArray_morning = new JSONArray(Str_mor_tariff);
            JSONArray jsonArray_night=new JSONArray(Str_night_tariff);
            JSONObject jsonObj_morning = jsonArray_morning.getJSONObject(0);
            JSONObject JsonObj_night=jsonArray_night.getJSONObject(0);
            Minimum_mor_fare = jsonObj_morning.getDouble("Start");
            Maximum_mor_fare = jsonObj_morning.getDouble("PerKm");
            morningwaittimecharge = jsonObj_morning.getDouble("WaitingPH");
            No_Km_minimum = jsonObj_morning.getDouble("free_kms");
            convegiencefee_mor = jsonObj_morning.getDouble("convenience_fee");
            Minimum_night_fare=JsonObj_night.getDouble("Start");
            Maximum_night_fare=JsonObj_night.getDouble("PerKm");
            nightwaittimecharge=JsonObj_night.getDouble("WaitingPH");
            convegiencefee_night=JsonObj_night.getDouble("convenience_fee");

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Adds increase_distance percent to the stored band distances, e.g. 10 on 5 km gives 5.5
        // km. The stored distances below include it.
        localDistanceTravelledNight+=localDistanceTravelledNight*Double.parseDouble(increase_distance)/100;
        localDistanceTravelledMorning+=localDistanceTravelledMorning*Double.parseDouble(increase_distance)/100;
         try {
            // Trip start in yyyy-MM-dd HH:mm:ss form, whose hour decides the starting band.
            start_time = dateFormat.parse(sharedPref.getString("Starttime"));
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        Starthour=Integer.parseInt(hourFormat.format(start_time));
        today=Calendar.getInstance();
        // The end time is this moment; it is saved as end_time and its hour decides the ending
        // band.
        end_time=today.getTime();
        sharedPref.put("end_time", dateFormat.format(end_time));
        Endhour=Integer.parseInt(hourFormat.format(end_time));
        // The start and end hours select the band rule. Night is hour >= nightstart or hour <
        // nightend, wrapping past midnight, and morning is its complement, so every start hour
        // matches exactly one branch.
        if((Starthour >= nightstart) | (Starthour < nightend)){
            // The whole trip is in night hours. The base fare covers free_kms, and the rest is
            // charged at the night rate, e.g. Start 50, PerKm 12, free 2 and 5 km give 50 + 3 × 12
            // = 86.
            if(((Endhour>=nightstart)|(Endhour<nightend))==true) {
                if (localDistanceTravelledNight <= No_Km_minimum) {
                    traveled_amount = Minimum_night_fare;
                }
                if (localDistanceTravelledNight > No_Km_minimum) {
                    traveled_distance = localDistanceTravelledNight - No_Km_minimum;
                    traveled_amount = Minimum_night_fare + traveled_distance * Maximum_night_fare;
                }
            }else if(((Endhour<nightstart)&(Endhour>=nightend))==true){
                double totalKms=localDistanceTravelledMorning+localDistanceTravelledNight;
                if(totalKms<=No_Km_minimum){
                    traveled_amount=Minimum_night_fare;
                }else if(totalKms>No_Km_minimum){
                    // Night distance within the free kilometres: e.g. free 2, night 1.5 and
                    // morning 3 charge 3 − 0.5 = 2.5 km at the morning rate on top of the night
                    // base fare.
                    if(localDistanceTravelledNight<=No_Km_minimum){
                        traveled_amount=Minimum_night_fare;
                        traveled_amount+=(localDistanceTravelledMorning-(No_Km_minimum-localDistanceTravelledNight))*Maximum_mor_fare;

                    }else if(localDistanceTravelledNight>No_Km_minimum){
                        // Night distance beyond the free kilometres: the excess is charged at the
                        // night rate and all morning kilometres at the morning rate.
                        traveled_amount=Minimum_night_fare;
                        traveled_amount+=(localDistanceTravelledNight-No_Km_minimum)*Maximum_night_fare;
                        traveled_amount+=(localDistanceTravelledMorning)*Maximum_mor_fare;
                    }
                }
            }

        }
        else if(((Starthour>=nightend)&(Starthour<nightstart))==true){

            // The whole trip is in morning hours; the free kilometres and extra rate mirror the
            // all-night case with morning prices.
            if(((Endhour<nightstart)&(Endhour>=nightend))==true){
                if (localDistanceTravelledMorning <= No_Km_minimum) {
                    traveled_amount = Minimum_mor_fare;
                }
                if (localDistanceTravelledMorning > No_Km_minimum) {
                    traveled_distance = localDistanceTravelledMorning - No_Km_minimum;
                    traveled_amount = Minimum_mor_fare + traveled_distance * Maximum_mor_fare;
                }
            }
            else if(((Endhour>=nightstart)|(Endhour<nightend))==true){
                double totalKms=localDistanceTravelledMorning+localDistanceTravelledNight;
                if(totalKms<=No_Km_minimum){
                    traveled_amount=Minimum_mor_fare;
                }else if(totalKms>No_Km_minimum){
                    if(localDistanceTravelledMorning<=No_Km_minimum){
                        traveled_amount=Minimum_mor_fare;
                        traveled_amount+=(localDistanceTravelledNight-(No_Km_minimum-localDistanceTravelledMorning))*Maximum_night_fare;
                    }else if(localDistanceTravelledMorning>No_Km_minimum){
                        traveled_amount=Minimum_mor_fare;
                        traveled_amount+=(localDistanceTravelledMorning-No_Km_minimum)*Maximum_mor_fare;
                        traveled_amount+=(localDistanceTravelledNight)*Maximum_night_fare;
                    }
                }
            }
        }
        // Distance fare before wait charges and fee, rounded up to a whole unit.
        sharedPref.put("amount_without_con",String.valueOf(Math.ceil(traveled_amount)));
        if (localWaitTime != 0) {
            // WaitingPH is per hour, so milliseconds divided by hoursInMilli give hours, e.g.
            // 1,800,000 ms at 60 per hour adds 30.
            waittimeoffline=((localWaitTimeNight*nightwaittimecharge)/hoursInMilli)+((localWaitTimeMorning*morningwaittimecharge)/hoursInMilli);
            // Here == binds tighter than &, but comparing with true leaves the boolean unchanged,
            // so this is the morning test. The convenience fee follows the band of the start hour.
            if ((Starthour < nightstart) & (Starthour >= nightend) == true) {
                traveled_amount = traveled_amount + waittimeoffline + convegiencefee_mor;
            }else{
                traveled_amount = traveled_amount + waittimeoffline + convegiencefee_night;
            }
        }else { if ((Starthour < nightstart) & (Starthour >= nightend) == true) {
            traveled_amount = traveled_amount + convegiencefee_mor;
        }else {traveled_amount = traveled_amount + convegiencefee_night;}

        }

        // Formats milliseconds as HH:mm:ss, e.g. 3,725,000 ms gives 01:02:05; hours are not
        // wrapped at 24.
        String totalLocalWaitTime=String.format("%02d", TimeUnit.MILLISECONDS.toHours(localWaitTime)) +":"+
                String.format("%02d",  TimeUnit.MILLISECONDS.toMinutes(localWaitTime) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(localWaitTime))) +":"+
                String.format("%02d",  TimeUnit.MILLISECONDS.toSeconds(localWaitTime) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(localWaitTime)));

        String totalLocalWaitTimeMorning=String.format("%02d", TimeUnit.MILLISECONDS.toHours(localWaitTimeMorning)) +":"+
                String.format("%02d",  TimeUnit.MILLISECONDS.toMinutes(localWaitTimeMorning) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(localWaitTimeMorning))) +":"+
                String.format("%02d",  TimeUnit.MILLISECONDS.toSeconds(localWaitTimeMorning) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(localWaitTimeMorning)));
        String totalLocalWaitTimeNight=String.format("%02d", TimeUnit.MILLISECONDS.toHours(localWaitTimeNight)) +":"+
                String.format("%02d",  TimeUnit.MILLISECONDS.toMinutes(localWaitTimeNight) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(localWaitTimeNight))) +":"+
                String.format("%02d",  TimeUnit.MILLISECONDS.toSeconds(localWaitTimeNight) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(localWaitTimeNight)));

        distance_travelled_total = localDistanceTravelledMorning + localDistanceTravelledNight;
        // Rounds up, and the ##.## pattern drops the ".0", e.g. 86.2 becomes "87".
        String	finalCost = new DecimalFormat("##.##").format(Math.ceil(traveled_amount));
        sharedPref.put("trip_cost",finalCost);
        sharedPref.put("distance",String.valueOf(distance_travelled_total));
        sharedPref.put("distance_morning", String.valueOf(localDistanceTravelledMorning));
        sharedPref.put("distance_night",String.valueOf(localDistanceTravelledNight));
        sharedPref.put("waittime",totalLocalWaitTime);
        sharedPref.put("waittime_morning",totalLocalWaitTimeMorning);
        sharedPref.put("waittime_night",totalLocalWaitTimeNight);
        // Removes the resume keys so that the next screen does not restore this trip.
        clearSharedPref();
        Intent fairReview = new Intent(OnTrip.this, TripCost.class);
        startActivity(fairReview);
        // Finishing keeps this trip screen from reappearing behind TripCost.
        OnTrip.this.finish();
    }


    /**
     * Replaces any running tick timer with one that, after one second, plays the current
     * mediaPlayer once a second on the timer thread.
     */
    private void startTickSound() {
        if (tickTimer != null) {
            tickTimer.cancel();
        }
         tickTimer = new Timer() ;
        tickTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mediaPlayer.start();

            }
        }, 1000, 1000) ;
    }

    /**
     * Starts a wait. The button now offers "CONTINUE" to end it, continues becomes true, and
     * waitStart marks the wait start.
     */
    private void continueRiding() {
        stop.setBackgroundColor(Color.parseColor("#228B22"));
        stop.setText("CONTINUE");
        continues = true;
        startTime = System.nanoTime();
        today = Calendar.getInstance();
        // waitTimePause is written by onPause during a wait, so a wait interrupted by a pause
        // resumes from its original start. The key is then removed.
        if (sharedPref.Has("waitTimePause")) {
            Date date = null;
            try {
                // Matches the Date.toString form in which onPause stores the time; on a parse
                // failure waitStart stays null and stopRiding falls back to today_time.
                DateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
                date = formatter.parse(sharedPref.getString("waitTimePause"));
                System.out.println(date);
                Log.d("TAGZ", " Wait Time Format:" + date.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            waitStart = date;
            sharedPref.clearString("waitTimePause");
        } else {
            waitStart = today.getTime();
        }
        // Read by the first onResume to restart the wait on a recreated screen.
        sharedPref.put("last_click_trip", "continue");
        // Stored as Date.toString() so stopRiding can parse it back if waitStart is lost.
        sharedPref.put("today_time", String.valueOf(waitStart));


    }

    /**
     * Ends a wait and, if one is running, adds the elapsed milliseconds to the wait totals. The
     * time always goes into localWaitTime and also into either the night or the morning bucket,
     * chosen by the hour at which the wait ends.
     */
    private void stopRiding() {
        // Only a running wait (the button offers "CONTINUE") adds time.
        boolean waiting = stop.getText().equals("CONTINUE");
        // The band is chosen by the hour at which the wait ends, so the whole wait goes to one
        // band. For example, with nightstart 22, a wait from 21:50 to 22:10 counts entirely as
        // night.
        waitCheckHour=Calendar.getInstance();
        stop.setBackgroundColor(Color.parseColor("#febd11"));

        stop.setText("WAIT");
        continues = false;
        endTime = System.nanoTime();
        todaya = Calendar.getInstance();
        waitEnd = todaya.getTime();
        // When no wait was running, the button is only reset and no time or last_click_trip is
        // written.
        if (!waiting) {
            return;
        }

        // waitStart is null when the activity was recreated; the start is then read back from the
        // today_time preference.
        if (waitStart == null) {
            try {
                String input = sharedPref.getString("today_time");
                Date date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH).parse(input);
                long milliseconds = date.getTime();
                difference = waitEnd.getTime() - milliseconds;
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
        } else {
            difference = waitEnd.getTime() - waitStart.getTime();
        }
        // First adds the wait to the overall total; the band branches below compute the same
        // difference again for the band total.
        if (isTariff3Enabled) {
            tariff3WaitTime += difference;
        } else {
            localWaitTime += difference;
        }
        // Same night rule as calculation: hour >= nightstart or hour < nightend.
        if ((waitCheckHour.getTime().getHours()>=nightstart)|(waitCheckHour.getTime().getHours()<nightend)==true) {
            if (waitStart == null) {
                try {
                    String input = sharedPref.getString("today_time");
                    Date date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH).parse(input);
                    long milliseconds = date.getTime();
                    difference = waitEnd.getTime() - milliseconds;
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
            } else {
                difference = waitEnd.getTime() - waitStart.getTime();
            }
            if (isTariff3Enabled) {
                tariff3WaitTime += difference;
            } else {
                localWaitTimeNight += difference;
            }
            // Tells the first onResume of a recreated screen not to restart a wait.
            sharedPref.put("last_click_trip", "wait");
        }else {
            if (waitStart == null) {
                try {
                    String input = sharedPref.getString("today_time");
                    Date date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH).parse(input);
                    long milliseconds = date.getTime();
                    difference = waitEnd.getTime() - milliseconds;
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
            } else {
                difference = waitEnd.getTime() - waitStart.getTime();
            }
            if (isTariff3Enabled) {
                tariff3WaitTime += difference;
            } else {
                localWaitTimeMorning += difference;
            }
            sharedPref.put("last_click_trip", "wait");

        }

    }

    /**
     * Keeps at most one message dialog on screen; a message that arrives while one is showing is
     * dropped.
     */
    void alert(String message) {
        if (alertDialog != null) {
            if (!alertDialog.isShowing()) {
                AlertDialog.Builder bld = new AlertDialog.Builder(OnTrip.this);
                bld.setMessage(message);
                bld.setNeutralButton("OK", null);
                alertDialog = bld.create();

                alertDialog.show();
            }
        } else {
            AlertDialog.Builder bld = new AlertDialog.Builder(OnTrip.this);
            bld.setMessage(message);
            bld.setNeutralButton("OK", null);
            alertDialog = bld.create();

            alertDialog.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key so that the trip screen cannot be left with it.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends running totals to the server. localDistanceTravelledNight is sent as the night distance and
     * localDistanceTravelledMorning as the morning distance.
     */
    public void UpdateTrip() {
        String url = "https://api.ridehost.example/adminpanel/update_trip_data";
        System.out.println("Curlatlng:" + localDistanceTravelledNight + ", " + String.valueOf(recent_Lat)+String.valueOf(recent_Long));
        // Posts only after some distance has been counted and a position is known.
        if(localDistanceTravelledNight!=0 || localDistanceTravelledMorning!=0) {
        if(recent_Lat!=0 && recent_Long!=0){
            // Sends the band sum without the uplift, the band distances to two decimals, the last
            // known position and the total wait in raw milliseconds.
            new ServiceCall(this).execute(url, 0, new String[]{"trip_id", "distance_covered", "night_distance", "morning_distance", "latitude", "longitude", "transit_waittime"}, new String[]{tripId, String.valueOf(CommonFunc.DecimalFomatting(String.valueOf(localDistanceTravelledNight + localDistanceTravelledMorning))), String.valueOf(new DecimalFormat("##.##").format(localDistanceTravelledNight)), String.valueOf(new DecimalFormat("##.##").format(localDistanceTravelledMorning)), String.valueOf(recent_Lat), String.valueOf(recent_Long), String.valueOf(localWaitTime)}, new DbResponseListener() {
                @Override
                public void onServerResponse(String sJSON) {
                    if (sJSON != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(sJSON);
                            String success = jsonObject.getString("success");
                            // A success reply triggers nothing; the totals are sent again on the
                            // next tick anyway.
                            if (success.equals("1")) {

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
        }


    }
    /**
     * Fused updates are requested, but positions are taken only from NMEA sentences, so nothing is
     * done here.
     */
    @Override
    public void onLocationChanged(Location location) {

    }
    /**
     * Sets the activity that EndTrip shows dialogs on and starts TripCost from.
     */
    public void SetActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Removes the keys used to resume a trip or a wait on a new screen.
     */
    private void clearSharedPref() {
        sharedPref.clearString("curLat");
        sharedPref.clearString("curLng");
        sharedPref.clearString("rt_latitude");
        sharedPref.clearString("rt_longitude");
        sharedPref.clearString("rt_waittime");
        sharedPref.clearString("today_time");
    }

    /**
     * Reads the saved current and resume positions and the saved wait time back from preferences.
     */
    private void EndTripDis() {
        curLat=Double.parseDouble(sharedPref.getString("curLat"));
        curLng=Double.parseDouble(sharedPref.getString("curLng"));
        rt_lat=Double.parseDouble(sharedPref.getString("rt_latitude"));
        rt_lng=Double.parseDouble(sharedPref.getString("rt_longitude"));
        rt_waittime = sharedPref.getString("rt_waittime");
    }
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean(REQUESTING_LOCATION_UPDATES_KEY, mRequestingLocationUpdates);
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Prompts if GPS is off; the rest of resume runs either way.
        checkGPS();
        // The position service runs only while this screen is in the foreground; onPause stops it.
        Intent myService = new Intent(this, DriverPositionUpdate.class);
        startService(myService);
        mapView.onResume();
        // Restarts the 5-second server updates, which onStop cancelled.
        initilizeMap(mapView.getMap());
        callUpdateTrip();

         // A fresh tick player is created on every resume.
         mediaPlayer=MediaPlayer.create(OnTrip.this,R.raw.tick);
        // On later resumes the state comes from continues, which onPause inverted. A running wait
        // is restarted from waitTimePause. Without a wait, stopRiding only resets the button.
        if(initLoad==true){
        if (continues == false) {
            continueRiding();
            startTickSound();

        }
        else{
            stopRiding();
            mediaPlayer.stop();
            if(tickTimer!=null){
                tickTimer.cancel();
            }}
        }else {
            // On the first resume of this instance the state comes from the last_click_trip
            // preference, so a wait survives the screen being recreated.
            initLoad=true;
            sharedPref = new SharedPref(OnTrip.this);
            if(sharedPref.Has("last_click_trip")==true){
                if(sharedPref.getString("last_click_trip").equalsIgnoreCase("continue")){
                    continueRiding();
                    startTickSound();
                }else{
                    stopRiding();
                    if(mediaPlayer!=null){
                        mediaPlayer.stop();
                    }
                    if(tickTimer!=null){
                        tickTimer.cancel();
                    }
                }
            }
        }
        // When the client connects later, onConnected starts the updates instead.
        if (mGoogleApiClient.isConnected() && !mRequestingLocationUpdates) {
            startLocationUpdates();
        }

    }


    /**
     * Runs UpdateTrip every UPDATE_TRIP_TIMER ms on the UI thread, because checkGPS can show a
     * prompt. The server is not called while GPS is off or there is no connection.
     */
    private void callUpdateTrip() {
        if (updateTripTimer != null) {
            updateTripTimer.cancel();
        }
         updateTripTimer = new Timer() ;
        updateTripTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("TAGY","Call UpdateTrip Timer");
                       if (checkGPS() && cd.isConnectingToInternet()) {
                            UpdateTrip();
                        }
                    }
                });
            }
        }, 1000, UPDATE_TRIP_TIMER) ;
    }

    /**
     * Returns whether GPS is on, and calls buildAlertMessageNoGps on each check while it is off,
     * which is every timer tick.
     */
    private boolean checkGPS() {
        boolean isEnabled = true;
        final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            cd.buildAlertMessageNoGps();
            isEnabled = false;
        } else {
            isEnabled = true;
        }
        return isEnabled;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops server updates while the screen is not visible.
        if(updateTripTimer!=null){
            updateTripTimer.cancel();
        }

    }
    @SuppressWarnings("unused")
    private void initilizeMap(GoogleMap googlemap) {
        googleMap = googlemap;
        if (googleMap == null) {
            Toast.makeText(getApplicationContext(),
                    "Sorry! unable to create maps", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Returns the given coordinates each moved by up to ±0.001 degrees, since (random − 0.5)/500
     * lies within that range, and a third value of 150 ± 5.
     */
    private double[] createRandLocation(double latitude, double longitude) {

        return new double[]{latitude + ((Math.random() - 0.5) / 500), longitude + ((Math.random() - 0.5) / 500),
                150 + ((Math.random() - 0.5) * 10)};
    }

    /**
     * Handles sentences starting with $GPRMC. The fields are 1 UTC time hhmmss, 2 status (A
     * valid), 3 and 5 latitude and longitude in degrees-minutes, 4 and 6 hemispheres, 7 speed in
     * knots and 9 date ddmmyy.
     */
    @Override
    public void onNmeaReceived(long timestamp, String nmea) {
        sharedPref = new SharedPref(OnTrip.this);
        // A prompt is raised on every sentence that arrives while GPS is off.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            cd.buildAlertMessageNoGps();
        }
        System.out.println("nmea string:" + nmea);
        // Sentences with other tags, including other talker prefixes, are ignored.
        if (nmea.startsWith("$GPRMC")) {
            String nmeaData[] = nmea.split(",");
            double aLatitude = 0.0, aLongitude = 0.0;
            boolean mySatelliteResponse = false;
            // Only a status of A marks a valid fix; the map and the distance count both require
            // it.
            if (nmeaData[2].equals("A")) mySatelliteResponse = true;
            System.out.println("mySatelliteResponse:" + mySatelliteResponse);
            // nmeaData[3] Latitude  in DDMM.MMMMM, returning a floting number [-]DDDMM.MMMMM
            if (!nmeaData[3].equals("")) {
                double aLat = Double.parseDouble(nmeaData[3]);
                int aParseLat = (int) (aLat / 100);
                // Degrees are the part before the last two integer digits and minutes are divided
                // by 60, e.g. 4807.038 becomes 48 + 7.038/60 ≈ 48.1173.
                aLatitude = aParseLat + ((aLat - aParseLat * 100) / 60);
            }
            else {
                curLat=0.0;
            }

// nmeaData[4] Latitude Direction:S=South, N=North
            if (!nmeaData[4].equals("")) {
                if (nmeaData[4].equals("S")) {
                    // The float cast rounds to single precision; the result is also copied to
                    // recent_Lat, which outlives empty sentences.
                    curLat = -(float) aLatitude;
                    recent_Lat = curLat;
                }else {
                    curLat = (float) aLatitude;
                    recent_Lat = curLat;
                }
            }else{curLat=0.0;}
// nmeaData[5] Longitude in DDDMM.MMMMM, returning a floting number [-]DDDMM.MMMMM
            if (!nmeaData[5].equals("")) {
                double aLongit = Double.parseDouble(nmeaData[5]);
                int aParseLongit = (int) (aLongit / 100);
                aLongitude = aParseLongit + ((aLongit - (aParseLongit * 100)) / 60);
            }
            else {
                curLng = 0.0;
            }
// nmeaData[6] Longitude Direction:W=West, E=East
            if (!nmeaData[6].equals("")) {
                if (nmeaData[6].equals("W")) {
                    curLng = -(float) aLongitude;
                    recent_Long = curLng;
                }else {
                    curLng = (float) aLongitude;
                    recent_Long = curLng;
                }
            }else{curLng=0.0;}
            // The map is updated only with both coordinates nonzero and a valid fix.
            if (curLat != 0.0) {
                if (curLng != 0.0) {
                    if (mySatelliteResponse) {
                        double dSpeed = 0.0;
                        if (!nmeaData[7].equals("")) {
                            dSpeed = Double.parseDouble(nmeaData[7]);
                        }
                        // After the first fix, a red segment is drawn to the new point and the
                        // marker is replaced only while the speed is nonzero. The camera pans
                        // without changing the zoom.
                        if (driverLatLngPrevious != null) {
                            if (dSpeed != 0.0) {
                                System.out.println("Speed check  " + dSpeed);
                                googleMap.addPolyline((new PolylineOptions())
                                        .add(new LatLng(driverLatLngPrevious.latitude, driverLatLngPrevious.longitude),
                                                new LatLng(curLat, curLng)).width(5).color(Color.RED));
                                System.out.println("Remove old marker");
                                if (mMarker != null)
                                    mMarker.remove();
                                MarkerOptions driverMarkerOption = new MarkerOptions().position(new LatLng(curLat, curLng)).icon
                                        (BitmapDescriptorFactory.fromResource(R.drawable.mapdriverpoint));
                                System.out.println("Add New marker");
                                mMarker = googleMap.addMarker(driverMarkerOption);
                                mMarker.setPosition(new LatLng(curLat, curLng));
                                CameraPosition cameraPosition = new CameraPosition.Builder()
                                        .target(new LatLng(curLat, curLng)).zoom(16).build();
                                googleMap.animateCamera(CameraUpdateFactory
                                        .newLatLng(new LatLng(curLat, curLng)));
                            }
                        }
                      else if(driverLatLngPrevious == null){
                          try {
                            // For a continued trip, the straight-line gap from the saved position
                            // is added to the saved band distances. trip_type is then set to
                            // "start", so the restore runs once.
                            if (sharedPref.getString("trip_type").equalsIgnoreCase("continue")) {
                              getRetrieveData();
                              getDistance();
                              getDistanceCovered();
                              localWaitTime = Long.parseLong(sharedPref.getString("rt_waittime"));
                              sharedPref.put("trip_type", "start");

                            }
                            progressBar.setVisibility(View.GONE);
                            initilizeMap(mapView.getMap());
                            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            // Without a location permission the setup stops here with
                            // driverLatLngPrevious still null, so it is tried again on the next
                            // fix.
                            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            googleMap.setMyLocationEnabled(true);
                            googleMap.getUiSettings().setZoomControlsEnabled(false);
                            googleMap.getUiSettings().setCompassEnabled(true);
                            googleMap.getUiSettings().setRotateGesturesEnabled(true);
                            googleMap.getUiSettings().setZoomGesturesEnabled(true);
                            MarkerOptions dotMarker = new MarkerOptions().position(new LatLng(curLat, curLng)).icon(BitmapDescriptorFactory

                                    .fromResource(R.drawable.dot));

                            // adding marker
                            googleMap.addMarker(dotMarker);

                                MarkerOptions driverMarker = new MarkerOptions().position(new LatLng(curLat, curLng)).icon(BitmapDescriptorFactory.fromResource(R.drawable.mapdriverpoint));

                            mMarker = googleMap.addMarker(driverMarker);
                            mMarker.setPosition(new LatLng(curLat, curLng));

                            CameraPosition cameraPosition = new CameraPosition.Builder()
                                    .target(new LatLng(curLat, curLng)).zoom(16).build();
                            System.out.println("OnTrip curlat " + curLat + " curlng " + curLng);
                            googleMap.animateCamera(CameraUpdateFactory
                                    .newCameraPosition(cameraPosition));
                            // Once set, later sentences take the drawing branch above instead of
                            // this setup.
                            driverLatLngPrevious = new LatLng(curLat, curLng);
                           } catch (Exception e) {
                                  e.printStackTrace();

                                         }

                        }
                        // The previous point moves only while the vehicle moves, so a stop does
                        // not break the drawn line.
                        if (dSpeed != 0.0) {
                                driverLatLngPrevious = new LatLng(curLat, curLng);


                        }
                    }

                }
            }
            System.out.println("OnTrip curlat " + curLat +" curlng "+ curLng);
            // Counting distance needs a speed field and a valid fix; it does not depend on the
            // coordinate checks above.
            if (!nmeaData[7].equals("")) {
                if (mySatelliteResponse) {
                    if(!nmeaData[1].equals("")){
                        // Only differences between parsed GPS times are used, as whole seconds.
                        SimpleDateFormat gpsDateFormat = new SimpleDateFormat("dd-MM-yy HH:mm:ss");
                        String hours = nmeaData[1].substring(0, 2);

                        String minutes = nmeaData[1].substring(2, 4);

                        String seconds = nmeaData[1].substring(4, 6);

                        String dd = nmeaData[9].substring(0, 2);
                        String mm = nmeaData[9].substring(2, 4);
                        String yyy = nmeaData[9].substring(4, 6);
                        // The band is chosen from the device clock, not from the GPS time.
                        todaycheckhour=Calendar.getInstance();
                        Date currentDateTime = null;
                        try {
                            currentDateTime = gpsDateFormat.parse(dd + "-" + mm + "-" + yyy + " " + hours + ":" + minutes + ":" + seconds);
                            Log.e("in", "D & T 1 :" + currentDateTime);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        currentTime = currentDateTime.getTime()/1000;
                        // The first sentence and any sentence with the same second as the previous
                        // one count as one second.
                        if (prevTime != 0) {
                            timeDiff = currentTime - prevTime;
                            if (timeDiff == 0) timeDiff = 1;
                        } else {

                            timeDiff = 1;
                        }

                    }
                    System.out.println("timedatataken"+todaycheckhour.getTime().getHours());
                    // Morning is nightend <= hour < nightstart; every other hour counts toward the
                    // night odometer.
                    if((todaycheckhour.getTime().getHours()<nightstart)&(todaycheckhour.getTime().getHours()>=nightend)==true) {
                        aSpeedInKnot = Double.parseDouble(nmeaData[7]);
                        // Converts knots to km/h (1 knot = 1.852 km/h), and stepDistance is the kilometres
                        // covered in timeDiff seconds. For example, 10 knots gives 18.52 km/h, and
                        // over 5 s that is about 0.0257 km.
                        mySpeed = aSpeedInKnot * 1.852;
                        stepDistance = (mySpeed / 3600) * timeDiff;
                        // A step of 1 km or more between sentences is discarded; prevTime still
                        // advances, so the next step counts from this sentence.
                        if (stepDistance < 1) {
                            myOdometerFractionMorning += (mySpeed / 3600) * timeDiff;
                            // Carries a whole kilometre out of the fraction, e.g. 0.98 + 0.03 =
                            // 1.01 becomes one more kilometre and 0.01. Since each step is under
                            // 1, one carry per step is enough.
                            if (myOdometerFractionMorning > 1) {
                                myOdometerDistanceMorning += 1;
                                myOdometerFractionMorning -= 1;
                            }
                        }
                        prevTime = currentTime;
                            localDistanceTravelledMorning = myOdometerDistanceMorning + myOdometerFractionMorning;
                        }
                    else{
                            // Night branch, counted the same way as the morning branch above.
                            aSpeedInKnot = Double.parseDouble(nmeaData[7]);
                            mySpeed = aSpeedInKnot * 1.852;
                            stepDistance = (mySpeed / 3600) * timeDiff;
                            if (stepDistance < 1) {
                                myOdometerFractionNight += (mySpeed / 3600) * timeDiff;
                                if (myOdometerFractionNight > 1) {
                                    myOdometerDistanceNight += 1;
                                    myOdometerFractionNight -= 1;
                                }
                            }
                            prevTime = currentTime;
                            localDistanceTravelledNight = myOdometerDistanceNight + myOdometerFractionNight;
                            }
                    // Both band totals are refreshed after either branch, so the two fields always
                    // match their odometers here.
                    localDistanceTravelledNight = myOdometerDistanceNight + myOdometerFractionNight;
                    localDistanceTravelledMorning = myOdometerDistanceMorning + myOdometerFractionMorning;
                    updateDistanceTraveltotal.setVisibility(View.VISIBLE);
                    // The on-screen total adds the increase_distance percentage, e.g. 10 on 4 km
                    // shows 4.4, while the stored totals stay without it.
                    String increase_distance = sharedPref.getString("increase_distance");
                    localDistanceTravelledNightfordisplay=localDistanceTravelledNight+(localDistanceTravelledNight*Double.parseDouble(increase_distance)/100);
                    localDistanceTravelledMorningfordisplay=localDistanceTravelledMorning+(localDistanceTravelledMorning*Double.parseDouble(increase_distance)/100);
                    updateDistanceTraveltotal.setText("DistanceTravelled:" + CommonFunc.DecimalFomatting(String.valueOf(localDistanceTravelledNightfordisplay + localDistanceTravelledMorningfordisplay)));


                }

            }

        }

    }

    /**
     * Sets the flag before the permission check, asks for fused updates with REQUEST and registers
     * the NMEA listener again.
     */
    private void startLocationUpdates() {

        mRequestingLocationUpdates = true;
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, REQUEST, this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean nmeaListenerAdded = locationManager.addNmeaListener(this);
        System.out.println("Nmea Listener status : " + nmeaListenerAdded);
    }

    /**
     * Removes the NMEA listener only while the client is connected; a failure to remove is logged
     * and ignored.
     */
    private void stopLocationUpdates() {
        mRequestingLocationUpdates = false;
        if (mGoogleApiClient.isConnected()) {
            try {
                locationManager.removeNmeaListener(this);
            } catch (java.lang.Exception ex) {
                Log.i("", "fail to remove location listners, ignore", ex);
            }
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Connecting leads to onConnected, which starts the location updates.
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Stops the position service that onResume started.
        Intent myService = new Intent(this, DriverPositionUpdate.class);
        stopService(myService);
        mapView.onPause();
        // Inverted so that the next onResume calls continueRiding after a running wait and
        // stopRiding otherwise, restoring the same state.
        continues=!continues;
        if(stop.getText().equals("CONTINUE")){
            // Stores the wait start in Date.toString form for continueRiding to parse on resume.
            sharedPref.put("waitTimePause", waitStart.toString());
            Log.d("TAGZ", " Wait Time Format:" +waitStart.getTime());

        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Intent myService = new Intent(this, DriverPositionUpdate.class);
        stopService(myService);
        // Closed in onCreate for want of the location permission: nothing else was set up.
        if (mapView == null) {
            return;
        }
        // Tears down the map, the tick timer, the NMEA listener and the client connection.
        mapView.onDestroy();
        if(tickTimer!=null){
            tickTimer.cancel();

        }


        stopLocationUpdates();
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }
    /**
     * Forwards the memory warning to the MapView, as its lifecycle requires.
     */
    @Override
    public void onLowMemory() {
        mapView.onLowMemory();
        super.onLowMemory();
    }
    /**
     * A failed connection is not retried; distance keeps coming from the NMEA listener added in
     * onCreate.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }
    /**
     * Starts updates once the client is connected; onResume also starts them if the client is
     * already connected.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        startLocationUpdates();
    }
    @Override
    public void onConnectionSuspended(int i) {

    }
    /**
     * Fetches the rider's name, addresses, trip type, landmark and destination for this driver and
     * trip, then shows them and the WAIT button.
     */
    public class RiderInfo extends AsyncTask<Void, Void, Integer> {
        private String message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            // Relaxes the thread policy of the worker thread before the blocking network call.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("Driverid", driverId));
            params.add(new BasicNameValuePair("Tripid", tripId));
            System.out.println("param " + params);
            String jsonStr = ServiceHandler.makeServiceCall("https://api.ridehost.example/adminpanel/rider_info", ConnectDb.MODE_POST, params);
            System.out.println("response " + jsonStr);
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    String success = jsonObj.getString("success");
                    if (success.equals("1")) {
                        JSONArray tripHistory = jsonObj
                                .getJSONArray("driver_trip_history");
                        // Each entry overwrites the fields, so the last entry in the history wins.
                        for (int i = 0; i < tripHistory.length(); i++) {
                            JSONObject c = tripHistory.getJSONObject(i);
                            str_rider = c.getString("Name");
                            str_mobileno = c.getString("Mobile");
                            str_pickup = c.getString("pickupaddress");
                            str_dropoff = c.getString("dropaddress");
                            Str_triptype = c.getString("Triptype");
                            str_landmark = c.getString("landmark");
                            destLat = c.getString("dropoff_lat");
                            destLong = c.getString("dropoff_long");
                        }
                        return 1;
                    } else if (success.equals("0")) {
                        message = jsonObj.getString("message");
                        return 0;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A null result means no reply or unreadable JSON; onPostExecute then only hides the
            // progress bar.
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);

            if (result != null) {
                if (result == 1) {
                    stop.setVisibility(View.VISIBLE);
                    ridername_txt.setText(str_rider);
                    pickup_txt.setText(str_pickup);
                    // The pickup icon is shown only for a non-empty address; the drop-off icon and
                    // navigation button follow the same rule below.
                    if (str_pickup.length() > 0) {
                        pickup_icon.setVisibility(View.VISIBLE);
                    } else {
                        pickup_icon.setVisibility(View.GONE);
                    }
                    drop_off_txt.setText(str_dropoff);
                    if (str_dropoff.length() > 0) {
                        dropoff_icon.setVisibility(View.VISIBLE);
                        navigation_view_txt.setVisibility(View.VISIBLE);
                    } else {
                        dropoff_icon.setVisibility(View.GONE);
                        navigation_view_txt.setVisibility(View.GONE);
                    }
                }
                else if (result == 0) {
                    Toast.makeText(OnTrip.this, message,
                            Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Ends the trip on the server. It closes a running wait, posts the position, wait times and
     * distances, and on success stores the returned cost and distance before opening TripCost.
     */
    public class EndTrip extends AsyncTask<String, Void, Integer> {
        private String message;
        private String cost;
        private String distance;
        ProgressDialog progressDialog;

        /**
         * Returns the outer screen's activity field, set by SetActivity before execute.
         */
        public Activity getActivity() {
            return activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog =
                    ProgressDialog.show(activity, activity.getString(R.string.app_name), "Please wait");
            // Closes a running wait first, so that its time is included in the totals sent.
            if (continues == true) {
                stopRiding();
            }
        }

        @Override
        protected Integer doInBackground(String... arg0) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            sharedPref = new SharedPref(activity);
            // The trip id and end position are added only for the "end" argument, which the
            // end-trip button passes.
            if (arg0!= null && arg0[0].equals("end")){
                params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("trip_id", tripId));
                params.add(new BasicNameValuePair("lat", String.valueOf(recent_Lat)));
                params.add(new BasicNameValuePair("long", String.valueOf(recent_Long)));
                params.add(new BasicNameValuePair("t3_distance", String.valueOf(CommonFunc.DecimalFomatting(String.valueOf(tariff3DistanceTravelled)))));
                System.out.println("end param " + params);
            }
            if (isTariff3Enabled == false && isTariff3Enabled == false) {
                tariff3Id = "0";
            }
            params.add(new BasicNameValuePair("tariff3_id", tariff3Id));
            long tariffTimeInMillis = (tariff3WaitTime / 1000000);
            long minutes = (tariffTimeInMillis / minutesInMilli);
            long hours = (tariffTimeInMillis / hoursInMilli);
            long seconds = (tariffTimeInMillis / 1000);
            seconds = seconds - (60 * minutes) + (3600*hours);
            final String totalTariff3WaitTime = String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
            params.add(new BasicNameValuePair("t3_waittime", totalTariff3WaitTime));
            params.add(new BasicNameValuePair("t3_distance", String.valueOf(new DecimalFormat("##.##").format(tariff3DistanceTravelled))));
            long l = localWaitTime / 1000 / 60 / 60;
            // Formats wait milliseconds as HH:mm:ss, as in calculation.
            final String totalLocalWaitTime=String.format("%02d", TimeUnit.MILLISECONDS.toHours(localWaitTime)) +":"+
                    String.format("%02d",  TimeUnit.MILLISECONDS.toMinutes(localWaitTime) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(localWaitTime))) +":"+
                    String.format("%02d",  TimeUnit.MILLISECONDS.toSeconds(localWaitTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(localWaitTime)));

            final String totalLocalWaitTimeMorning=String.format("%02d", TimeUnit.MILLISECONDS.toHours(localWaitTimeMorning)) +":"+
                    String.format("%02d",  TimeUnit.MILLISECONDS.toMinutes(localWaitTimeMorning) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(localWaitTimeMorning))) +":"+
                    String.format("%02d",  TimeUnit.MILLISECONDS.toSeconds(localWaitTimeMorning) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(localWaitTimeMorning)));
            final String totalLocalWaitTimeNight=String.format("%02d", TimeUnit.MILLISECONDS.toHours(localWaitTimeNight)) +":"+
                    String.format("%02d",  TimeUnit.MILLISECONDS.toMinutes(localWaitTimeNight) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(localWaitTimeNight))) +":"+
                    String.format("%02d",  TimeUnit.MILLISECONDS.toSeconds(localWaitTimeNight) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(localWaitTimeNight)));
            params.add(new BasicNameValuePair("tot_waittime", totalLocalWaitTime));
            params.add(new BasicNameValuePair("tot_waittime_morning",totalLocalWaitTimeMorning));
            params.add(new BasicNameValuePair("tot_waittime_night", totalLocalWaitTimeNight));
            // Distances are recomputed from the odometers and sent without the increase_distance
            // uplift, which calculation alone applies.
            localDistanceTravelledNight=myOdometerDistanceNight+myOdometerFractionNight;
            localDistanceTravelledMorning=myOdometerDistanceMorning+myOdometerFractionMorning;
            distance_travelled_total=localDistanceTravelledNight+localDistanceTravelledMorning;
 

            params.add(new BasicNameValuePair("tot_distance", String.valueOf(new DecimalFormat("##.##").format(distance_travelled_total))));
            params.add(new BasicNameValuePair("tot_distance_night", String.valueOf(new DecimalFormat("##.##").format(localDistanceTravelledNight))));
            params.add(new BasicNameValuePair("tot_distance_morning", String.valueOf(new DecimalFormat("##.##").format(localDistanceTravelledMorning))));
            System.out.println("param " + params);
            String jsonStr = ServiceHandler.makeServiceCall("https://api.ridehost.example/adminpanel/end_trip", ConnectDb.MODE_POST, params);
            System.out.println("response " + jsonStr);
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    progressDialog.dismiss();
                    String success = jsonObj.getString("success");
                    // success "1" returns the final cost and distance, "0" returns a message for a
                    // toast, and any other reply returns null.
                    if (success.equals("1")) {
                        cost = jsonObj.getString("final_cost");
                        distance = jsonObj.getString("distance");
                        return 1;
                    } else if (success.equals("0")) {
                        message = jsonObj.getString("message");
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
            // Also after no response or a bad one, so the driver can end again.
            progressDialog.dismiss();
            if (result != null) {
                if (result == 1) {
                    sharedPref.clearString("meter");
                    // The server's cost is stored to at most two decimals, and the meter and
                    // resume keys are cleared before moving to TripCost.
                    final	String	finalCost = new DecimalFormat("##.##").format(Double.parseDouble(cost));
                    sharedPref.put("trip_cost",finalCost);
                    sharedPref.put("distance",distance);
                    clearSharedPref();
                    Intent fairReview = new Intent(getActivity(), TripCost.class);
                    activity.startActivity(fairReview);
                    activity.finish();

                } else if (result == 0) {
                    Toast.makeText(getActivity(), message,
                            Toast.LENGTH_LONG).show();
                }
            }
        }

    }
  /**
   * Straight-line distance in kilometres, by the haversine formula with radius 6373 km, from the
   * saved resume point to the current fix, rounded to two decimals. For example, 0.01 degrees of
   * latitude gives about 1.11 km.
   */
  public void getDistance() {

     System.out.println("last curlat : "+curLat +"," +curLng);

      double Radius = 6373;
      double dLat = Math.toRadians(curLat - rt_lat);
      double dLon = Math.toRadians(curLng - rt_lng);
      double c = 2 * Math.asin(Math.sqrt((Math.sin(dLat / 2) * Math.sin(dLat / 2))
              + Math.cos(Math.toRadians(rt_lat)) * Math.cos(Math.toRadians(curLat)) * (Math.sin(dLon / 2) * Math.sin(dLon / 2))));
      tot_distance = Radius * c;
      tot_distance = Double.parseDouble(new DecimalFormat("##.##").format(tot_distance));
      Log.e("test", "distance calc : " + tot_distance + "\n rt_dis : " + rt_dis + "\n converted:" + (long) tot_distance);
  }

  /**
   * Loads the saved band distances and adds the gap from getDistance to the band of the current
   * hour. Each band is then split into whole kilometres and fraction, e.g. 12.35 becomes 12 and
   * 0.35, so the odometers continue from there.
   */
  public void getDistanceCovered() {
       todaycheckhour=Calendar.getInstance();
      myOdometerDistanceNight=rt_dis_night;
      myOdometerDistanceMorning=rt_dis_morning;
      if(todaycheckhour.getTime().getHours()<nightstart && todaycheckhour.getTime().getHours()>=nightend){
          myOdometerDistanceMorning+=tot_distance;
      }else {
          myOdometerDistanceNight += tot_distance;
      }
      myOdometerDistanceNight = Double.parseDouble(new DecimalFormat("##.##").format(myOdometerDistanceNight));
      myOdometerFractionNight=myOdometerDistanceNight-Math.floor(myOdometerDistanceNight);
      myOdometerDistanceNight=Math.floor(myOdometerDistanceNight);
      myOdometerDistanceMorning = Double.parseDouble(new DecimalFormat("##.##").format(myOdometerDistanceMorning));
      myOdometerFractionMorning=myOdometerDistanceMorning-Math.floor(myOdometerDistanceMorning);
      myOdometerDistanceMorning=Math.floor(myOdometerDistanceMorning);
      // The saved band distances are removed, so a later restore cannot add them a second time.
      sharedPref.clearString("rt_morning_distance");
      sharedPref.clearString("rt_night_distance");
  }
  /**
   * Reads the saved trip id, resume position, band distances and wait time of a trip that is being
   * continued.
   */
  public void getRetrieveData(){
      rt_tripid = sharedPref.getString("rt_tripID");
      rt_lat=Double.parseDouble(sharedPref.getString("rt_latitude"));
      rt_lng=Double.parseDouble(sharedPref.getString("rt_longitude"));
      rt_dis_morning =Double.parseDouble(sharedPref.getString("rt_morning_distance"));
      rt_dis_night =Double.parseDouble(sharedPref.getString("rt_night_distance"));
      rt_waittime = sharedPref.getString("rt_waittime");

  }
    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }
}
