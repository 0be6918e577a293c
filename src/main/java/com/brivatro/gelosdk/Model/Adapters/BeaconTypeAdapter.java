/*
 * Gson adapter for GeLoBeaconInfo. Writing delegates to the runtime class of the info. Reading
 * dispatches on the "type" string: "tour" gives GeLoTourInfo, "hunt" gives GeLoHuntInfo, and any
 * other value gives GeLoWebInfo.
 */
package com.brivatro.gelosdk.Model.Adapters;

import com.brivatro.gelosdk.Model.Infos.GeLoBeaconInfo;
import com.brivatro.gelosdk.Model.Infos.GeLoHuntInfo;
import com.brivatro.gelosdk.Model.Infos.GeLoTourInfo;
import com.brivatro.gelosdk.Model.Infos.GeLoWebInfo;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes a beacon info with the fields of its own class and reads it back as the class that its
 * "type" names, as GeLoTour does with "beacon_type"
 */
public class BeaconTypeAdapter implements JsonSerializer<GeLoBeaconInfo>, JsonDeserializer<GeLoBeaconInfo> {

    @Override
    public JsonElement serialize(GeLoBeaconInfo src, Type typeOfSrc, JsonSerializationContext context) {
        // Serializing by src.getClass() rather than the declared type keeps the fields that only
        // the subclass declares.
        return context.serialize(src, src.getClass());
    }

    @Override
    public GeLoBeaconInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A missing "type" makes get return null, and getAsString then throws a
        // NullPointerException.
        String type = json.getAsJsonObject().get("type").getAsString();
        if (type.equals("tour")) {
            return context.deserialize(json, GeLoTourInfo.class);
        } else if (type.equals("hunt")) {
            return context.deserialize(json, GeLoHuntInfo.class);
        }
        return context.deserialize(json, GeLoWebInfo.class);
    }
}
