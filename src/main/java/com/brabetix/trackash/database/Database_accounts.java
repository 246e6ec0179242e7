/*
 * Creates the accounts table in trackash.db, the file that Accounts_Helper opens. The table's
 * column order (_id, objectid, account, type, currency_country, country) differs from the
 * Accounts_Helper projection that its positional reads follow, and Accounts_Helper never writes
 * objectid. Because onUpgrade drops and recreates the table, raising the version empties it.
 */
package com.brabetix.trackash.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Database_accounts extends SQLiteOpenHelper {

		// database version
		private static final int DATABASE_VERSION = 1;

		// database name
		private static final String DATABASE_NAME = "trackash.db";

		// table name
		public static final String TABLE_ACCOUNTS = "accounts";

		 //Table Columns names
		 public static final String KEY_ID = "_id";
		 public static final String KEY_ACCOUNT = "account";
		 public static final String KEY_TYPE = "type";
		 public static final String KEY_OBJECTID = "objectid";
		 public static final String KEY_CURRENCYCOUNTRY = "currency_country";
		 public static final String KEY_COUNTRY = "country";
		
		public Database_accounts(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		//Creating Tables
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Account names are not declared UNIQUE, so keeping them unique depends on the
			// isAvailable check that runs before each insert.
			String CREATE_ACCOUNTS_TABLE = "CREATE TABLE " + TABLE_ACCOUNTS + "("
					+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
	                + KEY_OBJECTID + " TEXT,"
					+ KEY_ACCOUNT + " TEXT NOT NULL," 
					+ KEY_TYPE + " TEXT NOT NULL," 
					+ KEY_CURRENCYCOUNTRY + " TEXT NOT NULL," 
	                + KEY_COUNTRY +" TEXT"
					+ ")";
			
			db.execSQL(CREATE_ACCOUNTS_TABLE);
			
		}

		// Upgrading database
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			// Drop older table if existed
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACCOUNTS);
			
			// Create tables again
			onCreate(db);
		}	
}
