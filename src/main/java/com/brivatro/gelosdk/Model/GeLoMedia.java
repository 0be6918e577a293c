package com.brivatro.gelosdk.Model;

import java.io.Serializable;

/**
 * One media item of a tour or hunt beacon, filled by Gson from {"url": ...}
 */
public class GeLoMedia implements Serializable {

    /**
     * There is no setter; Gson fills this field by reflection from "url".
     */
    String url;

    public String getUrl() {
        return url;
    }
}
