/*
 * Holds the latest fix's values between the location callback that writes them and the sender that
 * reads them. Every accessor is synchronized on the instance, so the 64-bit latitude, longitude
 * and time are never seen half written. Each call locks on its own, so a caller that needs all
 * values from one fix must hold the instance's lock around the whole set of calls.
 */
package com.renvetro.everio_sync_v2.platform.location;

import com.renvetro.everio_sync_v2.middle.webapi.WebApi;

/**
 * Mutable holder of the location sent to the camera. One instance is kept by the sender and
 * refilled on every fix; values that the fix does not carry hold WebApi's disabled values.
 */
public class LocationInfo{

	/** Latitude in degrees. */
	private double latitude = 0.0;

	/** Longitude in degrees. */
	private double longitude = 0.0;

	/** Altitude in metres, or WebApi.ALTITUDE_DISABLE. */
	private int altitude = WebApi.ALTITUDE_DISABLE;

	/** Speed in m/s, or WebApi.SPEED_DISABLE. */
	private float speed = WebApi.SPEED_DISABLE;

	/** Course in degrees east of true north, or WebApi.COURSE_DISABLE. */
	private float course = WebApi.COURSE_DISABLE;

	/** Time of the fix in milliseconds since 1970-01-01 UTC. */
	private long time = 0L;

	/**
	 * Until the first fix is set, latitude and longitude read 0.0, time reads 0, and altitude,
	 * speed and course hold the disabled values.
	 */
	public LocationInfo(){
	}

	public synchronized double getLatitude(){
		return latitude;
	}

	public synchronized void setLatitude(double in_latitude){
		latitude = in_latitude;
	}

	public synchronized double getLongitude(){
		return longitude;
	}

	public synchronized void setLongitude(double in_longitude){
		longitude = in_longitude;
	}

	public synchronized int getAltitude(){
		return altitude;
	}

	public synchronized void setAltitude(int in_altitude){
		altitude = in_altitude;
	}

	public synchronized float getSpeed(){
		return speed;
	}

	public synchronized void setSpeed(float in_speed){
		speed = in_speed;
	}

	public synchronized float getCourse(){
		return course;
	}

	public synchronized void setCourse(float in_course){
		course = in_course;
	}

	public synchronized long getTime(){
		return time;
	}

	public synchronized void setTime(long in_time){
		time = in_time;
	}
}
