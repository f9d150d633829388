package com.belrarex.zula;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Remembers which calendar event was created for which event post, so the event can be removed
 * from the calendar when the post's event is cancelled. Each row holds the post id and the path
 * of the event's Uri in the calendar provider (e.g. "/events/42").
 */
public class CalendarEventsDB {
	private static final String DATABASE_NAME = "calendar_events.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "events";

	private static final String KEY_ROWID = "_id";
	private static final String KEY_POST_ID = "POST_ID";
	private static final String KEY_EVENT_URI = "EVENT_URI";

	private final Context context;
	private DatabaseHelper helper;
	private SQLiteDatabase db;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (" + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ KEY_POST_ID + " TEXT NOT NULL, " + KEY_EVENT_URI + " TEXT NOT NULL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public CalendarEventsDB(Context context) {
		this.context = context;
	}

	public CalendarEventsDB open() {
		helper = new DatabaseHelper(context);
		db = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		helper.close();
	}

	/**
	 * Returns the new row id, or -1 on failure.
	 */
	public long createEventEntry(String postId, String eventUriPath) {
		ContentValues values = new ContentValues();
		values.put(KEY_POST_ID, postId);
		values.put(KEY_EVENT_URI, eventUriPath);
		return db.insert(TABLE, null, values);
	}

	/**
	 * The rows of the post, oldest first, with the columns _id and EVENT_URI.
	 */
	public Cursor fetchEventEntryByPostId(String postId) {
		return db.query(TABLE, new String[]{ KEY_ROWID, KEY_EVENT_URI }, KEY_POST_ID + "=?",
				new String[]{ postId }, null, null, KEY_ROWID);
	}

	public boolean deleteEventEntry(long rowId) {
		return db.delete(TABLE, KEY_ROWID + "=?", new String[]{ String.valueOf(rowId) }) > 0;
	}
}
