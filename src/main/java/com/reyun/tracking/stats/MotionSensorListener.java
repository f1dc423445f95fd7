/*
 * Turns motion sensor events into a 0/1 series held by a SensorCollector, which is created lazily
 * on the first event. At most once every 3 seconds it records 0 for a still or unchanged reading
 * and 1 otherwise. Every 3 minutes the collector uploads. Every 30 minutes a SensorSampleTask is
 * submitted to the tracking Tracker and the collector is reset. All three timers start at the
 * first event.
 */
package com.reyun.tracking.stats;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

import com.reyun.tracking.sdk.Tracker;

import org.json.JSONException;

class MotionSensorListener implements SensorEventListener{
	SensorCollector collector;
	
	private long lastUploadTime = 0l;
	private long lastSampleTime = 0l;
	long lastSessionTime = 0l;
	
	private float lastX,lastY,lastZ;
	
	final void submitSampleTask(){
		Tracker.getInstacne(TrackingType.Tracking).submit(new SensorSampleTask(this));
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		Log.e("Sensor","onAccuracyChanged:"+accuracy);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if(lastUploadTime==0l)
			this.lastUploadTime = System.currentTimeMillis();
		if(lastSessionTime==0l)
			this.lastSessionTime = System.currentTimeMillis();
		if(lastSampleTime==0l)
			this.lastSampleTime = System.currentTimeMillis();
		
		if(collector==null)
			collector = new SensorCollector();
		
		//3,记录采样, 走到这一步代表3秒过去了
		if((System.currentTimeMillis()-lastSampleTime)>=3000){
			//记录静止值
			if((Math.abs(event.values[0])+Math.abs(event.values[1])+Math.abs(event.values[2]))<0.004f){
				try {
					collector.record(0);
				} catch (JSONException e) {}
			}else{
				//记录震动值
				if(event.values[0]==lastX&&event.values[1]==lastY&&event.values[2]==lastZ){
					try {	
						collector.record(0);
					} catch (JSONException e) {}
				}else{
					try {	
						collector.record(1);
					} catch (JSONException e) {}
				}
			}
			lastSampleTime = System.currentTimeMillis();
		}
		
		//2,上传部分
		if((System.currentTimeMillis()-lastUploadTime)>=3*60*1000){
			collector.upload();
			lastUploadTime = System.currentTimeMillis();
		}
		
		//1,采集结束部分
		if((System.currentTimeMillis()-lastSessionTime)>=30*60*1000){
			//进行强制采集, 然后重置lastSessionTime和collector
			submitSampleTask();
			lastSessionTime = System.currentTimeMillis();
			collector.reset();
		}
		
		
		// These are updated on every event, not only on samples, so the equality test above
		// compares against the immediately preceding event.
		lastX = event.values[0];
		lastY = event.values[1];
		lastZ = event.values[2];
	}

}
