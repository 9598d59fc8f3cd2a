/*
 * Model for one art entry read from JSON. It adds category, name, media URL string, pixel height
 * and width, and orientation to the id kept by SFModel. Fields are set only through private
 * setters while parsing, so callers can read but never change them.
 */
package com.jalmevia.missouri.models;

import org.json.JSONObject;

public class SFArt extends SFModel {

    private String category;
    private String name;
    private String media;
    private int height;
    private int width;
    private String orientation;

    /**
     * Leaves every field null or 0, since no JSON is parsed.
     */
    public SFArt() {
    }

    /**
     * super(json) already dispatches to this class's override, filling the fields before this
     * constructor body runs. The second call reapplies the same values. It would also restore them
     * if field initializers were ever added, because those run after the super call and would
     * otherwise wipe what it set.
     */
    public SFArt(JSONObject json) {
        super(json);
        updateWithResourceJSON(json);
    }

    @Override
    void updateWithResourceJSON(JSONObject json) {
        super.updateWithResourceJSON(json);

        // A key that is absent or JSON null leaves its field unchanged. optInt yields 0 for a
        // value that cannot be read as a number, e.g. "wide" gives width 0.
        if (json != null) {
            if (hasJSONKey(json, "category"))
                setCategory(json.optString("category"));
            if (hasJSONKey(json, "name"))
                setName(json.optString("name"));
            if (hasJSONKey(json, "media"))
                setMedia(json.optString("media"));
            if (hasJSONKey(json, "height"))
                setHeight(json.optInt("height"));
            if (hasJSONKey(json, "width"))
                setWidth(json.optInt("width"));
            if (hasJSONKey(json, "orientation"))
                setOrientation(json.optString("orientation"));
        }
    }

    @Override
    public String toString() {
        // Ends with SFModel's toString so the id is included.
        return "SFArt{" +
                "category='" + category + '\'' +
                ", name='" + name + '\'' +
                ", media='" + media + '\'' +
                ", height=" + height +
                ", width=" + width +
                ", orientation='" + orientation + '\'' +
                "} " + super.toString();
    }

    public String getCategory() {
        return category;
    }

    private void setCategory(String category) {
        this.category = category;
    }

    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    public String getMedia() {
        return media;
    }

    private void setMedia(String media) {
        this.media = media;
    }

    public int getHeight() {
        return height;
    }

    private void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    private void setWidth(int width) {
        this.width = width;
    }

    public String getOrientation() {
        return orientation;
    }

    private void setOrientation(String orientation) {
        this.orientation = orientation;
    }
}
