package com.jalmevia.missouri.adapters;

import android.app.Activity;
import android.content.Context;
import android.widget.BaseAdapter;

/**
 * Base of the app's plain list and grid adapters.
 */
public abstract class SFBaseAdapter extends BaseAdapter {

    /**
     * Holds the activity given to the constructor, as a Context.
     */
    protected final Context _context;

    public SFBaseAdapter(Activity activity) {
        _context = activity;
    }
}
