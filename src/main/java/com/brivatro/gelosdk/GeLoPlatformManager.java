/*
 * Fetches GeLo sites and tours from a REST server, hands back cached copies at once and reports
 * results as LocalBroadcastManager Intents named by GeLoConstants. Each public load method first
 * reads the GeLoCache, then asynchronously gets an OAuth token through GeLoCallableTokenRequest
 * and chains JSON requests on a jdeferred DeferredManager. Downloaded items are compared with
 * cached ones by updatedAt; changed items are saved and, for single site or tour loads, their
 * media is handed to GeLoContentLoader and GeLoMediaQueue. The credentials and the caching flag
 * are shared fields read when each request or callback runs, so credentials should be set before
 * any load.
 */
package com.brivatro.gelosdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.brivatro.gelosdk.Cache.GeLoCallableJSONRequest;
import com.brivatro.gelosdk.Cache.GeLoCallableTokenRequest;
import com.brivatro.gelosdk.Interface.GeLoCache;
import com.brivatro.gelosdk.Interface.GeLoPlatform;
import com.brivatro.gelosdk.Media.GeLoContentLoader;
import com.brivatro.gelosdk.Media.GeLoMediaTracker;
import com.brivatro.gelosdk.Model.GeLoMediaQueue;
import com.brivatro.gelosdk.Model.GeLoSite;
import com.brivatro.gelosdk.Model.GeLoSiteBuilder;
import com.brivatro.gelosdk.Model.GeLoTour;
import com.brivatro.gelosdk.Model.Infos.GeLoBeaconInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;

import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;

public class GeLoPlatformManager implements GeLoPlatform {

    //Private properties
    private static GeLoPlatformManager mInstance;
    /**
     * Runs every request callable and its done callback; all network chains in this class go
     * through this one manager.
     */
    private DeferredManager mDeferredManager;
    private GeLoContentLoader mContentLoader;
    private GeLoMediaQueue mMediaQueue;
    /**
     * Inserted into the default server host by baseUrl; the constructor sets it to staging and
     * nothing here changes it.
     */
    private String mEnviroment;
    /**
     * These four credentials are copied into each new GeLoCallableTokenRequest and stay null until
     * setOAuth2 is called.
     */
    private String mClientID;
    private String mClientSecret;
    private String mUsername;
    private String mPassword;
    /**
     * Current site and tour change only through the setters; the load methods never assign them.
     */
    private GeLoSite mCurrentSite;
    private GeLoTour mCurrentTour;
    private GeLoMediaTracker mTracker;
    private Context mContext;
    private GeLoCache mCacheDelegate;
    /**
     * When false, downloads are still parsed and broadcast, but nothing is saved to the cache and
     * no media is queued.
     */
    private boolean mShouldCache;


    /**
     * Private so instances come only from sharedInstance. The media queue gets the cache delegate
     * and the content loader gets that queue and the tracker, so all three work on the same cache.
     */
    private GeLoPlatformManager(Context context) {
        super();
        mContext = context;
        mCacheDelegate = GeLoCacheManager.getInstance(context);
        //Intialize GeLoMediaTracker Instance
        mTracker = new GeLoMediaTracker();
        mDeferredManager = new DefaultDeferredManager();
        mMediaQueue = new GeLoMediaQueue(mCacheDelegate, mContext);
        mContentLoader = new GeLoContentLoader(mMediaQueue, mTracker);
        mEnviroment = "staging";
        mShouldCache = true;
    }

    /**
     * Returns the shared GeLoPlatformManager, creating it on first use.
     */
    public static GeLoPlatformManager sharedInstance(Context context) {
        // The context given on the first call is kept for the singleton's life; later calls ignore
        // their context argument.
        if (mInstance == null) {
            mInstance = new GeLoPlatformManager(context);
        }
        return mInstance;
    }

    /**
     * Sets the clientID and clientSecret required for OAuth2 authentication.
     *
     * @param clientID
     * @param clientSecret
     */
    public void setOAuth2(String clientID, String clientSecret, String username, String password) {
        // Only stored here; the values take effect at the next load call, when a new token request
        // is built.
        mClientID = clientID;
        mClientSecret = clientSecret;
        mUsername = username;
        mPassword = password;
    }

