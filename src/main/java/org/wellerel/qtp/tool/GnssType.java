/*
 * Satellite constellations that GpsManager.getGnssType assigns PRN numbers to.
 */
package org.wellerel.qtp.tool;

public enum GnssType {
    NAVSTAR,GLONASS,GALILEO,QZSS,BEIDOU,IRNSS,SBAS,UNKNOWN;


}
