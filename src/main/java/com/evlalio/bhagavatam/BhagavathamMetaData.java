package com.evlalio.bhagavatam;

import android.content.ContentValues;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The contract of the app's content provider: one table a nested class, each with its URI. The
 * server's JSON keys are the column names, so a synced row goes in as it comes.
 */
public class BhagavathamMetaData {
    public static final String AUTHORITY = "com.evlalio.bhagavatam.provider";
    static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    static class Table {
        /**
         * Turns the server's JSON array text into one ContentValues per object, its keys as
         * columns.
         */
        public static ContentValues[] toContentValuesArray(String json) throws JSONException {
            JSONArray array = new JSONArray(json);
            ContentValues[] values = new ContentValues[array.length()];
            for (int n = 0; n < array.length(); n++) {
                JSONObject row = array.getJSONObject(n);
                values[n] = new ContentValues();
                for (Iterator<String> keys = row.keys(); keys.hasNext();) {
                    String key = keys.next();
                    values[n].put(key, row.isNull(key) ? null : row.getString(key));
                }
            }
            return values;
        }
    }

    /** The books: _id, name, page_count, start_page. */
    public static final class Bhagavatham extends Table {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "books");

        public static Uri buildBhagavathamUri(String id) {
            return Uri.withAppendedPath(CONTENT_URI, id);
        }
    }

    /** The pages of all books: _id is the page number, start_page + pager position. */
    public static final class Page extends Table {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "pages");
        public static final String Content = "Content";

        public static Uri buildPageUri(String id) {
            return Uri.withAppendedPath(CONTENT_URI, id);
        }
    }

    /** The answered questions: _id, Question, Answer, author_name, created. */
    public static final class Answer extends Table {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "answers");
    }

    /** The news and events: _id, Title, Content. */
    public static final class Events extends Table {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "events");
    }
}
