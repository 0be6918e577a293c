package com.brivatro.gelosdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.brivatro.gelosdk.Interface.GeLoPlatform;
import com.brivatro.gelosdk.Model.Beacons.GeLoBeacon;
import com.brivatro.gelosdk.Model.Beacons.GeLoBeaconBuilder;
import com.brivatro.gelosdk.Model.GeLoExpiringBeaconList;
import com.brivatro.gelosdk.Model.GeLoTour;
import com.brivatro.gelosdk.Model.Infos.GeLoBeaconInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Manages found beacons through Android Bluetooth Low Energy API
 */
public class GeLoBeaconManager {
    /**
     * Singleton slot. Only the first caller's context is ever stored, and there is no locking, so
     * the first call should be made from one thread.
     */
    private static GeLoBeaconManager mInstance;


    private Timer mTimeToLiveTimer;
    private Timer mCheckNearestBeaconTimer;

    private boolean mScanning;
    private GeLoExpiringBeaconList mKnownBeacons;
    private Context mContext;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private GeLoTour mCurrentTour;

    private static GeLoPlatform mPlatform;


    /**
     * Falloff for each Uuid
     */
    private HashMap<Integer, Integer> mFalloffs;

    /**
     * Time after which a Beacon will be considered stale
     */
    private int mDefaultTimeToLive;

    /**
     * Discards all Beacons weaker than the default falloff value
     */
    private int mDefaultFalloff;

    /**
     * When visualizing distance, this is the signal strength
     * mapped to a 1m distance
     */
    private int mDefaultSignalCeiling;


    /**
     * The Beacon that has the strongest signal
     */
    private GeLoBeacon mNearestBeacon;


    /**
     * @return Returns the singleton instance
     */
    public static GeLoBeaconManager sharedInstance(Context context) {
        // Later calls get the existing instance and their context is ignored, even if it differs
        // from the one held.
        if (mInstance == null) {
            mInstance = new GeLoBeaconManager(context);
        }
        return mInstance;
    }

    /**
     * @param context Context usually the activity will do
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public GeLoBeaconManager(Context context) {
        mContext = context;

        // mPlatform is static, so each new manager replaces the platform that every instance uses.
        mPlatform = GeLoPlatformManager.sharedInstance(mContext);

        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager != null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
        mKnownBeacons = new GeLoExpiringBeaconList();

        mFalloffs = new HashMap<Integer, Integer>();
        // Counted down by tick(), which the TTL timer runs about once per second. Applied to a
        // beacon when it is first built and on every later sighting.
        mDefaultTimeToLive = 15;
        // Signal strengths are in dBm, so -110 lets almost any received signal through unless an
        // id has its own falloff.
        mDefaultFalloff = -110;
        mDefaultSignalCeiling = -30;



        // The adapter stays null when the device has no Bluetooth service or adapter. Only a toast
        // is shown, and startScanningForBeacons then does nothing.
        if (mBluetoothAdapter == null) {
            Toast.makeText(mContext, "Bluetooth Low Energy is not supported", Toast.LENGTH_SHORT).show();
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                Toast.makeText(mContext, "Bluetooth Low Energy is not enabled", Toast.LENGTH_SHORT).show();
            }
        }
    }



    /**
     * Will scan for bluetooth low energy devices and start aging
     * them but only i this method wasn't already called before
     * -- make sure that the bluetooth device is turned on
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void startScanningForBeacons() {
        // The mScanning guard stops a second start from opening a second scan and a second pair of
        // timers. If Bluetooth is off, the call is silently ignored.
        if ( ! mScanning && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);

            // start timers
            mTimeToLiveTimer = new Timer("ttlTimer");
            mCheckNearestBeaconTimer = new Timer("checkNearestBeaconTimer");
            // Each task runs once after 1000 ms and schedules its successor. The period is
            // therefore about one second measured from the end of the previous run. A fresh Timer
            // is made on each start because a cancelled Timer cannot schedule again.
            mTimeToLiveTimer.schedule(new ReduceTTLTask(), 1000);
            mCheckNearestBeaconTimer.schedule(new checkNearestBeaconTask(), 1000);
        }
    }

    /**
     * Stop scanning for BLE devices & stop aging all known Beacons
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void stopScanningForBeacons() {
        if (mScanning) {
            mScanning = false;
            // The adapter is non-null here, because mScanning only becomes true after the adapter
            // was checked.
            mBluetoothAdapter.stopLeScan(mLeScanCallback);

            // stop timers
            mTimeToLiveTimer.cancel();
            mCheckNearestBeaconTimer.cancel();
        }

    }



    /**
     * Signal ceiling and time to live are read on every scan result, so setter changes reach the
     * next sighting. For a known beacon the newly built object is dropped and only its TTL and
     * signal strength are refreshed.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            GeLoBeaconBuilder builder = new GeLoBeaconBuilder(
                    new HashMap<String, Object>(){
                        {
                            put("signalCeiling", mDefaultSignalCeiling);
                        }
                    });

            GeLoBeacon beacon = builder.buildWithConfiguration(scanRecord,rssi,mDefaultTimeToLive);

            // Null for advertisements that do not build into a beacon, so other BLE devices are
            // ignored.
            if (beacon == null) {
                return;
            }

            // Identity is by beacon id. The found broadcast fires on every sighting, not only the
            // first.
            GeLoBeacon knownBeacon = mKnownBeacons.getBeaconById(beacon.getBeaconId());
            if (knownBeacon != null) {
                knownBeacon.resetTimeToLive(mDefaultTimeToLive);
                knownBeacon.updateSignalStrength(rssi);
                onGeLoBeaconFound(knownBeacon);

            } else {
                // Unknown beacon, start tracking it
                mKnownBeacons.addBeacon(beacon);

                //inform observers
                onGeLoBeaconFound(beacon);
            }
        }
    };



    public boolean isScanning() {
        return mScanning;
    }

    /**
     * The next nearest-beacon check treats whichever beacon is strongest as a change and
     * broadcasts again.
     */
    public void unsetNearestBeacon() {
        mNearestBeacon = null;
    }

