/*
 * Plain holder for latitude, longitude and elevation, each 0.0 until its setter is called; the
 * setters never touch createTime, so a refilled object still reports its first creation time.
 */
package org.wellerel.qtp.entity;

/**
 * A position fix; createTime is the moment the object was made, in milliseconds.
 */
public class MyLocation {
    private double lat;
    private double lon;
    private double ele;
    private final long createTime = System.currentTimeMillis();

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public double getEle() {
        return ele;
    }

    public void setEle(double ele) {
        this.ele = ele;
    }

    public long getCreateTime() {
        return createTime;
    }
}
