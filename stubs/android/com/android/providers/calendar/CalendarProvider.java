/* Stand-in for the device's calendar provider (content://com.android.calendar), which the JVM host lacks:
 * one writable calendar, and the events inserted into it, in memory. Tests register it with
 * Robolectric.setupContentProvider. */
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class CalendarProvider extends ContentProvider {
    /** The events by id. */
    public final Map<Long, ContentValues> events = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor calendars = new MatrixCursor(new String[] {"_id", "displayName", "calendar_displayName"});
        // Only /calendars gives a row, and event queries come back empty, unlike the device's
        // provider.
        if (uri.getPath().equals("/calendars"))
            calendars.addRow(new Object[] {1, "Personal", "Personal"});
        return calendars;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        events.put(nextId, values);
        return ContentUris.withAppendedId(uri, nextId++);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return events.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
    }

    /**
     * This ignores the values and returns 0, whereas the device's provider updates the matching
     * rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
