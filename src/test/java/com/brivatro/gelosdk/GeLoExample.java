/*
 * Shows end-to-end use of the library under Robolectric. It points the library at a local
 * ContentServer through the gelo.server property and logs in with OAuth2 credentials from that
 * server. It then loads a site and its media, starts beacon scanning, and feeds one advertisement
 * for the first beacon of the site's first tour so that it becomes the nearest beacon. A Recorder
 * subscribed to every action in GeLoConstants prints each broadcast as it arrives. Each step waits
 * on the broadcast that marks the end of the one before.
 */
package com.brivatro.gelosdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brivatro.gelosdk.Model.Beacons.GeLoBeacon;
import com.brivatro.gelosdk.Model.GeLoSite;
import com.brivatro.gelosdk.Model.GeLoTour;
import com.brivatro.gelosdk.Model.Infos.GeLoBeaconInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import contentserver.ContentServer;

/**
 * The library's start: what an app does with it, under Robolectric, against the stand-in server.
 * Run it with: mvn -q test -Dtest=GeLoExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class GeLoExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentServer server = new ContentServer();
        // Has to be set before any request is made. GeLoCallableTokenRequest reads this property
        // on each call.
        System.setProperty("gelo.server", server.url());
        String[] account = server.account();
        GeLoPlatformManager platform = GeLoPlatformManager.sharedInstance(context);
        // The four values of account go to setOAuth2 in the order the server returns them.
        platform.setOAuth2(account[0], account[1], account[2], account[3]);

        // One receiver for every action that GeLoConstants names
        List<String> actions = new ArrayList<>();
        // Reads each public field of GeLoConstants as an action name. get(null) works only for
        // static fields, and a public field that is not a String would make the cast throw.
        for (Field field : GeLoConstants.class.getFields()) actions.add((String) field.get(null));
        GeLoTestSupport.Recorder receiver = new GeLoTestSupport.Recorder(context, actions.toArray(new String[0])) {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Prints first, then lets the Recorder store the intent for its await.
                System.out.println(describe(intent));
                super.onReceive(context, intent);
            }
        };

        platform.loadSiteById(1);
        GeLoSite site = (GeLoSite) receiver.await(GeLoConstants.GELO_SITE_LOADED).getSerializableExtra("site");
        // Waiting for GELO_MEDIA_FINISHED as well as the site means the logo's download has
        // finished before getMediaUri is asked for it.
        receiver.await(GeLoConstants.GELO_MEDIA_FINISHED);
        System.out.println("logo: " + platform.getMediaUri(site.getLogoImage()));
        platform.loadKnownSites();
        receiver.await(GeLoConstants.GELO_SITES_LOADED);

        GeLoTour tour = site.getTours().get(0);
        // The current tour decides which beacons can become nearest, so it is set before scanning
        // starts.
        platform.setCurrentSite(site);
        platform.setCurrentTour(tour);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        GeLoBeaconManager beacons = GeLoBeaconManager.sharedInstance(context);
        beacons.startScanningForBeacons();

        // A GeLo advertisement of the tour's first beacon: manufacturer 200, serial little-endian
        int beaconId = tour.getBeaconInfos().get(0).getBeaconId();
        // Same layout as the GeLo record in GeLoBeaconManagerTest, with the power byte left at 0.
        // Example: beacon 1001 gives 0xE9, 0x03, 0x00, 0x00 at bytes 8 to 11.
        byte[] record = new byte[12];
        record[2] = (byte) 200;
        for (int i = 0; i < 4; i++) record[8 + i] = (byte) (beaconId >> (8 * i));
        // -60 is an ordinary signal. A reading of 0 is ignored by the manager, as
        // GeLoBeaconManagerTest shows.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, record);
        receiver.await(GeLoConstants.GELO_NEAREST_BEACON_CHANGED);

        GeLoBeacon nearest = beacons.getNearestBeacon();
        // Maps the sighting back to the current content's info for that beacon id, which supplies
        // the name and type printed below.
        GeLoBeaconInfo info = platform.infoForBeaconId(nearest.getBeaconId());
        System.out.println("nearest beacon: " + nearest.getBeaconId() + " at " + nearest.getSignalStregth() + " dBm");
        System.out.println("its info: " + info.getName() + " (" + info.getType() + ")");
        beacons.stopScanningForBeacons();
        server.stop();
    }

    /** The action, and the names of the sites, tours or beacons that it carries */
    private static String describe(Intent intent) {
        StringBuilder line = new StringBuilder(intent.getAction());
        Bundle extras = intent.getExtras();
        if (extras == null) return line.toString();
        // Each extra is written as " key=value". A List extra is printed as the names of its
        // items.
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            line.append(' ').append(key).append('=');
            if (value instanceof List) {
                List<String> names = new ArrayList<>();
                for (Object item : (List<?>) value) names.add(name(item));
                line.append(names);
            } else {
                line.append(name(value));
            }
        }
        return line.toString();
    }

    private static String name(Object value) {
        if (value instanceof GeLoSite) return ((GeLoSite) value).getName();
        if (value instanceof GeLoTour) return ((GeLoTour) value).getName();
        if (value instanceof GeLoBeacon) return "beacon " + ((GeLoBeacon) value).getBeaconId();
        // Any other value prints via String.valueOf, which gives "null" for a null extra.
        return String.valueOf(value);
    }
}
