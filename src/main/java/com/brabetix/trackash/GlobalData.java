/*
 * Keeps the app's local SQLite timeline and its Parse server copy in step, and sets up the Parse
 * client when the process starts. Uploads go from Timeline_DataSource cursors into Parse objects,
 * and downloads go the other way. Each shared server row carries a devices array and a dirtybit
 * array that record which installs have already applied a change. Account deletions made offline
 * wait in a comma-separated SharedPreferences entry until deleteAccounts drains it. The instance
 * sync methods build their data source from the context field, so they need an object made with
 * the Context constructor; the static helpers reach the UI through MainActivity's static fields.
 */
package com.brabetix.trackash;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.brabetix.trackash.database.Timeline;
import com.brabetix.trackash.database.Timeline_DataSource;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GlobalData extends Application {

	/**
	 * Set only by the Context constructor; the instance the framework builds with the no-argument
	 * constructor leaves it null.
	 */
	Context context;

	/**
	 * Static, so every GlobalData instance and every caller share one value.
	 */
	public static boolean signedUp = false;

	/**
	 * Public no-argument constructor that the Android framework uses when it creates the
	 * Application at process start.
	 */
	public GlobalData() {
	}

	/**
	 * Lets other code create a helper whose sync methods open the local database through the given
	 * context.
	 */
	public GlobalData(Context context) {
		this.context = context;

	}

	/**
	 * Runs once per process before any activity, so the Parse client is configured before any
	 * query or save below.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// The server is a setting (res/values/settings.xml).
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_app_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server_url))
				.build());
	}

	/**
	 * Splits a date string of the form month/day/year hour:minute into six strings: the month
	 * without padding, then the two-digit day, year, 12-hour hour and minute, then "1" for hours
	 * after 12 and "0" otherwise. For example "3/7/15 14:05" gives [3, 07, 15, 02, 05, 1].
	 */
	public static ArrayList<String> decodeDate(String date)
	{
		ArrayList<String> dateParts = new ArrayList<String>();
		String[] dateSplitted = date.split("/");
		
		//month
		dateParts.add(Integer.parseInt(dateSplitted[0])+"");
		
		//date
		dateParts.add(new DecimalFormat("00").format(Integer.parseInt(dateSplitted[1])));
		
		// The year must be followed by a space and the time, or reading index 1 below throws
		// ArrayIndexOutOfBoundsException.
		String[] yearTimeSplit = dateSplitted[2].split(" ");
		
		//year
		dateParts.add(new DecimalFormat("00").format(Integer.parseInt(yearTimeSplit[0])));
		
		// Hour 12 stays 12, so noon reads 12 rather than 00; other hours are taken mod 12, so 14
		// becomes 02 and 0 becomes 00. The day-or-night flag checks only hours above 12, so both 0
		// and 12 give "0".
		String[] timeSplitted = yearTimeSplit[1].split(":");
		
		//hour
		if(Integer.parseInt(timeSplitted[0])==12)
			dateParts.add(new DecimalFormat("00").format(Integer.parseInt(timeSplitted[0])));
		else
			dateParts.add(new DecimalFormat("00").format(Integer.parseInt(timeSplitted[0])%12));

		//minutes
		dateParts.add(new DecimalFormat("00").format(Integer.parseInt(timeSplitted[1])));

		//day or night
		if(Integer.parseInt(timeSplitted[0])>12)
			dateParts.add("1");
		else
			dateParts.add("0");
		
		return dateParts;
	}

	/**
	 * Applies deletions made on other devices. It reads the current user's Deletions rows that do
	 * not list this device, removes each named transaction from the local database, then adds this
	 * device to the row's devices array so the row is not fetched here again. A user must be
	 * logged in, as its objectId is read before the query runs.
	 */
	public void deleteDeletedData()
	{
		Log.d("Deletion","called");
		final Timeline_DataSource dataSource = new Timeline_DataSource(context);
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Deletions");
		Log.e("user id",ParseUser.getCurrentUser().getObjectId());
		query.whereEqualTo("user", ParseUser.getCurrentUser().getObjectId());
		query.whereNotEqualTo("devices", UserLogin.android_id);

		// Runs once the query finishes; on a query error objects is null, the loop throws, and the
		// outer catch only prints the trace.
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> objects, ParseException e)
			{
				try{
					for (final ParseObject po : objects) {
						// Opened and closed for each row, around the single local delete.
						dataSource.open();

						// deleting in local database too
						String deletedObjectId = po.getString("object");

						Log.e("object de;ete", deletedObjectId);
						dataSource.deleteTransaction(deletedObjectId);
						dataSource.close();

						// When the row has no devices field, devices is null and the add throws,
						// so the catch starts a list holding only this device.
						ArrayList<String> devices = (ArrayList<String>) po.get("devices");
						JSONArray jsonArray = new JSONArray();
						try {

							// addding current device to the list
							devices.add(UserLogin.android_id);
							for (String s : devices) {
								jsonArray.put(s);
							} 
						}
						catch (Exception e2) {
							// the devices field is not present yet
							jsonArray.put(UserLogin.android_id);
						}
						finally {
							// In either branch the row is written back with this device listed;
							// saveEventually queues the save if the device is offline.
							po.put("devices", jsonArray);
							po.saveEventually();
						}
					}
					Log.e("length of Deletion", objects.size()+"");
					// Refreshes the pager only when at least one deletion was applied locally.
					if(objects.size()>0)
						MainActivity.mPagerAdapter.notifyDataSetChanged();
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
			}
		});

	}

	/**
	 * Pushes local rows that have no server copy yet. Each cursor row becomes a new Transactions
	 * object owned by the current user, with devices set to this device only. After each save, the
	 * new server objectId and the local _id are passed to modifyObjectId.
	 */
	public void uploadDatanotUploaded()
	{
		Log.d("starting ","upload not upladed data");
		final Timeline_DataSource dataSource = new Timeline_DataSource(context);
		dataSource.open();
		Cursor cursor = dataSource.getUnUploadedData();
		dataSource.close();
		// Column indexes are looked up once and reused for every row.
		final int key_desc = cursor.getColumnIndex("description");
		final int key_id = cursor.getColumnIndex("_id");
		final int key_cat = cursor.getColumnIndex("category");
		final int key_amount = cursor.getColumnIndex("amount");
		final int key_loc = cursor.getColumnIndex("loc");
		final int key_geoloc = cursor.getColumnIndex("geoloc");
		final int key_highlight = cursor.getColumnIndex("highlight");
		final int key_recur = cursor.getColumnIndex("recurring");
		final int key_time = cursor.getColumnIndex("time");
		final int key_acc = cursor.getColumnIndex("account");
		final int key_type = cursor.getColumnIndex("type");
		final int key_future = cursor.getColumnIndex("future");


		cursor.moveToFirst();

		while(cursor.isAfterLast() == false)
		{

			// A new array per row, so each upload starts with this device as the only one holding
			// the data.
			final JSONArray jsonArray = new JSONArray();
			jsonArray.put(UserLogin.android_id);

			final ParseObject newTransaction = new ParseObject("Transactions");
			newTransaction.put("user",ParseUser.getCurrentUser());
			newTransaction.put("description", cursor.getString(key_desc));
			newTransaction.put("category", cursor.getString(key_cat));
			newTransaction.put("amount", cursor.getString(key_amount));
			newTransaction.put("loc", cursor.getString(key_loc));
			newTransaction.put("geoloc", cursor.getString(key_geoloc));
			newTransaction.put("highlight", cursor.getString(key_highlight));
			newTransaction.put("recurring", cursor.getString(key_recur));
			newTransaction.put("time", cursor.getString(key_time));
			newTransaction.put("account", cursor.getString(key_acc));
			newTransaction.put("type", cursor.getString(key_type));
			newTransaction.put("future", cursor.getString(key_future));
			newTransaction.put("devices", jsonArray);


			// The loop does not wait for the save, so several rows' saves can be in flight at
			// once, and each callback keeps its own row id.
			newTransaction.saveInBackground(new SaveCallback() {
				// local row id, read while the cursor is still on this row
				String curId = cursor.getString(key_id);

				@Override
				public void done(ParseException e) {
					try
					{
						Log.d("After uploading","id ="+curId+" objId="+newTransaction.getObjectId());
						dataSource.open();
						// Stores the new server id against the local row id captured when the
						// callback was created.
						dataSource.modifyObjectId(newTransaction.getObjectId(),curId);
						dataSource.close();
					}
					catch (Exception e1) {
						e1.printStackTrace();	
						Log.d("Error during uploading", e1 + "");
					}

				}
			});
			cursor.moveToNext();



		}
		cursor.close();


		Log.d("Ending ","upload not upladed data");


	}

	/**
	 * Pushes an edit straight to the server copy identified by objId. It fetches the copy,
	 * overwrites every field with the given values, and sets dirtybit to ["1", this device]. On a
	 * fetch error nothing is saved.
	 */
	public static void modifyNow(final String description,final String category,final String amount,final String loc,
			final String geoloc,final String highlight, final String recurring, final String account,
			final String timeValue, final String type,final String future,final String objId)
	{
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Transactions");

		query.getInBackground(objId, new GetCallback<ParseObject>() {
			public void done(ParseObject newTransaction, ParseException e) {
				if (e == null) {
					newTransaction.put("description", description);
					newTransaction.put("category", category);
					newTransaction.put("amount", amount);
					newTransaction.put("loc", loc);
					newTransaction.put("geoloc", geoloc);
					newTransaction.put("highlight", highlight+"");
					newTransaction.put("recurring", recurring);
					newTransaction.put("time", timeValue);
					newTransaction.put("account", account);
					newTransaction.put("type", type);
					newTransaction.put("future", future);

					JSONArray jsonArray = new JSONArray();
					// "1" is the marker the download query matches on other devices; listing this
					// device keeps it from applying its own edit again.
					jsonArray.put("1");
					jsonArray.put(UserLogin.android_id);

					newTransaction.put("dirtybit", jsonArray);
					newTransaction.saveEventually();
					Log.d("Uploading Modifed Data","RightAway - success");

				}
				else
					e.printStackTrace();
			}

		});
	}

	/**
	 * Deletes the current user's Accounts rows with this name in the background and restarts
	 * MainActivity once per matched row. With no match, or after a query error, the activity stays
	 * as it is.
	 */
	public static void deleteAccountNetAvailable(String accountName)
	{
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Accounts");
		query.whereEqualTo("user",ParseUser.getCurrentUser());
		query.whereEqualTo("account",accountName);
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> results, ParseException e) {
				// On a query error results is null.
				if (e != null) {
					e.printStackTrace();
					return;
				}
				for (ParseObject object : results) {
					Log.v("Deleted account ID",object.getObjectId());
					object.deleteInBackground();
					//finish current activity and start newer activity
					MainActivity.mainActivityContext.finish();
					Intent intent = new Intent(MainActivity.mainActivityContext,MainActivity.class);
					MainActivity.mainActivityContext.startActivity(intent);
				}
			}
		});
	}

	/**
	 * Chooses by the cached network flag: online deletes at once, offline queues the name for
	 * deleteAccounts and restarts MainActivity straight away.
	 */
	public static void deleteAccount(String accountName)
	{
		//delete account
		if(UserLogin.isNetworkAvailable == true)
			deleteAccountNetAvailable(accountName);
		else
		{
			makeAccountDeletePref(accountName);
			//finish current activity and start newer activity
			MainActivity.mainActivityContext.finish();
			Intent intent = new Intent(MainActivity.mainActivityContext,MainActivity.class);
			MainActivity.mainActivityContext.startActivity(intent);
		}
	}

	/**
	 * Drains the offline deletion queue when the network flag says online; with an empty queue or
	 * no network it does nothing and the queue is kept.
	 */
	public void deleteAccounts()
	{
		String accountdata[] = getDeletePrefs();
		if(accountdata[0].equals("noneAvailable") || UserLogin.isNetworkAvailable==false)
		{
		}
		else
		{
			for(String eachAccount : accountdata)
			{
				// Each name gets its own query, and the call returns before the server answers.
				deleteAccountNetAvailable(eachAccount);
				Log.d("delete account details", eachAccount);
			}
			// the queued names are handed on, so the queue is emptied
			MainActivity.mainActivityContext.getSharedPreferences("delete accounts",Context.MODE_PRIVATE).edit().remove("account").commit();
		}

	}

	/**
	 * Reads the queue as an array; the sentinel "noneAvailable" stands for an empty queue and
	 * comes back as a one-element array, so callers test element 0. For example "Cash,Bank" gives
	 * [Cash, Bank].
	 */
	public String[] getDeletePrefs()
	{
		SharedPreferences settings = MainActivity.mainActivityContext.getSharedPreferences("delete accounts",Context.MODE_PRIVATE);
		String presentData = settings.getString("account", "noneAvailable");

		String[] accountData;
		if(presentData.equals("noneAvailable"))
		{
			accountData = new String[1];
			accountData[0] = "noneAvailable";
		}
		else
		{
			accountData = presentData.split(",");
		}
		return accountData;

	}

	/**
	 * Appends a name to the queue: an empty queue becomes "Cash", and adding Bank then gives
	 * "Cash,Bank".
	 */
	public static void makeAccountDeletePref(String accountName)
	{
		SharedPreferences settings = MainActivity.mainActivityContext.getSharedPreferences("delete accounts",Context.MODE_PRIVATE);
		String presentData = settings.getString("account", "noneAvailable");

		SharedPreferences.Editor prefsEditor = settings.edit();
		if(presentData.equals("noneAvailable"))
			prefsEditor.putString("account", accountName);
		else
			prefsEditor.putString("account",presentData+","+accountName);
		Log.v("saving","to be deleteed accnt details");
		// commit writes synchronously, so the name is stored before deleteAccount restarts the
		// activity.
		prefsEditor.commit();
	}

	/**
	 * Pulls edits made on other devices. It fetches the current user's Transactions whose dirtybit
	 * holds "1" and applies those that list this device in devices but not in dirtybit. It then
	 * records this device in dirtybit, or resets dirtybit when every device is done.
	 */
	public void downloadModifiedData()
	{
		Log.d("starting ","Download modify  data");
		final Timeline_DataSource dataSource = new Timeline_DataSource(context);

		ParseQuery<ParseObject> query = ParseQuery.getQuery("Transactions");
		query.whereEqualTo("user", ParseUser.getCurrentUser());
		query.whereEqualTo("dirtybit", "1");
		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> transactionList, ParseException e) {
				try{
					Log.e("Sync from modified ","over"+transactionList.size());
					for(final ParseObject transaction : transactionList){
						final ArrayList<String> dirtyBits = (ArrayList<String>) transaction.get("dirtybit");
						final ArrayList<String> deviceList = (ArrayList<String>) transaction.get("devices");

						// checking if this device is dirty or not(means modification is already done)
						if(deviceList.contains(UserLogin.android_id)&&!dirtyBits.contains(UserLogin.android_id))
						{
							//update the local sqlite database
							dataSource.open();		

							Log.e("Desc", transaction.getString("description"));
							String description = transaction.getString("description");
							String category = transaction.getString("category");
							String amount = transaction.getString("amount");
							String loc = transaction.getString("loc");
							String geoloc = transaction.getString("geoloc");
							String recurring = transaction.getString("recurring");
							String account = transaction.getString("account");
							String dateValue = transaction.getString("time");
							String type = transaction.getString("type");
							String future = transaction.getString("future");
							Long newId = 1L;

							Log.e("Categories",Timeline_DataSource.convertStringToArrayWithHash(category).toString());

							// The local row is written with MainActivity.currentAccount, not the
							// account read from the server.
							dataSource.editTransaction(description,Timeline_DataSource.convertStringToArrayWithHash(category), amount, loc, geoloc, "1", recurring, MainActivity.currentAccount, dateValue, type, future,newId,false,true,transaction.getObjectId());
							dataSource.close();

							// modification is done, add this device to the dirty bits or reset them to "0"
							JSONArray jsonArray = new JSONArray();
							try {

								// The "1" marker counts as one entry, so the sizes match exactly
								// when this device is the last one missing. With devices [A,B,C]
								// and dirtybit [1,A], B finds 2≠3 and stores [1,A,B]; C then finds
								// 3=3 and resets it to [0].
								if(dirtyBits.size()==deviceList.size())
									jsonArray.put("0");
								else {
									dirtyBits.add(UserLogin.android_id);
									for (String s : dirtyBits) {
										jsonArray.put(s);
									} 
								}
							}
							catch (Exception e2) {
							}
							finally {
								Log.e("Modifygin dirty bit", "from download modified data ");
								transaction.put("dirtybit", jsonArray);
								// saveEventually queues the change if the device is offline.
								transaction.saveEventually();
							}	
						}    	 
					}
					Log.e("length of modified data download", transactionList.size()+"");
					// Refreshes the pager whenever the query returned rows, even if none needed
					// applying here.
					if(transactionList.size()>0)
						MainActivity.mPagerAdapter.notifyDataSetChanged();		

				}
				catch(Exception e2)
				{
					e2.printStackTrace();
				}					
			}
		});

	}



	/**
	 * Pushes local edits to existing server rows. For each row the data source reports as
	 * modified, it fetches the server object by the row's objectid, copies the row's values over,
	 * sets dirtybit to ["1", this device] and clears the local dirty flag. If the fetch fails, the
	 * flag stays set and the row is tried again on the next run.
	 */
	public void updateModifiedData()
	{
		Log.d("starting ","modify  data");
		final Timeline_DataSource dataSource = new Timeline_DataSource(context);
		dataSource.open();
		Cursor cursor = dataSource.getModifiedData();
		dataSource.close();
		final int key_desc = cursor.getColumnIndex("description");
		final int key_cat = cursor.getColumnIndex("category");
		final int key_amount = cursor.getColumnIndex("amount");
		final int key_loc = cursor.getColumnIndex("loc");
		final int key_geoloc = cursor.getColumnIndex("geoloc");
		final int key_highlight = cursor.getColumnIndex("highlight");
		final int key_recur = cursor.getColumnIndex("recurring");
		final int key_time = cursor.getColumnIndex("time");
		final int key_acc = cursor.getColumnIndex("account");
		final int key_type = cursor.getColumnIndex("type");
		final int key_future = cursor.getColumnIndex("future");
		final int key_objectId = cursor.getColumnIndex("objectid");

		cursor.moveToFirst();

		while(cursor.isAfterLast() == false)
		{
			ParseQuery<ParseObject> query = ParseQuery.getQuery("Transactions");
			query.getInBackground(cursor.getString(key_objectId), new GetCallback<ParseObject>() {
				// row values, read while the cursor is still on this row
				final Timeline tl = dataSource.cursorToAddTransaction(cursor);
				final String recur = cursor.getString(key_recur);
				final String account = cursor.getString(key_acc);
				final String future = cursor.getString(key_future);

				public void done(ParseObject newTransaction, ParseException e) {
					if (e == null) {
						newTransaction.put("description", tl.getDescription());
						newTransaction.put("category", tl.getCategory());
						newTransaction.put("amount", tl.getAmount()+"");
						newTransaction.put("loc", tl.getLocation());
						// The location sent is built from the Timeline's lat and lng, not copied
						// from the stored geoloc column.
						newTransaction.put("geoloc", tl.lat+","+tl.lng);
						newTransaction.put("highlight", tl.getHighlight()+"");
						newTransaction.put("recurring", recur);
						newTransaction.put("time", tl.getTime());
						newTransaction.put("account", account);
						newTransaction.put("type", tl.getType());
						newTransaction.put("future", future);

						JSONArray jsonArray = new JSONArray();
						jsonArray.put("1");
						jsonArray.put(UserLogin.android_id);

						newTransaction.put("dirtybit", jsonArray);
						newTransaction.saveEventually();
						dataSource.open();
						// Cleared by local id once the save is queued, not after the server
						// confirms it.
						dataSource.clearDirtyBit(tl.getId()+"");
						dataSource.close();

						Log.d("Uploading Modifed Data","Success");


					}
					Log.d("Uploading Modifed Data","end");
				}

			});
			cursor.moveToNext();
		}
		cursor.close();
		Log.d("ending ","modify data");
	}

	/**
	 * Deletes the server copies of the given objectIds. Ids that fail to fetch, other than those
	 * already gone from the server, go back to the "DeletedTransactions" queue for the next sync.
	 */
	public void updateDeletedData(ArrayList<String> objIds)
	{
		Log.d("starting ","update deleted data");
		for(String each:objIds)
		{
			ParseQuery<ParseObject> query = ParseQuery.getQuery("Transactions");
			// each is effectively final, so the callback queues again exactly the id it tried to
			// fetch.
			query.getInBackground(each, new GetCallback<ParseObject>() {
				public void done(ParseObject currTrans, ParseException e) {
					if (e == null) {
						try
						{
							// deleteEventually queues the delete, so it still goes through later
							// if the device is offline now.
							currTrans.deleteEventually();
						}
						catch(Exception e2)
						{
							Log.i("Parse Deletion", "Data not available in server");
						}

					}
					else if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
						// MainActivity empties the queue once this is called, so the id is queued again
						Timeline_DataSource.makePref(context, each);
					}
				}
			});
		}
		Log.d("ending ","update delete data");
	}
}
