/*
 * Lets the driver send a fare complaint for the current trip and then moves on to DriverLocation.
 * The trip id comes from the driver_app preferences. The mailbox image sends the typed comment,
 * while the client-didn't-show text sends its own label as the message. Both paths first require
 * the network location provider to be enabled and a connection to be present, then run Review.
 * Review posts the message and, on success, clears the stored trip and closes both this screen and
 * the TripCost screen held in a static field.
 */
package com.ralvatra.driver;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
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

public class FareReview extends Activity {
    private ImageView mailBox;
    private ProgressBar progressBar;
    private SharedPreferences pref;
    /**
     * Static handle to the live instance, set in onCreate, so other screens can reach or finish
     * it.
     */
    public static Activity fareReview;
    private String tripId;
    private TextView clientDidntShow;
    private EditText entertext;
    private ConnectionDetector cd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screenoffairreview);
        entertext = (EditText) findViewById(R.id.entertext);
        pref = getSharedPreferences("driver_app", MODE_PRIVATE);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        // Empty string when no trip is stored; Review still posts it.
        tripId = pref.getString("trip_id","");
        cd = new ConnectionDetector(this);
        ActionBar ab = this.getActionBar();
        ab.setDisplayShowHomeEnabled(false);
        fareReview = this;
        // Adds custom-view display to the existing options rather than replacing them, so the
        // centred title TextView built below appears in place of the hidden home icon.
        ab.setDisplayOptions(ab.getDisplayOptions()
                | ActionBar.DISPLAY_SHOW_CUSTOM);
        TextView tv= new TextView(ab.getThemedContext());
        tv.setText(getResources().getString(R.string.fare_review));
        tv.setTypeface(TypefaceFont.boldItalic);
        tv.setTextSize(20f);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        tv.setLayoutParams(params);
        ab.setCustomView(tv);
        mailBox = (ImageView) findViewById(R.id.mbox);
        mailBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (checkGPS()) {
                    if (!cd.isConnectingToInternet()) {
                        alert(getResources().getString(R.string.no_internet));
                    }else {
                        // An empty comment stops here with a toast and sends no request.
                        // Whitespace-only text passes this check.
                        if (entertext.getText().toString().equals("")) {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.enter_comments),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        new Review().execute(entertext.getText().toString());
                    }
                }
            }
        });
        clientDidntShow = (TextView) findViewById(R.id.email);
        clientDidntShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (checkGPS()) {
                    if (!cd.isConnectingToInternet()) {
                        alert(getResources().getString(R.string.no_internet));
                    }
                    else {
                        // No emptiness check is made here, because the message is the view's own
                        // label text.
                        new Review().execute(clientDidntShow.getText().toString());
                    }
                }
            }
        });
    }

    /**
     * Tests the network location provider. When it is off, the connection detector's prompt is
     * shown and false is returned, so neither button sends anything.
     */
    private boolean checkGPS() {
        final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
        if ( !manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ) {
            cd.buildAlertMessageNoGps();
            return false;
        }
        return  true;
    }
    void alert(String mess){
        android.app.AlertDialog.Builder bld = new  android.app.AlertDialog.Builder(this);
        bld.setMessage(mess);
        // A null listener on the neutral button simply dismisses the dialog.
        bld.setNeutralButton(getResources().getString(R.string.ok), null);
        bld.create().show();

    }

    public class Review extends AsyncTask<String, Void, Integer> {

        /**
         * Set only when the server answers success "0" with a message key. It stays null
         * otherwise, so onPostExecute shows nothing.
         */
        private String message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(String... param) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // Posts trip_id, review_by fixed to driver, and the text passed to execute.
            params.add(new BasicNameValuePair("trip_id", tripId));
            params.add(new BasicNameValuePair("review_by", "driver"));
            params.add(new BasicNameValuePair("message", param[0]));
            String jsonStr = ServiceHandler.makeServiceCall("http://api.example/adminpanel/farereview", ConnectDb.MODE_POST, params);
            // Returns 1 only for success "1". A null response, unparsable JSON or any other
            // success value falls through to 0.
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    String success = jsonObj.getString("success");
                    if (success.equals("1"))
                        return 1;
                    else if (success.equals("0")) {
                        message = jsonObj.getString("message");
                        return 0;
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
            progressBar.setVisibility(View.GONE);
            if (result == 1) {
                // Clears trip_cost and trip_id. commit writes synchronously, so the values are
                // stored before DriverLocation starts.
                SharedPreferences.Editor edit = pref.edit();
                edit.putString("trip_cost", "");
                edit.putString("trip_id", "");
                edit.commit();
                Toast.makeText(FareReview.this, getResources().getString(R.string.info_send_team), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(FareReview.this, DriverLocation.class);
                FareReview.this.startActivity(intent);
                // TripCost's static handle may be null. When it is set, that screen is finished
                // alongside this one, so it is removed from the back stack.
                if (TripCost.driverFairReview != null) {
                    TripCost.driverFairReview.finish();
                }
                finish();
            } else if (result == 0){
                if(message != null) {
                    Toast.makeText(getApplicationContext(),
                            message,
                            Toast.LENGTH_SHORT).show();
                }
            }

        }

    }

    @Override
    public void onBackPressed() {
        // super already finishes this activity. TripCost is then started explicitly, so back leads
        // to the TripCost screen rather than whatever lies beneath.
        super.onBackPressed();
        Intent i = new Intent(FareReview.this, TripCost.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops DriverPositionUpdate whenever this screen is destroyed, including after a
        // successful review or a back press.
        Intent myService = new Intent(this, DriverPositionUpdate.class);
        stopService(myService);
    }
}
