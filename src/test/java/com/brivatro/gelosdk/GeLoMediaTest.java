/*
 * Checks media downloading against a ContentServer serving stubs/content.json. The first test
 * checks that the images and audio a site refers to reach the cache with the served content. The
 * second checks that a file missing on the server raises a network error broadcast. The third
 * checks that a content loader's tracker counts each queued URL and reaches full progress. Each
 * test starts its own server with a chosen media directory. tearDown stops that server and clears
 * the gelo.server property, so later requests fall back to the default server.
 */
package com.brivatro.gelosdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import com.brivatro.gelosdk.Media.GeLoContentLoader;
import com.brivatro.gelosdk.Media.GeLoMediaTracker;
import com.brivatro.gelosdk.Model.GeLoMediaQueue;
import com.brivatro.gelosdk.Model.GeLoSite;
import com.brivatro.gelosdk.Model.GeLoTour;
import com.brivatro.gelosdk.Model.Infos.GeLoHuntInfo;
import com.brivatro.gelosdk.Model.Infos.GeLoTourInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class GeLoMediaTest {

    private Context context;
    private ContentServer server;
    private GeLoPlatformManager manager;
    private GeLoTestSupport.Recorder recorder;

    @Before
    public void setUp() throws Exception {
        GeLoTestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        recorder = new GeLoTestSupport.Recorder(context, GeLoConstants.GELO_SITE_LOADED, GeLoConstants.GELO_TOUR_LOADED,
                GeLoConstants.GELO_MEDIA_FINISHED, GeLoConstants.GELO_NETWORK_REQUEST_ERRORED);
    }

    private void startServer(File mediaDir) throws Exception {
        server = new ContentServer(new File("stubs/content.json"), mediaDir);
        manager = GeLoTestSupport.connect(context, server);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("gelo.server");
    }

    /** Waits for the cache's background writer to finish the file that the URL maps to. */
    private File cachedFile(String url, long length) throws InterruptedException {
        // getMediaUri gives the cached file's location, and the file may still be growing. The
        // loop polls every 10 ms, at most 500 times (about 5 s), until the file reaches the
        // expected length. It returns the file even if it is still shorter, leaving the assertion
        // to fail.
        File file = new File(manager.getMediaUri(url).getPath());
        for (int i = 0; i < 500 && file.length() < length; i++) Thread.sleep(10);
        return file;
    }

    @Test
    public void siteMediaIsDownloadedAndCached() throws Exception {
        startServer(new File("stubs/media"));
        manager.loadSiteById(1);
        GeLoSite site = (GeLoSite) recorder.await(GeLoConstants.GELO_SITE_LOADED).getSerializableExtra("site");
        recorder.await(GeLoConstants.GELO_MEDIA_FINISHED);

        GeLoTour hall = site.getTours().get(0);
        GeLoTourInfo figurehead = (GeLoTourInfo) hall.getBeaconInfos().get(0);
        // Seven image URLs: the site's logo and background, section 1's background, both tours'
        // images, and the first media of the figurehead info and of the hunt info.
        List<String> images = Arrays.asList(site.getLogoImage(), site.getBackgroundImage(),
                site.getSections().get(1).getBackgroundImage(), hall.getImage(), site.getTours().get(1).getImage(),
                figurehead.getMedia().get(0).getUrl(), ((GeLoHuntInfo) hall.getBeaconInfos().get(1)).getMedia().get(0).getUrl());
        for (String url : images) {
            // The served file is found in stubs/media by the last path segment of the URL. Images
            // are compared only by decoded width and height, while the audio below is compared
            // byte for byte.
            BufferedImage served = ImageIO.read(new File("stubs/media", url.substring(url.lastIndexOf('/') + 1)));
            // A length of 1 just waits until the file is non-empty.
            BufferedImage cached = ImageIO.read(cachedFile(url, 1));
            assertEquals(url, served.getWidth(), cached.getWidth());
            assertEquals(url, served.getHeight(), cached.getHeight());
        }
        byte[] story = Files.readAllBytes(new File("stubs/media/figurehead-story.wav").toPath());
        assertArrayEquals(story, Files.readAllBytes(cachedFile(figurehead.getMedia().get(1).getUrl(), story.length).toPath()));

        assertEquals(Uri.parse("file:///android_asset/unknown.png"), manager.getMediaUri(server.url() + "/media/unknown.png"));
    }

    @Test
    public void mediaTheServerLacksIsANetworkError() throws Exception {
        // An empty temporary media directory leaves the server with no media to serve. The tour
        // still loads, and the failed download is reported as GELO_NETWORK_REQUEST_ERRORED.
        startServer(Files.createTempDirectory("no-media").toFile());
        manager.loadTourById(11);

        recorder.await(GeLoConstants.GELO_TOUR_LOADED);
        recorder.await(GeLoConstants.GELO_NETWORK_REQUEST_ERRORED);
    }

    @Test
    public void progressReachesOneWhenEveryQueuedUrlIsCached() throws Exception {
        startServer(new File("stubs/media"));
        manager.shouldCache(false);
        manager.loadSiteById(1);
        GeLoSite site = (GeLoSite) recorder.await(GeLoConstants.GELO_SITE_LOADED).getSerializableExtra("site");

        // A separate queue and tracker count only what the loader below queues.
        GeLoMediaTracker tracker = new GeLoMediaTracker();
        GeLoMediaQueue queue = new GeLoMediaQueue(GeLoCacheManager.getInstance(context), context);
        GeLoContentLoader loader = new GeLoContentLoader(queue, tracker);
        // Sections without a background image, and the tour's media queued a second time
        loader.loadSite(site);
        loader.loadTour(site.getTours().get(0));
        // Downloading starts only after both loads have queued their URLs. The tracker counts 8
        // URLs even though the tour's media was queued twice, and progress 1.0 means each of them
        // is cached.
        queue.startDownloadingMedia();

        recorder.await(GeLoConstants.GELO_MEDIA_FINISHED);
        assertEquals(8, tracker.getTotalMediaCount());
        assertEquals(1.0, tracker.percentageComplete(), 0);
    }
}
