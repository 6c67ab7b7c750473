// Stand-in for osmdroid-shape (osmdroid's shapefile module): callback that gives each converted
// overlay the attributes of its DBF record.
package org.osmdroid.shape;

import net.iryndin.jdbf.core.DbfRecord;

import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;

public interface ShapeMetaSetter {
    void set(DbfRecord record, Polygon polygon);

    void set(DbfRecord record, Marker marker);

    void set(DbfRecord record, Polyline polyline);
}
