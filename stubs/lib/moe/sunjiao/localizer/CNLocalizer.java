// Stand-in for osmdroid-nominatim's localizer (moe.sunjiao): writes a Nominatim Address in Chinese
// order (country, province, city, county/district, town, village, road) run together.
package moe.sunjiao.localizer;

import moe.sunjiao.nominatim.Address;

public class CNLocalizer {
    private final Address a;

    public CNLocalizer(Address address) {
        this.a = address;
    }

    /** The non-empty parts joined without separator; a part equal to the one before it is left out. */
    public String getLocalizedAddress() {
        StringBuilder sb = new StringBuilder();
        String last = null;
        for (String part : new String[]{a.country, a.state, a.province, a.city, a.county, a.cityDistrict,
                a.district, a.suburb, a.town, a.township, a.village, a.road}) {
            if (part == null || part.trim().isEmpty() || part.equals(last)) continue;
            sb.append(part.trim());
            last = part;
        }
        return sb.toString();
    }
}
