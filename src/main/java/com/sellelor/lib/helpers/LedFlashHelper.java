package com.sellelor.lib.helpers;

import android.hardware.Camera;
import android.util.Log;

public class LedFlashHelper {
	private boolean on = false;
	private Camera ourCamera;
	
	public boolean enable(boolean on) {
		// The flag is updated before the camera call, so a failure still leaves it reporting the
		// requested state.
		if (on == this.on) {
			return true;
		} else {
			if (on) {
				this.on = true;
			} else {
				this.on = false;
			}
		}
		
		try {
			Camera camera = getCamera();
			// Returns false without touching the flag, which already holds the new value.
			if (camera == null) return false;
			Camera.Parameters params = camera.getParameters();
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
			params.setFlashMode(this.on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(params);
			camera.startPreview ();
		} catch (Throwable t) {
			Log.e("WhamActivity", "Error enabling flash", t);
		}
		
		return this.on;
	}
	 
	private Camera getCamera() {
		if (ourCamera == null) {
			// The camera is opened once and kept.
			ourCamera = Camera.open();
		}
		return ourCamera;
	}
}
