/*
 * Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric
 * lacks: calendars, events (by id too) and reminders, kept in an in-memory SQLite database that
 * starts with one visible calendar owned by the user.
 */
package com.jallenia.assets.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.Arrays;
import java.util.List;

public final class CalendarProviderStub extends ContentProvider {
    private SQLiteOpenHelper database;

    @Override
    public boolean onCreate() {
        database = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT, visible INTEGER, calendar_access_level INTEGER)");
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT,"
                        + " dtstart INTEGER, dtend INTEGER, eventTimezone TEXT)");
                db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)");
                db.execSQL("INSERT INTO calendars (name, visible, calendar_access_level) VALUES (?, 1, ?)",
                        new Object[]{"本机日历", CalendarContract.Calendars.CAL_ACCESS_OWNER});
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** calendars, events and reminders are tables; a trailing number selects one row by _id. */
    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String table = segments.isEmpty() ? "" : segments.get(0);
        if (!Arrays.asList("calendars", "events", "reminders").contains(table)) {
            throw new IllegalArgumentException("Unknown calendar uri " + uri);
        }
        return table;
    }

    private static String selection(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) return selection;
        return selection == null ? "_id=?" : "(" + selection + ") AND _id=?";
    }

    private static String[] arguments(Uri uri, String[] arguments) {
        if (uri.getPathSegments().size() < 2) return arguments;
        String[] all = arguments == null ? new String[1] : Arrays.copyOf(arguments, arguments.length + 1);
        all[all.length - 1] = uri.getLastPathSegment();
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String sortOrder) {
        return database.getReadableDatabase().query(table(uri), projection,
                selection(uri, selection), arguments(uri, arguments), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts whatever values arrive, while the device provider refuses an event that lacks
        // dtstart or eventTimezone.
        long id = database.getWritableDatabase().insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        return database.getWritableDatabase().update(table(uri), values, selection(uri, selection), arguments(uri, arguments));
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        // Deletes only the matched rows; the device provider also removes an event's reminders
        // along with it.
        return database.getWritableDatabase().delete(table(uri), selection(uri, selection), arguments(uri, arguments));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
