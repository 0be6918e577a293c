/*
 * Drives GeLoPlatformManager against an in-process ContentServer and checks what each load call
 * returns, broadcasts and caches, using a Recorder of local broadcasts and GeLoCacheManager. Each
 * test starts with reset singletons and a new server, so tests do not share manager instances or
 * registered receivers. Load calls answer at once from the cache (null or empty when nothing is
 * cached) and deliver server data later as broadcasts, so each test awaits the action it expects
 * before it reads the cache again. Recorder.await returns the first matching intent in its list,
 * which is why tests clear that list before awaiting the same action a second time.
 */
package com.brivatro.gelosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brivatro.gelosdk.Model.GeLoSite;
import com.brivatro.gelosdk.Model.GeLoTour;
import com.brivatro.gelosdk.Model.Infos.GeLoHuntInfo;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import contentserver.ContentServer;

/**
 * Robolectric supplies the application Context and the shadowed main looper that Recorder.await
 * idles to deliver broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class GeLoPlatformManagerTest {

    private Context context;
    private ContentServer server;
    private GeLoPlatformManager manager;
    private GeLoCacheManager cache;
    /**
     * Registered in setUp before any load call, so it catches every listed broadcast from the
     * first request on.
     */
    private GeLoTestSupport.Recorder recorder;

    @Before
    public void setUp() throws Exception {
        // Clears the mInstance fields by reflection, including LocalBroadcastManager's. Without
        // this, getInstance and sharedInstance would return objects from an earlier test that
        // still point at that test's stopped server.
        GeLoTestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        server = new ContentServer();
        // Sets the gelo.server property to this server's URL and logs in with the content file's
        // first account before any request is made.
        manager = GeLoTestSupport.connect(context, server);
        cache = GeLoCacheManager.getInstance(context);
        recorder = new GeLoTestSupport.Recorder(context, GeLoConstants.GELO_SITES_LOADED, GeLoConstants.GELO_TOURS_LOADED,
                GeLoConstants.GELO_SITE_LOADED, GeLoConstants.GELO_SITE_NEEDS_UPDATE, GeLoConstants.GELO_SITE_UP_TO_DATE,
                GeLoConstants.GELO_TOUR_LOADED, GeLoConstants.GELO_TOUR_NEEDS_UPDATE, GeLoConstants.GELO_TOUR_UP_TO_DATE,
                GeLoConstants.GELO_NETWORK_REQUEST_ERRORED, GeLoConstants.GELO_MEDIA_FINISHED);
    }

    @After
    public void tearDown() {
        // Stops the server in every case, even if a test fails, so each test gets its own port.
        server.stop();
        System.clearProperty("gelo.server");
    }

    /**
     * Throws if the text is not a JSON object, so a malformed fixture fails the test at once.
     */
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void knownSitesAreBroadcastAndOnlyNewOrChangedOnesSaved() throws Exception {
        // Site 1 cached with an older date, site 2 cached with the server's date but another name
        cache.saveSite(new GeLoSite(json("{\"id\": 1, \"name\": \"Old harbour\", \"updated_at\": \"2025-01-01T00:00:00Z\"}")));
        cache.saveSite(new GeLoSite(json("{\"id\": 2, \"name\": \"Cached lighthouse\", \"updated_at\": \"2026-10-20T14:00:00Z\"}")));

        // The return value is the two cached sites. The server's list arrives only through the
        // broadcast awaited below.
        assertEquals(2, manager.loadKnownSites().size());

        ArrayList<GeLoSite> sites = (ArrayList<GeLoSite>) recorder.await(GeLoConstants.GELO_SITES_LOADED).getSerializableExtra("sites");
        assertEquals("Harbour Museum", sites.get(0).getName());
        assertEquals("Lighthouse", sites.get(1).getName());
        // Site 1 was cached with an older updated_at, so the server's copy replaces it. Site 2 has
        // the same updated_at, so its cached name stays even though the server's name differs.
        assertEquals("Harbour Museum", cache.loadSite(1).getName());
        assertEquals("Cached lighthouse", cache.loadSite(2).getName());
    }

    @Test
    public void knownToursAreBroadcastAndSaved() throws Exception {
        // Nothing is cached yet, so the call returns an empty list and the three tours come only
        // by broadcast.
        assertTrue(manager.loadKnownTours().isEmpty());

        ArrayList<GeLoTour> tours = (ArrayList<GeLoTour>) recorder.await(GeLoConstants.GELO_TOURS_LOADED).getSerializableExtra("tours");
        assertEquals(3, tours.size());
        assertEquals("Lamp room", tours.get(2).getName());
        assertEquals(3, cache.loadKnownTours().size());
    }

    @Test
    public void siteIsLoadedWithItsToursThenUpToDateAndASiteWithoutToursToo() throws Exception {
        // Null because site 1 is not cached. The call still fetches it and broadcasts NEEDS_UPDATE
        // before LOADED.
        assertNull(manager.loadSiteById(1));

        assertEquals(1, recorder.await(GeLoConstants.GELO_SITE_NEEDS_UPDATE).getIntExtra("siteId", 0));
        GeLoSite site = (GeLoSite) recorder.await(GeLoConstants.GELO_SITE_LOADED).getSerializableExtra("site");
        assertEquals(2, site.getTours().size());
        assertEquals(4, site.getSections().size());
        for (GeLoTour tour : site.getTours()) {
            // Tour 11 is expected to carry 3 beacon infos and the other tour 1.
            assertEquals(tour.getTourId() == 11 ? 3 : 1, tour.getBeaconInfos().size());
        }
        // Waits until the media step of the first load has finished before the cache is read
        // again.
        recorder.await(GeLoConstants.GELO_MEDIA_FINISHED);

        GeLoSite cached = manager.loadSiteById(1);
        // Tour 11 comes first in the cached site, so index 0 holds the 3 beacons.
        assertEquals(3, cached.getTours().get(0).getBeaconInfos().size());
        assertEquals(cached.getUpdatedAt(), ((GeLoSite) recorder.await(GeLoConstants.GELO_SITE_UP_TO_DATE).getSerializableExtra("site")).getUpdatedAt());

        // Without this, the await below would return site 1's earlier SITE_LOADED intent instead
        // of site 3's.
        recorder.intents.clear();
        manager.loadSiteById(3);
        assertTrue(((GeLoSite) recorder.await(GeLoConstants.GELO_SITE_LOADED).getSerializableExtra("site")).getTours().isEmpty());
        assertTrue(cache.loadSite(3).getTours().isEmpty());
        recorder.await(GeLoConstants.GELO_MEDIA_FINISHED);
    }

    @Test
    public void tourIsLoadedWithItsBeaconsThenUpToDate() throws Exception {
        // Null on the first call, for the same reason as site 1 above: nothing is cached yet.
        assertNull(manager.loadTourById(11));

        assertEquals(11, recorder.await(GeLoConstants.GELO_TOUR_NEEDS_UPDATE).getIntExtra("tourId", 0));
        GeLoTour tour = (GeLoTour) recorder.await(GeLoConstants.GELO_TOUR_LOADED).getSerializableExtra("tour");
        assertEquals(3, tour.getBeaconInfos().size());
        recorder.await(GeLoConstants.GELO_MEDIA_FINISHED);

        assertEquals(3, manager.loadTourById(11).getBeaconInfos().size());
        assertEquals("Main hall", ((GeLoTour) recorder.await(GeLoConstants.GELO_TOUR_UP_TO_DATE).getSerializableExtra("tour")).getName());
    }

    @Test
    public void wrongPasswordAndStoppedServerAreNetworkErrors() throws Exception {
        String[] account = server.account();
        // The token route answers 401 to a wrong password, which the manager reports as a network
        // error, and nothing gets cached.
        manager.setOAuth2(account[0], account[1], account[2], "wrong");
        manager.loadKnownSites();
        recorder.await(GeLoConstants.GELO_NETWORK_REQUEST_ERRORED);
        assertTrue(cache.loadKnownSites().isEmpty());

        // Dropping the first error lets the next await match only the error from the stopped
        // server.
        recorder.intents.clear();
        manager.setOAuth2(account[0], account[1], account[2], account[3]);
        server.stop();
        manager.loadTourById(11);
        recorder.await(GeLoConstants.GELO_NETWORK_REQUEST_ERRORED);
        // One recorded action means the stopped server caused only the error: no NEEDS_UPDATE or
        // LOADED broadcast came with it.
        assertEquals(GeLoConstants.GELO_NETWORK_REQUEST_ERRORED, recorder.actions());
    }

    @Test
    public void withoutCachingTheSiteIsLoadedButNothingSaved() throws Exception {
        manager.shouldCache(false);
        manager.loadSiteById(1);

        GeLoSite site = (GeLoSite) recorder.await(GeLoConstants.GELO_SITE_LOADED).getSerializableExtra("site");
        assertEquals("Harbour Museum", site.getName());
        // With caching off, the loaded site is still broadcast, but neither the site nor its tours
        // are written.
        assertNull(cache.loadSite(1));
        assertTrue(cache.loadKnownTours().isEmpty());
    }

    @Test
    public void infoForBeaconIdLooksInTheCurrentTourOnly() throws Exception {
        manager.loadSiteById(1);
        GeLoSite site = (GeLoSite) recorder.await(GeLoConstants.GELO_SITE_LOADED).getSerializableExtra("site");
        // Null while no current tour is set, even though the site is loaded.
        assertNull(manager.infoForBeaconId(1002));

        manager.setCurrentSite(site);
        // The first tour is tour 11, as shown in the site test above.
        manager.setCurrentTour(site.getTours().get(0));
        assertEquals(site, manager.currentSite());
        GeLoHuntInfo info = (GeLoHuntInfo) manager.infoForBeaconId(1002);
        assertEquals("Which knot holds a mooring line?", info.getQuestion());
        assertNotNull(manager.infoForBeaconId(1003));
        // Beacon 1004 is expected to give null while this tour is current.
        assertNull(manager.infoForBeaconId(1004));
    }
}