    public void shouldCache(boolean shouldCache) {
        // Callbacks read this field when they run, so a change also affects downloads already in
        // flight.
        mShouldCache = shouldCache;
    }

    private String baseUrl() {
        return System.getProperty("gelo.server", "https://gelo-" + mEnviroment + ".herokuapp.com");
    }

    private String urlForRoute(String route) {
        // For example, route sites/7.json becomes the base URL followed by /api2/sites/7.json.
        return baseUrl() + "/api2/" + route;
    }

    /**
     * Returns the current site.
     *
     * @return mCurrentSite
     */
    @Override
    public GeLoSite currentSite() {
        return mCurrentSite;
    }

    /**
     * Returns the current tour.
     *
     * @return mCurrentTour
     */
    @Override
    public GeLoTour currentTour() {
        return mCurrentTour;
    }

    public void setCurrentSite(GeLoSite site) {
        mCurrentSite = site;
    }

    public void setCurrentTour(GeLoTour tour) {
        mCurrentTour = tour;
    }

    public Uri getMediaUri(String identifier) {
        // Delegates to the cache, so the Uri reflects whatever media the cache holds for that
        // identifier.
        return mCacheDelegate.loadMedia(identifier);
    }

    public GeLoBeaconInfo infoForBeaconId(int beaconId) {
        // With no current tour there is nothing to search, so the answer is null.
        if (mCurrentTour == null) {
            return null;
        }
        GeLoBeaconInfo returnInfo = null;
        ArrayList<GeLoBeaconInfo> beaconInfos = mCurrentTour.getBeaconInfos();
        Iterator<GeLoBeaconInfo> itr = beaconInfos.iterator();
        // Linear scan returning the first info whose beacon id matches; with duplicate ids the
        // earliest wins, and no match leaves null.
        while(itr.hasNext()){
            GeLoBeaconInfo info = itr.next();
            if (info.getBeaconId() == beaconId){
                returnInfo = info;
                break;
            }
        }
        return returnInfo;
    }

    /**
     * Load a site with a given Gelo ID.
     *
     * @param siteID
     */
    public GeLoSite loadSiteById(final int siteID) {
        // The cached site, possibly null, is returned at once; the server's answer arrives later
        // only as broadcasts.
        final GeLoSite site = mCacheDelegate.loadSite(siteID);
        mDeferredManager.when(new GeLoCallableTokenRequest(mClientID, mClientSecret, mUsername, mPassword))
                .then(new DoneCallback<JsonObject>() {
                    @Override
                    public void onDone(JsonObject result) {
                        // result is declared JsonObject, so this instanceof test fails only for
                        // null, and a null token result broadcasts the network error.
                        if (!(result instanceof JsonObject)) {
                            failedToContactServer();
                        } else {
                            downloadSiteAssets(site, siteID, result);
                        }
                    }
                });
        return site;
    }

    /**
     * Load a tour with a given Gelo ID.
     *
     * @param tourID
     */
    public GeLoTour loadTourById(final int tourID) {
        // Same pattern as loadSiteById: return the cached tour now and report the download by
        // broadcast.
        final GeLoTour tour = mCacheDelegate.loadTour(tourID);
        mDeferredManager.when(new GeLoCallableTokenRequest(mClientID, mClientSecret, mUsername, mPassword))
                .then(new DoneCallback<JsonObject>() {
                    @Override
                    public void onDone(JsonObject result) {
                        if (!(result instanceof JsonObject)) {
                            failedToContactServer();
                        } else {
                            downloadTourAssets(tour, tourID, result);
                        }

                    }
                });
        return tour;
    }

    /**
     * Loads all the sites.
     */
    public ArrayList loadKnownSites() {
        //Load from cache first
        ArrayList<GeLoSite> sites = mCacheDelegate.loadKnownSites();

        //Get important data in order to contact server
        mDeferredManager.when(new GeLoCallableTokenRequest(mClientID, mClientSecret, mUsername, mPassword))
                .then(new DoneCallback<JsonObject>() {
                    @Override
                    public void onDone(JsonObject result) {
                        if (!(result instanceof JsonObject)) {
                            failedToContactServer();
                        } else {
                            downloadSites(result);
                        }
                    }
                });
        // The cached list is returned before downloadSites runs; the fresh list arrives later as
        // GELO_SITES_LOADED.
        return sites;
    }

