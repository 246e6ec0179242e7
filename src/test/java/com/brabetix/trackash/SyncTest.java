/*
 * Runs each background sync job that MainActivity starts against the Parse server, with a freshly
 * signed-up user and the network flag on. Before every test, signUpOnline seeds only the accounts,
 * makes Cash current and opens a data source that all the helpers share. A test first sets up
 * local rows, Parse objects or queued deletions in SharedPreferences, then calls start and waits
 * for the local database or the server to settle. The sync runs asynchronously, so most checks go
 * through waitFor instead of asserting right away.
 */
package com.brabetix.trackash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.TextView;

import com.brabetix.trackash.database.Timeline;
import com.brabetix.trackash.database.Timeline_DataSource;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Each sync job as MainActivity starts it, online and signed in, against the parse-server. */
public class SyncTest extends AppTestBase {

	/**
	 * Stays open for the whole test, so local and row can read and write without reopening it.
	 */
	Timeline_DataSource data;

	@Before
	public void signUpOnline() throws Exception {
		// UserLogin.isNetworkAvailable is set after sign-up, so that the jobs MainActivity starts
		// run online.
		signUp();
		UserLogin.isNetworkAvailable = true;
		MainActivityTest.seed(new String[0][]);
		MainActivity.currentAccount = "Cash";
		data = new Timeline_DataSource(RuntimeEnvironment.getApplication());
		data.open();
	}

	long local(String description, String objectId) {
		// An objectId of "0" marks a row that has never been uploaded. Any other value links the
		// row to an existing server object.
		return data.freshTransaction(description, "#x", "7", "", "90,0", "2", "0", "Cash", "2026/12/01 10:00", "expense", "no", objectId);
	}

	/**
	 * Scans every Cash transaction for the id and returns null once the row has been deleted.
	 */
	Timeline row(long id) {
		for (Timeline t : data.getTransactionsForAccount("Cash"))
			if (t.getId() == id)
				return t;
		return null;
	}

	/**
	 * fields alternates names and values, so an odd count would fail at fields[i + 1]. The save is
	 * synchronous, so getObjectId is set when this returns.
	 */
	static ParseObject server(String className, Object... fields) throws Exception {
		ParseObject o = new ParseObject(className);
		o.put("user", ParseUser.getCurrentUser());
		for (int i = 0; i < fields.length; i += 2)
			o.put((String) fields[i], fields[i + 1]);
		o.save();
		return o;
	}

	/**
	 * Copies the Parse array into a plain List, so it can be compared with Arrays.asList.
	 */
	static List<Object> list(Object o) throws Exception {
		return Arrays.asList(((List<?>) o).toArray());
	}

	static MainActivity start() {
		return Robolectric.setupActivity(MainActivity.class);
	}

	@Test
	public void uploadsLocalRowsAndKeepsTheirObjectId() throws Exception {
		long id = local("new 7", "0");
		start();
		// The upload is finished when the row's objId is no longer "0".
		waitFor(() -> !row(id).objId.equals("0"));
		ParseObject uploaded = ParseQuery.getQuery("Transactions").get(row(id).objId);
		assertEquals("new 7", uploaded.getString("description"));
		assertEquals(Arrays.asList(UserLogin.android_id), list(uploaded.get("devices")));
	}

	@Test
	public void pushesOfflineEditsAndClearsTheDirtyBit() throws Exception {
		ParseObject remote = server("Transactions", "description", "old 7");
		long id = local("edited 8", remote.getObjectId());
		data.setDirtyBit(id + "", "1");
		start();
		// An empty cursor from getModifiedData means that no local row still carries the dirty
		// bit.
		waitFor(() -> data.getModifiedData().getCount() == 0);
		waitFor(() -> {
			remote.fetch();
			return remote.getString("description").equals("edited 8");
		});
		assertEquals(Arrays.asList("1", UserLogin.android_id), list(remote.get("dirtybit")));
	}

