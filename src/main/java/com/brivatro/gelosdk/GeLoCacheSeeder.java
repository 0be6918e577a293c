package com.brivatro.gelosdk;

import android.content.Context;
import android.content.res.AssetManager;

import com.brivatro.gelosdk.Model.GeLoSiteBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Seed App with available Site information for launch
 */
public class GeLoCacheSeeder {
    Context mContext;
    GeLoCacheManager cacheManager;
    GeLoSiteBuilder siteBuilder;


    public GeLoCacheSeeder(Context context) {
        mContext = context;
        // Shares the cache manager singleton, so the context that created it first is the one
        // used.
        cacheManager = GeLoCacheManager.getInstance(mContext);
        siteBuilder = new GeLoSiteBuilder();
    }


    public void start() {
        // Reads every JSON asset at the asset root and saves them as a single site.
        buildSiteFromAssets(getBundledResources());
    }




    /**
     * Get a list of all bundled json assets
     *
     * @return File names of the json files in the assets folder
     */
    private ArrayList<String> getBundledResources() {
        AssetManager assetManager = mContext.getResources().getAssets();
        ArrayList<String> bundledSites = new ArrayList<String>();

        try {
            String[] assets = assetManager.list("");
            for (String s : assets) {
                // A name without a dot yields the whole name as its extension, so it is skipped
                // unless it is exactly "json".
                String ext = s.substring(s.lastIndexOf('.') + 1);
                if (ext.equals("json")) {
                    bundledSites.add(s);
                }
            }
        }catch (IOException e) {
            e.printStackTrace();
        }
        return bundledSites;
    }



    /**
     * Read out local jsons and create site object for bundled resource holder
     * @param assetStrings All Strings belonging to a site that's held in the assets folder of the app
     */
    private void buildSiteFromAssets(ArrayList<String> assetStrings) {
        JsonObject siteObject = null;
        JsonObject toursObject = null;
        ArrayList<JsonObject> tourObjects = new ArrayList<JsonObject>();

        // Look at each of the Site JSONs
        // A site consists of: site.json, tours.json and files for each tour

        for (String s : assetStrings) {
            //Site info
            if (s.contains("site")) {
                siteObject = jsonObjectFromFile(s);
            }

            //Tours index
            else if (s.contains("tours")) {
                toursObject = jsonObjectFromFile(s);
            }

            else {
                tourObjects.add(jsonObjectFromFile(s));
            }
        }

        siteBuilder.buildSiteFromJson(siteObject);
        siteBuilder.buildToursFromJson(toursObject);
        siteBuilder.setAdditionalTourInfoFromJson(tourObjects);

        // Save the new Site
        cacheManager.saveSite(siteBuilder.getSite());
    }




    private JsonObject jsonObjectFromFile(String fileName) {
        AssetManager assetManager = mContext.getResources().getAssets();
        JsonObject jsonFile = null;

        // try-with-resources closes the asset stream. The top-level JSON must be an object,
        // because the cast below throws ClassCastException otherwise and only IOException is
        // caught. On IOException, null is returned.
        try (InputStream inputStream = assetManager.open(fileName)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            JsonParser parser = new JsonParser();
            jsonFile = (JsonObject) parser.parse(reader);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return jsonFile;
    }

}