    /**
     * Loads all the tours.
     */
    public ArrayList loadKnownTours() {
        //Load from cache first
        ArrayList<GeLoTour> tours = mCacheDelegate.loadKnownTours();

        //Get important data in order to contact server
        mDeferredManager.when(new GeLoCallableTokenRequest(mClientID, mClientSecret, mUsername, mPassword))
                .then(new DoneCallback<JsonObject>() {
                    @Override
                    public void onDone(JsonObject result) {
                        if (!(result instanceof JsonObject)) {
                            failedToContactServer();
                        } else {
                            downloadTours(result);
                        }
                    }
                });
        // The cached list is returned at once; the downloaded list arrives later as
        // GELO_TOURS_LOADED.
        return tours;
    }

    /**
     * Downloads all the sites from the server and caches the ones that changed.
     */
    private void downloadSites(JsonObject result) {
        // get returns null when the token JSON has no access_token, so getAsString would then
        // throw inside this callback.
        mDeferredManager.when(new GeLoCallableJSONRequest(urlForRoute("sites.json"), result.get("access_token").getAsString())).then(new DoneCallback<JsonObject>() {
            @Override
            public void onDone(JsonObject result) {
                if (!(result instanceof JsonObject)) {
                    failedToContactServer();
                } else {
                    JsonArray sites = result.get("sites").getAsJsonArray();
                    ArrayList<GeLoSite> siteArray = new ArrayList<GeLoSite>();
                    Iterator<JsonElement> itr = sites.iterator();
                    while (itr.hasNext()) {
                        JsonObject siteJson = itr.next().getAsJsonObject();
                        GeLoSite downloadedSite = new GeLoSite(siteJson);
                        GeLoSite site = mCacheDelegate.loadSite(downloadedSite.getSiteId());
                        // A site is saved when uncached or its updatedAt differs: != skips
                        // identical references and equals compares values. Example: cached null
                        // and downloaded non-null dates save the site; both null makes != false,
                        // so nothing is saved.
                        if (site == null || (site.getUpdatedAt() != downloadedSite.getUpdatedAt()
                                && (site.getUpdatedAt() == null || !site.getUpdatedAt().equals(downloadedSite.getUpdatedAt())))) {
                            if (mShouldCache) {
                                mCacheDelegate.saveSite(downloadedSite);
                            }
                        }
                        // Every downloaded site is broadcast, changed or not, in the order the
                        // server listed them.
                        siteArray.add(downloadedSite);
                    }

                    sitesFinishedLoading(siteArray);
                }
            }
        });
    }

    /**
     * Downloads all the tours from the server and caches the ones that changed.
     */
    private void downloadTours(JsonObject result) {
        mDeferredManager.when(new GeLoCallableJSONRequest(urlForRoute("tours.json"), result.get("access_token").getAsString())).then(new DoneCallback<JsonObject>() {
            @Override
            public void onDone(JsonObject result) {
                if (!(result instanceof JsonObject)) {
                    failedToContactServer();
                } else {
                    JsonArray tours = result.get("tours").getAsJsonArray();
                    ArrayList<GeLoTour> tourArray = new ArrayList<GeLoTour>();
                    Iterator<JsonElement> itr = tours.iterator();
                    while (itr.hasNext()) {
                        JsonObject tourJson = itr.next().getAsJsonObject();
                        GeLoTour downloadedTour = new GeLoTour(tourJson);
                        GeLoTour tour = mCacheDelegate.loadTour(downloadedTour.getTourId());
                        // Same change test as downloadSites, applied per tour id.
                        if (tour == null || (tour.getUpdatedAt() != downloadedTour.getUpdatedAt()
                                && (tour.getUpdatedAt() == null || !tour.getUpdatedAt().equals(downloadedTour.getUpdatedAt())))) {
                            if (mShouldCache) {
                                mCacheDelegate.saveTour(downloadedTour);
                            }
                        }
                        tourArray.add(downloadedTour);
                    }
                    toursFinishedLoading(tourArray);
                }
            }
        });
    }

