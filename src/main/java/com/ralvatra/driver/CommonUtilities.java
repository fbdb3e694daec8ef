/*
 * Shared settings for the driver app: the server base address, endpoint names, some full service
 * addresses, a log tag, and a broadcast action. Helpers broadcast a UI message, start or stop the
 * DriverPositionUpdate service, and format money strings.
 */
package com.ralvatra.driver;

import android.content.Context;
import android.content.Intent;

import java.text.DecimalFormat;

public class CommonUtilities {


	/**
	 * Short endpoint names such as CHECK_USER are appended to this base, as CheckUserActivation
	 * does; constants that already hold a full address are used as they are.
	 */
	public static final String NAMESPACE = "http://www.driverapp.example/adminpanel/";
	public static final String DRIVER_LOCATION_UPDATE = "driver_latlong";

	public static final String PHOTO_PATH = "http://www.driverapp.example/adminpanel/public/assets/uploads/driverimage/";

	public static final String EXTRA_MESSAGE = "message";

	public static final String TAG = "DRIVER";

	public static final String SENDER_ID = "YOUR_SENDER_ID";

	public static final String ACTIVATION = "driver_activation";



	public static final String CHECK_USER = "checkdriver";

	public static final String ACCEPT_TRIP = "accept_trip";

	public static final String RETRIVE_TRIP = "http://www.driverapp.example/adminpanel/retrieve_trip";

	public static final String REACHED_LOCATION = "http://www.driverapp.example/adminpanel/reached_pickuploc";


	public static final String TRIP_CANCEL = "tripcancel";
	public static final String BEGIN_TRIP = "begintrip";
	public static final String INSTANT_BOOKING = "instant_booking";
	/**
	 * Unlike its neighbours this is not final, so code can reassign it at runtime.
	 */
	public static String CALCULATION = "gettripdata";
	public static final String TARIFF3_START = "tariff3_start";
	public static final String TARIFF3_STOP = "tariff3_stop";
	public static final String END_TRIP = "end_trip";
	public static final String UPDATE_TRIP = "updatetrip";


	public static final String FARE_REVIEW = "farereview";

	public static final String DRIVER_INFO = "driver_info";
	public static final String RIDER_INFO = "rider_info";

	public static final String TRIP_HISTORY = "trip";
	public static final String ACCOUNT_INFO = "driver_info";
	/**
	 * The four %s slots take origin latitude and longitude, then destination latitude and
	 * longitude, for String.format.
	 */
	public static final String DISTANCE_GOOGLE = "https://maps.googleapis.com/maps/api/directions/json?origin=%s,%s&destination=%s,%s&sensor=false";


	/**
	 * displayMessage sends this action, and receivers must register for it to get EXTRA_MESSAGE.
	 */
	public static final String DISPLAY_MESSAGE_ACTION =
			"com.bizarre.taxi_driver.DISPLAY_MESSAGE";

	public static final String DRIVER_TRIP_HISTORY = "http://www.driverapp.example/adminpanel/drivertriphistory";
	public static final String UPDATE_TRIPS ="http://www.driverapp.example/adminpanel/update_trip_data";
	public static final String GO_ONLINE = "goonline";
	public static final String GO_OFFLINE = "gooffline";
	public static final String CHECK_DRIVER_STATUS="http://www.driverapp.example/adminpanel/check_driver";
	public static final int LOCALE_REFRESH = 101; 

	/**
	 * Notifies UI to display a message.
	 *
	 * @param context application's context.
	 * @param message message to be displayed.
	 */
	public static void displayMessage(Context context, String message) {
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}

	/**
	 * Start and stop both call startService; only the boolean "stopservice" extra differs, and the
	 * service acts on it.
	 */
	public static void startService(Context context) {
		Intent ccwIntent = new Intent(context, DriverPositionUpdate.class);
		ccwIntent.putExtra("stopservice", false);
		context.startService(ccwIntent); 
	}
	public static void stopService(Context context) {

		Intent ccwIntent = new Intent(context, DriverPositionUpdate.class);
		ccwIntent.putExtra("stopservice", true);
		context.startService(ccwIntent);
	}
	/**
	 * For example "1234.5" becomes "1,234.50". Input that does not parse, including null, is
	 * returned unchanged because any exception is caught.
	 */
	public static String decimal_format(String toformat){
		String formated;
		try {
			DecimalFormat df = new DecimalFormat("#,###,##0.00");
			formated = df.format(Float.parseFloat(toformat));
		} catch (Exception ex) {
			formated = toformat;
		}
		return formated;
	}
}
