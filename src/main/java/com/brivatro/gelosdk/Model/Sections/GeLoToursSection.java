package com.brivatro.gelosdk.Model.Sections;

import com.google.gson.JsonObject;

import java.io.Serializable;

/**
 * Class representing the all tours section
 */
public class GeLoToursSection extends GeLoSection implements Serializable{

    /**
     * Constructor for downloaded json object
     * @param section
     */
    public GeLoToursSection(JsonObject section) {
        // Only the base fields are kept, so all the parsing rules of GeLoSection apply.
        super(section); //no other stuff to initialize so no more code
    }
}
