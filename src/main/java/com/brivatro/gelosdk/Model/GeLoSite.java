/*
 * Site model parsed from Gson JSON and kept Serializable. The single-object constructor reads only
 * the basic fields and leaves both lists empty. The two-argument constructor also parses the
 * background color and builds one section object per entry of the sections array, chosen by
 * section_type. Tours start empty in both and are filled later by GeLoSiteBuilder through
 * setTours. String fields come from safeStringParse, so missing or JSON-null values become empty
 * strings.
 */
package com.brivatro.gelosdk.Model;

import android.graphics.Color;

import com.brivatro.gelosdk.Model.Sections.GeLoDynamicSection;
import com.brivatro.gelosdk.Model.Sections.GeLoSection;
import com.brivatro.gelosdk.Model.Sections.GeLoTourSection;
import com.brivatro.gelosdk.Model.Sections.GeLoToursSection;
import com.brivatro.gelosdk.Model.Sections.GeLoWebSection;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class GeLoSite implements Serializable {

    int id;
    int backgroundColor;

    String name;
    String logoImage;
    String backgroundImage;
    String description;
    String updatedAt;

    ArrayList<GeLoSection> sections;
    ArrayList<GeLoTour> tours;

    public int getSiteId(){
        return this.id;
    }

    public int getBackgroundColor() {return this.backgroundColor;}

    public String getName(){
        return this.name;
    }

    public String getLogoImage(){
        return this.logoImage;
    }

    public String getBackgroundImage(){
        return this.backgroundImage;
    }

    public String getDescription(){
        return this.description;
    }

    public String getUpdatedAt(){
        return this.updatedAt;
    }

    public ArrayList<GeLoSection> getSections() {return this.sections;}

    public ArrayList<GeLoTour> getTours() {return this.tours;}

    public GeLoSite(JsonObject siteJSON) {
        // "id" has no fallback: Gson's get returns null for a missing key, so getAsInt then throws
        // a NullPointerException.
        this.id = siteJSON.get("id").getAsInt();
        this.name = safeStringParse(siteJSON, "name");
        this.logoImage = safeStringParse(siteJSON, "logo_image");
        this.backgroundImage = safeStringParse(siteJSON, "background_image");
        this.description = safeStringParse(siteJSON, "description");
        this.updatedAt = safeStringParse(siteJSON, "updated_at");
        // backgroundColor keeps the int default 0 here, which Android reads as fully transparent.
        this.sections = new ArrayList<GeLoSection>();
        this.tours = new ArrayList<GeLoTour>();
    }

    public GeLoSite(JsonObject siteJSON, JsonArray sectionsJSON) {

        this.id = siteJSON.get("id").getAsInt();
        this.name = safeStringParse(siteJSON, "name");
        this.logoImage = safeStringParse(siteJSON, "logo_image");
        this.backgroundColor = safeColorParse(siteJSON, "background_color");
        this.backgroundImage = safeStringParse(siteJSON, "background_image");
        this.description = safeStringParse(siteJSON, "description");
        this.updatedAt = safeStringParse(siteJSON, "updated_at");

        GeLoSection section;

        Iterator<JsonElement> itr = sectionsJSON.iterator();
        sections = new ArrayList<GeLoSection>();
        tours = new ArrayList<GeLoTour>();
        while (itr.hasNext()) {
            JsonObject sectionObject = itr.next().getAsJsonObject();

            // A missing or null section_type arrives as an empty string, so equals can't fail.
            // Such an item falls through to a web section, as any unknown type does, while
            // "static" maps to GeLoDynamicSection.
            String type = safeStringParse(sectionObject, "section_type");

            if (type.equals("tours")) {
                section = new GeLoToursSection(sectionObject);
            }else if (type.equals("tour")) {
                section = new GeLoTourSection(sectionObject);
            }else if (type.equals("static")) {
                section = new GeLoDynamicSection(sectionObject);
            }else {
                section = new GeLoWebSection(sectionObject);
            }

            sections.add(section);
        }
    }

    public String safeStringParse (JsonObject object, String field){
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

    /**
     * Missing or empty values fall back to "#00000000", transparent black. Otherwise
     * Color.parseColor accepts #RRGGBB or #AARRGGBB, so "#FF0000" gives opaque red 0xFFFF0000. Any
     * other form throws IllegalArgumentException, which propagates out of the constructor.
     */
    public int safeColorParse (JsonObject object, String field) {
        int result;
        if (object.has(field)) {
            String colorString = safeStringParse(object, field);
            if(colorString == null || colorString.isEmpty()) colorString = "#00000000";
            result = Color.parseColor(colorString);
        } else {
            result = Color.parseColor("#00000000");
        }
        return result;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it show through.
     */
    public void setTours(ArrayList<GeLoTour> tours){
        this.tours = tours;
    }
}
