/*
 * Reads the same keys as the label type (alignment, text, font, two colors and font size) after
 * the base constructor has read the shared geometry, so JSON of one shape can build either kind.
 */
package com.brivatro.gelosdk.Model.DynamicObjects;

import android.graphics.Color;

import com.google.gson.JsonObject;

/**
 * Represents a dynamic text view
 */

public class DynamicTextView extends DynamicObjects {

    //Text View vars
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
     * Instantiates a textView object with a given Json Object
     */
    public DynamicTextView(JsonObject objects) {
        super(objects);

        alignment = objects.get("alignment").getAsString();
        text = objects.get("text").getAsString();
        font = objects.get("font").getAsString();
        // Colors are parsed at once, so a malformed color string makes the whole constructor throw
        // IllegalArgumentException and no text view is built.
        textColor = Color.parseColor(objects.get("text_color").getAsString());
        backgroundColor = Color.parseColor(objects.get("background_color").getAsString());
        // Read last here but first-order independent: each field comes from its own key, so
        // reordering these lines changes nothing except which error surfaces first on bad input.
        fontSize = objects.get("font_size").getAsInt();
    }
}
