/*
 * Shows a sectioned list built from one JSON object. Each key becomes a section whose header is
 * the key in upper case. Each section has a single row: a wrapping grid fed by an
 * SFArtGridViewAdapter over the JSON array stored under that key. The constructor copies the keys
 * once, so section index i always means the i-th key copied. Tapping a grid cell broadcasts an
 * intent carrying that art's id and category.
 */
package com.jalmevia.missouri.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jalmevia.missouri.R;
import com.jalmevia.missouri.views.WrappingGridView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SFArtAdapter extends SectionedBaseAdapter {

    private static final int VIEW_TYPE_DEFAULT = 0;

    /**
     * Section keys in the order keys() yielded them at construction; keys added to the JSON object
     * later never appear.
     */
    private final ArrayList<String> mData;
    private final JSONObject _fanCamArtObj;

    private final LayoutInflater mInflater;

    public SFArtAdapter(Activity context, JSONObject fanCamArtObj) {
        super(context);
        mInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _fanCamArtObj = fanCamArtObj;
        mData = new ArrayList<String>();

        Iterator<String> iterator = _fanCamArtObj.keys();
        while(iterator.hasNext()){
            mData.add(iterator.next());
        }
    }

    /**
     * The row position is ignored because every section has one row. optJSONArray yields null when
     * the value under the key is not an array.
     */
    @Override
    protected JSONArray getItem(int section, int position) {

        String key = mData.get(section);
        return _fanCamArtObj.optJSONArray(key);
    }

    @Override
    public long getItemId(int section, int position) {
        return 0;
    }

    @Override
    public int getSectionCount() {
        return mData.size();
    }

    /**
     * The whole array for a section is drawn inside one grid, so each section needs exactly one
     * row, and position is always 0.
     */
    @Override
    public int getCountForSection(int section) {
        return 1;
    }

    @Override
    public int getItemViewType(int section, int position) {
        return VIEW_TYPE_DEFAULT;
    }

    @Override
    public int getItemViewTypeCount() {
        return 2;
    }

    @Override
    public View getItemView(final int section, final int position, View convertView, ViewGroup parent) {

        View v = convertView;

        ArtViewGroupHolder artViewGroupHolder;
        // A new view is inflated only when none can be recycled; the holder stored in the tag
        // avoids repeating findViewById on reuse.
        if (v == null) {
            v = mInflater.inflate(R.layout.list_item_art_group, null);

            artViewGroupHolder = new ArtViewGroupHolder();
            artViewGroupHolder.vArtGrid = (WrappingGridView) v.findViewById(R.id.art_grid);
            v.setTag(artViewGroupHolder);
        }
        else {
            artViewGroupHolder = (ArtViewGroupHolder)v.getTag();
        }

        // A fresh grid adapter is attached on every bind, so a recycled row always shows the
        // current section's array rather than the one it showed before.
        final JSONArray artItems = getItem(section, position);
        SFArtGridViewAdapter artGridViewAdapter = new SFArtGridViewAdapter(_activity, artItems);
        artViewGroupHolder.vArtGrid.setAdapter(artGridViewAdapter);
        // The listener captures this bind's artItems; its position parameter shadows the outer one
        // and is the index of the tapped grid cell.
        artViewGroupHolder.vArtGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                JSONObject art = artItems.optJSONObject(position);
                Intent intent = new Intent();
                // Receivers must register for this exact action string and read the two extras by
                // these names.
                intent.setAction("art_adapter_selected");
                intent.putExtra("selectedArtID", art.optString("id"));
                intent.putExtra("selectedArtCategory", art.optString("category"));
                _context.sendBroadcast(intent);
            }
        });

        return v;
    }


    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        View v = convertView;
        SeparatorHolder holder;
        if (v == null) {
            v = mInflater.inflate(R.layout.list_item_section_header, null);

            holder = new SeparatorHolder();
            holder.textView = (TextView) v.findViewById(R.id.textSeparator);
            v.setTag(holder);
        } else {
            holder = (SeparatorHolder) v.getTag();
        }

        final String header = getHeaderTextForSection(section);
        if (header != null) {
            // toUpperCase() with no argument uses the device's default locale.
            holder.textView.setText(header.toUpperCase());
            holder.textView.setVisibility(View.VISIBLE);
        } else {
            holder.textView.setVisibility(View.GONE);
        }

        return v;
    }

    private String getHeaderTextForSection(int section) {
        return mData.get(section);
    }

    public static class ArtViewGroupHolder
    {
        WrappingGridView vArtGrid;
    }

    public static class SeparatorHolder {
        public TextView textView;
    }
}