    /**
     * Loads the site with a given Gelo ID.
     */
    private void downloadSiteAssets(final GeLoSite cachedSite, final int siteID, final JsonObject token) {
        // The site itself is fetched first so its updatedAt can decide whether the tours need
        // fetching at all.
        mDeferredManager.when(new GeLoCallableJSONRequest(urlForRoute("sites/" + siteID + ".json"), token.get("access_token").getAsString())).then(new DoneCallback<JsonObject>() {
            @Override
            public void onDone(JsonObject result) {
                if (!(result instanceof JsonObject)) {
                    failedToContactServer();
                } else {
                    final GeLoSiteBuilder siteBuilder = new GeLoSiteBuilder();
                    siteBuilder.buildSiteFromJson(result);
                    final GeLoSite downloadedSite = siteBuilder.getSite();
                    // A cached site without updatedAt is updated. When the dates are equal, the
                    // cached site is sent and nothing else is fetched.
                    if (cachedSite != null && cachedSite.getUpdatedAt() != null && cachedSite.getUpdatedAt().equals(downloadedSite.getUpdatedAt())) {
                        //Site up to date
                        siteUpToDate(cachedSite);
                    } else {
                        // Broadcast before the tours request so listeners know a full download has
                        // started.
                        siteNeedsUpdate(siteID);
                        mDeferredManager.when(new GeLoCallableJSONRequest(urlForRoute("sites/" + siteID + "/tours.json"), token.get("access_token").getAsString())).then(new DoneCallback<JsonObject>() {
                            @Override
                            public void onDone(JsonObject result) {
                                if (!(result instanceof JsonObject)) {
                                    failedToContactServer();
                                } else {
                                    // The tour list is added to the same builder whose tours later
                                    // drive the per-tour requests.
                                    siteBuilder.buildToursFromJson(result);
                                    // token is passed on because each per-tour request needs its
                                    // access_token.
                                    downloadAdditionalTourContent(siteID, siteBuilder, token);
                                }
                            }
                        });

                    }
                }
            }
        });
    }

    /**
     * The third parameter is the token JSON, not a response; its access_token authorizes one
     * request per tour of the built site.
     */
    private void downloadAdditionalTourContent(int siteID, final GeLoSiteBuilder siteBuilder, JsonObject result) {
        GeLoSite tempSite = siteBuilder.getSite();
        ArrayList<GeLoTour> tours = tempSite.getTours();
        final ArrayList<JsonObject> tourJsons = new ArrayList<>();
        Promise<JsonObject, Throwable, Void> promise = null;
        // promises[i] holds the then() promise for tours[i], so the array length equals the tour
        // count.
        Promise[] promises = new Promise[tours.size()];
        for (int i = 0; i < tours.size(); i++) {
            GeLoTour tour = tours.get(i);
            String specificTourJSON = urlForRoute("sites/" + siteID + "/tours/" + tour.getTourId() + ".json");
            // Requests run concurrently and their callbacks may run on different threads, hence
            // the synchronized add; tourJsons is filled in callback order, not tour order.
            promise = mDeferredManager.when(new GeLoCallableJSONRequest(specificTourJSON, result.get("access_token").getAsString())).then(new DoneCallback<JsonObject>() {
                @Override
                public void onDone(JsonObject result) {
                    if (!(result instanceof JsonObject)) {
                        failedToContactServer();
                    } else {
                        synchronized (tourJsons) {
                            tourJsons.add(result);
                        }
                    }
                }
            });
            promises[i] = promise;
        }
        // This done callback runs only when every tour promise resolves; if one request is
        // rejected, no site-loaded broadcast is sent from here. when() takes no empty array, so a
        // site without tours waits on one resolved promise.
        mDeferredManager.when(promises.length > 0 ? promises : new Promise[]{new DeferredObject().resolve(null)}).then(new DoneCallback() {
            @Override
            public void onDone(Object result) {
                // Runs only after every per-tour callback, so tourJsons is complete when merged
                // into the builder.
                siteBuilder.setAdditionalTourInfoFromJson(tourJsons);
                GeLoSite site = siteBuilder.getSite();
                //Save all instances related to objects
                if (mShouldCache) {
                    // The content loader, built on mMediaQueue, is given the site before the queue
                    // is started.
                    mContentLoader.loadSite(site);
                    mMediaQueue.startDownloadingMedia();
                    ArrayList<GeLoTour> tours = site.getTours();
                    // Each tour is saved on its own before the site, so the cache holds every tour
                    // the saved site lists.
                    for (GeLoTour tour : tours) {
                        mCacheDelegate.saveTour(tour);
                    }
                    mCacheDelegate.saveSite(site);
                }
                // Broadcast whether or not caching is on, carrying the builder's final site.
                siteFinishedLoading(site);
            }
        });
    }

