/*
 * Holds the fields every dynamic object shares, read from a JSON object in the constructor.
 * Subclasses pass the same JSON object to super and then read their own extra keys from it, so the
 * base keys and the subclass keys sit side by side in one object.
 */
package com.brivatro.gelosdk.Model.DynamicObjects;

import com.google.gson.JsonObject;

/**
 * Represents a generic DynamicObject
 */
public class DynamicObjects {

    //Base vars
    int id;
    public int getId() {
        return id;
    }

    float xOrigin;
    public float getxOrigin() {
        return xOrigin;
    }

    float yOrigin;
    public float getyOrigin() {
        return yOrigin;
    }

    float height;
    public float getHeight() {
        return height;
    }

    float width;
    public float getWidth() {
        return width;
    }

    float cornerRadius;
    public float getCornerRadius() {
        return cornerRadius;
    }

    String type;
    public String getType() {
        return type;
    }

    /**
     * Instantiates a basic dynamic object
     */
    public DynamicObjects(JsonObject objects){
        // Each key is required: an absent key makes get return null and the call after it throw,
        // and a value that is not numeric makes getAsInt or getAsFloat throw.
        id = objects.get("id").getAsInt();
        type = objects.get("type").getAsString();
        xOrigin = objects.get("x_origin").getAsFloat();
        yOrigin = objects.get("y_origin").getAsFloat();
        height = objects.get("height").getAsFloat();
        width = objects.get("width").getAsFloat();
        cornerRadius = objects.get("corner_radius").getAsFloat();
    }
}
