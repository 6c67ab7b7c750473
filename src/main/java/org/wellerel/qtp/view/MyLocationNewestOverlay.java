/*
 * osmdroid location overlay that turns each GPS fix into GCJ-02 coordinates before drawing it. It
 * also centers the arrow and person icons on their bitmaps.
 */
package org.wellerel.qtp.view;

import android.graphics.Bitmap;
import android.location.Location;

import org.wellerel.qtp.tool.PositionUtils;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class MyLocationNewestOverlay extends MyLocationNewOverlay {
    public MyLocationNewestOverlay( MapView mapView) {
        super(mapView);
    }

    public MyLocationNewestOverlay(IMyLocationProvider myLocationProvider, MapView mapView) {
        super(myLocationProvider, mapView);
    }

    @Override
    protected void setLocation(Location location) {
        // Every fix passes through here, so the marker is drawn in the shifted GCJ-02 coordinates
        // rather than raw GPS ones.
        super.setLocation(PositionUtils.gps_To_Gcj02(location));
    }

    @Override
    public void setDirectionArrow(Bitmap directionArrowBitmap, Bitmap personBitmap) {
        super.setDirectionArrow(directionArrowBitmap, personBitmap);
        // Puts the arrow's pivot and the person hotspot at the exact middle of each bitmap, e.g. a
        // 48×48 image gives 24,24. Any exception, such as a null bitmap, is ignored, and the
        // values set by the superclass stay.
        try{
            mDirectionArrowCenterX=mDirectionArrowBitmap.getWidth()/2.0f;
            mDirectionArrowCenterY=mDirectionArrowBitmap.getHeight()/2.0f;
            setPersonHotspot(mPersonBitmap.getWidth() / 2.0f, mPersonBitmap.getHeight()/2.0f);
        }catch (Exception ignored){

        }

    }
}
