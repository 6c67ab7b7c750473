/*
 * Opens the app's SQLite database by an explicit file path and builds its schema by hand: four
 * tables for projects, images, field survey records and statistics. Older databases get their
 * later columns through ALTER TABLE steps. The static db handle is shared: getDb opens it once and
 * reuses it, init reopens it and replaces it, and getNewDb returns a separate handle that is not
 * cached. getUUID makes text primary keys for the id columns.
 */
package org.wellerel.qtp.tool;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Random;
import java.util.UUID;

import org.wellerel.qtp.R;

public class SQLiteInit extends SQLiteOpenHelper {
    private Context context;
    private String DB_NAME;
    /**
     * Shared by getDb and init; whichever of them runs first sets it, and init always replaces it
     * with a freshly opened handle.
     */
    public static SQLiteDatabase db;

    public SQLiteInit(Context context) {
        // Version 1 and empty onCreate/onUpgrade mean this helper never builds or migrates
        // anything; the schema exists only after init has run.
        super(context, context.getString(R.string.DB_NAME), null, 1);
        this.context = context;
        this.DB_NAME = context.getString(R.string.DB_NAME);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Opens the database only on the first call and returns the same handle afterwards.
     */
    public static SQLiteDatabase getDb(Context context) {
        String DB_NAME = context.getString(R.string.DB_NAME);
        if (db == null) {
            // Every "files" in the files-dir path becomes "databases", e.g. /data/user/0/app/files
            // gives /data/user/0/app/databases/NAME.db.
            db = context.openOrCreateDatabase(context.getFilesDir().getAbsolutePath().replace("files", "databases") + "/" + DB_NAME + '.' + "db", Context.MODE_PRIVATE, null);
        }
        return db;
    }

    /**
     * Same path as getDb, but each call opens a new handle and does not store it, so the caller
     * owns it and must close it.
     */
    public static SQLiteDatabase getNewDb(Context context) {
        String DB_NAME = context.getString(R.string.DB_NAME);
        return context.openOrCreateDatabase(context.getFilesDir().getAbsolutePath().replace("files", "databases") + "/" + DB_NAME + '.' + "db", Context.MODE_PRIVATE, null);
    }

    //数据表记录项目，项目下有图像记录和野外调查记录
    public static SQLiteDatabase init(Context context) {
        String DB_NAME = context.getString(R.string.DB_NAME);
        // Reassigning the static field here means later getDb calls return this handle, not any
        // earlier one.
        db = context.openOrCreateDatabase(context.getFilesDir().getAbsolutePath().replace("files", "databases") + "/" + DB_NAME + '.' + "db", Context.MODE_PRIVATE, null);
//项目表
        String recordProject = "create table if not exists " + context.getString(R.string.RECORD_PROJECT_TABLE_NAME) + "(id text primary key ," +
                "cloudId text," +
                "creator text," +
                "template text," +
                "creatorName text ," +
                "type text," +
                "name text," +
                "department text," +
                "remark text," +
                "coverImg text," +
                "createTime datetime," +
                "synced int," +
                "user text)";
        // "if not exists" leaves an existing table exactly as it was, so columns added to these
        // definitions later never reach old databases; the ALTER steps below cover that.
        db.execSQL(recordProject);
//图像表
        String imageTable = "create table if not exists " + context.getString(R.string.RECORD_IMAGE_TABLE_NAME) + "(id text primary key," +
                "cloudId text," +
                "creator text," +
                "record text," +
                "recordProject text ," +
                "species text," +
                "image text," +
                "createTime datetime," +
                "size int," +
                "exif text," +
                "lon text," +
                "lat text," +
                "ele text," +
                "grid text," +
                "observeTime datetime," +
                "administrative_area text," +
                "small_place text," +
                "morphological_description text," +
                "gatherer text," +
                "identification_used text," +
                "synced int)";
        db.execSQL(imageTable);
//野外调查记录
        String surveyRecordTable = "create table if not exists " + context.getString(R.string.RECORD_TABLE_NAME) + "(id text primary key,"
                + "cloudId text,"
                + "creator text,"
                + "species text,"
                + "template text,"
                + "lon text,"
                + "lat text,"
                + "ele text,"
                + "remark text,"
                + "recordProject text ,"
                + "jsonInfo text,"
                + "createTime datetime,"
                + "observeTime datetime,"
                + "grid text,"
                + "codePrefix text,"
                + "codeIndex int,"
                + "administrative_area text,"
                + "small_place text,"
                + "morphological_description text,"
                + "fieldIdentification text,"
                + "gatherer text,"
                + "synced int)";
        db.execSQL(surveyRecordTable);
//统计表
        String messageTable = "create table if not exists " + context.getString(R.string.MESSAGE_TABLE_NAME) + "(id text primary key,"
                + "submited int,"
                + "creator text,"
                + "creatorName text,"
                + "projectCount int,"
                + "recordCount int,"
                + "imageCount int,"
                + "collectionCount int,"
                + "molecularMaterialsCount int,"
                + "germplasmCount int,"
                + "germplasmLivingMaterialsCount int,"
                + "lat text,"
                + "lon text,"
                + "ele text,"
                + "createTime datetime,"
                + "startTime datetime,"
                + "grid text,"
                + "administrative_area text,"
                + "small_place text)";
        db.execSQL(messageTable);
        //检查表字段是否存在
        if (!checkColumnExists(db, context.getString(R.string.RECORD_PROJECT_TABLE_NAME), "synced")) {
            // Each ALTER is guarded by its own check and its own try, so one failure does not stop
            // the remaining columns from being added.
            try {
                db.execSQL("ALTER TABLE " + context.getString(R.string.RECORD_PROJECT_TABLE_NAME) + " ADD COLUMN  synced int");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        if (!checkColumnExists(db, context.getString(R.string.RECORD_PROJECT_TABLE_NAME), "user")) {
            try {
                db.execSQL("ALTER TABLE " + context.getString(R.string.RECORD_PROJECT_TABLE_NAME) + " ADD COLUMN  user text");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // The same two-step pattern is used for the survey record table; project and record tables
        // are the only ones patched this way.
        if (!checkColumnExists(db, context.getString(R.string.RECORD_TABLE_NAME), "synced")) {
            try {
                db.execSQL("ALTER TABLE " + context.getString(R.string.RECORD_TABLE_NAME) + " ADD COLUMN  synced int");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        if (!checkColumnExists(db, context.getString(R.string.RECORD_TABLE_NAME), "fieldIdentification")) {
            try {
                db.execSQL("ALTER TABLE " + context.getString(R.string.RECORD_TABLE_NAME) + " ADD COLUMN  fieldIdentification text");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return db;
    }

    /**
     * Looks up the table's stored CREATE statement in sqlite_master and matches the column name as
     * a LIKE pattern "%name%". The result is true whenever that text appears anywhere in the
     * statement. After an ALTER ADD COLUMN, SQLite rewrites that stored statement, so the next
     * check finds the column.
     */
    private static boolean checkColumnExists(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = null;
        boolean result = false;
        try {
            //noinspection all 查寻数据库中所有的表
            cursor = db.rawQuery("select * from sqlite_master where name = ? and sql like ?", new String[]{tableName, "%" + columnName + "%"});
            // Any row at all means a match; the cursor's contents are not read.
            if (null != cursor && cursor.moveToFirst()) {
                result = true;
            }
        } catch (Exception e) {
            // Errors are only logged and the method returns false, which makes init attempt the
            // ALTER; a failing ALTER is caught there.
            Log.e("SQLiteInit", "checkColumnExists2..." + e.getMessage());
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;

    }

    /**
     * Gives 32 hex characters from a random UUID without its dashes, followed by a random number
     * from 100 to 999 (nextInt(900) yields 0–899). That makes 35 characters in all, e.g. "…9f" +
     * "417".
     */
    public static String getUUID() {
        UUID uuuid = UUID.randomUUID();
        Random r = new Random();
        int number = r.nextInt(900) + 100;
        return uuuid.toString().replace("-", "") + number;
    }


}
