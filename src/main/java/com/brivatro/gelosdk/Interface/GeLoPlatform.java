/*
 * Callbacks an implementer receives when tours or sites finish loading or when the server can't be
 * reached, plus queries that return the site and tour currently in use.
 */
package com.brivatro.gelosdk.Interface;

import com.brivatro.gelosdk.Model.GeLoSite;
import com.brivatro.gelosdk.Model.GeLoTour;

import java.util.ArrayList;

public interface GeLoPlatform {

    public void tourFinishedLoading(GeLoTour tour);
    public void toursFinishedLoading(ArrayList<GeLoTour> tours);
    public void siteFinishedLoading(GeLoSite site);
    public void sitesFinishedLoading(ArrayList<GeLoSite> sites);

    public void failedToContactServer();

    public GeLoSite currentSite();
    public GeLoTour currentTour();

}
