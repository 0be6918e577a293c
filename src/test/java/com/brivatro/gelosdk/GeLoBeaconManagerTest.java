/*
 * Drives GeLoBeaconManager under Robolectric by feeding raw advertisement bytes straight into the
 * single LE scan callback on the shadow Bluetooth adapter. The tests check the broadcasts a
 * Recorder captures and the manager's known, filtered and nearest beacons. setUp resets the
 * singletons and enables the adapter before each test. tearDown stops scanning so a later test
 * does not inherit a running scan. The tests cover both advertisement layouts, signal smoothing,
 * time-to-live expiry, falloff filtering, nearest-beacon choice within the current tour, and
 * restart.
 */
package com.brivatro.gelosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import com.brivatro.gelosdk.Model.Beacons.GeLoBeacon;
import com.brivatro.gelosdk.Model.Beacons.GeLoCLBeacon;
import com.brivatro.gelosdk.Model.GeLoTour;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeLoBeaconManagerTest {

    private Context context;
    private BluetoothAdapter adapter;
    private GeLoBeaconManager manager;
    private GeLoTestSupport.Recorder recorder;

    @Before
    public void setUp() throws Exception {
        // Reset first so that sharedInstance in each test starts from a fresh manager rather than
        // one left with beacons and settings by an earlier test.
        GeLoTestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Scanning needs an enabled adapter. The test of the disabled case turns it off again by
        // itself.
        shadowOf(adapter).setEnabled(true);
        recorder = new GeLoTestSupport.Recorder(context, GeLoConstants.GELO_BEACON_FOUND, GeLoConstants.GELO_BEACON_EXPIRED,
                GeLoConstants.GELO_BEACON_AGED_GRACEFULLY, GeLoConstants.GELO_NEAREST_BEACON_CHANGED,
                GeLoConstants.GELO_NEAREST_BEACON_EXPIRED);
    }

    @After
    public void tearDown() {
        // manager stays null if a test throws before startScanning runs.
        if (manager != null) manager.stopScanningForBeacons();
    }

    private void startScanning() {
        manager = GeLoBeaconManager.sharedInstance(context);
        manager.startScanningForBeacons();
    }

    /** A GeLo advertisement: manufacturer 200 at index 2, power at 6, serial little-endian at 8 to 11. */
    private static byte[] geLo(int serial, int power) {
        byte[] record = new byte[12];
        record[2] = (byte) 200;
        record[6] = (byte) power;
        // Example: serial 0x0201 writes 0x01, 0x02, 0x00, 0x00 at bytes 8 to 11, which is read
        // back as 513.
        for (int i = 0; i < 4; i++) record[8 + i] = (byte) (serial >> (8 * i));
        return record;
    }

    /** A GeLoCL advertisement: the UUID in bytes 9 to 24, serial big-endian at 25 to 28. */
    private static byte[] geLoCL(int serial) {
        byte[] record = new byte[30];
        String uuid = "11E44F094EC4407E9203CF57A50FBCE0";
        // Each pair of hex digits becomes one byte. parseInt gives 0 to 255, and the cast to byte
        // wraps values above 127 to negatives while keeping the bit pattern.
        for (int i = 0; i < 16; i++) record[9 + i] = (byte) Integer.parseInt(uuid.substring(2 * i, 2 * i + 2), 16);
        // Example: serial 0x01020304 writes 0x01 at 25, 0x02 at 26, 0x03 at 27 and 0x04 at 28,
        // most significant first.
        for (int i = 0; i < 4; i++) record[25 + i] = (byte) (serial >> (24 - 8 * i));
        return record;
    }

    private void feed(int rssi, byte[] record) {
        // Calls the callback that startScanningForBeacons registered, as the system would on a
        // sighting. Every record uses the same device address, so beacons differ only by their
        // record bytes.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), rssi, record);
    }

    private List<GeLoBeacon> beacons(String action) {
        List<GeLoBeacon> beacons = new ArrayList<>();
        for (Intent intent : recorder.intents) {
            // Keeps the order in which the intents arrived, which the test of both kinds relies on
            // for get(0) and get(1).
            if (intent.getAction().equals(action)) beacons.add((GeLoBeacon) intent.getSerializableExtra("beacon"));
        }
        return beacons;
    }

    @Test
    public void missingOrDisabledBluetoothShowsAToastAndStartDoesNothing() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        startScanning();
        assertEquals("Bluetooth Low Energy is not supported", ShadowToast.getTextOfLatestToast());
        assertFalse(manager.isScanning());

        // The supported flag is static on the shadow, so it is set back before the second half.
        // The singletons are reset again so that a new manager checks the now disabled adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        GeLoTestSupport.resetSingletons();
        shadowOf(adapter).setEnabled(false);
        startScanning();
        assertEquals("Bluetooth Low Energy is not enabled", ShadowToast.getTextOfLatestToast());
        assertFalse(manager.isScanning());
        // No scan callback was registered, so no sighting could reach the manager.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void advertisementsOfBothKindsBecomeBeaconsAndOthersAreIgnored() throws Exception {
        startScanning();
        feed(-60, geLo(0x0201, 5));
        feed(-61, geLoCL(0x01020304));
        // An all-zero 30-byte record matches neither layout, and the sighting with RSSI 0 is
        // dropped as well. That leaves exactly two beacons found.
        feed(-62, new byte[30]);
        feed(0, geLo(7, 5));

        recorder.await(GeLoConstants.GELO_BEACON_FOUND);
        List<GeLoBeacon> found = beacons(GeLoConstants.GELO_BEACON_FOUND);
        assertEquals(2, found.size());
        assertEquals(513, found.get(0).getBeaconId());
        assertEquals(5, found.get(0).getTxPower());
        assertEquals(GeLoBeacon.class, found.get(0).getClass());
        assertEquals(0x01020304, found.get(1).getBeaconId());
        assertEquals(GeLoCLBeacon.class, found.get(1).getClass());
    }

    @Test
    public void aRepeatSightingSmoothsTheSignalAndResetsTheTimeToLive() {
        startScanning();
        // Each sighting takes the time to live that is current when it arrives. The GeLoCL record
        // with the same serial 1 updates the same beacon, so its time to live becomes 9. Its
        // signal is expected to be -65, the mean of -60 and -70.
        manager.setTimeToLive(5);
        feed(-60, geLo(1, 0));
        manager.setTimeToLive(9);
        feed(-70, geLoCL(1));

        assertEquals(1, manager.getKnownBeacons().size());
        assertEquals(-65, manager.getKnownBeacons().get(0).getSignalStregth());
        assertEquals(9, manager.getKnownBeacons().get(0).getTimeToLive());
    }

    @Test
    public void beaconsAgeAndExpireTheNearestOneSeparately() throws Exception {
        startScanning();
        // Beacon 1, the stronger at -50, becomes nearest with time to live 2. Beacon 2 gets time
        // to live 1 and so expires first.
        manager.setTimeToLive(2);
        feed(-50, geLo(1, 0));
        manager.setTimeToLive(1);
        feed(-80, geLo(2, 0));

        assertEquals(2, ((GeLoBeacon) recorder.await(GeLoConstants.GELO_BEACON_EXPIRED).getSerializableExtra("beacon")).getBeaconId());
        // When beacon 1 runs out it is reported as nearest beacon expired, not as beacon expired;
        // only one GELO_BEACON_EXPIRED arrives, for beacon 2.
        assertEquals(1, ((GeLoBeacon) recorder.await(GeLoConstants.GELO_NEAREST_BEACON_EXPIRED).getSerializableExtra("beacon")).getBeaconId());
        recorder.await(GeLoConstants.GELO_BEACON_AGED_GRACEFULLY);
        assertEquals(1, beacons(GeLoConstants.GELO_BEACON_EXPIRED).size());
        assertTrue(manager.getKnownBeacons().isEmpty());
    }

    @Test
    public void falloffsFilterTheKnownBeacons() {
        startScanning();
        feed(-60, geLo(1, 0));
        feed(-90, geLo(2, 0));
        feed(-100, geLo(3, 0));
        assertEquals(3, manager.getFilteredKnownBeacons().size());

        // The global -95 would drop beacon 3 at -100, but its own -101 lets it through. Beacon 2's
        // -90 drops it at exactly -90, so a beacon has to be strictly stronger than its falloff.
        // The result is beacons 1 and 3.
        manager.setFalloff(-95);
        manager.setFalloff(3, -101);
        manager.setFalloff(2, -90);
        List<GeLoBeacon> filtered = manager.getFilteredKnownBeacons();
        assertEquals(2, filtered.size());
        assertFalse(filtered.contains(manager.getKnownBeacons().get(1)));
    }

    @Test
    public void onlyBeaconsOfTheCurrentTourBecomeNearestAndTheStrongestWins() throws Exception {
        JsonObject tourJson = JsonParser.parseReader(new InputStreamReader(context.getAssets().open("tour-71.json")))
                .getAsJsonObject().getAsJsonObject("tour");
        GeLoTour tour = new GeLoTour(tourJson);
        tour.setAdditionalTourInfo(tourJson);
        // With a current tour set, only that tour's beacons can be nearest. Beacon 9999 at -40 is
        // not in the tour and never wins. Of 1001 at -70 and 1002 at -60, the stronger, 1002,
        // wins.
        GeLoPlatformManager.sharedInstance(context).setCurrentTour(tour);

        startScanning();
        feed(-70, geLo(1001, 0));
        feed(-60, geLo(1002, 0));
        feed(-40, geLo(9999, 0));
        assertEquals(1002, ((GeLoBeacon) recorder.await(GeLoConstants.GELO_NEAREST_BEACON_CHANGED).getSerializableExtra("beacon")).getBeaconId());

        // Cleared so that the next await sees only the new change. Smoothing gives 1001 (-70 +
        // -40) / 2 = -55, now stronger than 1002 at -60.
        recorder.intents.clear();
        feed(-40, geLo(1001, 0));
        assertEquals(1001, ((GeLoBeacon) recorder.await(GeLoConstants.GELO_NEAREST_BEACON_CHANGED).getSerializableExtra("beacon")).getBeaconId());
        assertEquals(1001, manager.getNearestBeacon().getBeaconId());
    }

    @Test
    public void scanningGoesOnAfterAStopAndAStart() throws Exception {
        startScanning();
        manager.stopScanningForBeacons();
        assertFalse(manager.isScanning());

        // The found and aged-gracefully broadcasts after the restart show that a stopped manager
        // registers a callback again and handles sightings.
        manager.startScanningForBeacons();
        feed(-60, geLo(1, 0));
        recorder.await(GeLoConstants.GELO_BEACON_FOUND);
        recorder.await(GeLoConstants.GELO_BEACON_AGED_GRACEFULLY);
        assertTrue(manager.isScanning());
    }
}