    /**
     * Loads the tour with a given Gelo ID.
     */
    private void downloadTourAssets(final GeLoTour cachedTour, final int tourID, JsonObject result) {
        mDeferredManager.when(new GeLoCallableJSONRequest(urlForRoute("tours/" + tourID + ".json"), result.get("access_token").getAsString())).then(new DoneCallback<JsonObject>() {
            @Override
            public void onDone(JsonObject result) {
                if (!(result instanceof JsonObject)) {
                    failedToContactServer();
                } else {
                    // The payload sits under the tour key; the same object seeds the tour and its
                    // additional info.
                    GeLoTour downloadedTour = new GeLoTour(result.get("tour").getAsJsonObject());
                    downloadedTour.setAdditionalTourInfo(result.get("tour").getAsJsonObject());
                    // A cached tour without updatedAt is updated. Equal dates send the cached
                    // tour and skip the download.
                    if (cachedTour != null && cachedTour.getUpdatedAt() != null && cachedTour.getUpdatedAt().equals(downloadedTour.getUpdatedAt())) {
                        //Tour is up-to-date
                        tourUpToDate(cachedTour);
                    } else {
                        //Tour needs to be updated
                        tourNeedsUpdate(tourID);
                        // Unlike downloadSiteAssets, this path needs no further requests before
                        // queuing media and saving.
                        if (mShouldCache){
                            mContentLoader.loadTour(downloadedTour);
                            mMediaQueue.startDownloadingMedia();
                            mCacheDelegate.saveTour(downloadedTour);
                        }
                        // Sent even when caching is off, after tourNeedsUpdate has already been
                        // broadcast.
                        tourFinishedLoading(downloadedTour);
                    }
                }
            }
        });
    }

    @Override
    public void siteFinishedLoading(GeLoSite site) {
        // putExtra accepts the site as Serializable or Parcelable; LocalBroadcastManager delivers
        // it to receivers on the main thread.
        Intent intent = new Intent(GeLoConstants.GELO_SITE_LOADED);
        intent.putExtra("site", site);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void siteNeedsUpdate(int siteID) {
        Intent intent = new Intent(GeLoConstants.GELO_SITE_NEEDS_UPDATE);
        // Only the id is sent because the new site has not been downloaded yet.
        intent.putExtra("siteId", siteID);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void siteUpToDate(GeLoSite site) {
        Intent intent = new Intent(GeLoConstants.GELO_SITE_UP_TO_DATE);
        intent.putExtra("site", site);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void sitesFinishedLoading(ArrayList<GeLoSite> sites) {
        Intent intent = new Intent(GeLoConstants.GELO_SITES_LOADED);
        // The ArrayList goes in as a Serializable extra holding the full downloaded list.
        intent.putExtra("sites", sites);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void tourFinishedLoading(GeLoTour tour) {
        Intent intent = new Intent(GeLoConstants.GELO_TOUR_LOADED);
        intent.putExtra("tour", tour);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void tourNeedsUpdate(int tourID) {
        Intent intent = new Intent(GeLoConstants.GELO_TOUR_NEEDS_UPDATE);
        intent.putExtra("tourId", tourID);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void tourUpToDate(GeLoTour tour) {
        Intent intent = new Intent(GeLoConstants.GELO_TOUR_UP_TO_DATE);
        intent.putExtra("tour", tour);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }


    @Override
    public void toursFinishedLoading(ArrayList<GeLoTour> tours) {
        Intent intent = new Intent(GeLoConstants.GELO_TOURS_LOADED);
        intent.putExtra("tours", tours);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void failedToContactServer() {
        // Carries no extras, so receivers cannot tell which request in a chain failed.
        Intent intent = new Intent(GeLoConstants.GELO_NETWORK_REQUEST_ERRORED);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
