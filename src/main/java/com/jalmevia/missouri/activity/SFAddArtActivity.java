/*
 * Shows the art from the "art" extra in a list whose adapter is built from that JSON, then waits
 * for the adapter's "art_adapter_selected" broadcast. That broadcast's art ID and category become
 * the activity result, and the screen closes. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.jalmevia.missouri.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ListView;

import com.jalmevia.missouri.adapters.SFArtAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the fan-cam art (the "art" extra, category to art array) as category sections of image
 * grids, and returns the art that is tapped.
 */
public class SFAddArtActivity extends Activity {

    /**
     * Copies the two extras unchanged under the same keys, so the caller reads what the adapter
     * sent.
     */
    private final BroadcastReceiver artSelectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent data = new Intent();
            data.putExtra("selectedArtID", intent.getStringExtra("selectedArtID"));
            data.putExtra("selectedArtCategory", intent.getStringExtra("selectedArtCategory"));
            SFAddArtActivity.this.setResult(Activity.RESULT_OK, data);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView artList = new ListView(this);
        setContentView(artList);
        try {
            // If the JSON does not parse, the list is left without an adapter and shows nothing,
            // but the activity stays open.
            artList.setAdapter(new SFArtAdapter(this, new JSONObject(getIntent().getStringExtra("art"))));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This runs whether or not parsing failed, so the unregister call in onDestroy always has
        // a matching registration.
        registerReceiver(artSelectedReceiver, new IntentFilter("art_adapter_selected"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(artSelectedReceiver);
        super.onDestroy();
    }
}
