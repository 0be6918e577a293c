package com.brivatro.gelosdk.Model.Sections;

import com.brivatro.gelosdk.Model.DynamicObjects.DynamicLabel;
import com.brivatro.gelosdk.Model.DynamicObjects.DynamicObjects;
import com.brivatro.gelosdk.Model.DynamicObjects.DynamicTextView;
import com.brivatro.gelosdk.Model.DynamicObjects.DynamicView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class representing the section for fully controlled dynamic views inserted by geLoCenter
 */
public class GeLoDynamicSection extends GeLoSection implements Serializable {

    /**
     * Attributes
     */
    List<DynamicObjects> objects;

    /**
     * Getters
     */
    public List<DynamicObjects> getObjects() {
        return objects;
    }

    /**
     * Constructor for downloaded json object
     * @param section
     */
    public GeLoDynamicSection(JsonObject section) {
        // The base fields are parsed first, so a bad color string there fails before any dynamic
        // objects are read.
        super(section); //call super first

        //parse the dynamic objects of this section
        Iterator<JsonElement> objectItr = section.get("dynamic_objects").getAsJsonArray().iterator();
        objects = new ArrayList<DynamicObjects>();
        while (objectItr.hasNext()) {

            JsonObject object = objectItr.next().getAsJsonObject();

            String type = object.get("type").getAsString();

            //unknown types are skipped
            if (type.equals("view")) {

                //view creation and addition
                DynamicView view = new DynamicView(object);
                objects.add(view);

            } else if (type.equals("textView")) {

                //text view creation and addition
                DynamicTextView view = new DynamicTextView(object);
                objects.add(view);

            } else if (type.equals("label")) {

                //label view creation and addition
                DynamicLabel view = new DynamicLabel(object);
                objects.add(view);
            }
        }
    }
}
