package com.brivatro.gelosdk.Model.Sections;

import com.google.gson.JsonObject;

import java.io.Serializable;

/**
 * Class representing the Web Section
 */
public class GeLoWebSection extends GeLoSection implements Serializable {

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
     * Constructor for downloaded json object
     * @param section
     */
    public GeLoWebSection(JsonObject section) {
        super(section); //super must be called first before postcreation
        // The url comes from identifier, read without the null check used for the base copy, so a
        // missing or null identifier throws here.
        url = section.get("identifier").getAsString(); //url from identifier post creation
    }
}