    /**
     * Set falloff for a specific Uuid , it overrides the default
     *
     * @param id Specific Uuid
     * @param falloff Falloff for Uuid
     */
    public void setFalloff(int id, int falloff) {
        // Keyed by the int id handed to filteredWithFalloffs. It takes precedence over the default
        // for that id only.
        mFalloffs.put(id, falloff);
    }

    /**
     * Set default falloff, the falloff which is used if
     * there is no specific falloff for a Uuid
     *
     * @param falloff Default falloff
     */
    public void setFalloff(int falloff) {
        mDefaultFalloff = falloff;
    }

    /**
     * Time after which a Beacon will be considered stale
     *
     * @param timeToLive Value between 0 and infinity
     */
    public void setTimeToLive(int timeToLive) {
        mDefaultTimeToLive = timeToLive;
    }

    /**
     * Set signal strength, this is the strength mapped to 1m
     * when visualizing the distance to a Beacon, it basically
     * tells the app how strong the signal of a Beacon needs to
     * be so that it is displayed as 1m distance
     *
     * @param signalCeiling Any value but realistically between -90 and -30
     */
    public void setSignalCeiling(int signalCeiling) {
        mDefaultSignalCeiling = signalCeiling;
    }


    /**
     * Will return all scanned beacons that pass the falloff filter (-110 by default)
     * Will call getKnownBeacons and filter them
     * @return Can be empty if no Beacons were detected; These Beacons will pass the falloff filter
     */
    public ArrayList<GeLoBeacon> getFilteredKnownBeacons() {
        // Only falloffs are applied here. The tour filter is applied only in the nearest-beacon
        // check.
        return mKnownBeacons.filteredWithFalloffs(mDefaultFalloff, mFalloffs);
    }


    /**
     * Will get ALL known Beacons, even those that aren't included in the current tour
     * and without having them pass the falloff filter
     * @return All known beacons
     */
    public ArrayList<GeLoBeacon> getKnownBeacons() {
        return mKnownBeacons.allBeacons();
    }


    /**
     * Get the nearest Beacon; Beacons should have passed the falloff filter
     * and be part of the current tour, this is done internally but its good to check for null
     * @return May return null if no Beacons were found
     */
    public GeLoBeacon getNearestBeacon() {
        return mNearestBeacon;
    }




    // TIMER TASKS

    protected class ReduceTTLTask extends TimerTask {

        @Override
        public void run() {
            // Expiry broadcasts go out before the aged broadcast of the same tick.
            ArrayList<GeLoBeacon> expired = mKnownBeacons.tick();
            if (expired.size() > 0) {
                handleExpiredBeacons(expired);
            }
            onGeLoBeaconsAgedGracefully();
            mTimeToLiveTimer.schedule(new ReduceTTLTask(), 1000);
        }


