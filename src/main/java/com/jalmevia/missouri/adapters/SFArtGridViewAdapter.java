/*
 * Adapts one JSON array of art objects to a grid of images. For each cell it wraps the object at
 * that index in an SFArt, turns its media string into a URL, and hands it to
 * SFUtils.loadRemoteImage together with the item's width and height. Count and items are read
 * straight from the array, and each item id is its position.
 */
package com.jalmevia.missouri.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalmevia.missouri.R;
import com.jalmevia.missouri.models.SFArt;
import com.jalmevia.missouri.utils.SFUtils;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class SFArtGridViewAdapter extends SFBaseAdapter {

    private final Activity _activity;
    private final JSONArray _artItems;

    private final int VIEW_TYPE_CHALLENGE_ITEM = 0;

    public SFArtGridViewAdapter(Activity activity, JSONArray artItems)
    {
        super(activity);
        _activity = activity;
        _artItems = artItems;
    }


    private class ArtViewHolder {
        ImageView ivIcon;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View vArtItem = convertView;
        ArtViewHolder artViewHolder;

        if (vArtItem == null) {
            artViewHolder = new ArtViewHolder();
            vArtItem = _activity.getLayoutInflater().inflate(R.layout.grid_item_art, parent, false);
            artViewHolder.ivIcon = (ImageView) vArtItem.findViewById(R.id.artIcon);
            vArtItem.setTag(artViewHolder);
        }
        else {
            artViewHolder = (ArtViewHolder)vArtItem.getTag();
        }

        // getItem returns null for a non-object entry. SFArt then leaves every field unset, so its
        // media, width and height are null and 0.
        SFArt item = new SFArt(getItem(position));

        // If the media string fails to parse, the exception is only printed, and url stays null
        // when it is passed on to the loader.
        URL url = null;
        try {
            url = new URL(item.getMedia());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        SFUtils.loadRemoteImage(_activity.getBaseContext(), url, artViewHolder.ivIcon, -1, false, item.getWidth(), item.getHeight(), 2);

        return vArtItem;
    }

    @Override
    public int getCount() {
        return _artItems.length();
    }

    @Override
    public JSONObject getItem(int position) {
        return _artItems.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not stay the same if the array is reordered.
        return position;
    }

}
