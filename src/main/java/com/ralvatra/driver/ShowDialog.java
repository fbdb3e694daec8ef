/*
 * Shows a dialog screen without a title bar whose two text views take the "title" and "message"
 * extras; its OK image starts DriverLocation and closes this screen.
 */
package com.ralvatra.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Tells the driver the rider cancelled the trip ("title" and "message" extras); OK returns to
 * DriverLocation.
 */
public class ShowDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android throws if a window feature is requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.trip_cancel);

		TextView headerText = (TextView) findViewById(R.id.headerText);
		headerText.setText(getIntent().getStringExtra("title"));
		TextView titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText(getIntent().getStringExtra("message"));
		ImageView ok = (ImageView) findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShowDialog.this, DriverLocation.class);
				startActivity(intent);
				// Finishing after the start keeps this notice off the back stack.
				finish();
			}
		});
	}
}
