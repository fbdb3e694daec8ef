/*
 * Shows the signed-in driver's trip history in a RecyclerView. onCreate sets up a fullscreen,
 * always-on window with a home-up action bar, then calls DriverHistory. DriverHistory reads the
 * driver id from the driver_app preferences and posts it to the trip-history endpoint through
 * ServiceCall. The response listener turns each entry of driver_trip_history into a
 * DriverHistoryList, appends it to the shared list field and binds that list to the view. A
 * LOCALE_REFRESH result from a child activity relaunches this activity with its own intent.
 */
package com.ralvatra.driver;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.WindowManager;

import com.ralvatra.driver.conncetdb.DbResponseListener;
import com.ralvatra.driver.conncetdb.ServiceCall;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EarningList extends Activity {

    // Sample trip history response
    String jsonStr = "{\n" +
            "\"success\": \"1\",\n" +
            "\"driver_trip_history\": [\n" +
            "{\n" +
            "\"trip_id\": \"1\",\n" +
            "\"name\": \"Test1\",\n" +
            "\"trip_date\":\"02/10/2016 05:15 pm\",\n" +
            "\"status\": \"Completed\",\n" +
            "\"pickup\": \"saibaba colony,coimbatore\",\n" +
            "\"dropoff\": \"gandhipuram bus stand,coimbatore\",\n" +
            "\"total_fare\": \"125.00\",\n" +
            "\"ratings\": \"3\",\n" +
            "\"vehicle_type\": \"Economy\",\n" +
            "\"distance\": \"8.4 km\",\n" +
            "\"time\": \"22 min\",\n" +
            "\"start_time\": \"05:17 pm\",\n" +
            "\"end\": \"05:40 pm\",\n" +
            "\"driver_photo\": \"http://photos.example/ap/driver_photo/img001.jpg\",\n" +
            "\"total_amount\":\"125.20\"\n" +
            "},\n" +

            "{\n" +
            "\"trip_id\": \"2\",\n" +
            "\"name\": \"Test2\",\n" +
            "\"trip_date\":\"05/10/2016 10:25 am\",\n" +
            "\"status\": \"Cancell\",\n" +
            "\"pickup\": \"gandhipuram bus stand,coimbatore\",\n" +
            "\"dropoff\": \"\",\n" +
            "\"total_fare\": \"0.00\",\n" +
            "\"ratings\": \"0\",\n" +
            "\"vehicle_type\": \"Sedan\",\n" +
            "\"distance\": \"0 km\",\n" +
            "\"time\": \"0 min\",\n" +
            "\"start_time\": \"\",\n" +
            "\"end\": \"\",\n" +
            "\"driver_photo\": \"http://photos.example/ap/driver_photo/img002.jpg\",\n" +
            "\"total_amount\":\"0.00\"\n" +
            "},\n" +
            "{\n" +
            "\"trip_id\": \"3\",\n" +
            "\"name\": \"Test3\",\n" +
            "\"trip_date\":\"20/10/2016 12:01 pm\",\n" +
            "\"status\": \"Cancelled\",\n" +
            "\"pickup\": \"town hall,coimbatore\",\n" +
            "\"dropoff\": \"saibaba colony,coimbatore\",\n" +
            "\"total_fare\": \"216.20\",\n" +
            "\"ratings\": \"4\",\n" +
            "\"vehicle_type\": \"Economy\",\n" +
            "\"distance\": \"12.5 km\",\n" +
            "\"time\": \"2.15 hrs\",\n" +
            "\"start_time\": \"12:01 pm\",\n" +
            "\"end\": \"02:16 pm\",\n" +
            "\"driver_photo\": \"http://photos.example/ap/driver_photo/img003.jpg\",\n" +
            "\"total_amount\":\"216.20\"\n" +
            "}\n" +
            "]\n" +
            "}";
    /**
     * Holds every trip parsed from the response. It is an instance field that is only ever
     * appended to, and DriverHistory runs once per activity instance, from onCreate.
     */
    ArrayList<DriverHistoryList> list = new ArrayList<DriverHistoryList>();
    SharedPreferences pref;
    /**
     * Read from preferences in DriverHistory. It is an empty string when no driver_id has been
     * saved, and that empty value is still sent.
     */
    String driver_id;
    RecyclerView driver_History;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar and keeps the screen awake while the history is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_earning_list);
        // The action bar shows only the logo with an empty title. Home-up is enabled so that
        // onOptionsItemSelected receives android.R.id.home.
        ActionBar actionBar = this.getActionBar();
        actionBar.setLogo(R.drawable.meauto);
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);

        driver_History = (RecyclerView)findViewById(R.id.driver_History);

        // Must run after driver_History is bound, because the response listener sets the adapter
        // on that view.
        DriverHistory();
    }
    /**
     * Only starts the asynchronous request. The list is filled later in onServerResponse, not
     * before this method returns.
     */
    private void DriverHistory(){


        pref = getSharedPreferences("driver_app", MODE_PRIVATE);
        driver_id = pref.getString("driver_id","");

        String url = "http://api.example/adminpanel/drivertriphistory";

        // Keys and values are passed as two arrays matched by position, so driver_id pairs with
        // the stored id. Adding a parameter means adding to both arrays in the same order.
        new ServiceCall(EarningList.this).execute(
                url,
                new String[] { "driver_id" },
                new String[] { driver_id },new DbResponseListener(){

                    @Override
                    public void onServerResponse(String sJSON) {
                        // A null response is ignored, which leaves the list and the view empty.
                        if(sJSON != null) {
                            try{
                                JSONObject jsonObj = new JSONObject(sJSON);
                                String success = jsonObj.getString("success");
                                // Only the success value "1" fills the list. Any other value, or
                                // an empty history array, leaves the screen unchanged with no
                                // message shown.
                                if(success.equals("1")){
                                    JSONArray history_list = jsonObj.getJSONArray("driver_trip_history");
                                    if(history_list.length()>0){
                                        for(int i=0;i<history_list.length();i++){
                                            // getString throws JSONException when a key is
                                            // missing, including Total_waittime, so one incomplete
                                            // entry jumps to the catch below. Trips parsed before
                                            // it stay displayed, and the rest are skipped.
                                            JSONObject objInArray = history_list.getJSONObject(i);
                                            String trip_id = objInArray.getString("trip_id");
                                            String name = objInArray.getString("name");
                                            String trip_datetime = objInArray.getString("trip_date");
                                            String status = objInArray.getString("status");
                                            String pickup = objInArray.getString("pickup");
                                            String dropoff = objInArray.getString("dropoff");
                                            // The response key driver_photo feeds setRider_photo
                                            // and ratings feeds setRatings, so renaming either
                                            // side must keep this mapping.
                                            String rider_photo = objInArray.getString("driver_photo");
                                            String driver_rating = objInArray.getString("ratings");
                                            String vehicle_type = objInArray.getString("vehicle_type");
                                            String total_fare = objInArray.getString("total_fare");
                                            String distance = objInArray.getString("distance");
                                            String duration = objInArray.getString("time");
                                            String start_time = objInArray.getString("start_time");
                                            String drop_time = objInArray.getString("end");
                                            String total_amount = objInArray.getString("total_amount");
                                            String total_waittime = objInArray.getString("Total_waittime");

                                            DriverHistoryList driverlist = new DriverHistoryList();
                                            driverlist.setId(trip_id);
                                            driverlist.setName(name);
                                            driverlist.setTrip_date(trip_datetime);
                                            driverlist.setStatus(status);
                                            driverlist.setPickup(pickup);
                                            driverlist.setDropoff(dropoff);
                                            // total_fare goes to setTotal while total_amount goes
                                            // to setTotal_amount, so the two values stay separate.
                                            driverlist.setTotal(total_fare);
                                            driverlist.setRatings(driver_rating);
                                            driverlist.setVehicle_type(vehicle_type);
                                            driverlist.setDistance(distance);
                                            driverlist.setDuration(duration);
                                            driverlist.setWaitTime(total_waittime);
                                            driverlist.setStart_time(start_time);
                                            driverlist.setEnd_time(drop_time);
                                            driverlist.setRider_photo(rider_photo);
                                            driverlist.setTotal_amount(total_amount);

                                            list.add(driverlist);

                                            // A new adapter and layout manager are set after each
                                            // append, so the view is rebound on every pass. After
                                            // trip i it shows i+1 rows; for example, three trips
                                            // bind three times and end with all three shown.
                                            DriverHistoryListAdapter adapter = new DriverHistoryListAdapter(getApplicationContext(),list);
                                            driver_History.setAdapter(adapter);
                                            driver_History.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

                                        }
                                    }
                                }
                            }catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onTouchBack() {

                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes this activity and still falls through to the superclass, whose result is
        // returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Passes result code 1 back to the activity that started this one, then closes and relaunches
     * with the same intent so the whole screen is rebuilt.
     */
    private void restartActivity() {
        Intent intent=getIntent();
        setResult(1,intent);
        finish();
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a LOCALE_REFRESH request answered with result code 1, the same code restartActivity
        // sends, rebuilds this screen. All other results are ignored.
        if (requestCode == CommonUtilities.LOCALE_REFRESH && resultCode == 1) {
            restartActivity();
        }
    }
}
