/*
 * Storage contract for parsed sites and tours, keyed by id, and for downloaded media, keyed by
 * name. GeLoMediaQueue calls saveImage for image extensions and saveMedia for everything else,
 * passing the download URL as hashedName.
 */
package com.brivatro.gelosdk.Interface;

import android.graphics.Bitmap;
import android.net.Uri;

import com.brivatro.gelosdk.Model.GeLoSite;
import com.brivatro.gelosdk.Model.GeLoTour;

import java.util.ArrayList;

public interface GeLoCache {

    public GeLoSite loadSite(int siteId);
    public ArrayList<GeLoSite> loadKnownSites();
    public void saveSite(GeLoSite site);
    public GeLoTour loadTour(int tourId);
    public ArrayList<GeLoTour> loadKnownTours();
    public void saveTour(GeLoTour tour);
    public Uri loadMedia(String hashedName);
    public void saveImage(Bitmap bmp, String hashedName);
    public void saveMedia(byte[] bytes, String hashedName);

}
