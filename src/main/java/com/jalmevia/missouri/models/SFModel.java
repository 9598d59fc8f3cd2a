/*
 * Package-private base for JSON-backed models. It stores a string id taken from the "id" key and
 * offers null-aware key checks and boolean parsing. Subclasses override updateWithResourceJSON and
 * call super first, so the id is parsed before their own fields.
 */
package com.jalmevia.missouri.models;

import org.json.JSONObject;

class SFModel {

    private String ID;

    /**
     * Calls an overridable method, so a subclass's override runs before that subclass's
     * constructor body.
     */
    SFModel(JSONObject json) {
        setup();
        updateWithResourceJSON(json);
    }

    SFModel() {
        setup();
    }

    /**
     * Copies only the id and skips setup.
     */
    public SFModel(SFModel otherModel) {
        this.ID = otherModel.ID;
    }

    private void setup() {
    }

    @Override
    public String toString()
    {
        return "SFModel{" +
                "ID='" + ID + '\'' +
                '}';
    }

    boolean hasJSONKey(JSONObject json, String key) {
        // False both when the key is missing and when it maps to JSON null.
        return json.has(key) && !json.isNull(key);
    }

    void updateWithResourceJSON(JSONObject json) {
        if (json != null)
            if (hasJSONKey(json, "id"))
                setID(json.optString("id"));
    }

    /**
     * Missing or null keys give false. Strings are parsed as integers, so "2" gives true and "0"
     * false, while a non-numeric string throws NumberFormatException. Booleans are returned as is,
     * and any other type, such as a number, gives false.
     */
    public boolean getBooleanFromJson(JSONObject jsonObject, String prop) {
        boolean result = false;
        if (!jsonObject.isNull(prop)) {
            if(jsonObject.opt(prop).getClass().equals(String.class)) {
                result = Integer.parseInt(jsonObject.optString(prop,"0")) != 0;
            } else if (jsonObject.opt(prop).getClass().equals(Boolean.class)) {
                result = jsonObject.optBoolean(prop,false);
            }
        }
        return result;
    }

    public String getID() {
        return ID;
    }

    private void setID(String id) {
        this.ID = id;
    }
}
