package org.wellerel.qtp.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A grid shapefile set. largePath is where its parts are kept on the device without the suffix:
 * <filesDir>/file/grid/large/<filename>/<filename>.
 */
public class Grid {
    /**
     * <filesDir>/file/grid/large/, set when the application starts.
     */
    public static String largeDir;
    public String name;
    public String label;
    public String filename;
    public String largePath;

    public Grid(String name, String label, String filename) {
        this.name = name;
        this.label = label;
        this.filename = filename;
        this.largePath = largeDir + filename + "/" + filename;
    }

    /**
     * One entry of /user/grid/getlist; the file name is the last segment of file_path_large.
     */
    public Grid(JSONObject json) throws JSONException {
        this(json.getString("name"), json.getString("name"),
                json.getString("file_path_large").substring(json.getString("file_path_large").lastIndexOf('/') + 1));
    }
}
