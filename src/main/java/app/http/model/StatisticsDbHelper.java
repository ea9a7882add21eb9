/*
 * Creates and versions the SQLite file that holds statistics_table, with one row per record keyed
 * by its string id.
 */
package app.http.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

public class StatisticsDbHelper extends SQLiteOpenHelper {
    public StatisticsDbHelper(@Nullable Context context) {
        // Version 2 makes SQLiteOpenHelper call onUpgrade for files that were created at version
        // 1.
        super(context, "statistics.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS statistics_table(_id VARCHAR(100) PRIMARY KEY,status INTEGER,protocol INTEGER,json text,timestamp VARCHAR(100))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //从版本1升级需要添加status字段
        if (oldVersion == 1) {
            // Version 1 tables have no status column, and adding it with default 0 gives existing
            // rows the same status that new records start with.
            String sql = "alter table statistics_table add column status INTEGER default 0";
            db.execSQL(sql);
        }
    }


    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
