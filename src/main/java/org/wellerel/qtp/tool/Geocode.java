/*
 * Asks Nominatim for the address of a map point in zh-cn and formats the result with CNLocalizer;
 * it returns an empty string when no address comes back.
 */
package org.wellerel.qtp.tool;

import moe.sunjiao.localizer.CNLocalizer;
import moe.sunjiao.nominatim.Address;
import moe.sunjiao.nominatim.Nominatim;

import org.osmdroid.util.GeoPoint;

public class Geocode {
    String getAddress(GeoPoint geoPoint) {
        Nominatim nominatim = new Nominatim(geoPoint, "zh-cn", "KIB-e-Expedition / 1.0.2");
        Address address = nominatim.getAddress();
        if (address != null) {
            CNLocalizer localizer = new CNLocalizer(address);
            return localizer.getLocalizedAddress();
        }
        return "";
    }
}
