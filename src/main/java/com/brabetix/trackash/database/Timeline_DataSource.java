/*
 * Stores and queries money transactions in the local SQLite "timeline" table and keeps it in step
 * with the Parse "Transactions" class. open() must run before any other method, because the
 * database handle stays null until then. Rows carry an objectid of "0" until they exist on the
 * server, and a dirty flag of "1" when a local edit is still waiting to be uploaded.
 * getAllTransactions() filters rows using the static filter fields and keeps its cursor open, so
 * getBurns() can total the same rows afterwards. Categories are stored as one comma-joined string
 * whose items carry a '#'-separated prefix.
 */
package com.brabetix.trackash.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.brabetix.trackash.GlobalData;
import com.brabetix.trackash.MainActivity;
import com.brabetix.trackash.pager.MainPagerAdapter;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class Timeline_DataSource {

	private SQLiteDatabase database;
	private Database_HelpHandler dbHelper;

	/**
	 * Column order matters: cursorToAddTransaction reads "_id" by position 0.
	 */
	private String[] allTimelineColumns = { "_id", "description", "time", "category", "amount", "highlight", "geoloc", "loc", "account", "type", "future", "objectid", "dirty","recurring" };
	/**
	 * Static filter state shared by every instance. Callers set these fields before calling
	 * getAllTransactions(), which picks its query from choice.
	 */
	public static int choice = 0; // all=0, month=1, year=2, day=3, search=4, category=5
	public static String date, month, year;
	public static String category;
	public static String searchQuery = "";
	/**
	 * Holds the cursor of the last getAllTransactions() call. getBurns() reads it, and the next
	 * getAllTransactions() call closes and replaces it.
	 */
	Cursor transactionCursor;
	Context context;

	public Timeline_DataSource(Context context) {
		this.context = context;
		dbHelper = new Database_HelpHandler(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() throws SQLException {
		dbHelper.close();
	}

	/**
	 * Inserts a new row with dirty "0", because an unsynced new row is found by objectid "0"
	 * rather than by the dirty flag. Returns the new row id, or -1 when SQLiteDatabase.insert
	 * fails. Setting MainActivity.refreshList asks the list screen to reload.
	 */
	public long freshTransaction(String description, String category, String amount, String loc, String geoloc, String highlight, String recurring, String account, String time, String type, String future, String objectId) {
		ContentValues values = new ContentValues();
		values.put("description", description);
		values.put("time", time);
		values.put("category", category);
		values.put("amount", amount);
		values.put("loc", loc);
		values.put("geoloc", geoloc);
		values.put("highlight", highlight);
		values.put("recurring", recurring);
		values.put("account", account);
		values.put("objectid", objectId);
		values.put("type", type);
		values.put("future", future);
		values.put("dirty", "0");

		MainActivity.refreshList = true;

		long insertId = database.insert("timeline", null, values);
		Log.e("saving", "in server 2 " + insertId);

		return insertId;
	}

	/**
	 * Finds the row by objectid when the edit comes from the server, otherwise by local _id. The
	 * same filter is reused for the final update. Local edits to a row that already has a server
	 * id are either pushed at once through GlobalData.modifyNow or flagged dirty for a later sync.
	 * Rows whose objectid is still "0" are left unflagged, because the upload of unuploaded rows
	 * will carry the new values.
	 */
	public void editTransaction(String description, ArrayList<String> category, String amount, String loc, String geoloc, String highlight, String recurring, String account, String time, String type, String future, Long id, boolean networkAvailable, boolean fromServer, String obId) {
		ContentValues values = new ContentValues();

		Cursor cursor;
		String strFilter;
		String[] filterArgs;

		if (fromServer) {
			strFilter = "objectid = ?";
			filterArgs = new String[] { obId };
			cursor = database.query("timeline", allTimelineColumns, strFilter, filterArgs, null, null, "time DESC");
		} else {
			strFilter = "_id = " + id;
			filterArgs = null;
			cursor = database.query("timeline", allTimelineColumns, strFilter, filterArgs, null, null, "time DESC");
		}

		// For local edits the row must exist, because its objectid is read without checking the
		// move result.
		cursor.moveToFirst();

		int key_objId = cursor.getColumnIndex("objectid");

		if (!fromServer) { // call will come from parsetimeline if user is
							// updating from parse interface

			if (!cursor.getString(key_objId).equals("0")) { // data is updating
															// from local device
				if (networkAvailable) { // data uploaded to parse directly if internet is available
					GlobalData.modifyNow(description, convertArrayToString(category), amount, loc, geoloc, highlight, recurring, account, time, type, future, cursor.getString(cursor.getColumnIndex("objectid")));
				} else { // data is added to local database & it marks as
							// "dirty data" to easily identify
					values.put("dirty", "1");
				}
			}
		}
		cursor.close();

		Log.e("Converted Category : ", convertArrayToString(category));

		values.put("description", description);
		values.put("time", time);
		// Categories arrive as a list and are stored comma-joined; for example ["1#Food","2#Rent"]
		// becomes "1#Food,2#Rent".
		values.put("category", convertArrayToString(category));
		values.put("amount", amount);
		values.put("loc", loc);
		values.put("geoloc", geoloc);
		values.put("highlight", highlight);
		values.put("recurring", recurring);
		values.put("account", account);
		values.put("type", type);
		values.put("future", future);

		// This runs in both branches, so the local row always gets the new values, even after a
		// direct server push.
		database.update("timeline", values, strFilter, filterArgs);
		MainActivity.refreshList = true;
	}

	/**
	 * Deletes the local row first, then handles the server copy. An objId of "0" means the row was
	 * never uploaded, so nothing remote is touched. Online, the Parse object is fetched and
	 * deleted with deleteEventually. Offline, the method returns true so the caller knows a sync
	 * is needed.
	 */
	public boolean deleteTransaction(String Id, String objId, boolean networkAvailable) {

		boolean needSync = false;
		String strFilter = "_id = ?";
		database.delete("timeline", strFilter, new String[] { Id });
		MainActivity.mPagerAdapter.notifyDataSetChanged();

		Log.v("Deleting object Id", objId);

		if (!objId.equals("0")) {
			if (networkAvailable) {
				ParseQuery query = new ParseQuery("Transactions");
				query.getInBackground(objId, new GetCallback<ParseObject>() {
					@Override
					public void done(ParseObject currTrans, ParseException e) {
						if (e == null) {
							// Now let's delete it from Parse
							try {
								currTrans.deleteEventually();

							} catch (Exception e1) {
								Log.i("Parse Deletion", "Data not available in server");
							}
						} else if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
							// The lookup failed, so the id is queued for the next sync's updateDeletedData.
							makePref(context, objId);
						}
					}
				});
			} else
				needSync = true;
		}
		return needSync;
	}

	/* Appends the id to the "DeletedTransactions" queue, where "empty" means no ids yet. */
	public static void makePref(Context context, String addObjectId) {
		SharedPreferences myPrefs = context.getSharedPreferences("DeletedTransactions", Context.MODE_PRIVATE);
		String currentList = myPrefs.getString("objectIds", "empty");
		myPrefs.edit().putString("objectIds", currentList.equals("empty") ? addObjectId : currentList + "," + addObjectId).commit();
	}

	/* mark bit value as "1" to identify the dirty data */
	public void setDirtyBit(String Id, String val) {
		String strFilter = "_id = ?";
		ContentValues args = new ContentValues();
		args.put("dirty", val);
		database.update("timeline", args, strFilter, new String[] { Id });
	}

	/* After uploading the dirty data in server, dirty bit value reset to 0 */
	public void clearDirtyBit(String Id) {
		String strFilter = "_id = ?";
		ContentValues args = new ContentValues();
		args.put("dirty", "0");
		database.update("timeline", args, strFilter, new String[] { Id });
	}

	/*
	 * objectId is stored in local database. It simplifies our aim of updating or deleting the data
	 */
	public void modifyObjectId(String objectId, String Id) {
		if (objectId != null) {
			String strFilter = "_id = ?";
			ContentValues args = new ContentValues();
			args.put("objectid", objectId);
			database.update("timeline", args, strFilter, new String[] { Id });
		}
	}

	/* Attains all the data which needs to be uploaded in server */
	public Cursor getModifiedData() {
		Cursor cursor;
		String selection = "dirty = '1'";

		cursor = database.query("timeline", allTimelineColumns, selection, null, null, null, "time DESC");

		Log.d("modified data count", cursor.getCount() + "");
		return cursor;
	}

	/* Attains all the un-uploaded data from local database */
	public Cursor getUnUploadedData() {
		Cursor cursor;
		String selection = "objectid = '0' ";

		cursor = database.query("timeline", allTimelineColumns, selection, null, null, null, "time DESC");

		Log.d("unuploaded data count", cursor.getCount() + "");
		return cursor;
	}

	/**
	 * Builds a Timeline from the cursor's current row without moving the cursor.
	 */
	public Timeline cursorToAddTransaction(Cursor cursor) {
		Timeline timeline = new Timeline();
		timeline.setId(cursor.getLong(0));
		timeline.account = cursor.getString(cursor.getColumnIndex("account"));
		timeline.recurring = cursor.getString(cursor.getColumnIndex("recurring"));
		timeline.objId = cursor.getString(cursor.getColumnIndex("objectid"));
		timeline.setDescription(cursor.getString(cursor.getColumnIndex("description")));
		timeline.setTime(cursor.getString(cursor.getColumnIndex("time")));
		timeline.setCategory(cursor.getString(cursor.getColumnIndex("category")));
		timeline.setAmount(cursor.getString(cursor.getColumnIndex("amount")));
		timeline.setHighlight(cursor.getInt(cursor.getColumnIndex("highlight")));
		timeline.setLocation(cursor.getString(cursor.getColumnIndex("loc")));
		timeline.setType(cursor.getString(cursor.getColumnIndex("type")));
		// geoloc must be "lat,lng": "12.5,77.6" gives lat 12.5 and lng 77.6. A value without a
		// comma or with non-numeric parts throws here.
		timeline.lat = Double.parseDouble(cursor.getString(cursor.getColumnIndex("geoloc")).split(",")[0]);
		timeline.lng = Double.parseDouble(cursor.getString(cursor.getColumnIndex("geoloc")).split(",")[1]);

		// Only the exact text "yes" marks a future transaction; any other value counts as false.
		if (cursor.getString(cursor.getColumnIndex("future")).equals("yes"))
			timeline.setFuture(true);
		else
			timeline.setFuture(false);

		return timeline;
	}

	/**
	 * Deletes by local _id only and does not touch the server copy.
	 */
	public void deleteTransaction(Timeline timelinevalue) {
		long id = timelinevalue.getId();
		System.out.println("Transaction deleted with id: " + id);
		database.delete("timeline", "_id = " + id, null);
	}

	/**
	 * Deletes by server objectid, for removals that come from the server. Any exception from the
	 * delete is swallowed.
	 */
	public void deleteTransaction(String objectId) {
		System.out.println("Transaction deleted with id: " + objectId);
		try {
			database.delete("timeline", "objectid = ?", new String[] { objectId });
		} catch (Exception e) {
		}
	}

	// to check if the local database does not contain data
	public boolean isEmpty() {

		// Reads every row only to count them; the cursor is closed before returning.
		Cursor cursor = database.query("timeline", allTimelineColumns, null, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		if (count > 0)
			return false;
		else
			return true;

	}

	/**
	 * The year is the text before the first '/' in time, which the filters below treat as
	 * "yyyy/MM/dd...". Duplicates are removed through a HashSet, so the returned order is not the
	 * newest-first query order.
	 */
	public List<String> getYears() {
		List<String> yearList = new ArrayList<String>();
		String yr;

		Cursor cursor = database.query("timeline", allTimelineColumns, null, null, null, null, "time DESC");
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			yr = cursor.getString(cursor.getColumnIndex("time")).split("/")[0];
			yearList.add(yr);
			cursor.moveToNext();
		}
		Log.d("years", yearList.toString());
		cursor.close();

		HashSet hs = new HashSet();
		hs.addAll(yearList);
		yearList.clear();
		yearList.addAll(hs);

		return yearList;
	}

	/**
	 * Maps a three-letter English month name to a two-digit number: "Mar" gives "03" and "Dec"
	 * gives "12". Any unknown text falls back to "01".
	 */
	public String getMonth(String month) {
		int no = 1;
		if (month.equals("Jan"))
			no = 1;
		if (month.equals("Feb"))
			no = 2;
		if (month.equals("Mar"))
			no = 3;
		if (month.equals("Apr"))
			no = 4;
		if (month.equals("May"))
			no = 5;
		if (month.equals("Jun"))
			no = 6;
		if (month.equals("Jul"))
			no = 7;
		if (month.equals("Aug"))
			no = 8;
		if (month.equals("Sep"))
			no = 9;
		if (month.equals("Oct"))
			no = 10;
		if (month.equals("Nov"))
			no = 11;
		if (month.equals("Dec"))
			no = 12;

		return new DecimalFormat("00").format(no);
	}

	/**
	 * Substring match on description, so "tax" also matches "taxi". '%' or '_' typed in the query
	 * still act as LIKE wildcards.
	 */
	public List<Timeline> getTransactionsFor(String query) {
		List<Timeline> timelineList = new ArrayList<>();

		String selectQuery = "description like  ?";

		Cursor cursor = database.query("timeline", allTimelineColumns, selectQuery, new String[] { "%" + query + "%" }, null, null, "time DESC");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Timeline timeline = cursorToAddTransaction(cursor);
			timelineList.add(timeline);
			cursor.moveToNext();
		}

		cursor.close();
		return timelineList;
	}

	/**
	 * Exact match on the account column, across all dates, newest first.
	 */
	public List<Timeline> getTransactionsForAccount(String accountName) {
		List<Timeline> timelineList = new ArrayList<>();

		String selectQuery = "account = ?";
		Cursor cursor = database.query("timeline", allTimelineColumns, selectQuery, new String[] { accountName }, null, null, "time DESC");
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			Timeline timeline = cursorToAddTransaction(cursor);
			timelineList.add(timeline);
			cursor.moveToNext();
		}

		cursor.close();
		return timelineList;
	}

	/**
	 * Chooses the query from the static choice and always limits it to
	 * MainActivity.currentAccount. It also sets the label shown by MainPagerAdapter. The switch
	 * handles choices 0 to 5. The cursor is kept in transactionCursor rather than closed, so
	 * getBurns() can total the same rows.
	 */
	public List<Timeline> getAllTransactions() {
		String selectQuery;
		Log.v("Get all transaction", "choice: " + choice);

		List<Timeline> timelineList = new ArrayList<>();

		// the previous filter's cursor is replaced below
		if (transactionCursor != null)
			transactionCursor.close();
		switch (choice) {
		case 0: // All transaction
			MainPagerAdapter.burns_indicator = "所有条目";
			selectQuery = "account = ?";
			transactionCursor = database.query("timeline", allTimelineColumns, selectQuery, new String[] { String.valueOf(MainActivity.currentAccount) }, null, null, "time DESC");
			break;
		case 1: // Monthwise transactions
			MainPagerAdapter.burns_indicator = "Month " + getMonth(month) + "," + year;
			selectQuery = "account = ? AND (time like  ?)";
			// Prefix match on time: month "Mar" with year Y gives the pattern "Y/03%".
			transactionCursor = database.query("timeline", allTimelineColumns, selectQuery, new String[] { String.valueOf(MainActivity.currentAccount), year + "/" + getMonth(month) + "%" }, null, null, "time DESC");
			break;
		case 2: // Year wise transactions
			MainPagerAdapter.burns_indicator = "Year " + year;
			selectQuery = "account = ? AND (time like  ?)";
			transactionCursor = database.query("timeline", allTimelineColumns, selectQuery, new String[] { String.valueOf(MainActivity.currentAccount), year + "%" }, null, null, "time DESC");

			break;
		case 3: // Day wise transactions
			MainPagerAdapter.burns_indicator = date + "-" + getMonth(month) + "-" + year; // it contains
																		// the date
			selectQuery = "account = ? AND (time like  ?)";
			// Day filter needs date already in the stored two-digit form, because it is matched as
			// text after the month.
			transactionCursor = database.query("timeline", allTimelineColumns, selectQuery, new String[] { String.valueOf(MainActivity.currentAccount), year + "/" + getMonth(month) + "/" + date + "%" }, null, null, "time DESC");
			break;

		case 4: // search by query
			MainPagerAdapter.burns_indicator = "Searched by " + searchQuery;
			// Search matches the text anywhere in the description or the location.
			String searchString = "account = ? AND (description like  ? OR loc like  ?)";
			String searchPattern = "%" + searchQuery + "%";

			Log.e("Search String", searchString);
			transactionCursor = database.query("timeline", allTimelineColumns, searchString, new String[] { String.valueOf(MainActivity.currentAccount), searchPattern, searchPattern }, null, null, "time DESC");
			break;
		case 5: // by category
			MainPagerAdapter.burns_indicator = category;
			selectQuery = "account = ? AND category like  ?";
			// Substring match on the stored category string, so one category name can match inside
			// a longer one.
			transactionCursor = database.query("timeline", allTimelineColumns, selectQuery, new String[] { String.valueOf(MainActivity.currentAccount), "%" + category + "%" }, null, null, "time DESC");
			break;
		}

		transactionCursor.moveToFirst();
		while (!transactionCursor.isAfterLast()) {
			Timeline timeline = cursorToAddTransaction(transactionCursor);
			timelineList.add(timeline);
			transactionCursor.moveToNext();
		}
		return timelineList;
	}
	
	/**
	 * Totals the rows of the last getAllTransactions() call, so that call must come first and its
	 * cursor must still be open. Any type other than "income" counts as expense. Per category, the
	 * three lists stay index-aligned. For example, expense 5 in "1#Food" then income 3 in "2#Food"
	 * gives categories [Food], expense [5], income [3], totalExpense 5 and totalIncome 3.
	 */
	public BurnsData getBurns() {
		BurnsData data = new BurnsData();
		int key_cat = transactionCursor.getColumnIndex("category");
		int key_amt = transactionCursor.getColumnIndex("amount");
		int key_type = transactionCursor.getColumnIndex("type");
		
		transactionCursor.moveToFirst();
		while (!transactionCursor.isAfterLast()) {
			// The amount text must parse as a BigDecimal, or a NumberFormatException stops the
			// totals.
			BigDecimal amount = new BigDecimal(transactionCursor.getString(key_amt));
			String type = transactionCursor.getString(key_type);
			
			if(type.equals("income"))
				data.totalIncome = data.totalIncome.add(amount);
			else
				data.totalExpense = data.totalExpense.add(amount);
			
			// Category strings of length 0 or 1 are skipped for the per-category lists but still
			// count in the totals.
			if (transactionCursor.getString(key_cat).length() > 1) {
				ArrayList<String> cat = convertStringToArrayWithoutHash(transactionCursor.getString(key_cat));
				for(String each : cat) {
					if(data.categories.contains(each)) {
						int index = data.categories.indexOf(each);
						if(type.equals("income"))
							data.income.set(index, data.income.get(index).add(amount));
						else
							data.expense.set(index, data.expense.get(index).add(amount));
					}
					else {
						// A new category adds the amount to its own side and zero to the other, so
						// both lists keep the same length as categories.
						data.categories.add(each);
						
						if(type.equals("income")) {
							data.income.add(amount);
							data.expense.add(new BigDecimal(0));
						}
						else {
							data.expense.add(amount);
							data.income.add(new BigDecimal(0));
						}
					}
				}
			}
			
			transactionCursor.moveToNext();
		}
		Log.d("totals", "expense: "+data.totalExpense + "  income: "+data.totalIncome);
		return data;
	}

	/**
	 * Returns two lists for suggestions: index 0 holds distinct category names (the part after
	 * '#'), index 1 holds distinct locations. Values of length 0 or 1 are skipped, and the HashSet
	 * step leaves the order unspecified.
	 */
	public ArrayList<ArrayList<String>> getAllCategories() {
		ArrayList<ArrayList<String>> suggestions = new ArrayList<ArrayList<String>>();
		ArrayList<String> arr = new ArrayList<String>();
		ArrayList<String> locs = new ArrayList<String>();

		Cursor cursor = database.query("timeline", allTimelineColumns, null, null, null, null, null);

		int key_cat = cursor.getColumnIndex("category");
		int key_loc = cursor.getColumnIndex("loc");
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			Log.d("string", cursor.getString(key_cat));
			if (cursor.getString(key_cat).length() > 1) {
				arr.addAll(convertStringToArrayWithoutHash(cursor.getString(key_cat)));
			}

			if (cursor.getString(key_loc).length() > 1) {
				locs.add(cursor.getString(key_loc));
			}
			cursor.moveToNext();
		}

		cursor.close();
		HashSet categorySet = new HashSet();
		categorySet.addAll(arr);
		arr.clear();
		arr.addAll(categorySet);

		HashSet locationSet = new HashSet();
		locationSet.addAll(locs);
		locs.clear();
		locs.addAll(locationSet);

		suggestions.add(arr);
		suggestions.add(locs);

		return suggestions;
	}

	/**
	 * Matches across all accounts by substring, so "Food" also matches "SeaFood".
	 */
	public List<Timeline> getBurnsForCategory(String category) {
		Log.e("get burns for", category);
		List<Timeline> timelineList = new ArrayList<>();
		String selectQuery;
		selectQuery = "category like  ?";

		Cursor cursor = database.query("timeline", allTimelineColumns, selectQuery, new String[] { "%" + category + "%" }, null, null, "time DESC");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Log.e("Category ", cursor.getString(cursor.getColumnIndex("category")));
			Timeline timeline = cursorToAddTransaction(cursor);
			timelineList.add(timeline);
			cursor.moveToNext();
		}

		cursor.close();
		return timelineList;
	}

	/**
	 * Joins with commas and no trailing comma; an empty list gives "". An item that itself
	 * contains a comma will be split apart when read back.
	 */
	public static String convertArrayToString(ArrayList<String> array) {
		String str = "";
		for (int i = 0; i < array.size(); i++) {
			str = str + array.get(i);
			if (i < array.size() - 1) {
				str = str + ",";
			}
		}
		return str;
	}

	/**
	 * Takes the second '#'-separated part of each comma item: "3#Food,7#Rent" gives [Food, Rent].
	 * An item with no text after '#' throws inside the try and becomes "", so the list keeps one
	 * entry per item.
	 */
	public static ArrayList<String> convertStringToArrayWithoutHash(String str) {
		String[] arr = str.split(",");
		ArrayList<String> newstr = new ArrayList<String>();
		for (String s : arr) {
			try {
				newstr.add(s.split("#")[1]);
			} catch (Exception e) {
				newstr.add("");
			}
		}
		return newstr;
	}

	/**
	 * Splits on commas and keeps each item whole, prefix included: "3#Food,7#Rent" gives
	 * ["3#Food","7#Rent"]. An empty input gives one empty item.
	 */
	public static ArrayList<String> convertStringToArrayWithHash(String str) {
		String[] arr = str.split(",");
		ArrayList<String> newstr = new ArrayList<String>();
		for (String s : arr) {
			try {
				newstr.add(s);
			} catch (Exception e) {
				newstr.add("");
			}
		}

		return newstr;
	}
	/**
	 * Per-category totals built by getBurns(). The categories, income and expense lists are
	 * parallel: index i of each refers to the same category.
	 */
	public class BurnsData {
		public List<String> categories;
		public List<BigDecimal> income;
		public List<BigDecimal> expense;
		public BigDecimal totalIncome;
		public BigDecimal totalExpense;
		
		public BurnsData() {
			super();
			categories = new ArrayList<>();
			income = new ArrayList<>();
			expense = new ArrayList<>();
			totalIncome = new BigDecimal(0);
			totalExpense = new BigDecimal(0);
		}
	}

	/**
	 * Returns recurring rows due on trDate's day. "1" is due every day regardless of date, "7"
	 * when a positive whole number of weeks has passed, "30" when the day of month matches, and
	 * "360" when day and month match. Other recurring values are never returned. decodeDate's
	 * items are used as year, month and day at indexes 0, 1 and 2.
	 */
	public List<Timeline> getRecurringTransactionsForToday(Date trDate) {
		List<Timeline> timelineList = new ArrayList<>();

		String selectQuery = "recurring != '0' ";

		Cursor cursor = database.query("timeline", allTimelineColumns, selectQuery, null, null, null, "time DESC");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Timeline timeline = cursorToAddTransaction(cursor);

			ArrayList<String> rowTime = GlobalData.decodeDate(timeline.getTime());

			// Compare the transaction's day and month with the given date
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd:HH:mm:a");
			// With the pattern "yyyy:MM:dd:HH:mm:a", index 1 is the month and index 2 is the day.
			String[] currTime = sdf.format(trDate).split(":");

			int date[] = new int[2];
			int month[] = new int[2];

			date[0] = Integer.parseInt(currTime[2]);
			date[1] = Integer.parseInt(rowTime.get(2));

			month[0] = Integer.parseInt(currTime[1]);
			month[1] = Integer.parseInt(rowTime.get(1));

			if (timeline.recurring.equals("1")) { // daily
				timelineList.add(timeline);
			} else if (timeline.recurring.equals("7")) { // weekly
				// whole days from the row's date to trDate, at trDate's time of day
				Calendar rowDay = Calendar.getInstance();
				// Starting from trDate keeps its time of day, so the difference below is a whole
				// number of days. Rounding absorbs a daylight-saving hour.
				rowDay.setTime(trDate);
				rowDay.set(Integer.parseInt(rowTime.get(0)), month[1] - 1, date[1]);
				// A row dated the 1st checked on the 15th of the same month gives 14 days and is
				// due. The same day gives 0 days and is not due.
				long days = Math.round((trDate.getTime() - rowDay.getTimeInMillis()) / 86400000.0);
				if (days > 0 && days % 7 == 0)
					timelineList.add(timeline);
			} else if (timeline.recurring.equals("30")) { // monthly
				// Only the day number is compared, so a row on the 31st is never due in a month
				// with fewer days.
				if (date[0] == date[1])
					timelineList.add(timeline);
			} else if (timeline.recurring.equals("360")) { // annually
				if (date[0] == date[1] && month[0] == month[1])
					timelineList.add(timeline);
			}

			cursor.moveToNext();
		}

		for (Timeline each : timelineList) {
			Log.d("each", each.getDescription());
		}

		cursor.close();
		return timelineList;
	}

}
