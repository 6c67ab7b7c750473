/*
 * Returns the grid code for a position from the shared overlayMap, keyed by whole-degree latitude
 * and longitude. When no map is loaded, or the cell has no code, it shows a toast and returns an
 * empty string.
 */
package org.wellerel.qtp.tool;

import android.content.Context;
import android.widget.Toast;

import java.util.HashMap;

import org.wellerel.qtp.R;

public class GridProvider {

    public static HashMap<String, String> overlayMap;

    public static String getGridCode(Context context, double lat, double lon) {
        // 根据经纬度获取网格代码
        if(overlayMap!= null && overlayMap.size() >= 1){
            // The int casts truncate toward zero, so latitude 39.9 and longitude 116.4 give the
            // key "39;116".
            String key = ((int) lat) + ";" + ((int) lon);
            String code = overlayMap.get(key);
            if (code == null || code.isEmpty()){
                Toast.makeText(context, R.string.grid_out_of_range, Toast.LENGTH_LONG).show();
                code = "";
            }
            return code;
        } else {
            Toast.makeText(context, R.string.no_grid_selected, Toast.LENGTH_LONG).show();
            return "";
        }

    }
}
