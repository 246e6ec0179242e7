/*
 * Defines and creates the timeline table in its own database file, trackash.db1, apart from the
 * accounts file. Each row is an event whose account column holds an account name as plain text,
 * with no link enforced between the two files. Every column is TEXT, including amount and time, so
 * callers convert values themselves. Description, time, category and amount are NOT NULL, so an
 * insert without any of them fails.
 */
package com.brabetix.trackash.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class Database_HelpHandler extends SQLiteOpenHelper {

	// database version
	private static final int DATABASE_VERSION = 1;

	// database name
	private static final String DATABASE_NAME = "trackash.db1";

	// table name
	public static final String TABLE_TIMELINE = "timeline";

	 //Table Columns names
	 public static final String KEY_ID = "_id";
	 public static final String KEY_DESCRIPTION = "description";
	 public static final String KEY_TIME = "time";
	 public static final String KEY_CATEGORY ="category";
	 public static final String KEY_AMOUNT = "amount";
	 public static final String KEY_AMOUNTTYPE = "amttype";
	 public static final String KEY_HIGHLIGHT = "highlight";
	 public static final String KEY_GEOLOC = "geoloc";
	 public static final String KEY_LOC = "loc";
	 public static final String KEY_ACCOUNT = "account";
	 public static final String KEY_OBJECTID = "objectid";
	 public static final String KEY_TYPE = "type";
	 public static final String KEY_FUTURE = "future";
	 public static final String KEY_DIRTY = "dirty";
	 public static final String KEY_RECURRING = "recurring";
	
	public Database_HelpHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Opens or creates the file directly and closes it at once; this does not set the schema
		// version, so the helper still runs onCreate on first access while the stored version is
		// 0.
		context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null).close();
	}

	//Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.w("creating 11", "Table");
		// AUTOINCREMENT stops SQLite from reusing the _id values of deleted rows.
		String CREATE_TIMELINE_TABLE = "CREATE TABLE " + TABLE_TIMELINE + "("
				+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
				+ KEY_DESCRIPTION + " TEXT NOT NULL," 
				+ KEY_TIME+ " TEXT NOT NULL," 
                + KEY_CATEGORY+ " TEXT NOT NULL,"
                + KEY_AMOUNT + " TEXT NOT NULL,"
				+ KEY_AMOUNTTYPE + " TEXT,"
				+ KEY_HIGHLIGHT + " TEXT,"
                + KEY_GEOLOC + " TEXT," 
                + KEY_LOC + " TEXT," 
				+ KEY_ACCOUNT + " TEXT," 
				+ KEY_OBJECTID + " TEXT,"
				+ KEY_TYPE + " TEXT," 
				+ KEY_FUTURE+ " TEXT," 
				+ KEY_DIRTY +" TEXT,"
				+ KEY_RECURRING +" TEXT"
				+ ")";
		
		db.execSQL(CREATE_TIMELINE_TABLE);
		
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TIMELINE);
		
		// Create tables again
		onCreate(db);
	}	
}
