/*
 * Loads images either from local paths or over HTTP, and makes smaller JPEG copies. compressImage
 * decodes a downsampled bitmap via getSmallBitmap and calculateInSampleSize, then writes it at
 * quality 50 into the app's files directory. getImageBitmap picks the network or file loader from
 * the path prefix; both loaders decode at full size and return null on I/O failure.
 */
package org.wellerel.qtp.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageCompress {
    private static String PHOTO_FILE_NAME = "PMSManagerPhoto";
    private String Tag = ImageCompress.class.getSimpleName();

    public static String compressImage(String filepath, Context context){
        File file = new File(filepath);
        // The copy keeps the source file name, so compressing two files with the same name from
        // different folders writes to the same output.
        String outpath = context.getFilesDir().getAbsolutePath()+ "/" +file.getName();
        Bitmap bitmap= getSmallBitmap(filepath);
        File fi = new File(outpath);
        try {
            // Any older copy at the output path is deleted first so the stream starts from an
            // empty file.
            if(!fi.exists()){
                fi.getParentFile().mkdirs();
            } else {
                fi.delete();
            }
            try (FileOutputStream fos = new FileOutputStream(fi)) {
                // If decoding failed, bitmap is null and this call throws, which the catch below
                // turns into returning the original path.
                bitmap.compress(Bitmap.CompressFormat.JPEG,50, fos);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the caller gets the uncompressed source path, so a usable path comes
            // back either way.
            return filepath;
        }
        return fi.getPath();
    }

    public static Bitmap getSmallBitmap(String filePath) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills outWidth and outHeight, without allocating pixels, so the
        // scale can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // 计算缩放比
        options.inSampleSize = calculateInSampleSize(options, 512, 512);

        // 完整解析图片返回bitmap
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 读取图片长宽
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // Example with a 512x512 target: width 4000 and height 3000 give widthRatio round(7.81) =
        // 8 and heightRatio round(5.86) = 6, so inSampleSize is 6; images within 512 in both sides
        // stay at 1.
        if (height > reqHeight || width > reqWidth) {
            // 计算出实际宽高和目标宽高的比率
            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);
            // 选择宽和高中最小的比率作为inSampleSize的值，这样可以保证最终图片的宽和高
            // 一定都会大于等于目标的宽和高。
            inSampleSize = (heightRatio < widthRatio ? heightRatio : widthRatio);
        }
        return inSampleSize;
    }

    public static Bitmap getLoacalBitmap(String urlpath) {
        try (FileInputStream fis = new FileInputStream(urlpath)) {
            return BitmapFactory.decodeStream(fis);  ///把流转化为Bitmap图片

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap getHttpBitmap(String url) {
        URL myFileUrl = null;
        Bitmap bitmap = null;

        try {
            myFileUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            // A connect timeout of 0 means the connect call waits with no time limit.
            conn.setConnectTimeout(0);
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static Bitmap getImageBitmap(String file_url) {
        Bitmap webimage = null;
        // The "http" prefix also matches https addresses; any other string is treated as a local
        // file path.
        if (file_url.substring(0, 4).equals("http")) {
            webimage = getHttpBitmap(file_url);
        }else{
            webimage = getLoacalBitmap(file_url);
        }
        return webimage;
    }
}
