/*
 * Static helpers for an audio app: window setup, a sine tone, decibel conversion, package and
 * device lookups that log and fall back on failure, and a byte-array property store. The property
 * pair keeps values as UTF-8 strings in the SharedPreferences file named by PREFS_NAME. Bytes
 * written by setUserPropertyStatic come back from getUserPropertyStatic as long as they are valid
 * UTF-8.
 */
package com.sellelor.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.util.Arrays;

public final class DDUtil {

    /**
     * SharedPreferences file shared by the property getter and setter here and by the bridge's JS
     * property calls.
     */
    public static final String PREFS_NAME = "updateCheckPrefs";

    private DDUtil() {} // statics only

    /**
     * Hides the title of this activity and sets whether it runs fullscreen
     * @param active if true, the window will be fullscreen
     */
    public static void makeFullscreenWindow(Activity activity, boolean active) {
    	// Android requires window features to be requested before the activity's content is set,
    	// so this must be called before setContentView.
    	activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	if(active)
    		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    				WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	else
    		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static float[] fillSamples(int count, double hertz) {
        float[] samples= new float[count];
        double sampleRate = 44100;
        // Samples per cycle at a fixed 44100 Hz rate: 441 Hz gives 100, so sample 25 is sin(pi/2)
        // = 1. A hertz of 0 makes this infinite and every sample 0.
        double bucketsPerWave = (sampleRate/hertz);
        for(int i=0; i < samples.length; i++) {
            samples[i] = (float)Math.sin((i/bucketsPerWave)*2*Math.PI);
        }
        return samples;
    }

    /**
     * Gets the version code of this release.  Returns -1 if there's an error.
     **/
    public static long getPackageVersionCode(Context context) {
        long version = -1;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionCode is an int widened to long; -1 stays only when the lookup throws.
            version = pinfo.versionCode;
        } catch (Exception e) {
            Log.e("WhamActivity", "Error getting version code and device ID", e);
        }
        return version;
    }

    /**
     * Gets the version name of this release.  Returns empty string if there's an error.
     **/
    public static String getPackageVersion(Context context) {
        String version = "";
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pinfo.versionName;
        } catch (Exception e) {
            Log.e("WhamActivity", "Error getting version code and device ID", e);
        }
        return version;
    }

    /**
     * Gets the package name of this release.  Returns empty string if there's an error.
     **/
    public static String getPackageName(Context context) {
        String packageName = "";
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageName = pinfo.packageName;
        } catch (Exception e) {
            Log.e("WhamActivity", "Error getting version code and device ID", e);
        }
        return packageName;
    }

    public static String getDeviceUuid(Context context) {
        String deviceId = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
            // Failures end in an empty string, as does a null id; these include a missing
            // telephony service, where tm is null, and a denied permission.
            if (deviceId == null) deviceId = "";
        } catch(Exception e) {
            Log.e("WhamActivity", "Error getting version code and device ID", e);
        }
        return deviceId;
    }

    public static float amplitudeToDecibels(float amplitude) {
        // The tiny offset keeps log10 finite at zero amplitude. The result is shifted up 14 dB and
        // clamped to [-128, 0]: amplitude 0.1 gives -20 + 14 = -6, and amplitude 1 gives 14,
        // clamped to 0.
        float db = (float)(20.0 * Math.log10(amplitude + 1.5849e-13f)) + 14;
        if (db < -128)
            db = -128;
        else if (db > 0)
            db = 0;
        return db;
    }

    public static void setUserPropertyStatic(Context context, String propertyName, byte propertyData[]) {
        String propertyVal = null;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            propertyVal = new String(propertyData, "UTF-8");
            editor.putString(propertyName, propertyVal);
            // commit() writes synchronously. A null propertyData fails in the String constructor,
            // is logged, and stores nothing.
            editor.commit();
        } catch(Exception e) {
            Log.e("UpdateCheckBridgeImpl", propertyName + " -> " + propertyVal + "(" + Arrays.toString(propertyData)+ ")", e);
        }
    }

    public static byte[] getUserPropertyStatic(Context context, String propertyName) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Returns null both for a missing key and for a failure, such as a non-string value
            // stored under the name.
            if (prefs.contains(propertyName)) {
                String propertyVal = prefs.getString(propertyName, "");
                return propertyVal.getBytes("UTF-8");
            }
        } catch(Exception e) {
            Log.e("UpdateCheckBridgeImpl", "Get " + propertyName + " failed", e);
        }
        return null;
    }
}
