package com.brivatro.gelosdk.Model.Beacons;

import com.brivatro.gelosdk.Model.Infos.GeLoBeaconInfo;

import java.io.Serializable;

/**
 * Represents a beacon
 */
public class GeLoBeacon implements Serializable {

    //Robust state tracking variables
    final static double smoothingFactor = 0.5;
    /**
     * Holds only the latest raw reading; the smoothed value lives in signalStregth.
     */
    protected int recievedRSSI;

    //Beacon state
    protected int signalStregth;
    public int getSignalStregth() {
        return signalStregth;
    }

    protected int txPower;
    public int getTxPower() {
        return txPower;
    }

    protected int beaconId;
    public int getBeaconId() {
        return beaconId;
    }

    protected int version;
    public int getVersion() {
        return version;
    }

    protected int timeToLive;
    public int getTimeToLive(){
        return timeToLive;
    }

    /**
     * Instantiate a basic beacon object
     */
    public GeLoBeacon(int signalStrength, int id, int ttl){
        signalStregth = signalStrength;
        beaconId = id;
        timeToLive = ttl;
        // Version 1 marks a beacon built without a transmit power; txPower stays 0.
        version = 1;
    }

    /**
     * Instantiate a GeLo beacon object
     */
    public GeLoBeacon(int signalStrength, int id, int ttl, int txPower){
        this(signalStrength, id, ttl);
        this.txPower = txPower;
        // Set after this(...), which assigns version 1, so the value here wins.
        version = 2;
    }

    /**
     * “Smoothing” is a technique used to 'filter' input data in order to remove noise from the signal.
     * Step 1: Set the smoothing factor to a value between 0 and 1 (lower numbers mean more smoothing)
     * Step 2: Determine previous actual RSSI (Received Signal Strength Indicator)
     * Step 3: Determine actual RSSI
     * Step 4: Calculate new estimated RSSI via the formula: Estimated RSSI = (smoothingFactor * recievedRSSI)
     *                                                                       + ((1-smoothingFactor) * signalStrength)
     */
    public void updateSignalStrength(int newSignalStrength){
        //Store the current reading
        recievedRSSI = newSignalStrength;
        // Weights the new reading and the previous estimate equally, e.g. previous -70 and new -60
        // give -65; the cast truncates toward zero, so -65.5 becomes -65.
        signalStregth = (int)(smoothingFactor*recievedRSSI + ((1 - smoothingFactor) * signalStregth));
    }

    /**
     * Resets the Time to live of this beacon
     */
    public void resetTimeToLive(int ttl){
       this.timeToLive = ttl;
    }

    /**
     * Decrements the time to live of this beacon, making it more likely to expire
     */
    public void decrementTTL(){
        // Stops at zero so expired() keeps returning true instead of the count going negative.
        if (timeToLive > 0){
            timeToLive--;
        }
    }

    /**
     * Returns if the beacon is expired or not
     */
    public boolean expired(){
        // Only an exact 0 counts as expired; a ttl passed in as negative never expires.
        if(timeToLive == 0)
            return true;
        return false;
    }

    /**
     * Compares two beacons based on their id
     */
    @Override
    public boolean equals(Object other){
        boolean result = false;

        if (other instanceof GeLoBeacon){
            // Equality is by id only, and also matches a GeLoBeaconInfo with the same id. hashCode
            // is not overridden, so hash-based collections will not treat equal beacons as the
            // same.
            result = (this.getBeaconId() == ((GeLoBeacon) other).getBeaconId());
        } else if (other instanceof GeLoBeaconInfo){
            result = (this.getBeaconId() == ((GeLoBeaconInfo) other).getBeaconId());
        }
        return result;
    }
}
