package com.brivatro.gelosdk.Model.Infos;

import com.brivatro.gelosdk.Model.Beacons.GeLoBeacon;
import com.google.gson.JsonObject;

import java.io.Serializable;

/**
 * Model representing the information of a beacon
 */
public class GeLoBeaconInfo implements Serializable {

    /**
     * Attributes
     */
    int remoteId;
    int beaconId;
    int signalFalloff;
    String type;
    String name;
    String category;

    /**
     * Getters
     */
    public int getRemoteId() {
        return remoteId;
    }

    public int getBeaconId() {
        return beaconId;
    }

    public int getSignalFalloff() {
        return signalFalloff;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Constructor
     * @param beacon - JSON object representing the beacon information from the geLoCenter panel
     */
    public GeLoBeaconInfo(JsonObject beacon){

        //set the variables from the beacon information
        remoteId = beacon.get("id").getAsInt();
        // beacon_id, id and signal_strength are read with no presence check, so a missing or JSON
        // null value throws instead of defaulting.
        beaconId = beacon.get("beacon_id").getAsInt();
        signalFalloff = beacon.get("signal_strength").getAsInt();
        // Optional text fields become an empty string when absent or JSON null, so these getters
        // never return null.
        type = safeStringParse(beacon, "beacon_type");
        name = safeStringParse(beacon, "name");
        category = safeStringParse(beacon, "category");

    }

    /*
        Method to be called when comparing two beacons for equality
     */
    @Override
    public boolean equals(Object other) {
        boolean result = false;


        if (other instanceof GeLoBeaconInfo) {

            GeLoBeaconInfo info = (GeLoBeaconInfo) other;
            // Only beaconId is compared; remoteId, name and the other fields play no part in
            // equality.
            result = (this.getBeaconId() == info.getBeaconId());

        } else if (other instanceof GeLoBeacon) {

            // A GeLoBeaconInfo can equal a GeLoBeacon with the same beaconId, but hashCode is not
            // overridden, so hash-based collections will not treat equal objects as the same key.
            GeLoBeacon beacon = (GeLoBeacon) other;
            result = (this.getBeaconId() == beacon.getBeaconId());
        }

        return result;
    }

    /*
         Method to safely parse string objects that might be null
     */
    public String safeStringParse(JsonObject object, String field) {

        String result = null;

        // Missing and explicit null both map to "", so callers cannot tell the two cases apart.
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
