package com.brivatro.gelosdk.Model.Beacons;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Builds a beacon from given requirements and parameters
 */
public class GeLoBeaconBuilder implements Serializable {

    //Built beacon parameters
    byte[] mAdvertisementData;
    int mSignalStrength;
    int mSignalCeiling;
    int mTimeToLive;

    //Hex digits used for byte to string conversion
    final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Takes given requirements and creates a builder with them
     */
    public GeLoBeaconBuilder(HashMap<String, Object> requirements){
        // Throws if "signalCeiling" is missing (unboxing null) or not an Integer.
        mSignalCeiling = (int)requirements.get("signalCeiling");
    }

    /**
     * Attempts to build a single beacon with a given configuration.
     * This should be called each time we detect a beacon from the device
     */
    public GeLoBeacon buildWithConfiguration(byte[] advertisementData,
                                             int signalStrength,
                                             int timeToLive){
        GeLoBeacon beacon = null;

        // The inputs are kept in fields so the private build helpers can read them; this makes a
        // builder unsafe to share between threads.
        mAdvertisementData = advertisementData;
        mSignalStrength = signalStrength;
        mTimeToLive = timeToLive;

        //Check to see if this beacon is at a close enough signal strength
        if (!meetsSignalStrengthRequirements())
            return beacon;

        //Make sure there is some advertisement data to create a beacon from
        if (advertisementData == null)
            return beacon;

        //Check to see if this is a hardware beacon and return it if so
        beacon = hardwareBeacon();

        return beacon;
    }

    /**
     * Returns if the signal strength of this beacon meets the requirements of this builder
     */
    private boolean meetsSignalStrengthRequirements(){
        // A reading of 0 is rejected outright. Otherwise only strengths at or below the ceiling
        // pass; with negative RSSI values, a ceiling of -80 accepts -90 but rejects -70.
        if (mSignalStrength == 0)
            return false;
        else return mSignalStrength <= mSignalCeiling;
    }

    /**
     * Returns a hardware beacon from the built advertisement data,
     * null if it is not a hardware beacon
     */
    private GeLoBeacon hardwareBeacon(){
        //Too short to carry a manufacturer
        if (mAdvertisementData.length < 3)
            return null;

        //We can start by checking the manufacturer
        int manufacturerID = (mAdvertisementData[2] & 0xFF);
        // Manufacturer byte 200 marks a GeLo beacon. Its builder reads bytes 6 and 8 to 11, so it
        // needs at least 12 bytes, and a shorter packet is no beacon.
        if (manufacturerID == 200) {
            if (mAdvertisementData.length < 12)
                return null;
            return buildGeLoBeacon();
        }

        //Too short to carry a GeLoCL UUID and serial number
        if (mAdvertisementData.length < 29)
            return null;

        //If this wasn't a GeLo beacon, then we should check if this is a GeLoCL beacon, otherwise, return null.
        String UUIDHex = bytesToHex(Arrays.copyOfRange(mAdvertisementData, 9, 25));
        // Bytes 9 to 24 must match this UUID exactly, written as uppercase hex.
        if (UUIDHex.equals("11E44F094EC4407E9203CF57A50FBCE0")){
            return buildGeLoCLBeacon();
        }

        return null;
    }

    /*
     * Building Beacons
     */

    /**
     * Builds and returns a GeLoBeacon using already instantiated parameters
     */
    private GeLoBeacon buildGeLoBeacon(){
        int powerSetting = (mAdvertisementData[6] & 0xFF);
        // copyOfRange pads with zeros when the array is shorter than 12 bytes.
        byte[] serial = Arrays.copyOfRange(mAdvertisementData, 8, 12);
        // Little-endian: bytes 01 02 00 00 give 0x0201 = 513.
        int serialNumber = bytesToInt(serial);
        GeLoBeacon beacon = new GeLoBeacon(mSignalStrength, serialNumber, mTimeToLive, powerSetting);
        return beacon;
    }

    /**
     * Builds and returns a GeLoCLBeacon object using already instantiated parameters
     */
    private GeLoCLBeacon buildGeLoCLBeacon(){
        // Big-endian, unlike bytesToInt: bytes 00 00 02 01 give 513.
        int serialNumber = ((mAdvertisementData[25] & 0xFF) << 24) | ((mAdvertisementData[26] & 0xFF) << 16) | ((mAdvertisementData[27] & 0xFF) << 8) | (mAdvertisementData[28] & 0xFF);
        GeLoCLBeacon beacon = new GeLoCLBeacon(mSignalStrength, serialNumber, mTimeToLive);
        return beacon;
    }

    /*
     * Byte manipulation
     */

    /**
     * Returns a hex string representation of the bytes in the input array
     * @param bytes
     * @return Hex string representation of the bytes
     */
    private static String bytesToHex(byte[] bytes){
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Takes a 4 byte array and interprets the 4 bytes as an integer
     * Returns the integer, could re-factor to allow for variable byte data
     * @param bytes 4 byte representation of an integer
     */
    private int bytesToInt(byte[] bytes){
        int value = 0;
        for(int i = 0; i < bytes.length; ++i) {
            // The lowest byte comes first; a set top bit in the fourth byte makes the result
            // negative.
            value += (bytes[i] & 0xFF) << (8 * i);
        }
        return value;
    }
}
