/*
 * Represents a named tower with a latitude and longitude, on top of the shared base model.
 * Instances come from a Parcel, which holds the base fields before name, latitude and longitude.
 * They can also come from createFromJSON, which turns a response body into a list.
 */
package com.dallator.cnArcher.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dallator.cnArcher.base.db.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tower extends BaseModel {

    public static final Creator<Tower> CREATOR = new Creator<Tower>() {
        @Override
        public Tower createFromParcel(Parcel in) {
            return new Tower(in);
        }

        @Override
        public Tower[] newArray(int size) {
            return new Tower[size];
        }
    };
    /**
     * These fields are package-private, so code in the same package can set them without the
     * setters.
     */
    String name;
    double latitude;
    double longitude;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public Tower() {
        super();
    }

    protected Tower(Parcel in) {
        super(in);
        name = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    /**
     * Expects data.towers to be an array whose entries hold the name in tid and loc.coordinates
     * with longitude first. For example, [-97.1, 32.7] gives longitude -97.1 and latitude 32.7. A
     * missing key throws JSONException and no list is returned. An empty array gives an empty
     * list.
     */
    public static List<Tower> createFromJSON(String jsonResponse) throws JSONException {
        JSONObject json = new JSONObject(jsonResponse);
        List<Tower> towers = new ArrayList<>();
        JSONObject data = json.getJSONObject("data");
        JSONArray jsonTowers = data.getJSONArray("towers");
        for (int i = 0; i < jsonTowers.length(); i++) {
            JSONObject jsonTower = jsonTowers.getJSONObject(i);
            Tower tower = new Tower();
            tower.setName(jsonTower.getString("tid"));
            JSONObject loc = jsonTower.getJSONObject("loc");
            JSONArray coordinates = loc.getJSONArray("coordinates");
            // Going through toString lets the coordinate be a JSON number or a numeric string.
            // Non-numeric text throws NumberFormatException.
            tower.setLongitude(Double.valueOf(coordinates.get(0).toString()));
            tower.setLatitude(Double.valueOf(coordinates.get(1).toString()));
            towers.add(tower);
        }
        return towers;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
