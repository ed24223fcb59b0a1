/*
 * Stores the app's local data in SQLite: two video catalogues and a version row for each, picked
 * by tabIndex (1 selects the first catalogue's tables, any other value the second's), plus
 * single-row tables for a unique ID, the preferred video quality, a notification setting and
 * app-version details. Most methods open a database handle through SQLiteOpenHelper, run one query
 * or write, and close the handle. Any change of DATABASE_VERSION, up or down, drops every table
 * and rebuilds it with onCreate, so all stored rows and settings are lost.
 */
package com.landetix.www.landetix.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.landetix.www.landetix.constants.AppUtils;

import java.util.ArrayList;

public class VideoDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "AUMSUM.db";
    /**
     * Raising or lowering this number makes SQLiteOpenHelper call onUpgrade or onDowngrade on the
     * next open. Both wipe and recreate the schema.
     */
    private static final int DATABASE_VERSION = 5;

    public VideoDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tab-1 catalogue. id is the primary key, so inserting an existing id makes insert return
        // -1 instead of replacing the row.
        String sql = "CREATE TABLE videos (id TEXT PRIMARY KEY, title TEXT, launch_date TEXT, category TEXT, isvideofordemo INTEGER)";
        db.execSQL(sql);

        // Both settings tables are used with a single row, id 1, which insertSettingsIfEmpty
        // writes and getVersionNo and updateVersionNo read and change.
        sql = "CREATE TABLE aumsum_settings (id INTEGER PRIMARY KEY, version_no TEXT)";
        db.execSQL(sql);

        sql = "CREATE TABLE mands_settings (id INTEGER PRIMARY KEY, version_no TEXT)";
        db.execSQL(sql);

        // The single-row tables below are seeded here because handleUniqueGuid, handleVideoQuality
        // and checkAppVersion only ever UPDATE them and never insert.
        sql = "CREATE TABLE unique_guid (UniqueID TEXT);";
        db.execSQL(sql);
        sql = "INSERT INTO unique_guid (UniqueID) VALUES('');";
        db.execSQL(sql);

        sql = "CREATE TABLE video_quality (Quality TEXT);";
        db.execSQL(sql);
        sql = "INSERT INTO video_quality (Quality) VALUES('640');";
        db.execSQL(sql);

        sql = "CREATE TABLE notification_settings (NotificationSettings TEXT);";
        db.execSQL(sql);
        sql = "INSERT INTO notification_settings (NotificationSettings) VALUES('1');";
        db.execSQL(sql);

        // Tab-2 catalogue. vid_no receives the value insertVideo gets as launch_date, alongside
        // four paid and four demo links per video.
        sql = "CREATE TABLE ms_videos (id TEXT PRIMARY KEY, title TEXT, vid_no TEXT, category TEXT, isvideofordemo INTEGER, paidlink1 TEXT, paidlink2 TEXT, paidlink3 TEXT, paidlink4 TEXT, demolink1 TEXT, demolink2 TEXT, demolink3 TEXT, demolink4 TEXT);";
        db.execSQL(sql);

        sql = "CREATE TABLE version_setting (LatestVersion INTEGER, VersionCompulsory INTEGER, ActualVersion TEXT, SkipVersionUpdate INTEGER);";
        db.execSQL(sql);
        // Seeded with zeros and empty version text, so the first type-2 checkAppVersion call with
        // any nonzero version rewrites the row.
        sql = "INSERT INTO version_setting (LatestVersion, VersionCompulsory, ActualVersion, SkipVersionUpdate) VALUES(0, 0, '', 0);";
        db.execSQL(sql);
    }

    /**
     * Performs the same wipe as onUpgrade. IF EXISTS keeps a missing table from aborting the
     * drops.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql = "DROP TABLE IF EXISTS videos";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS aumsum_settings";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS mands_settings";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS unique_guid";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS video_quality";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS notification_settings";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS ms_videos";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS version_setting";
        db.execSQL(sql);
        // Must come after the drops, because CREATE TABLE fails on a table that still exists.
        onCreate(db);
    }

    /**
     * Ignores both version numbers: any upgrade discards all catalogue rows, settings, the stored
     * unique ID and the version details.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql = "DROP TABLE IF EXISTS videos";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS aumsum_settings";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS mands_settings";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS unique_guid";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS video_quality";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS notification_settings";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS ms_videos";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS version_setting";
        db.execSQL(sql);
        onCreate(db);
    }

    /**
     * Seeds the version row for a catalogue, but decides by the catalogue's video table, not its
     * settings table. It inserts id 1 with versionNo only when no videos are stored. If row 1
     * already exists, insert fails on the primary key and returns -1 without throwing, so the old
     * version stays.
     */
    public void insertSettingsIfEmpty(String versionNo, int tabIndex) {
        String tableName = (tabIndex == 1) ? "aumsum_settings" : "mands_settings";
        String videoTableName = (tabIndex == 1) ? "videos" : "ms_videos";

        SQLiteDatabase db = this.getReadableDatabase();

        long numRows = DatabaseUtils.queryNumEntries(db, videoTableName);
        int rowCount = (int) numRows;
        // The readable handle is closed before a writable one is opened for the insert.
        db.close();

        if (rowCount == 0) {
            db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("id", 1);
            values.put("version_no", versionNo);

            db.insert(tableName, null, values);
            db.close();
        }
    }

    /**
     * Counts rows in the chosen settings table. The result is 0 or 1 as long as only
     * insertSettingsIfEmpty adds rows.
     */
    public int getSettingsCount(int tabIndex) {
        String tableName = (tabIndex == 1) ? "aumsum_settings" : "mands_settings";

        SQLiteDatabase db = this.getReadableDatabase();
        long numRows = DatabaseUtils.queryNumEntries(db, tableName);
        int rowCount = (int) numRows;
        db.close();

        return rowCount;
    }

    /**
     * Requires row id 1 to exist, because version_no is read straight after moveToFirst. Callers
     * seed it first, for example through insertSettingsIfEmpty.
     */
    public String getVersionNo(int tabIndex) {
        String tableName = (tabIndex == 1) ? "aumsum_settings" : "mands_settings";
        String[] columns = {"version_no"};
        String selection = "id=?";

        SQLiteDatabase db = this.getReadableDatabase();
        String[] selectionArgs = {"1"};
        Cursor cursor = db.query(tableName, columns, selection, selectionArgs, null, null, null);
        cursor.moveToFirst();
        String versionNo = cursor.getString(cursor.getColumnIndex("version_no"));
        cursor.close();
        db.close();
        return versionNo;
    }

    /**
     * Overwrites version_no on row id 1. If that row is absent, update changes zero rows and
     * nothing is inserted.
     */
    public void updateVersionNo(String versionNo, int tabIndex) {
        String tableName = (tabIndex == 1) ? "aumsum_settings" : "mands_settings";

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("version_no", versionNo);
        db.update(tableName, values, "id = ? ", new String[]{"1"});
        db.close();
    }

    /**
     * For tab 1, only id, title, category, isvideofordemo and launch_date are stored, and the
     * eight link arguments are ignored. For any other tab, launch_date goes into vid_no together
     * with all eight links. A duplicate id makes insert return -1 and keeps the existing row.
     */
    public void insertVideo(String id, String title, String launch_date, String category, int tabIndex,
                            int isFreeVideo, String paidVideoLink1, String paidVideoLink2, String paidVideoLink3,
                            String paidVideoLink4, String freeVideoLink1, String freeVideoLink2, String freeVideoLink3,
                            String freeVideoLink4) {
        String tableName;
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("title", title);
        values.put("category", category);
        values.put("isvideofordemo", isFreeVideo);

        if (tabIndex == 1) {
            values.put("launch_date", launch_date);
            tableName = "videos";
        } else {
            values.put("vid_no", launch_date);
            values.put("paidlink1", paidVideoLink1);
            values.put("paidlink2", paidVideoLink2);
            values.put("paidlink3", paidVideoLink3);
            values.put("paidlink4", paidVideoLink4);
            values.put("demolink1", freeVideoLink1);
            values.put("demolink2", freeVideoLink2);
            values.put("demolink3", freeVideoLink3);
            values.put("demolink4", freeVideoLink4);
            tableName = "ms_videos";
        }

        db.insert(tableName, null, values);
        db.close();
    }

    /**
     * SQLite's long row count is narrowed to int.
     */
    public int getVideoCount(int tabIndex) {
        String tableName = (tabIndex == 1) ? "videos" : "ms_videos";
        SQLiteDatabase db = this.getReadableDatabase();

        long numRows = DatabaseUtils.queryNumEntries(db, tableName);
        int rowCount = (int) numRows;
        db.close();

        return rowCount;
    }

    /**
     * Titles come newest first, by launch_date for tab 1 and by vid_no otherwise. Both columns are
     * TEXT, so they compare as strings: vid_no '9' sorts ahead of '10' in descending order. An
     * empty filterCategory returns every row; otherwise only rows whose category equals one of the
     * comma-separated names are returned.
     */
    public ArrayList<String> getVideoTitles(String filterCategory, int tabIndex, Context context) {
        ArrayList<String> videoTitles = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        String query = "";
        String[] selectionArgs = null;
        if (filterCategory.equals("")) {
            if (tabIndex == 1) {
                query = "select * from videos order by launch_date desc";
            } else {
                query = "select * from ms_videos order by vid_no desc";
            }
        } else {
            // One placeholder per comma-separated category
            String placeholders = "";
            // The split does no trimming, so 'Physics, Biology' yields ' Biology' with a leading
            // space, which matches nothing. 'Physics,Biology' gives two values and the
            // placeholders '?,?'.
            String[] filterValue = filterCategory.split(",");
            for (int i = 0; i < filterValue.length; i++) {
                if (placeholders.equals("")) {
                    placeholders = "?";
                } else {
                    placeholders += ",?";
                }
            }
            // The category values are bound to the placeholders rather than spliced into the SQL
            // text.
            selectionArgs = filterValue;

            if (tabIndex == 1) {
                query = "select * from videos where category IN (" + placeholders + ") order by launch_date desc";
            } else {
                query = "select * from ms_videos where category IN (" + placeholders + ") order by vid_no desc";
            }
        }

        Cursor cursor = db.rawQuery(query, selectionArgs);
        // On an empty result, moveToFirst leaves the cursor past the end, so the loop is skipped
        // and an empty list is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            String videoTitle = "";
            // Only on tab 2, and only when AppUtils reports the user as not subscribed (0), rows
            // with isvideofordemo 0 get the HTML '(Demo)' suffix. getVideoIdAndLinks strips this
            // exact string, so the two literals must stay identical.
            if (tabIndex == 2 && AppUtils.isUserSubscribed(context) == 0) {
                String demoIcon = (cursor.getInt(cursor.getColumnIndex("isvideofordemo")) == 0)
                        ? " <font color=#EF5350><small>(Demo)</small></font>" : "";
                videoTitle = cursor.getString(cursor.getColumnIndex("title")) + demoIcon;
            } else {
                videoTitle = cursor.getString(cursor.getColumnIndex("title"));
            }
            videoTitles.add(videoTitle);

            cursor.moveToNext();
        }
        cursor.close();
        db.close();

        return videoTitles;
    }

    /**
     * Returns each distinct category once. For tab 1, seven named categories map to -7 through -1
     * and come first in that fixed order; other names sort after them alphabetically, because
     * SQLite orders numbers before text. Tab 2 has no ORDER BY, so its order is whatever SQLite's
     * grouping yields.
     */
    public ArrayList<String> getCategories(int tabIndex) {
        ArrayList<String> categories = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        String query = "";
        if (tabIndex == 1) {
            query = "select category from videos group by category ORDER BY CASE WHEN category = 'Biology' THEN -7 WHEN category = 'Physics' THEN -6 WHEN category = 'Chemistry' THEN -5 WHEN category = 'Basic Science' THEN -4 WHEN category = 'Basic Math' THEN -3 WHEN category = 'Advanced Math' THEN -2 WHEN category = 'Amazing Facts' THEN -1 ELSE category END";
        } else {
            query = "select category from ms_videos group by category";
        }
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            String category = cursor.getString(cursor.getColumnIndex("category"));
            categories.add(category);

            cursor.moveToNext();
        }
        cursor.close();
        db.close();

        return categories;
    }

    /**
     * Finds a video by its displayed title after removing any '(Demo)' suffix and surrounding
     * spaces. Tab 1 returns the id alone. Other tabs return the id and eight links joined by '#',
     * such as 'v1#p1#p2#p3#p4#d1#d2#d3#d4', which callers split by position. A NULL link column
     * becomes the text 'null' in its position. A matching row must exist, and with duplicate
     * titles the first row returned is used.
     */
    public String getVideoIdAndLinks(String videoTitle, int tabIndex) {
        String demoTag = " <font color=#EF5350><small>(Demo)</small></font>";
        videoTitle = videoTitle.replace(demoTag, "");
        videoTitle = videoTitle.trim();

        SQLiteDatabase db = this.getReadableDatabase();
        String data = "";

        if (tabIndex == 1) {
            String[] columns = {"id"};
            String selection = "title=?";
            Cursor cursor = db.query("videos", columns, selection, new String[]{videoTitle}, null, null, null);
            cursor.moveToFirst();
            data = cursor.getString(cursor.getColumnIndex("id"));
            cursor.close();
        } else {
            String[] columns = {"id", "paidlink1", "paidlink2", "paidlink3", "paidlink4", "demolink1", "demolink2", "demolink3", "demolink4"};
            String selection = "title=?";
            Cursor cursor = db.query("ms_videos", columns, selection, new String[]{videoTitle}, null, null, null);
            cursor.moveToFirst();
            data = cursor.getString(cursor.getColumnIndex("id")) + "#"
                    + cursor.getString(cursor.getColumnIndex("paidlink1")) + "#"
                    + cursor.getString(cursor.getColumnIndex("paidlink2")) + "#"
                    + cursor.getString(cursor.getColumnIndex("paidlink3")) + "#"
                    + cursor.getString(cursor.getColumnIndex("paidlink4")) + "#"
                    + cursor.getString(cursor.getColumnIndex("demolink1")) + "#"
                    + cursor.getString(cursor.getColumnIndex("demolink2")) + "#"
                    + cursor.getString(cursor.getColumnIndex("demolink3")) + "#"
                    + cursor.getString(cursor.getColumnIndex("demolink4"));
            cursor.close();
        }
        db.close();

        return data;
    }

    /**
     * Empties the chosen catalogue and leaves its settings row in place. The table name comes only
     * from the two literals.
     */
    public void deleteVideos(int tabIndex) {
        String tableName = (tabIndex == 1) ? "videos" : "ms_videos";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from " + tableName);
        db.close();
    }

    /**
     * Type 1 returns the stored ID, which is empty text right after creation. Type 2 overwrites
     * the ID and returns '1'. Any other type returns ''. An exception is logged and the method
     * returns whatever uniqueId held at that point, so a failed write gives ''.
     */
    public String handleUniqueGuid(String newUniqueId, int type) {
        String uniqueId = "";
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            if (type == 1) { // Fetch previously stored uniqueId
                String selectQuery = "SELECT UniqueID FROM unique_guid; ";

                Cursor cursor = db.rawQuery(selectQuery, null);
                if (cursor.moveToFirst()) {
                    do {
                        uniqueId = cursor.getString(0);
                    } while (cursor.moveToNext());
                }

                cursor.close();
            } else if (type == 2) { // Update latest uniqueId
                String updateQuery = "UPDATE unique_guid  SET UniqueID = ?;";

                // The UPDATE has no WHERE clause and relies on the table holding only the row
                // seeded by onCreate.
                db.execSQL(updateQuery, new Object[]{newUniqueId});
                uniqueId = "1";
            }
        } catch (Exception exc) {
            Log.i("DB Exception", exc.getMessage());
        }

        return uniqueId;
    }

    /**
     * Follows the same read and write contract as handleUniqueGuid, but for the quality row. On a
     * write, '0' is stored as '1', and any other value, such as '640', is stored unchanged.
     */
    public String handleVideoQuality(String videoQuality, int type) {
        String qualityId = "";
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            if (type == 1) { // Fetch previously stored videoQuality
                String selectQuery = "SELECT Quality FROM video_quality; ";

                Cursor cursor = db.rawQuery(selectQuery, null);
                if (cursor.moveToFirst()) {
                    do {
                        qualityId = cursor.getString(0);
                    } while (cursor.moveToNext());
                }

                cursor.close();
            } else if (type == 2) { // Update latest videoQuality
                if (videoQuality.equals("0")) {
                    videoQuality = "1";
                }
                String updateQuery = "UPDATE video_quality  SET Quality = ?;";

                db.execSQL(updateQuery, new Object[]{videoQuality});
                qualityId = "1";
            }
        } catch (Exception exc) {
            Log.i("DB Exception", exc.getMessage());
        }

        return qualityId;
    }

    /**
     * Reads the stored version row, then acts on type. Type 2 rewrites the row only if the stored
     * latest number, compulsory flag or version text differs, and any rewrite resets
     * SkipVersionUpdate to 0. Type 3 stores skipVersionUpdate alone. Any other type returns the
     * row as 'latest,compulsory,actual,skip', which is '0,0,,0' right after creation.
     */
    public String checkAppVersion(int latestVersion, int isVersionCompulsory, String actualVersion, int skipVersionUpdate, int type) {
        String checkVersion = "";
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // Fetch details of previous stored latest version
            String selectQuery = "SELECT LatestVersion, VersionCompulsory, ActualVersion, SkipVersionUpdate FROM version_setting; ";

            Cursor cursor = db.rawQuery(selectQuery, null);
            int versionNumber = 0, isCompulsory = 0;
            String actualVersionValue = "";
            if (cursor.moveToFirst()) {
                do {
                    checkVersion = cursor.getString(0) + "," + cursor.getString(1) + "," + cursor.getString(2) + "," + cursor.getString(3);
                    versionNumber = Integer.parseInt(cursor.getString(0));
                    isCompulsory = Integer.parseInt(cursor.getString(1));
                    actualVersionValue = cursor.getString(2);
                } while (cursor.moveToNext());
            }
            cursor.close();

            if (type == 2) { // Update latest version details
                // With stored values 12, 0, '1.2', a call with 13, 0, '1.3' rewrites the row and
                // clears the skip flag. Repeating the same call finds no difference and writes
                // nothing.
                if (versionNumber != latestVersion || isCompulsory != isVersionCompulsory || !actualVersionValue.equals(actualVersion)) {
                    // The int values are concatenated into the SQL, while the version text is
                    // bound as an argument.
                    String updateQuery = "UPDATE version_setting  SET LatestVersion = " + latestVersion + ", " +
                            "VersionCompulsory = " + isVersionCompulsory + ", " +
                            "ActualVersion = ?, SkipVersionUpdate = " + 0 + ";";

                    db.execSQL(updateQuery, new Object[]{actualVersion});
                }
            } else if (type == 3) { // Update user option for skip version update
                String updateQuery = "UPDATE version_setting  SET SkipVersionUpdate = " + skipVersionUpdate + ";";

                db.execSQL(updateQuery);
            } else {
                // Any other type only returns the stored version details
                return checkVersion;
            }
            // Reached only for types 2 and 3. It replaces the read details with '1' even when type
            // 2 found nothing to change.
            checkVersion = "1";
        } catch (Exception exc) {
            // After an exception, checkVersion keeps whatever it held: the read details, or '' if
            // the read itself failed.
            Log.i("DB Exception", exc.getMessage());
        }

        return checkVersion;
    }
}
