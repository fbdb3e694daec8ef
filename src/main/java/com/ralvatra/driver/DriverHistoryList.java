/*
 * Holds one history trip as plain strings, filled through setters and read through getters with no
 * conversion or checks. Being Serializable lets a whole entry travel as an Intent extra, which
 * DriverTripList reads back under "trip_list" and prints field by field. Any field that was never
 * set stays null and is printed as "null" there.
 */
package com.ralvatra.driver;

import java.io.Serializable;

/**
 * One trip of the driver's history, as listed by EarningList and shown by DriverTripList.
 */
public class DriverHistoryList implements Serializable {

	private String id;
	private String name;
	private String trip_date;
	private String status;
	private String pickup;
	private String dropoff;
	/**
	 * Shown by DriverTripList as the fare; total_amount below is shown separately as the total
	 * amount.
	 */
	private String total;
	private String ratings;
	private String vehicle_type;
	/**
	 * distance, duration and waitTime are kept as text and printed as received, with no unit
	 * added.
	 */
	private String distance;
	private String duration;
	private String waitTime;
	private String start_time;
	private String end_time;
	/**
	 * Passed as is by DriverTripList to NetworkImage, together with the rider photo view.
	 */
	private String rider_photo;
	private String total_amount;

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTrip_date() {
		return trip_date;
	}

	public void setTrip_date(String trip_date) {
		this.trip_date = trip_date;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getPickup() {
		return pickup;
	}

	public void setPickup(String pickup) {
		this.pickup = pickup;
	}

	public String getDropoff() {
		return dropoff;
	}

	public void setDropoff(String dropoff) {
		this.dropoff = dropoff;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public String getRatings() {
		return ratings;
	}

	public void setRatings(String ratings) {
		this.ratings = ratings;
	}

	public String getVehicle_type() {
		return vehicle_type;
	}

	public void setVehicle_type(String vehicle_type) {
		this.vehicle_type = vehicle_type;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getWaitTime() {
		return waitTime;
	}

	public void setWaitTime(String waitTime) {
		this.waitTime = waitTime;
	}

	public String getStart_time() {
		return start_time;
	}

	public void setStart_time(String start_time) {
		this.start_time = start_time;
	}

	public String getEnd_time() {
		return end_time;
	}

	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}

	public String getRider_photo() {
		return rider_photo;
	}

	public void setRider_photo(String rider_photo) {
		this.rider_photo = rider_photo;
	}

	public String getTotal_amount() {
		return total_amount;
	}

	public void setTotal_amount(String total_amount) {
		this.total_amount = total_amount;
	}
}
