package org.wellerel.qtp.entity;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;

import java.io.File;

import org.wellerel.qtp.tool.CoordinateTool;
import org.wellerel.qtp.tool.ImageCompress;

/**
 * A picked photo: its EXIF is read from the original, and a compressed copy is kept in the app's
 * files directory.
 */
public class ImageEntity {
    private final String path;
    private final String exif;

    public ImageEntity(Context context, String source) {
        String realPath = getRealFilePath(context, source);
        exif = new Gson().toJson(new CoordinateTool().getExif(realPath));
        path = ImageCompress.compressImage(realPath, context);
    }

    public String getPath() {
        return path;
    }

    public String getAsStringExif() {
        return exif;
    }

    public Long getSize() {
        return new File(path).length();
    }

    /**
     * content:// resolves through the media store, file:// loses its scheme, and a plain path is
     * returned as it is; null when it cannot be resolved.
     */
    public static String getRealFilePath(Context context, String path) {
        if (path == null) {
            return null;
        }
        try {
            if (path.startsWith("content://")) {
                return CoordinateTool.getFilePathFromContentUri(Uri.parse(path), context.getContentResolver());
            }
            return path.startsWith("file://") ? Uri.parse(path).getPath() : path;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
