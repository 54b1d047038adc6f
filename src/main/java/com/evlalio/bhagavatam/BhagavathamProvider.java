package com.evlalio.bhagavatam;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves BhagavathamMetaData from SQLite: a table, or one of its rows by _id. A row stored again
 * under its _id replaces the old one, and each change notifies the table's URI.
 */
public class BhagavathamProvider extends ContentProvider {
    /**
     * Array order fixes the match codes: the table at index n matches code n, and its row path
     * matches n + TABLES.length, so n + 4.
     */
    private static final String[] TABLES = { "books", "pages", "answers", "events" };
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        for (int n = 0; n < TABLES.length; n++) {
            MATCHER.addURI(BhagavathamMetaData.AUTHORITY, TABLES[n], n);
            MATCHER.addURI(BhagavathamMetaData.AUTHORITY, TABLES[n] + "/#", n + TABLES.length);
        }
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // Version 1, and onCreate below runs only when no database file exists yet, on the first
        // getReadableDatabase or getWritableDatabase call rather than here.
        mHelper = new SQLiteOpenHelper(getContext(), "bhagavatam.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE books (_id INTEGER PRIMARY KEY, name TEXT, page_count INTEGER, start_page INTEGER)");
                db.execSQL("CREATE TABLE pages (_id INTEGER PRIMARY KEY, Content TEXT)");
                db.execSQL("CREATE TABLE answers (_id INTEGER PRIMARY KEY, Question TEXT, Answer TEXT, author_name TEXT, created TEXT)");
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, Title TEXT, Content TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Folds both codes of a table back onto its name. For example, pages/40 matches 1 + 4 = 5, and
     * 5 % 4 = 1 gives "pages". NO_MATCH is -1, which the < 0 check catches.
     */
    private static String table(Uri uri) {
        int match = MATCHER.match(uri);
        if (match < 0)
            throw new IllegalArgumentException("Unknown URI " + uri);
        return TABLES[match % TABLES.length];
    }

    private void notifyChange(String table) {
        getContext().getContentResolver().notifyChange(
                Uri.withAppendedPath(BhagavathamMetaData.BASE_URI, table), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table = table(uri);
        // A row URI discards the caller's selection and matches the last path segment against _id.
        if (MATCHER.match(uri) >= TABLES.length) {
            selection = "_id = ?";
            selectionArgs = new String[] { uri.getLastPathSegment() };
        }
        Cursor c = mHelper.getReadableDatabase().query(table, projection, selection,
                selectionArgs, null, null, sortOrder);
        // Uses the table URI, not the request URI, so a one-row cursor also refreshes when any row
        // of its table is written.
        c.setNotificationUri(getContext().getContentResolver(),
                Uri.withAppendedPath(BhagavathamMetaData.BASE_URI, table));
        return c;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String table = table(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // CONFLICT_REPLACE drops the row with the same _id before inserting, so a resync
            // overwrites the old row. If an exception escapes, the transaction is not marked
            // successful and none of the rows are kept.
            for (ContentValues row : values)
                db.insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Observers are notified only after endTransaction, so they read committed rows. The
        // return value is the number of rows passed in, not a count of successful inserts.
        notifyChange(table);
        return values.length;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        bulkInsert(uri, new ContentValues[] { values });
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        // A null selection deletes every row of the table, and count holds how many were removed.
        int count = mHelper.getWritableDatabase().delete(table, selection, selectionArgs);
        notifyChange(table);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
