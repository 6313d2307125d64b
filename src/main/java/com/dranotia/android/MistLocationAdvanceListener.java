package com.dranotia.android;

import java.util.Date;

/*
MistLocationAdvanceListener.java
Implement this interface to receive the snapped and raw locations for the
different location sources.
 */
public interface MistLocationAdvanceListener {

	/**
	 * This function is called when a device sends a location update
	 * @param snappedMSTPoint snappedMST Gps Point based on the localization
	 * @param mstMap snapped mstMap based on localization
	 * @param timestamp timestamp when this location update was created
     */
	void onDRSnappedLocationUpdated(MSTPoint snappedMSTPoint, MSTMap mstMap, Date timestamp);

	/**
	 * This function is called when a device sends a location update
	 * @param rawMSTPoint raw MST Gps Point based on the localization
	 * @param mstMap raw mstMap based on localization
	 * @param timestamp timestamp when this location update was created
     */
	void onDRRawLocationUpdated(MSTPoint rawMSTPoint, MSTMap mstMap, Date timestamp);

	/**
	 * This function is called when a device sends a location update
	 * @param snappedMSTPoint snappedMST Gps Point based on the localization
	 * @param mstMap snapped mstMap based on localization
	 * @param timestamp timestamp when this location update was created
     */
	void onLESnappedLocationUpdated(MSTPoint snappedMSTPoint, MSTMap mstMap, Date timestamp);

	/**
	 * This function is called when a device sends a location update
	 * @param rawMSTPoint raw MST Gps Point based on the localization
	 * @param mstMap raw mstMap based on localization
	 * @param timestamp timestamp when this location update was created
     */
	void onLERawLocationUpdated(MSTPoint rawMSTPoint, MSTMap mstMap, Date timestamp);
}
