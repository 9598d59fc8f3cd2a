/*
 * On the service's worker thread, asks the instance ID service for a token for this package in the
 * "GCM" scope. It stores the token twice: once in the default shared preferences and once through
 * SFPreferences. Only then does it announce completion with a local broadcast.
 */
package com.jalmevia.missouri.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.jalmevia.missouri.utils.SFPreferences;

/**
 * Gets this device's push token and keeps it where MainActivity's ionUpdateAPID reads it, then
 * tells MainActivity that registration is complete.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private static final String INSTANCE_ID_SCOPE = "GCM";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This call may block on the network, which is allowed because onHandleIntent runs off the
        // main thread.
        String token = InstanceID.getInstance(this).getToken(getPackageName(), INSTANCE_ID_SCOPE);
        Log.i(TAG, "GCM Registration Token: " + token);

        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(SFPreferences.GCM_TOKEN, token).apply();
        SFPreferences.setDeviceToken(this, token);

        // Sent after both saves, so any listener that reacts to it can already read the stored
        // token.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(SFPreferences.REGISTRATION_COMPLETE));
    }
}
