/*
 * Builds a section model from a server JSON object: five text fields go through safeStringParse
 * and two colors through safeColorParse, which reads its text through safeStringParse too. A
 * missing or JSON-null field becomes "" for text, and a missing or empty color becomes the value
 * parsed from "#00000000". Subclasses in the document call this constructor first, then read extra
 * fields from the same object.
 */
package com.brivatro.gelosdk.Model.Sections;

import android.graphics.Color;

import com.google.gson.JsonObject;

import java.io.Serializable;

/**
 * The class that stores the information for a section added in the geLoCenter panel
 */
public class GeLoSection implements Serializable {
    String type;
    String title;
    String identifier;
    String textAlign;
    String backgroundImage;
    int backgroundColor;
    int fontColor;

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public String getBackgroundImage() {
        return backgroundImage;

    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getFontColor() {
        return fontColor;
    }

    /**
     * Constructor
     * @param section - JSON object returned from the server
     */
    public GeLoSection(JsonObject section) {

        this.type = safeStringParse(section, "section_type");
        this.title = safeStringParse(section, "title");
        this.identifier = safeStringParse(section, "identifier");
        this.textAlign = safeStringParse(section, "text_align");
        this.backgroundImage = safeStringParse(section, "background_image");

        backgroundColor = safeColorParse(section, "background_color");
        fontColor = safeColorParse(section, "font_color");

    }

    /**
     * Returns "" instead of null for a missing key or JSON null, so safeColorParse can call
     * isEmpty without a null check.
     */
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

    public int safeColorParse(JsonObject object, String field) {
        int result;

        if (object.has(field)) {
            String colorString = safeStringParse(object, field);

            // Any non-empty text goes to Color.parseColor, which throws IllegalArgumentException
            // on a format it cannot read; nothing here catches it, so the constructor fails.
            if (!colorString.isEmpty()) {
                result = Color.parseColor(colorString);
            } else {
                result = Color.parseColor("#00000000");
            }
        } else {
            result = Color.parseColor("#00000000");
        }

        return result;
    }

}
