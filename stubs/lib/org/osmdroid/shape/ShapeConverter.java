// Stand-in for osmdroid-shape (osmdroid's shapefile module): reads an ESRI .shp file and the .dbf
// beside it and turns each shape into osmdroid overlays (Polygon, Polyline, Marker).
package org.osmdroid.shape;

import net.iryndin.jdbf.core.DbfRecord;
import net.iryndin.jdbf.reader.DbfReader;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public final class ShapeConverter {
    private ShapeConverter() {}

    /** Which shapes convert accepts; a shape failing a check is skipped (its DBF record is still consumed). */
    public static class ValidationPreferences {
        /** Shapes with more points than this are skipped. */
        public int maxPointsPerShape = 1_000_000;
        /** When true, polygons with a ring whose first and last points differ are skipped. */
        public boolean checkRingClosure = true;
    }

    public static ValidationPreferences getDefaultValidationPreferences() {
        return new ValidationPreferences();
    }

    public static List<Overlay> convert(MapView map, File shpFile, ValidationPreferences prefs, ShapeMetaSetter setter) throws Exception {
        if (prefs == null) prefs = getDefaultValidationPreferences();
        ByteBuffer buf = ByteBuffer.wrap(readAll(shpFile));
        if (buf.limit() < 100 || buf.order(ByteOrder.BIG_ENDIAN).getInt(0) != 9994)
            throw new IOException("Not a shapefile: " + shpFile);
        List<Overlay> out = new ArrayList<>();
        try (DbfReader dbf = new DbfReader(dbfFor(shpFile))) {
            int pos = 100;
            while (pos + 8 <= buf.limit()) {
                buf.order(ByteOrder.BIG_ENDIAN);
                int c = pos + 8, end = c + buf.getInt(pos + 4) * 2;
                if (end > buf.limit() || end < c + 4) throw new IOException("Truncated shape record at byte " + pos);
                pos = end;
                buf.order(ByteOrder.LITTLE_ENDIAN);
                int type = buf.getInt(c);
                DbfRecord record = dbf.read();
                if (type == 0) continue;
                switch (type % 10) {
                    case 1: { // Point
                        Marker m = new Marker(map);
                        m.setPosition(point(buf, c + 4));
                        if (record != null && setter != null) setter.set(record, m);
                        out.add(m);
                        break;
                    }
                    case 8: { // MultiPoint
                        int n = buf.getInt(c + 36);
                        if (n > prefs.maxPointsPerShape) continue;
                        for (int i = 0; i < n; i++) {
                            Marker m = new Marker(map);
                            m.setPosition(point(buf, c + 40 + 16 * i));
                            if (record != null && setter != null) setter.set(record, m);
                            out.add(m);
                        }
                        break;
                    }
                    case 3: case 5: { // PolyLine, Polygon
                        int parts = buf.getInt(c + 36), n = buf.getInt(c + 40);
                        if (n > prefs.maxPointsPerShape) continue;
                        int pts = c + 44 + 4 * parts;
                        List<List<GeoPoint>> rings = new ArrayList<>();
                        for (int p = 0; p < parts; p++) {
                            int from = buf.getInt(c + 44 + 4 * p), to = p + 1 < parts ? buf.getInt(c + 48 + 4 * p) : n;
                            List<GeoPoint> ring = new ArrayList<>();
                            for (int i = from; i < to; i++) ring.add(point(buf, pts + 16 * i));
                            rings.add(ring);
                        }
                        if (type % 10 == 3) {
                            for (List<GeoPoint> line : rings) {
                                Polyline l = new Polyline(map);
                                l.setPoints(line);
                                if (record != null && setter != null) setter.set(record, l);
                                out.add(l);
                            }
                        } else if (!rings.isEmpty() && (!prefs.checkRingClosure || closed(rings))) {
                            Polygon g = new Polygon(map);
                            g.setPoints(rings.get(0));
                            if (rings.size() > 1) g.setHoles(rings.subList(1, rings.size()));
                            if (record != null && setter != null) setter.set(record, g);
                            out.add(g);
                        }
                        break;
                    }
                    default: // other types (e.g. MultiPatch) are skipped
                }
            }
        }
        return out;
    }

    private static GeoPoint point(ByteBuffer buf, int at) {
        return new GeoPoint(buf.getDouble(at + 8), buf.getDouble(at));
    }

    private static boolean closed(List<List<GeoPoint>> rings) {
        for (List<GeoPoint> r : rings) {
            if (r.size() < 4) return false;
            GeoPoint a = r.get(0), b = r.get(r.size() - 1);
            if (a.getLatitude() != b.getLatitude() || a.getLongitude() != b.getLongitude()) return false;
        }
        return true;
    }

    private static File dbfFor(File shp) throws FileNotFoundException {
        String base = shp.getPath().replaceFirst("\\.[^./\\\\]*$", "");
        for (String ext : new String[]{".dbf", ".DBF"}) {
            File f = new File(base + ext);
            if (f.exists()) return f;
        }
        throw new FileNotFoundException("No .dbf beside " + shp);
    }

    private static byte[] readAll(File f) throws IOException {
        byte[] b = new byte[(int) f.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            in.readFully(b);
        }
        return b;
    }
}
