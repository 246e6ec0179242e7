/*
 * Robolectric tests that open EditTransaction the way a user does, from the menu button of a
 * timeline row in a running MainActivity. They check what the editor shows, hashtag and place
 * completion, refusals and storage on save, picking a nearby place, and how deleting queues a
 * server id, both offline and when the server lookup fails. Seeded rows list account, description,
 * time, amount, type and location, plus an optional "lat,lng" pair. Rows are read back through the
 * data source, and every test starts from the statics AppTestBase resets.
 */
package com.brabetix.trackash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.brabetix.trackash.database.Timeline;
import com.brabetix.trackash.database.Timeline_DataSource;
import com.parse.ParseObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class EditTransactionTest extends AppTestBase {

	/**
	 * The timeline lists the newer lunch row first, so openRow(0) is lunch and openRow(1) is taxi.
	 */
	static final String[][] ROWS = {
			{ "Cash", "lunch 12 #food #work", "2026/12/01 12:00", "12", "expense", "Noodle Bar" },
			{ "Cash", "taxi 30 #travel", "2026/11/28 18:30", "30", "expense", "Station" } };

	/**
	 * The controller is kept so a test can pause and resume the same MainActivity.
	 */
	ActivityController<MainActivity> main;

	/** Taps the menu button of timeline row i and opens the EditTransaction it starts. */
	EditTransaction openRow(int i) {
		ListView lv = MainActivityTest.timeline(main.get());
		click(lv.getAdapter().getView(i, null, lv).findViewById(R.id.btn_open_menu));
		Intent edit = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(EditTransaction.class.getName(), edit.getComponent().getClassName());
		return Robolectric.buildActivity(EditTransaction.class, edit).setup().windowFocusChanged(true).get();
	}

	static String text(EditTransaction edit, int id) {
		return ((TextView) edit.findViewById(id)).getText().toString();
	}

	/**
	 * Reads Cash rows in the same order the timeline shows them, so index 0 is the newest.
	 */
	static Timeline stored(int i) {
		Timeline_DataSource data = new Timeline_DataSource(RuntimeEnvironment.getApplication());
		data.open();
		Timeline row = data.getTransactionsForAccount("Cash").get(i);
		data.close();
		return row;
	}

	@Test
	public void rowMenuOpensEditorThatShowsAndCompletesTheRow() throws Exception {
		MainActivityTest.seed(ROWS);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		EditTransaction edit = openRow(1);
		assertEquals("taxi 30 #travel", text(edit, R.id.desc));
		assertEquals("2026/11/28", text(edit, R.id.dateDisplay));
		assertEquals("18:30", text(edit, R.id.timeDisplay));
		assertEquals("Station", text(edit, R.id.location));
		assertTrue(edit.findViewById(R.id.selectExpense).isSelected());
		// A row that does not recur shows empty recurring text.
		assertEquals("", text(edit, R.id.recurring_text));

		// the description completes a hashtag after its '#', the location a place
		MultiAutoCompleteTextView desc = (MultiAutoCompleteTextView) edit.findViewById(R.id.desc);
		// SpaceTokenizer starts the token after '#' and ends it with a space, so "#fo" completes
		// to "#food " and the '#' is kept.
		assertEquals("lunch #food ", complete(desc, "lunch #fo"));
		MultiAutoCompleteTextView location = (MultiAutoCompleteTextView) edit.findViewById(R.id.location);
		assertEquals("Noodle Bar ", complete(location, "Noo"));
	}

	String complete(final MultiAutoCompleteTextView view, String typed) throws Exception {
		view.requestFocus();
		// typed as on a keyboard: the last key at the cursor
		view.setText(typed.substring(0, typed.length() - 1));
		view.setSelection(typed.length() - 1);
		view.getText().append(typed.charAt(typed.length() - 1));
		// Filtering runs off the main thread, so the test waits until exactly one suggestion is
		// left.
		waitFor(() -> view.getAdapter().getCount() == 1);
		view.showDropDown();
		shadowOf(Looper.getMainLooper()).idle();
		// The first suggestion is selected, and performCompletion replaces the current token with
		// it.
		view.setListSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		view.performCompletion();
		return view.getText().toString();
	}

	@Test
	public void saveRefusesNoNumberAndFutureTimeThenStoresTheEdit() {
		MainActivityTest.seed(ROWS);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		EditTransaction edit = openRow(0);
		MultiAutoCompleteTextView desc = (MultiAutoCompleteTextView) edit.findViewById(R.id.desc);
		Button save = (Button) edit.findViewById(R.id.addTransaction);

		desc.setText("lunch #food");
		click(save);
		// A description with no number is refused with a toast, and nothing is stored.
		assertEquals("请输入数值.", ShadowToast.getTextOfLatestToast());

		desc.setText("dinner 20.5 #Food");
		// pickDate months start at 0; a date far in the future is refused on save.
		pickDate(edit, 2099, 0, 1);
		click(save);
		assertEquals("不能使用未来时间.", ShadowToast.getTextOfLatestToast());
		// After both refusals the stored row is still unchanged.
		assertEquals("lunch 12 #food #work", stored(0).getDescription());

		// December 10 is picked; the save keeps the row's time of day, 12:00.
		pickDate(edit, 2026, 11, 10);
		click(edit.findViewById(R.id.selectIncome));
		click(edit.findViewById(R.id.recurring_button));
		// Item 2 of the recurring dialog reads "Monthly" and is stored as "30".
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		assertEquals("Monthly", text(edit, R.id.recurring_text));
		click(save);
		assertTrue(edit.isFinishing());

		Timeline row = stored(0);
		// The save lowercases "#Food" and derives the category from the tag and the amount from
		// the number 20.5. The income button sets the type.
		assertEquals("dinner 20.5 #food", row.getDescription());
		assertEquals("#food", row.getCategory());
		assertEquals("20.5", row.getAmount().toString());
		assertEquals("income", row.getType());
		assertEquals("2026/12/10 12:00", row.getTime());
		assertEquals("30", row.recurring);
		// The timeline shows the edit only after onResume, which rebuilds the pages when
		// refreshList is set.
		main.pause().resume();
		assertEquals("dinner 20.5 #food|taxi 30 #travel|", MainActivityTest.descriptions(main.get()));
	}

	@Test
	public void nearbyPlacesSetLocationAndHashtags() throws Exception {
		// The first row has coordinates as its seventh column, and the second has none.
		MainActivityTest.seed(new String[][] { { "Cash", "shoes 80", "2026/12/01 12:00", "80", "expense", "", "31.2304,121.4737" },
				{ "Cash", "home 1", "2026/11/01 12:00", "1", "expense" } });
		main = Robolectric.buildActivity(MainActivity.class).setup();
		final EditTransaction edit = openRow(0);
		// The places button appears once the lookup returns, and the stub server sends four
		// places.
		waitFor(() -> edit.findViewById(R.id.getLocations).getVisibility() == View.VISIBLE);
		assertEquals(4, edit.resultList.size());

		click(edit.findViewById(R.id.getLocations));
		// Picking a place sets the location and puts that place's type tags in brackets on a new
		// line of the description. A second pick replaces that line instead of adding another.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals("Red Heel Shoe House", text(edit, R.id.location));
		assertEquals("shoes 80\n[#shoe_store]", text(edit, R.id.desc));
		click(edit.findViewById(R.id.getLocations));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		assertEquals("Morning Kettle Cafe", text(edit, R.id.location));
		assertEquals("shoes 80\n[#cafe, #food]", text(edit, R.id.desc));
		// The coordinates now come from the chosen place rather than from the row.
		assertEquals(31.2311, edit.lat, 1e-4);
		assertEquals(121.4730, edit.lng, 1e-4);

		// no location: no request, no button
		final EditTransaction none = openRow(1);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, none.resultList);
		assertEquals(View.GONE, none.findViewById(R.id.getLocations).getVisibility());
	}

	/**
	 * Taps the date display, sets the date in the picker and presses OK, idling the looper after
	 * each click.
	 */
	static void pickDate(EditTransaction edit, int year, int month, int day) {
		click(edit.findViewById(R.id.dateDisplay));
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(year, month, day);
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void deleteConfirmedRemovesTheRowAndQueuesItsIdOffline() {
		MainActivityTest.seed(ROWS);
		Timeline_DataSource data = new Timeline_DataSource(RuntimeEnvironment.getApplication());
		data.open();
		// The row needs a server id so that deleting it has something to queue.
		data.modifyObjectId("srv1", stored(0).getId() + "");
		data.close();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		EditTransaction edit = openRow(0);
		click(edit.findViewById(R.id.deleteTransaction));
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(edit.isFinishing());
		assertEquals("taxi 30 #travel|", MainActivityTest.descriptions(main.get()));
		// Offline, since AppTestBase resets the network flag, the row disappears from the timeline
		// and its server id waits in the "DeletedTransactions" queue.
		assertEquals("srv1", edit.getSharedPreferences("DeletedTransactions", 0).getString("objectIds", "empty"));
	}

	@Test
	public void onlineDeleteKeepsTheIdQueuedWhileTheServerLookupFails() throws Exception {
		signUp();
		// Creates a matching server row, whose id is then given to the local lunch row.
		ParseObject remote = SyncTest.server("Transactions", "description", "lunch 12 #food #work");
		MainActivityTest.seed(ROWS);
		Timeline_DataSource data = new Timeline_DataSource(RuntimeEnvironment.getApplication());
		data.open();
		data.modifyObjectId(remote.getObjectId(), stored(0).getId() + "");
		data.close();
		// The session is revoked and the flag is still false at setup, so this MainActivity does
		// not sync. The flag is set only afterwards, for the delete.
		revokeSession();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		UserLogin.isNetworkAvailable = true;
		EditTransaction edit = openRow(0);
		click(edit.findViewById(R.id.deleteTransaction));
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		final SharedPreferences queue = edit.getSharedPreferences("DeletedTransactions", 0);
		// The delete's server lookup fails, so the id stays queued.
		waitFor(() -> queue.getString("objectIds", "empty").equals(remote.getObjectId()));

		// the next sync empties the queue, fails the same lookup and queues the id again
		Robolectric.setupActivity(MainActivity.class);
		waitFor(() -> queue.getString("objectIds", "empty").equals(remote.getObjectId()));
	}
}
