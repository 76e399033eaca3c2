/*
 * Shares one writable SQLite connection across callers through a process-wide singleton and a
 * reference count. initialize must run before getInstance, and each openDatabase call is paired
 * with one closeDatabase call; the connection is closed only when the last holder releases it.
 */
package com.velnoria.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseManager {
	private static DatabaseManager instance;
    private static SQLiteOpenHelper openHelper;
    private SQLiteDatabase database;
    private int openCount;

    public static DatabaseManager getInstance() {
        synchronized (DatabaseManager.class) {
            if (instance == null) {
                throw new IllegalStateException(DatabaseManager.class.getSimpleName()
                        + " is not initialized, call initializeInstance(..) method first.");
            }

            return instance;
        }
    }

    /**
     * Only the first non-null helper is kept; any helper passed after that is closed, so the first
     * registration wins.
     */
    public static void initialize(SQLiteOpenHelper helper) {
    	synchronized (DatabaseManager.class) {
            if (instance == null) {
                instance = new DatabaseManager();
            }

            if (openHelper == null) {
                openHelper = helper;
            } else if (helper != null){
                helper.close();
            }
        }
    }

    public SQLiteDatabase openDatabase() {
    	synchronized (this) {
            // The connection opens only on the first nested open and closes when the count drops
            // back to 0. The count rises only once the open has succeeded.
            if (openCount == 0) {
                database = openHelper.getWritableDatabase();
            }
            openCount++;

            return database;
        }
    }

    public void closeDatabase() {
        synchronized (this) {
            // With two opens followed by two closes, the count goes 2, 1, 0, and only the second
            // close shuts the connection.
            openCount--;
            if (openCount == 0) {
                database.close();
            }
        }
    }

}
