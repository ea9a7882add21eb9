/*
 * Keeps one shared manager that opens the statistics database lazily through StatisticsDbHelper
 * and hands every caller the same writable SQLiteDatabase. Call getInstance first; getDatabase
 * then builds the helper and opens the database on first use, under the class lock.
 */
package app.http.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class StatisticsDatabaseManager {
    public static volatile StatisticsDatabaseManager instance;

    public StatisticsDbHelper helper = null;
    public volatile SQLiteDatabase database = null;
    public Context context;

    public StatisticsDatabaseManager(Context context) {
        this.context = context;
    }

    /**
     * The Context from the first call is kept, and later calls get the existing instance whatever
     * Context they pass.
     */
    public static StatisticsDatabaseManager getInstance(Context context) {
        if (instance == null) {
            synchronized (StatisticsDatabaseManager.class) {
                if (instance == null) {
                    instance = new StatisticsDatabaseManager(context);
                }
            }
        }
        return instance;
    }

    public SQLiteDatabase getDatabase() {
        if (database == null) {
            synchronized (StatisticsDatabaseManager.class) {
                if (database == null) {
                    helper = new StatisticsDbHelper(this.context);
                    database = helper.getWritableDatabase();
                }
            }
        }
        return database;
    }

}
