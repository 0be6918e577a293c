package com.brivatro.gelosdk.Model.Beacons;

import java.io.Serializable;

/**
 * Represents a GeLoCL Bluetooth Beacon
 */
public class GeLoCLBeacon extends GeLoBeacon implements Serializable {

    /**
     * Instantiate a GeLoCL beacon object
     */
    public GeLoCLBeacon(int signalStregth, int id, int ttl){
        // Uses the three-argument constructor, so the beacon is version 1 with txPower 0.
        super(signalStregth, id, ttl);
    }

    /**
     * “Smoothing” is a technique used to 'filter' input data in order to remove noise from the signal.
     * Step 1: Set the smoothing factor to a value between 0 and 1 (lower numbers mean more smoothing)
     * Step 2: Determine previous actual RSSI (Received Signal Strength Indicator)
     * Step 3: Determine actual RSSI
     * Step 4: Calculate new estimated RSSI via the formula: Estimated RSSI = (smoothingFactor * recievedRSSI)
     *                                                                       + ((1-smoothingFactor) * signalStrength)
     */
    @Override
    public void updateSignalStrength(int newSignalStrength){
        //Store the current reading
        recievedRSSI = newSignalStrength;
        // This is identical to the parent's version: an even blend of the new reading and the old
        // estimate, truncated toward zero.
        signalStregth = (int)(smoothingFactor*recievedRSSI + ((1 - smoothingFactor) * signalStregth));
    }

    /**
     * Resets the Time to live of this beacon
     */
    @Override
    public void resetTimeToLive(int ttl){
        // Same behaviour as the parent; the ttl is replaced, not added to.
        this.timeToLive = ttl;
    }

}
