/*
 * Defines four osmdroid tile sources, each with zoom 0 to 19 and 256-pixel PNG tiles. The three
 * Google layers differ only in their lyrs parameter and are spread over two servers, while the
 * AutoNavi one is given its two URLs directly.
 */
package org.wellerel.qtp.entity;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

/**
 * The map's online tile layers; each tile URL is a base URL followed by x, y and zoom.
 */
public class GoogleTileSource extends OnlineTileSourceBase {

    public static final OnlineTileSourceBase GoogleRoads = new GoogleTileSource("GoogleRoads", "lyrs=m");
    public static final OnlineTileSourceBase GoogleSatelliteHybrid = new GoogleTileSource("GoogleSatelliteHybrid", "lyrs=y");
    public static final OnlineTileSourceBase GoogleTerrainHybrid = new GoogleTileSource("GoogleTerrainHybrid", "lyrs=p");
    public static final OnlineTileSourceBase AutoNaviVector = new GoogleTileSource("AutoNaviVector", new String[]{
            "http://webrd01.is.autonavi.com/appmaptile?lang=zh_cn&size=1&scale=1&style=8",
            "http://webrd02.is.autonavi.com/appmaptile?lang=zh_cn&size=1&scale=1&style=8"});

    private GoogleTileSource(String name, String layer) {
        this(name, new String[]{"http://mt0.google.com/vt/" + layer, "http://mt1.google.com/vt/" + layer});
    }

    private GoogleTileSource(String name, String[] baseUrls) {
        super(name, 0, 19, 256, ".png", baseUrls);
    }

    @Override
    public String getTileURLString(long pMapTileIndex) {
        // Appends the tile coordinates to one of the base URLs; tile x 3, y 5 at zoom 4 gives base
        // + "&x=3&y=5&z=4".
        return getBaseUrl() + "&x=" + MapTileIndex.getX(pMapTileIndex) + "&y=" + MapTileIndex.getY(pMapTileIndex)
                + "&z=" + MapTileIndex.getZoom(pMapTileIndex);
    }
}
