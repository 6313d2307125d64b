/*
 * Keeps the first value and the timestamp of the latest significant-motion trigger so that other
 * code can poll them through the getters.
 */
package com.dranotia.android;

import android.hardware.Sensor;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;

class TriggerListener extends TriggerEventListener{
	
	/**
	 * Both fields hold zero until a significant-motion event arrives.
	 */
	float value;
	long timestamp;
	
	public float getValue(){
		return value;
	}
	
	public long getTimestamp(){
		return timestamp;
	}
	
	@Override
	public void onTrigger(TriggerEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_SIGNIFICANT_MOTION) {
    		value = event.values[0];
    		timestamp = event.timestamp;
        }
      }
}
