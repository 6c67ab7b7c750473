// Stand-in for osmdroid-nominatim (moe.sunjiao): reverse-geocodes one point through the
// OpenStreetMap Nominatim service and parses the reply's "address" object.
package moe.sunjiao.nominatim;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.osmdroid.util.GeoPoint;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class Nominatim {
    private static final String ENDPOINT = "https://nominatim.openstreetmap.org/reverse";
    private final GeoPoint point;
    private final String language, userAgent;

    public Nominatim(GeoPoint point, String language, String userAgent) {
        this.point = point;
        this.language = language;
        this.userAgent = userAgent;
    }

    /** Blocking network call; returns null when it fails or the reply has no address. */
    public Address getAddress() {
        HttpURLConnection conn = null;
        try {
            String url = String.format(Locale.US, "%s?format=jsonv2&lat=%.7f&lon=%.7f&accept-language=%s",
                    ENDPOINT, point.getLatitude(), point.getLongitude(), URLEncoder.encode(language, "UTF-8"));
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("User-Agent", userAgent);
            if (conn.getResponseCode() / 100 != 2) return null;
            try (Reader r = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                JsonObject reply = new Gson().fromJson(r, JsonObject.class);
                JsonElement a = reply == null ? null : reply.get("address");
                return a != null && a.isJsonObject() ? new Gson().fromJson(a, Address.class) : null;
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
