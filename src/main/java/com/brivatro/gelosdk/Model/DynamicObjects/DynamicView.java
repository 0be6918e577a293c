package com.brivatro.gelosdk.Model.DynamicObjects;

import android.graphics.Color;

import com.google.gson.JsonObject;

/**
 * Represents a dynamic view
 */
public class DynamicView extends DynamicObjects {

    //Dynamic View Vars
    int color;
    public int getColor() {
        return color;
    }

    /**
     * Instantiates a view object with a given Json Object
     */
    public DynamicView(JsonObject objects) {
        super(objects);

        // The color is required and must be a string Color.parseColor accepts; otherwise this
        // throws.
        color = Color.parseColor(objects.get("color").getAsString());
    }
}
