package com.brivatro.gelosdk.Model.Infos;

import com.google.gson.JsonObject;

import java.io.Serializable;

/**
 * The class used to store the information for Web beacons
 */
public class GeLoWebInfo extends GeLoBeaconInfo implements Serializable {

    /**
     * Attributes
     */
    String url;

    /**
     * Getters
     */
    public String getUrl() {
        return url;
    }

    /**
     * Constructor for Web Info object
     * @param beacon = JSON Object representing the beacon information from the geLoCenter panel
     */
    public GeLoWebInfo(JsonObject beacon) {

        // The base constructor already requires id, beacon_id and signal_strength, so a web beacon
        // without them fails before the url is read.
        super(beacon); //initialize base object

        //set other attributes
        url = safeStringParse(beacon, "url");

    }

    /*
        Method to safely parse string objects that might be null
     */
    @Override
    public String safeStringParse(JsonObject object, String field) {

        String result = null;

        if (object.has(field)) {
            if (!object.get(field).isJsonNull()) {
                result = object.get(field).getAsString();
            } else {
                result = "";
            }
        } else {
            result = "";
        }

        return result;
    }
}
