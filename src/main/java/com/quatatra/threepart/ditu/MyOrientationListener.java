package com.quatatra.threepart.ditu;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/** Reports the device heading (degrees) from the orientation sensor between start() and stop(). */
public class MyOrientationListener implements SensorEventListener {

	public interface OnOrientationListener {
		void onOrientationChanged(float x);
	}

	private final SensorManager sensorManager;
	private OnOrientationListener listener;

	public MyOrientationListener(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setOnOrientationListener(OnOrientationListener listener) {
		this.listener = listener;
	}

	@SuppressWarnings("deprecation")
	public void start() {
		Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		if (sensor != null)
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
	}

	public void stop() {
		if (sensorManager != null)
			sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (listener != null)
			listener.onOrientationChanged(event.values[0]);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
