/*
 * Gson adapter for GeLoSection. Writing delegates to the runtime class. Reading picks
 * GeLoToursSection for "tours", GeLoTourSection for "tour", GeLoDynamicSection for "static" and
 * GeLoWebSection for any other type. A dynamic section is first read whole, with its objects as
 * the declared element type. Each element is then read again from the raw JSON by its own "type"
 * and put back at the same index.
 */
package com.brivatro.gelosdk.Model.Adapters;

import com.brivatro.gelosdk.Model.DynamicObjects.DynamicLabel;
import com.brivatro.gelosdk.Model.DynamicObjects.DynamicObjects;
import com.brivatro.gelosdk.Model.DynamicObjects.DynamicTextView;
import com.brivatro.gelosdk.Model.DynamicObjects.DynamicView;
import com.brivatro.gelosdk.Model.Sections.GeLoDynamicSection;
import com.brivatro.gelosdk.Model.Sections.GeLoSection;
import com.brivatro.gelosdk.Model.Sections.GeLoTourSection;
import com.brivatro.gelosdk.Model.Sections.GeLoToursSection;
import com.brivatro.gelosdk.Model.Sections.GeLoWebSection;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Writes a section with the fields of its own class and reads it back as the class that its
 * "type" names, by the same rule as GeLoSite; the objects of a dynamic section come back as the
 * classes that their own "type" names, as in GeLoDynamicSection
 */
public class SectionTypeAdapter implements JsonSerializer<GeLoSection>, JsonDeserializer<GeLoSection> {

    @Override
    public JsonElement serialize(GeLoSection src, Type typeOfSrc, JsonSerializationContext context) {
        return context.serialize(src, src.getClass());
    }

    @Override
    public GeLoSection deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject sectionObject = json.getAsJsonObject();
        String type = sectionObject.get("type").getAsString();

        if (type.equals("tours")) {
            return context.deserialize(json, GeLoToursSection.class);
        } else if (type.equals("tour")) {
            return context.deserialize(json, GeLoTourSection.class);
        } else if (!type.equals("static")) {
            return context.deserialize(json, GeLoWebSection.class);
        }

        // set(i, ...) replaces by index, so the list from getObjects() needs an element at every
        // index of the JSON "objects" array. That holds when Gson filled the list from that same
        // array in this first pass.
        GeLoDynamicSection section = context.deserialize(json, GeLoDynamicSection.class);
        List<DynamicObjects> objects = section.getObjects();
        JsonArray objectArray = sectionObject.get("objects").getAsJsonArray();
        // Example: objects [view, textView, label] end up as DynamicView at 0, DynamicTextView at
        // 1 and DynamicLabel at 2. An object with any other type keeps whatever the first pass
        // built for it.
        for (int i = 0; i < objectArray.size(); i++) {
            JsonObject object = objectArray.get(i).getAsJsonObject();
            String objectType = object.get("type").getAsString();
            if (objectType.equals("view")) {
                objects.set(i, (DynamicView) context.deserialize(object, DynamicView.class));
            } else if (objectType.equals("textView")) {
                objects.set(i, (DynamicTextView) context.deserialize(object, DynamicTextView.class));
            } else if (objectType.equals("label")) {
                objects.set(i, (DynamicLabel) context.deserialize(object, DynamicLabel.class));
            }
        }
        return section;
    }
}
