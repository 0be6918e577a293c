package com.brivatro.gelosdk.Model;

import android.graphics.Color;

import com.brivatro.gelosdk.Model.Infos.GeLoBeaconInfo;
import com.brivatro.gelosdk.Model.Infos.GeLoHuntInfo;
import com.brivatro.gelosdk.Model.Infos.GeLoTourInfo;
import com.brivatro.gelosdk.Model.Infos.GeLoWebInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Object representing a GeLo Tour
 */
public class GeLoTour implements Serializable {

    //Tour Attributes
    int tourId;
    public int getTourId() {
        return tourId;
    }

    int siteId;
    public int getSiteId() {
        return siteId;
    }

    int barColor;
    public int getBarColor() {
        return barColor;
    }

    int textColor;
    public int getTextColor() {
        return textColor;
    }

    int sectionTextColor;
    public int getSectionTextColor() {
        return sectionTextColor;
    }

    String name;

    public String getName() {
        return name;
    }

    String updatedAt;
    public String getUpdatedAt() {
        return updatedAt;
    }

    String image;
    public String getImage() {
        return image;
    }

    //Beacons attached to the tour
    ArrayList<GeLoBeaconInfo> beaconInfos;
    public ArrayList<GeLoBeaconInfo> getBeaconInfos() {
        return beaconInfos;
    }

    /**
     * Instantiates a Tour with basic Tour attributes
     */
    public GeLoTour(JsonObject tourJSON){
        // id and site_id are read without null checks, so a missing or null value throws, unlike
        // the optional fields below.
        tourId = tourJSON.get("id").getAsInt();
        siteId = tourJSON.get("site_id").getAsInt();
        name = safeStringParse(tourJSON, "name");
        image = safeStringParse(tourJSON, "image");
        barColor = safeColorParse(tourJSON, "bar_color");
        textColor = safeColorParse(tourJSON, "text_color");
        sectionTextColor = safeColorParse(tourJSON, "section_text_color");
        updatedAt = safeStringParse(tourJSON, "updated_at");

        // Starts empty; setAdditionalTourInfo fills it, and calling that twice appends the same
        // beacons again.
        beaconInfos = new ArrayList<>();
    }

    /**
     * Adds the tour, hunt and web beacons listed in the JSON to this Tour
     */
    public void setAdditionalTourInfo(JsonObject tourJSON){
        // The beacons array is required here; a missing key throws before any beacon is added.
        JsonArray beaconsArray = tourJSON.get("beacons").getAsJsonArray();
        for (JsonElement beacon : beaconsArray){
            JsonObject beaconObject = beacon.getAsJsonObject();

            // Only "tour", "hunt" and "web" are kept; any other beacon_type is skipped without
            // error.
            String type = beaconObject.get("beacon_type").getAsString();
            if (type.equals("tour")){
                GeLoTourInfo info = new GeLoTourInfo(beaconObject);
                beaconInfos.add(info);
            } else if (type.equals("hunt")){
                GeLoHuntInfo info = new GeLoHuntInfo(beaconObject);
                beaconInfos.add(info);
            } else if (type.equals("web")){
                GeLoWebInfo info = new GeLoWebInfo(beaconObject);
                beaconInfos.add(info);
            }
        }
    }

    /**
     * Parses a String from JSON, accounting for the fact that
     * Gelo fields sometimes come down as null and we need to handle that
     */
    public String safeStringParse(JsonObject object, String field){
        // Missing and JSON-null fields both come back as "", so callers never get null from this
        // method.
        String result = null;

        if (object.has(field)){
            if (!object.get(field).isJsonNull()){
                // A non-primitive value such as an object or array makes getAsString throw.
                result = object.get(field).getAsString();
            } else {
                result = "";
            }
        } else {
            result = "";
        }

        return result;
    }

    /**
     * Parses a Color as String from JSON, accounting for the fact that
     * Gelo fields sometimes come down as null and we need to handle that
     */
    public int safeColorParse(JsonObject object, String field){
        int result;

        if (object.has(field)){
            String colorString = safeStringParse(object, field);
            // The null check never triggers because safeStringParse returns "" instead, but the
            // empty check is what routes null or blank colors to the default.
            if (colorString != null && !colorString.isEmpty()){
                // Color.parseColor throws IllegalArgumentException on text it cannot read, for
                // example "red-ish" or "#12345".
                result = Color.parseColor(colorString);
            } else {
                // An empty or null color becomes fully transparent black (alpha 0), so the bar or
                // text is invisible rather than missing.
                result = Color.parseColor("#00000000");
            }
        } else {
            result = Color.parseColor("#00000000");
        }

        return result;
    }

}
