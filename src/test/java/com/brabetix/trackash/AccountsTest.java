/*
 * Robolectric tests of deleting an account from MainActivity's accounts dialog. They cover four
 * cases: the last account is refused, an offline delete removes the account and its rows and
 * queues the name, an online delete removes the server's Accounts row and restarts MainActivity,
 * and a failed server query leaves the activity running. AppTestBase resets the static state
 * before each test.
 */
package com.brabetix.trackash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.brabetix.trackash.database.Accounts_Helper;
import com.brabetix.trackash.database.Timeline_DataSource;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountsTest extends AppTestBase {

	/** Opens the accounts entry of the options menu, confirms the delete of account i; returns the list. */
	static ListView deleteAccount(MainActivity main, int i) {
		// Item 0 is the only menu entry MainActivity adds, and it opens the accounts dialog.
		shadowOf(main).clickMenuItem(0);
		ListView accounts = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Every test seeds "Cash" as the first account, and this check confirms it.
		assertEquals("Cash", ((TextView) accounts.getAdapter().getView(0, null, accounts).findViewById(R.id.AccName)).getText().toString());
		click(accounts.getAdapter().getView(i, null, accounts).findViewById(R.id.deleteAcc));
		// Presses OK in the confirmation dialog that the delete button opens.
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		return accounts;
	}

	static ArrayList<String> accounts() {
		Accounts_Helper helper = new Accounts_Helper(RuntimeEnvironment.getApplication());
		helper.open();
		ArrayList<String> accounts = helper.getAccounts();
		helper.close();
		return accounts;
	}

	static void assertRestarted(MainActivity main) {
		// A completed delete finishes the activity and starts a new MainActivity.
		assertTrue(main.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theOnlyAccountIsNotDeleted() {
		Accounts_Helper helper = new Accounts_Helper(RuntimeEnvironment.getApplication());
		helper.open();
		// With this single account, delAccPossible is false, so the delete is refused with a
		// toast.
		helper.addAccount("Cash", "cash", "US", "US");
		helper.close();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		deleteAccount(main, 0);
		assertEquals("You can't delete all the available accounts.", ShadowToast.getTextOfLatestToast());
		assertEquals("[Cash]", accounts().toString());
	}

	@Test
	public void offlineDeleteRemovesAccountAndRowsAndQueuesIt() {
		// The assertions below show these rows use the accounts Cash and Bank, with one row in
		// Bank.
		MainActivityTest.seed(MainActivityTest.ROWS);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		deleteAccount(main, 0);

		assertEquals("[Bank]", accounts().toString());
		// The current account moves to the account that is left.
		assertEquals("Bank", MainActivity.currentAccount);
		Timeline_DataSource data = new Timeline_DataSource(main);
		data.open();
		assertEquals(0, data.getTransactionsForAccount("Cash").size());
		assertEquals(1, data.getTransactionsForAccount("Bank").size());
		data.close();
		// Offline, the deleted name waits under "account" in the "delete accounts" preferences;
		// "noneAvailable" is only the default for a missing key.
		assertEquals("Cash", main.getSharedPreferences("delete accounts", 0).getString("account", "noneAvailable"));
		assertRestarted(main);
	}

	@Test
	public void onlineDeleteRemovesTheServerAccount() throws Exception {
		signUp();
		ParseObject account = new ParseObject("Accounts");
		account.put("user", ParseUser.getCurrentUser());
		account.put("account", "Bank");
		account.save();
		MainActivityTest.seed(MainActivityTest.ROWS);
		// The network flag is set before setup, so MainActivity.onCreate also syncs for the
		// signed-up user. Index 1 deletes Bank.
		UserLogin.isNetworkAvailable = true;
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ListView list = deleteAccount(main, 1);

		assertEquals("[Cash]", accounts().toString());
		// The dialog list shrinks at once, before the server answers.
		assertEquals(1, list.getAdapter().getCount());
		// The restart comes only after Parse calls back on the main looper, which waitFor keeps
		// running.
		waitFor(() -> main.isFinishing());
		assertRestarted(main);
		final ParseQuery<ParseObject> left = ParseQuery.getQuery("Accounts").whereEqualTo("user", ParseUser.getCurrentUser());
		waitFor(() -> left.count() == 0);
	}

	@Test
	public void onlineDeleteOutlivesAFailedServerQuery() throws Exception {
		signUp();
		// The app still holds a session that the server no longer accepts, so its queries fail.
		revokeSession();
		MainActivityTest.seed(MainActivityTest.ROWS);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// Setting the flag after setup skips the onCreate sync, so only the delete goes online.
		UserLogin.isNetworkAvailable = true;
		deleteAccount(main, 1);

		// Runs the looper for about a second, so the failing query has time to call back.
		long until = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > until);
		assertEquals("[Cash]", accounts().toString());
		// The local account is already gone, but the failed query keeps the activity from
		// restarting.
		assertFalse(main.isFinishing());
	}
}