        private void handleExpiredBeacons(ArrayList<GeLoBeacon> expired) {
            for(GeLoBeacon expiredBeacon : expired) {
                // Only the expired-nearest broadcast is sent. mNearestBeacon stays set, and
                // getNearestBeacon keeps returning it until unsetNearestBeacon or a different
                // beacon becomes strongest.
                if(expiredBeacon.equals(mNearestBeacon)){
                    onNearestBeaconExpired(expiredBeacon);
                }else {
                    onGeLoBeaconExpired(expiredBeacon);
                }
            }
        }
    }

    protected class checkNearestBeaconTask extends TimerTask {
        @Override
        public void run() {
            // Filtering is done on the collection returned here, not on the known list itself.
            Collection<GeLoBeacon> filtered = mKnownBeacons.filteredWithFalloffs(mDefaultFalloff, mFalloffs);
            filterNonTourBeacons(filtered);
            findNearestBeacon(filtered);
            mCheckNearestBeaconTimer.schedule(new checkNearestBeaconTask(), 1000);
        }


        private void filterNonTourBeacons(Collection<GeLoBeacon> beacons) {
            //filter out the beacons that aren't included in the current tour
            mCurrentTour = mPlatform.currentTour();
            if (mCurrentTour != null) {
                ArrayList<GeLoBeaconInfo> beaconInfoList = mCurrentTour.getBeaconInfos();
                Iterator<GeLoBeacon> beaconIterator = beacons.iterator();
                // Removing through the iterator avoids a ConcurrentModificationException while
                // looping.
                while (beaconIterator.hasNext()) {
                    GeLoBeacon beacon = beaconIterator.next();
                    // Membership depends on equals between GeLoBeaconInfo elements and a
                    // GeLoBeacon.
                    if (!beaconInfoList.contains(beacon)) {
                        beaconIterator.remove();
                    }
                }
            }
        }


        private void findNearestBeacon(Collection<GeLoBeacon> filtered) {
            // With nothing in range, the previous nearest beacon is kept and nothing is broadcast.
            if (filtered.size()==0) {
                return;
            }

            // Strongest signal wins. On a tie, Collections.max keeps the earlier element.
            GeLoBeacon nearestBeacon = Collections.max(filtered, new Comparator<GeLoBeacon>() {
                @Override
                public int compare(GeLoBeacon a, GeLoBeacon b) {
                    if (a.getSignalStregth()>b.getSignalStregth() ) {
                        // a wins
                        return 1;
                    } else if (a.getSignalStregth()<b.getSignalStregth()) {
                        // b wins
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });

            if (mNearestBeacon != null) {
                // A change is detected by id, so a stronger reading from the same beacon neither
                // replaces the stored object nor rebroadcasts.
                if (nearestBeacon.getBeaconId() != mNearestBeacon.getBeaconId()) {
                    //New nearest beacon
                    mNearestBeacon = nearestBeacon;
                    onNearestBeaconChanged(mNearestBeacon);
                }
            } else {
                mNearestBeacon = nearestBeacon;
                onNearestBeaconChanged(mNearestBeacon);
            }
        }
    }


    /**
     * LocalBroadcastManager delivers only to receivers in this process. The beacon travels as an
     * intent extra.
     */
    public void onGeLoBeaconFound(GeLoBeacon beacon) {
        Intent intent = new Intent(GeLoConstants.GELO_BEACON_FOUND);
        intent.putExtra("beacon", beacon);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void onGeLoBeaconExpired(GeLoBeacon beacon) {
        Intent intent = new Intent(GeLoConstants.GELO_BEACON_EXPIRED);
        intent.putExtra("beacon", beacon);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Carries no extra. Receivers are expected to read the beacon lists themselves.
     */
    public void onGeLoBeaconsAgedGracefully() {
        Intent intent = new Intent(GeLoConstants.GELO_BEACON_AGED_GRACEFULLY);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void onNearestBeaconChanged(GeLoBeacon beacon) {
        Intent intent = new Intent(GeLoConstants.GELO_NEAREST_BEACON_CHANGED);
        intent.putExtra("beacon", beacon);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void onNearestBeaconExpired(GeLoBeacon beacon) {
        Intent intent = new Intent(GeLoConstants.GELO_NEAREST_BEACON_EXPIRED);
        intent.putExtra("beacon", beacon);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }



}
