/*
 * Holds the action strings for Intents sent through local broadcasts. GeLoPlatformManager builds
 * its site, tour, update-status and network-error Intents from these values, so a receiver's
 * IntentFilter must use the same strings.
 */
package com.brivatro.gelosdk;

public class GeLoConstants {

    /**
     * Bluetooth LE state actions; each value is distinct, so the action string alone tells the
     * states apart.
     */
    public static final String GELO_BTLE_UNSUPPORTED = "GeLoBTLEUnsupported";
    public static final String GELO_BTLE_POWERED_OFF = "GeLoBTLEPoweredOff";
    public static final String GELO_BTLE_POWERED_ON = "GeLoBTLEPoweredOn";
    public static final String GELO_BTLE_STATE_UNKNOWN = "GeLoBTLEStateUnknown";

    public static final String GELO_BEACON_FOUND = "GeLoBeaconFound";
    public static final String GELO_BEACON_EXPIRED = "GeLoBeaconExpired";
    public static final String GELO_BEACON_AGED_GRACEFULLY = "GeLoBeaconAgedGracefully";
    public static final String GELO_NEAREST_BEACON_CHANGED = "GeLoNearestBeaconChanged";

    public static final String GELO_NEAREST_BEACON_EXPIRED = "GeLoNearestBeaconExpired";

    /**
     * The network-error and loaded actions below are the ones GeLoPlatformManager sends once its
     * requests finish.
     */
    public static final String GELO_NETWORK_REQUEST_ERRORED = "GeLoNetworkRequestErrored";
    public static final String GELO_TOUR_LOADED = "GeLoTourLoaded";
    public static final String GELO_TOURS_LOADED = "GeLoToursLoaded";
    public static final String GELO_SITE_LOADED = "GeLoSiteLoaded";
    public static final String GELO_SITES_LOADED = "GeLoSitesLoaded";
    /**
     * The action value is GeLoMediaLoaded, so filters should use this constant rather than a
     * string built from its name.
     */
    public static final String GELO_MEDIA_FINISHED = "GeLoMediaLoaded";

    /**
     * Sent with only an int extra, "siteId" or "tourId", before a fresh download begins.
     */
    public static final String GELO_SITE_NEEDS_UPDATE = "GeLoSiteNeedsUpdate";
    public static final String GELO_TOUR_NEEDS_UPDATE = "GeLoTourNeedsUpdate";

    /**
     * Sent with the cached GeLoSite or GeLoTour as the "site" or "tour" extra when the server's
     * updatedAt equals the cached one.
     */
    public static final String GELO_SITE_UP_TO_DATE = "GeLoSiteUpToDate";
    public static final String GELO_TOUR_UP_TO_DATE = "GeLoTourUpToDate";


}
