/*
 * Reads photo EXIF data into a string map and converts coordinates between EXIF degree, minute and
 * second rationals, decimal degrees, and degree-minute-second parts or text. getExif uses
 * dmsToDegrees for latitude and longitude; convertToArray and convertToString split decimal
 * degrees with fractionalPart, which subtracts in BigDecimal. getFilePathFromContentUri maps a
 * MediaStore content Uri to a file path.
 */
package org.wellerel.qtp.tool;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class CoordinateTool {

    /**
     * Returns null when the file cannot be read as EXIF; otherwise every key is present, with null
     * for absent tags except altitude, latitude and longitude, which default to "0.0".
     */
    public Map<String, String> getExif(String path) {
        Map<String, String> map = new HashMap<>();
        ExifInterface exifInterface = null;
        try {
            exifInterface = new ExifInterface(path);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        map.put("TAG_APERTURE", exifInterface.getAttribute(ExifInterface.TAG_APERTURE_VALUE));
        map.put("TAG_DATETIME", exifInterface.getAttribute(ExifInterface.TAG_DATETIME));
        map.put("TAG_EXPOSURE_TIME", exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
        map.put("TAG_FLASH", exifInterface.getAttribute(ExifInterface.TAG_FLASH));
        map.put("TAG_FOCAL_LENGTH", exifInterface.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
        map.put("TAG_GPS_ALTITUDE", exifInterface.getAltitude(0.0) + "");
        map.put("TAG_GPS_ALTITUDE_REF", exifInterface.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
        map.put("TAG_GPS_DATESTAMP", exifInterface.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
        // Latitude and longitude are unsigned decimal degrees; the hemisphere is only in the
        // separate _REF entries.
        map.put("TAG_GPS_LATITUDE", dmsToDegrees(exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE)) + "");
        map.put("TAG_GPS_LATITUDE_REF", exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        map.put("TAG_GPS_LONGITUDE", dmsToDegrees(exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)) + "");
        map.put("TAG_GPS_LONGITUDE_REF", exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
        map.put("TAG_GPS_PROCESSING_METHOD", exifInterface.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD));
        map.put("TAG_GPS_TIMESTAMP", exifInterface.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
        map.put("TAG_IMAGE_LENGTH", exifInterface.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
        map.put("TAG_IMAGE_WIDTH", exifInterface.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
        map.put("TAG_ISO", exifInterface.getAttribute(ExifInterface.TAG_ISO_SPEED));
        map.put("TAG_MAKE", exifInterface.getAttribute(ExifInterface.TAG_MAKE));
        map.put("TAG_MODEL", exifInterface.getAttribute(ExifInterface.TAG_MODEL));
        map.put("TAG_ORIENTATION", exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION));
        map.put("TAG_WHITE_BALANCE", exifInterface.getAttribute(ExifInterface.TAG_WHITE_BALANCE));
        return map;
    }

    /**
     * 坐标转换 工具
     */
    private double dmsToDegrees(String gpsString) {
        // Sums comma-separated rationals, dividing the i-th (from 0) by 60^i: "40/1,26/1,4632/100"
        // gives 40 + 26/60 + 46.32/3600 ≈ 40.4462; a missing tag gives 0.
        if (gpsString == null) {

            return 0;
        }

        double result = 0;
        String[] split = gpsString.split(",");

        for (int i = 0; i < split.length; i++) {
            String[] split1 = split[i].split("/");
            result += (Double.parseDouble(split1[0]) / Double.parseDouble(split1[1])) / Math.pow(60, i);
        }
        return result;
    }

    /**
     * Fraction after the integer part, computed from decimal strings so binary noise stays out:
     * 12.75 gives 0.75; the int cast truncates toward zero, so a negative value gives a negative
     * fraction.
     */
    private double fractionalPart(double latLng) {
        BigDecimal bd_latitude = new BigDecimal(Double.toString(latLng));
        BigDecimal bd_latitudeInt = new BigDecimal(Integer.toString((int) latLng));
        return bd_latitude.subtract(bd_latitudeInt).doubleValue();
    }

    /**
     * Splits the absolute value into whole degrees, whole minutes and fractional seconds, so the
     * sign is lost: 30.5125 gives du 30, fen 30 (0.5125 × 60 = 30.75) and miao 45.0 (0.75 × 60).
     */
    public Map<String, Number> convertToArray(double latLng) {
        int dulatitude = (int) Math.floor(Math.abs(latLng));// 获取纬度的度
        double dFmlatitude = fractionalPart(Math.abs(latLng)) * 60;// 获取纬度的分
        int mlatitude = (int) Math.floor(dFmlatitude);
        double dFslatitude = fractionalPart(dFmlatitude) * 60;

        Map<String, Number> result = new HashMap<>();
        result.put("du", dulatitude);
        result.put("fen", mlatitude);
        result.put("miao", dFslatitude);
        return result;
    }

    /**
     * Same split as convertToArray, returned as text with seconds to two decimals: "30.5125" gives
     * 30°30′45.00″; unparsable or null input is logged and treated as 0.
     */
    public String convertToString(String latLng) {
        double latlon = 0;
        try {
            latlon = Double.parseDouble(latLng);
        }catch (Exception e){
            e.printStackTrace();
        }
        int stringulatitude = (int) Math.floor(Math.abs(latlon));// 获取纬度的度
        double dFstringmlatitude = fractionalPart(Math.abs(latlon)) * 60;// 获取纬度的分
        int stringmlatitude = (int) Math.floor(dFstringmlatitude);// 获取纬度的分
        double dFstringslatitude = fractionalPart(dFstringmlatitude) * 60;// 获取纬度的秒
        // "#.00" drops a zero integer part, so seconds below 1 print like .50.
        DecimalFormat df = new DecimalFormat("#.00");
        return stringulatitude + "°" + stringmlatitude + "′" + df.format(dFstringslatitude) + "″";
    }

    /**
     * Returns the MediaStore DATA column of the first row, or null when the query gives no cursor
     * or no rows.
     */
    public static String getFilePathFromContentUri(Uri contentUri,
                                                   ContentResolver contentResolver) {
        String filePath = null;
        String[] filePathColumn = {MediaStore.MediaColumns.DATA};

        Cursor cursor = contentResolver.query(contentUri, filePathColumn, null, null, null);
        if (cursor == null) return null;

        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            filePath = cursor.getString(columnIndex);
        }
        cursor.close();
        return filePath;
    }
}
