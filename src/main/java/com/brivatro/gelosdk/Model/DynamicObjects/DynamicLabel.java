/*
 * Turns one JSON object into a label: the DynamicObjects constructor reads the shared id, type,
 * origin, size and corner radius first, then this class reads alignment, text, font, font size and
 * two colors. Every key listed here must be present, since Gson's get returns null for an absent
 * key and the chained call then throws NullPointerException.
 */
package com.brivatro.gelosdk.Model.DynamicObjects;

import android.graphics.Color;

import com.google.gson.JsonObject;

/**
 * Represents a dynamic label
 */
public class DynamicLabel extends DynamicObjects {

    //Label vars
    String alignment;
    public String getAlignment() {
        return alignment;
    }

    String text;
    public String getText() {
        return text;
    }

    String font;
    public String getFont() {
        return font;
    }

    int textColor;
    public int getTextColor() {
        return textColor;
    }

    int backgroundColor;
    public int getBackgroundColor() {
        return backgroundColor;
    }

    int fontSize;
    public int getFontSize() {
        return fontSize;
    }

    /**
     * Instantiates a label object with a given Json Object
     */
    public DynamicLabel(JsonObject objects) {
        super(objects);

        alignment  = objects.get("alignment").getAsString();
        text = objects.get("text").getAsString();
        font = objects.get("font").getAsString();
        fontSize = objects.get("font_size").getAsInt();
        // Color.parseColor turns a string such as "#FF0000" into a packed ARGB int and throws
        // IllegalArgumentException for a string it does not recognize, which aborts the
        // constructor.
        textColor = Color.parseColor(objects.get("text_color").getAsString());
        backgroundColor = Color.parseColor(objects.get("background_color").getAsString());
    }
}
