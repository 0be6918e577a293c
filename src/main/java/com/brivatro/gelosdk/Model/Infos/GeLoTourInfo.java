package com.brivatro.gelosdk.Model.Infos;

import com.brivatro.gelosdk.Model.GeLoMedia;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The class used to store the information for Tour beacons
 */
public class GeLoTourInfo extends GeLoBeaconInfo implements Serializable {

    /**
     * Attributes
     */
    String description;
    ArrayList<GeLoMedia> media;

    /**
     * Getters
     */

    public String getDescription() {
        return description;
    }

    public ArrayList<GeLoMedia> getMedia() {
        return media;
    }

    /**
     * Constructor for Tour Info object
     * @param beacon - JSON Object representing the beacon information from the geLoCenter panel
     */
    public GeLoTourInfo(JsonObject beacon) {
        super(beacon); //initialize base object

        //set other attributes for object
        description = beacon.get("description").getAsString();
        media = new ArrayList<GeLoMedia>();
        // The media array must be present; no empty default is applied.
        Iterator<JsonElement> mediaItr = beacon.get("media").getAsJsonArray().iterator();
        while (mediaItr.hasNext()) {

            // This local variable shadows the field, which is why the add goes through this.media.
            GeLoMedia media = new Gson().fromJson(mediaItr.next(), GeLoMedia.class);
            this.media.add(media);
        }

    }
}
