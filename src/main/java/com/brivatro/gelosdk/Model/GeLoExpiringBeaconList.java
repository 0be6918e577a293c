/*
 * Holds the beacons currently seen, one per beacon id, and expires them. Each tick lowers every
 * beacon's TTL and drops the ones that report expired. filteredWithFalloffs picks the beacons
 * whose signal strength beats a per-id or default threshold. The returned lists are fresh copies
 * of the map's values, in HashMap order.
 */
package com.brivatro.gelosdk.Model;

import com.brivatro.gelosdk.Model.Beacons.GeLoBeacon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class GeLoExpiringBeaconList {

    HashMap<Integer, GeLoBeacon> beaconMap;

    public GeLoExpiringBeaconList() {
        beaconMap = new HashMap<Integer, GeLoBeacon>();
    }

    public void addBeacon (GeLoBeacon beacon) {
        // Adding a beacon whose id is already present replaces the earlier beacon.
        beaconMap.put(beacon.getBeaconId(), beacon);
    }

    public ArrayList<GeLoBeacon> allBeacons() {
        return new ArrayList<GeLoBeacon>(beaconMap.values());
    }

    public GeLoBeacon getBeaconById(int beaconId) {
        if (beaconMap.containsKey(beaconId)) {
            return beaconMap.get(beaconId);
        }
        return null;
    }

    public ArrayList<GeLoBeacon> tick() {
        // Iterating over a copy lets expired beacons be removed from the map mid-loop without a
        // ConcurrentModificationException.
        ArrayList<GeLoBeacon> tempBeacons = allBeacons();
        ArrayList<GeLoBeacon> expiredBeacons = new ArrayList<GeLoBeacon>();

        GeLoBeacon beacon;
        Iterator<GeLoBeacon> beaconItr = tempBeacons.iterator();
        while(beaconItr.hasNext()) {
            beacon = beaconItr.next();
            beacon.decrementTTL();
            if (beacon.expired()) {
                beaconMap.remove(beacon.getBeaconId());
                expiredBeacons.add(beacon);
            }
        }

        return expiredBeacons;
    }

    public ArrayList filteredWithFalloffs(int defaultFalloffs, HashMap<Integer, Integer> falloffs) {
       ArrayList<GeLoBeacon> beaconList = allBeacons();

        GeLoBeacon beacon;
        Integer customFalloff;
        Iterator<GeLoBeacon> beaconItr = beaconList.iterator();
        ArrayList<GeLoBeacon> returnList = new ArrayList<GeLoBeacon>();

        while (beaconItr.hasNext()) {
            beacon = beaconItr.next();
            // A custom threshold for the id takes precedence over the default. The test is
            // strictly greater, so with a threshold of 50 a strength of 51 passes and 50 does not.
            customFalloff = falloffs.get(beacon.getBeaconId());
            if(customFalloff != null){
                if (beacon.getSignalStregth() > customFalloff) returnList.add(beacon);
            }
            else{
                if (beacon.getSignalStregth() > defaultFalloffs) returnList.add(beacon);
            }
        }

        return returnList;
    }
}
