package com.sellelor.lib.helpers;

import android.hardware.Camera;
import android.util.Log;

public class LedFlashHelper {
	private boolean on = false;
	private Camera ourCamera;
	
	public boolean enable(boolean on) {
		// The flag is updated before the camera call and put back if the call fails, so the next
		// request tries the camera again.
		if (on == this.on) {
			return true;
		}
		this.on = on;
		
		try {
			Camera camera = getCamera();
			if (camera == null) {
				this.on = !on;
				return false;
			}
			Camera.Parameters params = camera.getParameters();
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
			params.setFlashMode(this.on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(params);
			if (this.on) {
				camera.startPreview ();
			} else {
				// Off: the camera goes back for other apps to use.
				camera.stopPreview();
				camera.release();
				ourCamera = null;
			}
		} catch (Throwable t) {
			Log.e("WhamActivity", "Error enabling flash", t);
			this.on = !on;
			return false;
		}
		
		return this.on;
	}
	 
	private Camera getCamera() {
		if (ourCamera == null) {
			// The camera is opened when the torch goes on and kept until it goes off.
			ourCamera = Camera.open();
		}
		return ourCamera;
	}
}
