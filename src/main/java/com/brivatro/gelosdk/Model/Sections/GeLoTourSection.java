package com.brivatro.gelosdk.Model.Sections;

import com.google.gson.JsonObject;

import java.io.Serializable;

/**
 * Class representing tour section
 */
public class GeLoTourSection extends GeLoSection implements Serializable{

    /**
     * Attribute
     */
    int tourId;

    /**
     * Getters
     */
    public int getTourId() {
        return tourId;
    }

    /**
     * Constructor for downloaded json object
     * @param section
     */
    public GeLoTourSection(JsonObject section) {
        super(section); //super must be called first before postcreation
        // identifier has already been read as a string by the base constructor; here it must also
        // parse as an integer, otherwise getAsInt throws NumberFormatException.
        this.tourId = section.get("identifier").getAsInt(); //tour id post creation
    }
}
