/*
 * Checks that GeLoCacheManager stores a site and tour built by GeLoSiteBuilder from bundled JSON
 * assets. It also checks that they load back with every polymorphic piece restored as its concrete
 * class: sections, dynamic objects and beacon infos. A further test checks that GeLoCacheSeeder
 * fills the cache with the bundled site and its tours. The singletons are reset before each test
 * so that no cache state carries over between tests.
 */
package com.brivatro.gelosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import com.brivatro.gelosdk.Model.DynamicObjects.DynamicLabel;
import com.brivatro.gelosdk.Model.DynamicObjects.DynamicTextView;
import com.brivatro.gelosdk.Model.DynamicObjects.DynamicView;
import com.brivatro.gelosdk.Model.GeLoSite;
import com.brivatro.gelosdk.Model.GeLoSiteBuilder;
import com.brivatro.gelosdk.Model.GeLoTour;
import com.brivatro.gelosdk.Model.Infos.GeLoHuntInfo;
import com.brivatro.gelosdk.Model.Infos.GeLoTourInfo;
import com.brivatro.gelosdk.Model.Infos.GeLoWebInfo;
import com.brivatro.gelosdk.Model.Sections.GeLoDynamicSection;
import com.brivatro.gelosdk.Model.Sections.GeLoTourSection;
import com.brivatro.gelosdk.Model.Sections.GeLoToursSection;
import com.brivatro.gelosdk.Model.Sections.GeLoWebSection;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GeLoCacheTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        GeLoTestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Parses a file from the test application's assets as one JSON object. A file whose top level
     * is not an object makes getAsJsonObject throw.
     */
    private JsonObject asset(String name) throws Exception {
        return new JsonParser().parse(new InputStreamReader(context.getAssets().open(name))).getAsJsonObject();
    }

    @Test
    public void savedSiteComesBackWithEveryPieceAsItsOwnClass() throws Exception {
        // The site comes from site.json and its tour list from tours.json. The extra info of tours
        // 71 and 72 comes from their own files.
        GeLoSiteBuilder builder = new GeLoSiteBuilder();
        builder.buildSiteFromJson(asset("site.json"));
        builder.buildToursFromJson(asset("tours.json"));
        builder.setAdditionalTourInfoFromJson(new ArrayList<>(Arrays.asList(asset("tour-71.json"), asset("tour-72.json"))));
        GeLoCacheManager cache = GeLoCacheManager.getInstance(context);
        // Besides the whole site, only the first tour is saved on its own. loadTour(71) reads it
        // back, while loadTour(73) finds nothing.
        cache.saveSite(builder.getSite());
        cache.saveTour(builder.getSite().getTours().get(0));

        // Everything below is read back from the cache rather than taken from the builder, so each
        // class assertion checks the type adapters' dispatch on "type".
        GeLoSite site = cache.loadSite(7);
        assertEquals("Harbour Museum", site.getName());
        assertEquals(Color.parseColor("#102030"), site.getBackgroundColor());
        // Sections 0 to 3 are tours, tour, static and web: one of each branch of
        // SectionTypeAdapter.
        assertEquals(GeLoToursSection.class, site.getSections().get(0).getClass());
        assertEquals(71, ((GeLoTourSection) site.getSections().get(1)).getTourId());
        assertEquals("https://example.org/tickets", ((GeLoWebSection) site.getSections().get(3)).getUrl());

        GeLoDynamicSection dynamic = (GeLoDynamicSection) site.getSections().get(2);
        // The dynamic section's objects come back as DynamicView, DynamicTextView and DynamicLabel
        // at indexes 0 to 2, so these casts test the per-object replacement.
        assertEquals(Color.RED, ((DynamicView) dynamic.getObjects().get(0)).getColor());
        DynamicTextView textView = (DynamicTextView) dynamic.getObjects().get(1);
        assertEquals("Welcome aboard", textView.getText());
        assertEquals(14, textView.getFontSize());
        assertEquals(300f, textView.getWidth(), 0);
        DynamicLabel label = (DynamicLabel) dynamic.getObjects().get(2);
        assertEquals("Open daily", label.getText());
        assertEquals(Color.BLUE, label.getTextColor());

        GeLoTour tour = site.getTours().get(0);
        // Infos 0, 1 and 2 exercise the tour, hunt and web branches of BeaconTypeAdapter.
        GeLoTourInfo tourInfo = (GeLoTourInfo) tour.getBeaconInfos().get(0);
        assertEquals("Carved in 1820", tourInfo.getDescription());
        assertEquals("/media/figurehead.png", tourInfo.getMedia().get(0).getUrl());
        GeLoHuntInfo huntInfo = (GeLoHuntInfo) tour.getBeaconInfos().get(1);
        assertEquals("Bowline", huntInfo.getAnswer());
        assertEquals(Arrays.asList("Bowline", "Granny knot"), huntInfo.getAnswers());
        assertEquals(Color.parseColor("#112233"), huntInfo.getButtonColor());
        assertEquals("https://example.org/log", ((GeLoWebInfo) tour.getBeaconInfos().get(2)).getUrl());

        GeLoTour cachedTour = cache.loadTour(71);
        assertEquals(GeLoHuntInfo.class, cachedTour.getBeaconInfos().get(1).getClass());
        assertEquals(1, cache.loadKnownSites().size());
        assertEquals(71, cache.loadKnownTours().get(0).getTourId());
        // Ids that were never saved give null rather than an exception.
        assertNull(cache.loadSite(8));
        assertNull(cache.loadTour(73));
    }

    @Test
    public void seederSavesTheBundledSiteWithItsTours() {
        new GeLoCacheSeeder(context).start();

        GeLoSite site = GeLoCacheManager.getInstance(context).loadSite(7);
        // The seeder saved site 7 with both tours. The second tour's first info, beacon 1004,
        // comes back as a GeLoTourInfo.
        assertEquals(2, site.getTours().size());
        assertEquals(3, site.getTours().get(0).getBeaconInfos().size());
        assertEquals(1004, site.getTours().get(1).getBeaconInfos().get(0).getBeaconId());
        assertTrue(site.getTours().get(1).getBeaconInfos().get(0) instanceof GeLoTourInfo);
    }
}
