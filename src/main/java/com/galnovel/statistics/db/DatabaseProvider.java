/*
 * Serves one SQLite table, "statistics_table", through a content provider, using the database
 * obtained from StatisticsDatabaseManager. onCreate reads the provider's authority from the
 * package manager and registers three URI patterns. insert, delete, update and query act only on
 * the "report" and "report/batch" patterns; for "report/#" or an unknown URI they leave the table
 * untouched. Both applyBatch overloads wrap the framework's batch dispatch in one database
 * transaction, so a batch commits or rolls back as a unit. onCreate must succeed before any other
 * call, because each of those methods reads uriMatcher.
 */
package com.galnovel.statistics.db;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.http.model.StatisticsDatabaseManager;

import java.util.ArrayList;

public class DatabaseProvider extends ContentProvider {
    public UriMatcher uriMatcher;
    public String     authority;

    @Override
    public boolean onCreate() {
        // The authority comes from this class's manifest entry, so the patterns below follow
        // whatever authority is declared there; if the lookup yields nothing, onCreate returns
        // false and uriMatcher stays null.
        authority = resolveAuthority(getContext());
        if (TextUtils.isEmpty(authority)) {
            return false;
        }
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, "report",
                URI_STATISTICS_TABLE_MATCH_MANY);
        uriMatcher.addURI(authority, "report/#",
                URI_STATISTICS_TABLE_MATCH_SINGLE);
        uriMatcher.addURI(authority, "report/batch",
                URI_STATISTICS_TABLE_MATCH_BATCH);
        return true;
    }


    private static final int URI_STATISTICS_TABLE_MATCH_MANY = 1;
    private static final int URI_STATISTICS_TABLE_MATCH_SINGLE = 2;
    private static final int URI_STATISTICS_TABLE_MATCH_BATCH = 3;


    /**
     * Returns null, after printing the stack trace, when the package manager has no provider
     * registered for this class.
     */
    public static String resolveAuthority(@NonNull Context context) {
        try {
            ComponentName componentName = new ComponentName(context,
                    DatabaseProvider.class);
            ProviderInfo providerInfo = context.getPackageManager()
                    .getProviderInfo(componentName, 0);
            return providerInfo.authority;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // Unlike the data methods, which quietly do nothing, an unmatched URI here throws.
        switch (uriMatcher.match(uri)) {
            case URI_STATISTICS_TABLE_MATCH_MANY:
                return "vnd.android.cursor.dir/report";
            case URI_STATISTICS_TABLE_MATCH_SINGLE:
                return "vnd.android.cursor.item/report";
            case URI_STATISTICS_TABLE_MATCH_BATCH:
                return "vnd.android.cursor.item/report/batch";
            default:
                break;
        }
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        String message = "DatabaseProvider  ==insert  uri :" + uri;
        SQLiteDatabase db = StatisticsDatabaseManager
                .getInstance(getContext()).getDatabase();
        // rowId starts at 0, so a single-row or unknown URI still returns a Uri ending in "/0".
        // Only a failed db.insert, which returns -1, produces null.
        long rowId = 0;
        switch (uriMatcher.match(uri)) {
            case URI_STATISTICS_TABLE_MATCH_MANY:
            case URI_STATISTICS_TABLE_MATCH_BATCH:
                rowId = db.insert("statistics_table", null,
                        values);
                break;
            default:
                break;
        }
        return rowId == -1 ? null : Uri.parse("content://" + authority + "/" + "report/batch" + "/" + rowId);
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        String message = "DatabaseProvider  ==delete  uri" + uri;
        SQLiteDatabase db = StatisticsDatabaseManager
                .getInstance(getContext()).getDatabase();
        // selection and selectionArgs pass straight to SQLite, so a null selection on a matching
        // URI deletes every row.
        int affectedRowNums = 0;
        switch (uriMatcher.match(uri)) {
            case URI_STATISTICS_TABLE_MATCH_MANY:
            case URI_STATISTICS_TABLE_MATCH_BATCH:
                affectedRowNums = db.delete("statistics_table",
                        selection, selectionArgs);
                break;
            default:
                break;
        }
        return affectedRowNums;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String message = "DatabaseProvider  ==update  uri" + uri;
        SQLiteDatabase db = StatisticsDatabaseManager
                .getInstance(getContext()).getDatabase();
        // As with delete, a null selection on a matching URI updates every row, and other URIs
        // return 0.
        int affectedRowNums = 0;
        switch (uriMatcher.match(uri)) {
            case URI_STATISTICS_TABLE_MATCH_MANY:
            case URI_STATISTICS_TABLE_MATCH_BATCH:
                affectedRowNums = db.update("statistics_table",
                        values, selection, selectionArgs);
                break;
            default:
                break;
        }
        return affectedRowNums;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String message = "DatabaseProvider  ==query  uri" + uri;
        // Stays null for single-row and unknown URIs, so callers must handle a null cursor.
        Cursor cursor = null;
        SQLiteDatabase db = StatisticsDatabaseManager
                .getInstance(getContext()).getDatabase();
        switch (uriMatcher.match(uri)) {
            case URI_STATISTICS_TABLE_MATCH_MANY:
            case URI_STATISTICS_TABLE_MATCH_BATCH:
                cursor = db.query("statistics_table", projection,
                        selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                break;
        }
        return cursor;
    }

    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        operations.size();
        ContentProviderResult[] result;

        SQLiteDatabase db = StatisticsDatabaseManager.getInstance(getContext()).getDatabase();
        try {
            // If any operation throws, setTransactionSuccessful is skipped and endTransaction in
            // the finally block rolls back the work done inside the transaction.
            db.beginTransaction();
            result = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return result;
    }


    @NonNull
    @Override
    public ContentProviderResult[] applyBatch(@NonNull String mainProcessName, @NonNull ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        operations.size();
        ContentProviderResult[] result;
        //注意这里的操作一定要原子性
        SQLiteDatabase db = StatisticsDatabaseManager.getInstance(getContext()).getDatabase();
        try {
            db.beginTransaction();
            // This overload wraps the batch in the same way, passing its first argument unchanged
            // to the framework overload.
            result = super.applyBatch(mainProcessName, operations);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return result;
    }
}
