/*
 * Shows one history trip: the DriverHistoryList in the "trip_list" extra is written into labelled
 * text views, each value after its label, and its rider_photo is handed to NetworkImage with the
 * photo view. The action bar's up arrow closes the screen.
 */
package com.ralvatra.driver;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvatra.driver.utilities.NetworkImage;

/**
 * Details of one history trip, passed in the "trip_list" extra.
 */
public class DriverTripList extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_trip_detail);
		// getActionBar returns null when the theme has no action bar, and the next line would then
		// throw, so this screen needs a theme that has one.
		ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// The caller must put this extra; without it trip is null and the first getter call
		// throws.
		DriverHistoryList trip = (DriverHistoryList) getIntent().getSerializableExtra("trip_list");
		((TextView) findViewById(R.id.trip_date)).setText("Date: " + trip.getTrip_date());
		((TextView) findViewById(R.id.trip_status)).setText("Status: " + trip.getStatus());
		((TextView) findViewById(R.id.trip_pickup)).setText("Pickup: " + trip.getPickup());
		((TextView) findViewById(R.id.trip_dropoff)).setText("Drop-off: " + trip.getDropoff());
		((TextView) findViewById(R.id.trip_fare)).setText("Fare: " + trip.getTotal());
		((TextView) findViewById(R.id.trip_total_amount)).setText("Total amount: " + trip.getTotal_amount());
		((TextView) findViewById(R.id.trip_distance)).setText("Distance: " + trip.getDistance());
		((TextView) findViewById(R.id.trip_duration)).setText("Duration: " + trip.getDuration());
		((TextView) findViewById(R.id.trip_waittime)).setText("Wait time: " + trip.getWaitTime());
		((TextView) findViewById(R.id.trip_start_time)).setText("Start time: " + trip.getStart_time());
		((TextView) findViewById(R.id.trip_end_time)).setText("End time: " + trip.getEnd_time());
		((TextView) findViewById(R.id.trip_vehicle_type)).setText("Vehicle type: " + trip.getVehicle_type());
		((TextView) findViewById(R.id.trip_rating)).setText("Rating: " + trip.getRatings());
		new NetworkImage(this, trip.getRider_photo(), (ImageView) findViewById(R.id.rider_photo));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Finishing returns to the screen that opened this one; the item is still passed
				// on to the superclass.
				this.finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