	@Test
	public void deletesQueuedIdsOnTheServerAndEmptiesTheQueue() throws Exception {
		ParseObject remote = server("Transactions", "description", "gone 1");
		RuntimeEnvironment.getApplication().getSharedPreferences("DeletedTransactions", 0).edit()
				.putString("objectIds", remote.getObjectId()).commit();
		MainActivity main = start();
		// The queue is reset to "empty" by the time setupActivity returns, while the deletion on
		// the server happens later.
		assertEquals("empty", main.getSharedPreferences("DeletedTransactions", 0).getString("objectIds", null));
		final ParseQuery<ParseObject> left = ParseQuery.getQuery("Transactions").whereEqualTo("objectId", remote.getObjectId());
		waitFor(() -> left.count() == 0);
	}

	@Test
	public void appliesRemoteEditsAndMarksThisDevice() throws Exception {
		String me = UserLogin.android_id;
		// shared lists three devices but only "other" has marked it. last lists two devices, and
		// "other" has already marked it.
		ParseObject shared = server("Transactions", "description", "taxi 9 #Ride", "category", "#ride", "amount", "9",
				"loc", "", "geoloc", "90,0", "recurring", "30", "time", "2026/12/02 08:00", "type", "expense",
				"future", "no", "devices", new JSONArray(Arrays.asList(me, "other", "third")),
				"dirtybit", new JSONArray(Arrays.asList("1", "other")));
		ParseObject last = server("Transactions", "description", "bus 2", "category", "", "amount", "2",
				"loc", "", "geoloc", "90,0", "recurring", "0", "time", "2026/12/02 09:00", "type", "expense",
				"future", "no", "devices", new JSONArray(Arrays.asList(me, "other")),
				"dirtybit", new JSONArray(Arrays.asList("1", "other")));
		long id = local("taxi 5", shared.getObjectId());
		local("bus 1", last.getObjectId());
		start();
		waitFor(() -> row(id).getDescription().equals("taxi 9 #Ride"));
		assertEquals("30", row(id).recurring);
		waitFor(() -> {
			shared.fetch();
			last.fetch();
			// After this device adds itself, every device listed on last has marked it, so its
			// dirtybit collapses to ["0"]. shared still lacks "third" and keeps the growing list.
			return list(last.get("dirtybit")).equals(Arrays.asList("0"));
		});
		assertEquals(Arrays.asList("1", "other", me), list(shared.get("dirtybit")));

		Intent edit = new Intent(RuntimeEnvironment.getApplication(), EditTransaction.class).putExtra("TimeLine", row(id));
		EditTransaction editor = Robolectric.buildActivity(EditTransaction.class, edit).setup().get();
		assertEquals("每月", ((TextView) editor.findViewById(R.id.recurring_text)).getText().toString());
	}

	@Test
	public void appliesServerDeletionsOnce() throws Exception {
		long id = local("deleted elsewhere 3", "srvDel");
		ParseObject deletion = new ParseObject("Deletions");
		// Here user holds the objectId string, not a ParseUser pointer as in server.
		deletion.put("user", ParseUser.getCurrentUser().getObjectId());
		deletion.put("object", "srvDel");
		deletion.save();
		start();
		waitFor(() -> row(id) == null);
		waitFor(() -> {
			deletion.fetch();
			return deletion.get("devices") != null;
		});
		// Recording this device in devices keeps the same deletion from being applied to it again.
		assertEquals(Arrays.asList(UserLogin.android_id), list(deletion.get("devices")));
	}

	@Test
	public void deletesQueuedAccountsOnTheServer() throws Exception {
		server("Accounts", "account", "Old");
		RuntimeEnvironment.getApplication().getSharedPreferences("delete accounts", 0).edit()
				.putString("account", "Old").commit();
		MainActivity main = start();
		// The queued account name is removed from the preferences synchronously during setup.
		assertNull(main.getSharedPreferences("delete accounts", 0).getString("account", null));
		final ParseQuery<ParseObject> left = ParseQuery.getQuery("Accounts").whereEqualTo("user", ParseUser.getCurrentUser());
		waitFor(() -> left.count() == 0);
	}
}
