/*
 * Reports Estimote beacon sightings to a ShowController. start builds a BeaconManager and
 * registers a ranging listener that passes each beacon's UUID, major, minor, RSSI and estimated
 * distance on. It then connects and, once the service is ready, ranges over a region with no UUID,
 * major or minor filter. stop disconnects and drops the manager so a later start builds a fresh
 * one.
 */
package com.sellelor.lib.beacons;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.estimote.sdk.utils.L;
import com.sellelor.lib.ShowController;

import java.util.List;

public class EstimoteBeaconHelper implements BeaconHelper {
	private Context context;
	private BeaconManager beaconManager;
	
	private ShowController showController;
	
	public EstimoteBeaconHelper() {
		L.enableDebugLogging(true);
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void setShowController(ShowController showController) {
		this.showController = showController;
	}

	@Override
	public void start() {
		// setContext and setShowController must come first: the manager is built from context, and
		// the listener reads showController on every discovery.
		this.beaconManager = new BeaconManager(context);
		beaconManager.setRangingListener(new BeaconManager.RangingListener() {
		  @Override public void onBeaconsDiscovered(Region region, List<Beacon> beacons) {
		    for (Beacon beacon : beacons) {
		      double accuracy = calculateAccuracy(beacon.getMeasuredPower(), beacon.getRssi());
		      showController.beaconUpdated(beacon.getProximityUUID(), 
		    		  		beacon.getMajor(), beacon.getMinor(), 
		    		  		beacon.getRssi(), 1, accuracy);
		    }
		  }
		});
		beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
			  @Override
			  public void onServiceReady() {
			    try {
			      beaconManager.startRanging(new Region("All", null, null, null));
			    } catch (RemoteException e) {
			      Log.e("BeaconHelper", "Cannot start ranging", e);
			    }
			  }
		});

	}
	
	/**
	 * Estimates the distance to a beacon from its RSSI relative to the
	 * measured transmit power.
	 */
	protected static double calculateAccuracy(int txPower, double rssi) {
		
        if (rssi == 0) {
            return -1.0; // if we cannot determine accuracy, return -1.
        }
        // With txPower -59 and rssi -59, the ratio is 1.0 and the result is 0.89976 + 0.111 =
        // 1.011; with rssi -30, the ratio is about 0.508 and the result is 0.508^10 ≈ 0.0011.
        double ratio = rssi*1.0/txPower;
        if (ratio < 1.0) {
          return Math.pow(ratio,10);
        }
        else {
          return (0.89976)*Math.pow(ratio,7.7095) + 0.111;
        }
    }

	@Override
	public void stop() {
		if (beaconManager != null) {
			beaconManager.disconnect();
			// Clearing the field makes a second stop do nothing.
			beaconManager = null;
		}
	}
}
