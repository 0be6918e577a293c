/*
 * Assembles a GeLoSite from separate API responses. buildSiteFromJson must run first because the
 * tour methods dereference site. buildToursFromJson then replaces the tour list, and
 * setAdditionalTourInfoFromJson merges extra data into the matching tours.
 */
package com.brivatro.gelosdk.Model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;

public class GeLoSiteBuilder {
    GeLoSite site;

    public GeLoSiteBuilder(){}

    public GeLoSite getSite() {
        return site;
    }

    public void buildSiteFromJson(JsonObject object) {
        JsonObject siteObject = object.get("site").getAsJsonObject();
        JsonArray sectionArray = siteObject.get("sections").getAsJsonArray();
        site = new GeLoSite(siteObject, sectionArray);
    }

    public void buildToursFromJson(JsonObject object) {
        GeLoTour tour;
        ArrayList<GeLoTour> tours = new ArrayList<GeLoTour>();
        Iterator<JsonElement> toursItr = object.get("tours").getAsJsonArray().iterator();
        while(toursItr.hasNext()) {
            JsonObject tourObject = toursItr.next().getAsJsonObject();
            tour = new GeLoTour(tourObject);
            tours.add(tour);
        }
        site.setTours(tours);
    }

    public void setAdditionalTourInfoFromJson(ArrayList<JsonObject> objects) {
        ArrayList<GeLoTour> tours = site.getTours();
        for (JsonObject jsonObject : objects) {
            JsonObject tourObject = jsonObject.get("tour").getAsJsonObject();
            int id = tourObject.get("id").getAsInt();
            for (GeLoTour tour : tours) {
                // Each response is applied to every tour with the same id. Ids with no matching
                // tour are ignored, and when there are no tours nothing changes.
                if (tour.getTourId() == id) tour.setAdditionalTourInfo(tourObject);
            }
        }
        // The tours were updated in place, so this sets the same list back.
        site.setTours(tours);
    }
}
