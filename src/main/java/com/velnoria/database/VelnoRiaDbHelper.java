/*
 * Stores round-trip-time samples, network snapshots and error records in three SQLite tables and
 * answers the queries built on them. Rows in the RTT and error tables point at a network row
 * through network_info_id, and the upload and detail queries join on that link. Summary methods
 * return live Cursors grouped by package, detail or destination, which the caller reads with the
 * column helpers and then closes. Upload methods collect rows whose is_uploaded flag is 0 in
 * ascending id order, and markUploaded later sets that flag over an id range. The threshold
 * methods count matching rows and compare the count with a fixed limit.
 */
package com.velnoria.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VelnoRiaDbHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "VelnoRiaMain.db";
    public static final int DATABASE_VERSION = 4;
    /**
     * Row cap applied to most summary and list queries, so a grouped result never holds more than
     * 150 rows.
     */
    public static final int LIMITED_NUMBER = 150;

    public static final String TABLE_RTT = "rttlog";
    public static final String TABLE_NETWORK = "network_info";
    public static final String TABLE_ERROR_LOG = "errlog";

    public static final String KEY_ID = "_id";
    public static final String KEY_SYN_TIME = "syntime";
    public static final String KEY_ACK_TIME = "acktime";
    public static final String KEY_RTT = "rttnano";
    public static final String KEY_DEST_IP = "destIP";
    public static final String KEY_DEST_PORT = "destPort";
    public static final String KEY_PACKAGE = "pkgname";
    public static final String KEY_NETWORK_INFO_ID = "network_info_id";
    public static final String KEY_SIGNAL_STRENGTH = "signal_strength";
    public static final String KEY_LINK_SPEED = "link_speed";
    public static final String KEY_NETWORK_TYPE = "network_type";
    public static final String KEY_NETWORK_NAME = "network_name";
    public static final String KEY_IS_UPLOADED = "is_uploaded";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_EXCEPTION = "exception";
    public static final String KEY_DETAIL = "detail";
    public static final String KEY_NETWORK_TIME = "network_time";
    public static final String KEY_APP_ICON = "icon";
    public static final String KEY_COUNTER = "count";
    public static final String KEY_APP_MIN_RTT = "pkgminrtt";
    public static final String KEY_APP_AVG_RTT = "pkgavgrtt";
    public static final String KEY_APP_MAX_RTT = "pkgmaxrtt";
    public static final String KEY_DETAIL_MIN_RTT = "dstminrtt";
    public static final String KEY_DETAIL_AVG_RTT = "dstavgrtt";
    public static final String KEY_DETAIL_MAX_RTT = "dstmaxrtt";
    public static final String KEY_APP_DST_MIN_RTT = "appdstminrtt";
    public static final String KEY_APP_DST_AVG_RTT = "appdstavgrtt";
    public static final String KEY_APP_DST_MAX_RTT = "appdstmaxrtt";

    /**
     * These two values are compared with the target version in onUpgrade; an upgrade to version 1
     * or 2 leaves the schema as it is.
     */
    public static final int CREATE_SQL_RTT = 1;
    public static final int CREATE_SQL_ERR = 2;

    public VelnoRiaDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        // is_uploaded defaults to 0, so every newly inserted row counts as pending until
        // markUploaded flags it.
        db.execSQL("CREATE TABLE " + TABLE_RTT + " (" + KEY_ID
                + " INTEGER PRIMARY KEY," + KEY_SYN_TIME + " INTEGER,"
                + KEY_ACK_TIME + " INTEGER," + KEY_RTT + " INTEGER,"
                + KEY_DEST_IP + " TEXT," + KEY_DEST_PORT + " INTEGER,"
                + KEY_PACKAGE + " TEXT," + KEY_NETWORK_INFO_ID + " INTEGER,"
                + KEY_SIGNAL_STRENGTH + " INTEGER," + KEY_DETAIL + " TEXT,"
                + KEY_IS_UPLOADED + " INTEGER DEFAULT 0 " + ")");

        // network_time lives only in this table; the RTT and error upload queries get it by
        // joining on network_info_id.
        db.execSQL("CREATE TABLE " + TABLE_NETWORK + " (" + KEY_ID
                + " INTEGER PRIMARY KEY," + KEY_NETWORK_TYPE + " TEXT,"
                + KEY_LONGITUDE + " REAL," + KEY_LATITUDE + " REAL,"
                + KEY_NETWORK_NAME + " TEXT," + KEY_LINK_SPEED + " TEXT,"
                + KEY_IS_UPLOADED + " INTEGER DEFAULT 0," + KEY_NETWORK_TIME
                + " INTEGER " + ")");

        db.execSQL("CREATE TABLE " + TABLE_ERROR_LOG + " (" + KEY_ID
                + " INTEGER PRIMARY KEY," + KEY_NETWORK_INFO_ID + " INTEGER,"
                + KEY_SYN_TIME + " INTEGER," + KEY_DEST_IP + " TEXT,"
                + KEY_DEST_PORT + " INTEGER," + KEY_PACKAGE + " TEXT,"
                + KEY_EXCEPTION + " TEXT," + KEY_DETAIL + " TEXT,"
                + KEY_IS_UPLOADED + " INTEGER DEFAULT 0 " + ")");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The switch looks at the target version, not oldVersion. With DATABASE_VERSION at 4,
        // every upgrade takes the default branch: all three tables are dropped and rebuilt empty,
        // so stored rows do not survive.
        switch (newVersion) {
            case CREATE_SQL_RTT:
                break;
            case CREATE_SQL_ERR:
                break;
            default:
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_RTT);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NETWORK);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_ERROR_LOG);
                onCreate(db);
        }
    }

    public Cursor getPackageRttSummary(){
        // The package name is selected twice, once under the alias icon, so the result carries a
        // column named icon. Because rows are grouped by pkgname, _id holds a value from one row
        // of each group. Unlike the other summaries this one has no LIMIT and returns every
        // package, ordered by sample count.
        return getReadableDatabase().rawQuery(
                String.format("SELECT %s, %s, %s as %s, Count(*) %s, MIN(%s) %s, AVG(%s) %s, MAX(%s) %s " +
                                "FROM %s GROUP BY %s ORDER BY %s DESC",
                        KEY_ID, KEY_PACKAGE,
                        KEY_PACKAGE, KEY_APP_ICON, KEY_COUNTER,
                        KEY_RTT, KEY_APP_MIN_RTT, KEY_RTT, KEY_APP_AVG_RTT, KEY_RTT, KEY_APP_MAX_RTT,
                        TABLE_RTT, KEY_PACKAGE, KEY_COUNTER), null);
    }

    public Cursor getDetailRttSummary(String pkgName){
        // Restricts to one package and groups by detail, keeping the 150 details with the most
        // samples.
        return getReadableDatabase().rawQuery(
                String.format("SELECT %s, %s, Count(*) %s, MIN(%s) %s, AVG(%s) %s, MAX(%s) %s " +
                                "FROM %s WHERE %s = ? GROUP BY %s ORDER BY %s DESC LIMIT %d",
                        KEY_ID, KEY_DETAIL,
                        KEY_COUNTER, KEY_RTT, KEY_DETAIL_MIN_RTT, KEY_RTT, KEY_DETAIL_AVG_RTT, KEY_RTT, KEY_DETAIL_MAX_RTT,
                        TABLE_RTT, KEY_PACKAGE, KEY_DETAIL, KEY_COUNTER, LIMITED_NUMBER ), new String[]{pkgName});
    }

    public Cursor getAppDestinationRttSummary(String detail, String pkgName){
        // Min, mean and max RTT per package, destination IP and port for one detail and package
        return getReadableDatabase().rawQuery(
                String.format("SELECT %s, %s, %s, %s, Count(*) %s, MIN(%s) %s, AVG(%s) %s, MAX(%s) %s " +
                                "FROM %s WHERE %s = ? AND %s = ? " +
                                "GROUP BY %s, %s, %s ORDER BY %s DESC LIMIT %d",
                        KEY_ID, KEY_PACKAGE, KEY_DEST_IP, KEY_DEST_PORT,
                        KEY_COUNTER, KEY_RTT, KEY_APP_DST_MIN_RTT, KEY_RTT, KEY_APP_DST_AVG_RTT, KEY_RTT, KEY_APP_DST_MAX_RTT,
                        TABLE_RTT, KEY_DETAIL, KEY_PACKAGE,
                        KEY_PACKAGE, KEY_DEST_IP, KEY_DEST_PORT, KEY_COUNTER, LIMITED_NUMBER ), new String[]{detail, pkgName});
    }

    public Cursor getRttLogsWithNetwork(String pkgName, String destIP, int destPort){
        // The comma join is an inner join, so an RTT row whose network_info_id matches no network
        // row is left out. _id is qualified because both tables have it. destPort is bound as
        // text, but SQLite applies the column's INTEGER affinity to it, so "443" matches a stored
        // 443.
        return getReadableDatabase().rawQuery(
                String.format("SELECT %s.%s, %s, %s, %s, %s, %s FROM %s, %s " +
                        "WHERE %s = ? AND %s = ? AND %s = ? AND %s.%s = %s.%s " +
                        "ORDER BY %s.%s DESC LIMIT %d", TABLE_RTT, KEY_ID, KEY_SYN_TIME, KEY_NETWORK_TYPE, KEY_NETWORK_NAME, KEY_SIGNAL_STRENGTH, KEY_RTT,
                        TABLE_RTT, TABLE_NETWORK,
                        KEY_PACKAGE, KEY_DEST_IP, KEY_DEST_PORT, TABLE_RTT, KEY_NETWORK_INFO_ID, TABLE_NETWORK, KEY_ID,
                        TABLE_RTT, KEY_ID, LIMITED_NUMBER
                ), new String[]{pkgName, destIP,Integer.toString(destPort)});
    }

    /**
     * Reads by column name, so it works with any cursor here that selects pkgname, for example
     * getPackageRttSummary or getRecentErrors.
     */
    public String getPackageName(Cursor mCursor){
        return mCursor.getString(mCursor.getColumnIndex("pkgname"));
    }

    public ArrayList<Map<String, String>> getRecentRttLogs(int limit){
        // Synchronizing on the helper makes this method wait for the other synchronized methods;
        // the Cursor-returning queries do not take this lock.
        synchronized (this) {
            ArrayList<Map<String, String>> rttLogs = new ArrayList<>();

            // Only rows still marked 0 are returned, oldest id first, and limit is joined into the
            // SQL text instead of being bound; in SQLite a negative LIMIT removes the cap.
            Cursor cursor = getReadableDatabase().rawQuery(
                    String.format("SELECT %s.%s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s, %s " +
                            "WHERE %s.%s = ? AND %s.%s = %s.%s " +
                            "ORDER BY %s.%s ASC LIMIT " + limit, TABLE_RTT, KEY_ID, KEY_SYN_TIME, KEY_ACK_TIME, KEY_RTT,
                            KEY_DEST_IP, KEY_DEST_PORT, KEY_PACKAGE, KEY_SIGNAL_STRENGTH, KEY_DETAIL,
                            KEY_NETWORK_TIME, TABLE_RTT, TABLE_NETWORK,
                            TABLE_RTT, KEY_IS_UPLOADED, TABLE_RTT, KEY_NETWORK_INFO_ID, TABLE_NETWORK, KEY_ID,
                            TABLE_RTT, KEY_ID
                    ), new String[]{"0"});
            // On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
            // skipped and an empty list comes back.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Map<String, String> rttLog = new HashMap<>();

                // Indices follow the SELECT order: 0 is rttlog._id and 9 is network_time from the
                // joined row. A NULL column yields a null map value, and adding a column to the
                // query shifts every later index.
                rttLog.put(KEY_ID, cursor.getString(0));
                rttLog.put(KEY_SYN_TIME, cursor.getString(1));
                rttLog.put(KEY_ACK_TIME, cursor.getString(2));
                rttLog.put(KEY_RTT, cursor.getString(3));
                rttLog.put(KEY_DEST_IP, cursor.getString(4));
                rttLog.put(KEY_DEST_PORT, cursor.getString(5));
                rttLog.put(KEY_PACKAGE, cursor.getString(6));
                rttLog.put(KEY_SIGNAL_STRENGTH, cursor.getString(7));
                rttLog.put(KEY_DETAIL, cursor.getString(8));
                rttLog.put(KEY_NETWORK_TIME, cursor.getString(9));

                rttLogs.add(rttLog);
                cursor.moveToNext();
            }
            cursor.close();

            return rttLogs;
        }
    }

    /**
     * Both bounds are inclusive and are compared through integer affinity, so startId "5" and
     * endId "9" flag ids 5 to 9 in whichever table is named; tableName goes straight into the
     * update.
     */
    public void markUploaded(String tableName, String startId, String endId){
        synchronized (this) {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues values = new ContentValues();
            // The string "1" is stored as the integer 1 because of the column's INTEGER affinity,
            // which makes the row drop out of the "= 0" upload queries.
            values.put(KEY_IS_UPLOADED, "1");

            db.update(tableName, values, String.format("%s>=? AND %s<=?", KEY_ID, KEY_ID),
                    new String[]{startId, endId});
            db.close();
        }
    }

    public boolean hasManyRttSamples(int networkId, String packageName, String dstIP, int dstPort){
        synchronized (this) {
            SQLiteDatabase db = getReadableDatabase();
            // A count query always returns exactly one row, so the moveToFirst check only guards
            // the read.
            Cursor cursor = db.rawQuery(
                    String.format("SELECT count(*) FROM %s WHERE %s = ? AND %s = ? AND %s = ? AND %s = ?",
                            TABLE_RTT, KEY_NETWORK_INFO_ID, KEY_PACKAGE, KEY_DEST_IP, KEY_DEST_PORT),
                    new String[]{String.valueOf(networkId), packageName, dstIP, String.valueOf(dstPort)});
            boolean result = false;
            if (cursor.moveToFirst()) {
                // Returns true from 501 matching rows on, where network, package, IP and port must
                // all match.
                result = cursor.getLong(0) > 500;
            }
            cursor.close();
            db.close();
            return result;
        }
    }

    /**
     * Counts rows on this network whose pkgname is "DNS" and whose detail starts with qname
     * followed by two commas. For example, "a.com" builds the pattern "a.com,,%". Four or more
     * matches give true. A % or _ inside qname also acts as a LIKE wildcard.
     */
    public boolean hasRecentDnsRecords(int networkId, String detail, String dstIP, int dstPort, String qname){
        synchronized (this) {
            SQLiteDatabase db = getReadableDatabase();
            // The doubled %% is Java format escaping and leaves a single LIKE wildcard at the end
            // of the pattern.
            String compareString = String.format("%s,,%%", qname);
            Cursor cursor = db.rawQuery(
                    String.format("SELECT count(*) FROM %s WHERE %s = ? AND %s = ? AND %s LIKE ? AND %s = ? AND %s = ?",
                            TABLE_RTT, KEY_NETWORK_INFO_ID, KEY_PACKAGE, KEY_DETAIL, KEY_DEST_IP, KEY_DEST_PORT),
                    new String[]{String.valueOf(networkId),"DNS", compareString, dstIP, String.valueOf(dstPort)});
            boolean result = false;
            if (cursor.moveToFirst()) {
                // Four matches give true and three give false.
                result = cursor.getLong(0) >=4L;
            }
            cursor.close();
            db.close();

            return result;
        }
    }

    public boolean hasManyErrors(int networkId, String packageName, String exception, String detail, String dstIP, int dstPort){
        synchronized (this) {
            SQLiteDatabase db = getReadableDatabase();
            // All six columns are compared with =, so an exception or detail stored as NULL never
            // matches and adds nothing to the count.
            Cursor cursor = db.rawQuery(
                    String.format("SELECT count(*) FROM %s WHERE %s = ? AND %s = ? AND %s = ? AND %s = ? AND %s = ? AND %s = ?",
                            TABLE_ERROR_LOG, KEY_NETWORK_INFO_ID, KEY_PACKAGE, KEY_EXCEPTION, KEY_DETAIL, KEY_DEST_IP, KEY_DEST_PORT),
                    new String[]{String.valueOf(networkId), packageName, exception, detail, dstIP, String.valueOf(dstPort)});
            boolean result = false;
            if (cursor.moveToFirst()) {
                // True from 51 matching error rows on.
                result = cursor.getLong(0) > 50;
            }
            cursor.close();
            db.close();

            return result;
        }
    }

    public Cursor getRecentErrors(){
        // Returns the 150 error rows with the highest ids without joining the network table, and
        // aliases pkgname as icon just like the RTT summaries.
        return getReadableDatabase().rawQuery(
                String.format("SELECT %s, %s as %s, %s, %s, %s, %s, %s FROM %s ORDER BY %s DESC LIMIT %d",
                        KEY_ID, KEY_PACKAGE, KEY_APP_ICON, KEY_PACKAGE, KEY_DEST_IP, KEY_DETAIL, KEY_SYN_TIME, KEY_EXCEPTION,
                        TABLE_ERROR_LOG, KEY_ID, LIMITED_NUMBER), null);
    }

    public Cursor getDestinationRttSummary(String detail) {
        // Covers every package for one detail and uses the same appdst aliases as
        // getAppDestinationRttSummary, so a cursor from either query can be read the same way.
        return getReadableDatabase().rawQuery(
                String.format("SELECT %s, %s, %s, %s, Count(*) %s, MIN(%s) %s, AVG(%s) %s, MAX(%s) %s " +
                                "FROM %s WHERE %s = ? GROUP BY %s, %s, %s ORDER BY %s DESC LIMIT %d",
                        KEY_ID, KEY_PACKAGE, KEY_DEST_IP, KEY_DEST_PORT,
                        KEY_COUNTER, KEY_RTT, KEY_APP_DST_MIN_RTT, KEY_RTT, KEY_APP_DST_AVG_RTT, KEY_RTT, KEY_APP_DST_MAX_RTT,
                        TABLE_RTT, KEY_DETAIL,
                        KEY_PACKAGE, KEY_DEST_IP, KEY_DEST_PORT, KEY_COUNTER, LIMITED_NUMBER), new String[]{detail});
    }

    /**
     * destIP is selected by the destination summaries, getRecentErrors and getLatestRttLogs, so
     * this reader fits cursors from any of them.
     */
    public String getDestIp(Cursor mCursor){
        return mCursor.getString(mCursor.getColumnIndex("destIP"));
    }

    public ArrayList<Map<String, String>> getRecentErrorLogs(int limit){
        synchronized (this) {
            ArrayList<Map<String, String>> errorLogs = new ArrayList<>();

            // Mirrors getRecentRttLogs for the error table: pending rows only, oldest first, and
            // network_time pulled through the join, so errors without a matching network row are
            // skipped.
            Cursor cursor = getReadableDatabase().rawQuery(
                    String.format("SELECT %s.%s, %s, %s, %s, %s, %s, %s, %s FROM %s, %s " +
                                    "WHERE %s.%s = ? AND %s.%s = %s.%s " +
                                    "ORDER BY %s.%s ASC LIMIT " + limit, TABLE_ERROR_LOG, KEY_ID, KEY_SYN_TIME,
                            KEY_DEST_IP, KEY_DEST_PORT, KEY_PACKAGE, KEY_EXCEPTION, KEY_DETAIL,
                            KEY_NETWORK_TIME, TABLE_ERROR_LOG, TABLE_NETWORK,
                            TABLE_ERROR_LOG, KEY_IS_UPLOADED, TABLE_ERROR_LOG, KEY_NETWORK_INFO_ID, TABLE_NETWORK, KEY_ID,
                            TABLE_ERROR_LOG, KEY_ID
                    ), new String[]{"0"});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Map<String, String> errorLog = new HashMap<>();

                // Indices differ from the RTT version: 1 is syntime and 7 is network_time,
                // following this query's own column order.
                errorLog.put(KEY_ID, cursor.getString(0));
                errorLog.put(KEY_SYN_TIME, cursor.getString(1));
                errorLog.put(KEY_DEST_IP, cursor.getString(2));
                errorLog.put(KEY_DEST_PORT, cursor.getString(3));
                errorLog.put(KEY_PACKAGE, cursor.getString(4));
                errorLog.put(KEY_EXCEPTION, cursor.getString(5));
                errorLog.put(KEY_DETAIL, cursor.getString(6));
                errorLog.put(KEY_NETWORK_TIME, cursor.getString(7));

                errorLogs.add(errorLog);
                cursor.moveToNext();
            }
            cursor.close();

            return errorLogs;
        }
    }

    public int getDestPort(Cursor mCursor){
        // Uses getInt, so a stored port comes back as a number rather than the text form that the
        // map-based methods return.
        return mCursor.getInt(mCursor.getColumnIndex("destPort"));
    }

    public Cursor getLatestRttLogs(){
        // Returns the 200 most recent RTT logs
        return getReadableDatabase().rawQuery(
                String.format("SELECT %s, %s as %s, %s, %s, %s, %s, %s, %s FROM %s " +
                                "ORDER BY %s DESC LIMIT %d", KEY_ID, KEY_PACKAGE, KEY_APP_ICON,
                        KEY_PACKAGE, KEY_DEST_IP, KEY_DETAIL, KEY_SYN_TIME, KEY_DEST_PORT,
                        KEY_RTT, TABLE_RTT, KEY_ID, 200), null);
    }

    public Cursor getEndpointRttSummary(String pkgName){
        // Returns rows of one package grouped by destination IP and port,
        // with the RTT statistics of each group
        return getReadableDatabase().rawQuery(
                String.format("SELECT %s, %s, %s, Count(*) %s, MIN(%s) %s, AVG(%s) %s, MAX(%s) %s " +
                                "FROM %s WHERE %s = ? GROUP BY %s, %s ORDER BY %s DESC LIMIT %d", KEY_ID,
                        KEY_DEST_IP, KEY_DEST_PORT, KEY_COUNTER, KEY_RTT,
                        KEY_DETAIL_MIN_RTT, KEY_RTT, KEY_DETAIL_AVG_RTT, KEY_RTT,
                        KEY_DETAIL_MAX_RTT, TABLE_RTT, KEY_PACKAGE, KEY_DEST_IP,
                        KEY_DEST_PORT, KEY_COUNTER, LIMITED_NUMBER ), new String[]{pkgName});
    }

    public String getDetail(Cursor mCursor){
        // detail is selected by getDetailRttSummary, getRecentErrors and getLatestRttLogs; the
        // other summaries do not return it.
        return mCursor.getString(mCursor.getColumnIndex("detail"));
    }

    public ArrayList<Map<String, String>> getNetworkInfos(){
        synchronized (this) {
            ArrayList<Map<String, String>> networkInfos = new ArrayList<>();

            // Returns every pending network row with no LIMIT, oldest id first, and longitude and
            // latitude are stored as REAL but come back through getString as text.
            Cursor cursor = getReadableDatabase().rawQuery(
                    String.format("SELECT %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s = ? ORDER BY %s ASC",
                            KEY_ID, KEY_LONGITUDE, KEY_LATITUDE, KEY_NETWORK_NAME, KEY_LINK_SPEED, KEY_NETWORK_TYPE, KEY_NETWORK_TIME,
                            TABLE_NETWORK, KEY_IS_UPLOADED, KEY_ID),
                    new String[]{"0"});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Map<String, String> networkInfo = new HashMap<>();

                networkInfo.put(KEY_ID, cursor.getString(0));
                networkInfo.put(KEY_LONGITUDE, cursor.getString(1));
                networkInfo.put(KEY_LATITUDE, cursor.getString(2));
                networkInfo.put(KEY_NETWORK_NAME, cursor.getString(3));
                networkInfo.put(KEY_LINK_SPEED, cursor.getString(4));
                networkInfo.put(KEY_NETWORK_TYPE, cursor.getString(5));
                networkInfo.put(KEY_NETWORK_TIME, cursor.getString(6));

                networkInfos.add(networkInfo);
                cursor.moveToNext();
            }
            cursor.close();

            return networkInfos;
        }
    }
}
