/*
 * Reads and writes the accounts table of trackash.db, where each account is found by its name. The
 * constructor only builds the Database_accounts helper, so open must run before any other method
 * because database stays null until then. addAccount asks isAvailable whether to insert a row or
 * call updateAccount instead. All reads use the allColumns projection, so getCurreny and getType
 * pick values by their position in that array.
 */
package com.brabetix.trackash.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brabetix.trackash.GlobalData;
import com.brabetix.trackash.MainActivity;

import java.util.ArrayList;

public class Accounts_Helper {
	
	Context context;

	private SQLiteDatabase database;
	private Database_accounts dbHelper;
	/**
	 * The projection order fixes cursor positions: 0 _id, 1 account, 2 type, 3 country, 4
	 * currency_country; getType and getCurreny read by these indexes, so reordering this array
	 * changes what they return.
	 */
	private String[] allColumns = { 
			Database_accounts.KEY_ID,
			Database_accounts.KEY_ACCOUNT, 
			Database_accounts.KEY_TYPE,
			Database_accounts.KEY_COUNTRY,
			Database_accounts.KEY_CURRENCYCOUNTRY };

	// constructor
	public Accounts_Helper(Context context) {
		dbHelper = new Database_accounts(context);
	}

	// open the db
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	// close the db
	public void close() throws SQLException {
		dbHelper.close();
	}

	// add a new account, or update it if it already exists
	public void addAccount(String accName, String type, String country, String currencyCountry) {
		
		// When the name is already present, the insert is skipped and the type argument is
		// dropped, since updateAccount writes only country and currency_country.
		if(isAvailable(accName)){
			ContentValues values = new ContentValues();
			values.put(Database_accounts.KEY_ACCOUNT, accName);
			values.put(Database_accounts.KEY_TYPE, type);
			values.put(Database_accounts.KEY_COUNTRY, country);
			values.put(Database_accounts.KEY_CURRENCYCOUNTRY, currencyCountry);
			database.insert(Database_accounts.TABLE_ACCOUNTS, null, values);
		} else {
			Log.d("already existing", "account");
			updateAccount(accName, country, currencyCountry);
		}
		
	}

	// update values of account
	public void updateAccount(String accName, String country, String currencyCountry) {
		String filter = Database_accounts.KEY_ACCOUNT + " = ?";

		ContentValues values = new ContentValues();
		values.put(Database_accounts.KEY_COUNTRY, country);
		values.put(Database_accounts.KEY_CURRENCYCOUNTRY, currencyCountry);
		// Matches by name, so every row with that name is changed; _id and type keep their old
		// values.
		database.update(Database_accounts.TABLE_ACCOUNTS, values, filter, new String[] { String.valueOf(accName) });
	}

	// get all existing account names
	public ArrayList<String> getAccounts() {
		ArrayList<String> accountlist = new ArrayList<String>();
		
		// Sorting by _id returns accounts in insertion order; an empty table gives an empty list.
		Cursor cursor = database.query(Database_accounts.TABLE_ACCOUNTS, allColumns,
				null, null, null, null, Database_accounts.KEY_ID);
		
		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {
			String accout = cursor.getString(cursor.getColumnIndex(Database_accounts.KEY_ACCOUNT));
			accountlist.add(accout);
			cursor.moveToNext();
		}
		
		// make sure to close the cursor
		cursor.close();
		
		return accountlist;
	}
	
	//get country and currency of account
	public ArrayList<String> getCurreny(String account) {
		ArrayList<String> currency = new ArrayList<String>();
		
		String filter = Database_accounts.KEY_ACCOUNT +" = ?";
		
		Cursor cursor = database.query(Database_accounts.TABLE_ACCOUNTS, allColumns,
				filter, new String[] { String.valueOf(account) }, null, null, Database_accounts.KEY_ID);
		
		cursor.moveToFirst();
		
		// Index 3 is country and index 4 is currency_country, so the list is [country, currency];
		// with duplicate names only the row with the lowest _id is read.
		currency.add(cursor.getString(3));
		currency.add(cursor.getString(4));
		cursor.close();
	
		return currency;
	}
	
	// is deleting account possible?
	public boolean delAccPossible(){
		int accNo = getAccounts().size();
		
		// With one account the size is 1 and the result is false, so the last account can't be
		// removed this way.
		if(accNo >1){
			return true;
		} else {
			return false;
		}
	}
	
	// delete chosen account
	public void deleteAccount(String account) {
		try{
			// After the delete, the first remaining account by _id becomes current, which needs at
			// least one row left; an exception anywhere in this block ends it silently and skips
			// the steps after it.
			database.delete(Database_accounts.TABLE_ACCOUNTS, Database_accounts.KEY_ACCOUNT + " = ?", new String[] { String.valueOf(account) });
			
			//set new currentAccount
			MainActivity.currentAccount = getAccounts().get(0);
			
			//delete events associated with account
			GlobalData.deleteAccount(account);
			
		} catch(Exception e){
			
		}
		
	}

	// get the account type
	public String getType(String account) {
		String filter = Database_accounts.KEY_ACCOUNT +" = ?";
		
		Cursor cursor = database.query(Database_accounts.TABLE_ACCOUNTS, allColumns,
				filter, new String[] { String.valueOf(account) }, null, null, Database_accounts.KEY_ID);
		
		cursor.moveToFirst();
		String type = cursor.getString(2);
		cursor.close();
		
		return type;
	}
	
	//is account name available?
	public boolean isAvailable(String account){
		String filter = Database_accounts.KEY_ACCOUNT +" = ?";
		
		Cursor cursor = database.query(Database_accounts.TABLE_ACCOUNTS, allColumns,
				filter, new String[] { String.valueOf(account) }, null, null, Database_accounts.KEY_ID);

		// moveToFirst returns false on an empty result, so true means some row already uses this
		// name.
		boolean exists = cursor.moveToFirst();
		cursor.close();

		// return false if account already exists
		if(exists){
			return false;
		} else {
			return true;
		}
	}
}
