/*
 * Shows a two-page pager with a tab strip and a row of sort buttons whose choice is kept in static
 * fields of Timeline_DataSource. onCreate makes sure at least one account exists, picks
 * currentAccount, wires the buttons and tabs, and runs sync when UserLogin saw a network and a
 * Parse user is signed in. Every filter change writes those static fields first and then calls
 * notifyDataSetChanged on the pager adapter, which rebuilds both pages from them. Other classes
 * reach this activity, its adapter and the action mode through the public static fields, and set
 * refreshList so that onResume rebuilds the pages once.
 */
package com.brabetix.trackash;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.brabetix.trackash.database.Accounts_Helper;
import com.brabetix.trackash.database.Timeline_DataSource;
import com.brabetix.trackash.pager.MainPagerAdapter;
import com.brabetix.trackash.timeline.AccountsAdapter;
import com.brabetix.trackash.timeline.TimelineListAdapter;
import com.brabetix.trackash.ui.TabsAdapter_Implementor;
import com.parse.ParseUser;

import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * The timeline and statistics pages under a sort bar and a tab strip. When online and signed in,
 * it starts the sync with the Parse server.
 */
public class MainActivity extends Activity {

	/**
	 * Set in onCreate to the newest instance, so it points at the last MainActivity created.
	 */
	public static MainActivity mainActivityContext;
	public static MainPagerAdapter mPagerAdapter;
	/**
	 * Static, so the chosen account outlives a recreated activity; onCreate only fills it when it
	 * is null.
	 */
	public static String currentAccount;
	/**
	 * Read and cleared by onResume, which then rebuilds both pages a single time.
	 */
	public static boolean refreshList = false;
	public static ActionMode mActionMode;
	public static boolean doNotChangeChoice = false;

	/**
	 * The action mode of a hashtag filter; ending it shows all rows again.
	 */
	public static ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		// The title is whatever hashtag TimelineListAdapter last stored.
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.setTitle(TimelineListAdapter.hashtag);
			return true;
		}

		// Returning false tells the framework the menu was not changed.
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return false;
		}

		// Ending the mode drops the filter: choice 0 lists every row, and clearing mActionMode
		// lets a new filter start another mode.
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
			Timeline_DataSource.choice = 0;
			mPagerAdapter.notifyDataSetChanged();
		}
	};

	// sort buttons in the order of Timeline_DataSource.choice 0-4
	private final int[] sortButtons = { R.id.sort_all, R.id.sort_month, R.id.sort_year, R.id.sort_day, R.id.sort_search };
	private ViewPager pager;
	private LinearLayout tabs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mainActivityContext = this;

		// The helper is opened and closed within onCreate; the accounts list is read again after a
		// possible insert.
		Accounts_Helper helper = new Accounts_Helper(this);
		helper.open();
		// On an empty accounts table a default account of type "cash" is added, with the device
		// locale's country in both of the last two fields.
		if (helper.getAccounts().isEmpty()) {
			String country = Locale.getDefault().getCountry();
			helper.addAccount(getString(R.string.default_account), "cash", country, country);
		}
		// With no account chosen yet, the first one in the helper's list is used.
		if (currentAccount == null)
			currentAccount = helper.getAccounts().get(0);
		helper.close();

		// The final copy n is what each listener captures, so button i always calls chooseSort
		// with its own index.
		for (int i = 0; i < sortButtons.length; i++) {
			final int n = i;
			findViewById(sortButtons[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					chooseSort(n);
				}
			});
		}
		// choice is static and may already be non-zero, so the highlight is restored from it
		// instead of defaulting to the first button.
		setSortBGs(Timeline_DataSource.choice);

		pager = (ViewPager) findViewById(R.id.pager);
		// The adapter opens its own Timeline_DataSource, and its pages are built from the current
		// static filter.
		mPagerAdapter = new MainPagerAdapter(this);
		pager.setAdapter(mPagerAdapter);

		tabs = (LinearLayout) findViewById(R.id.tabs);
		TabsAdapter_Implementor tabsAdapter = new TabsAdapter_Implementor(this);
		// One tab per page; a width of 0 with weight 1 splits the strip evenly between the tabs.
		for (int i = 0; i < mPagerAdapter.getCount(); i++) {
			final int page = i;
			View tab = tabsAdapter.getView(i);
			// The pager starts on page 0, so only the first tab starts out selected.
			tab.setSelected(i == 0);
			tab.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					pager.setCurrentItem(page);
				}
			});
			tabs.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		// Keeps the tab highlight in step when the user swipes instead of tapping a tab.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			public void onPageSelected(int position) {
				for (int i = 0; i < tabs.getChildCount(); i++)
					tabs.getChildAt(i).setSelected(i == position);
			}
		});

		// isNetworkAvailable is only set by UserLogin.onCreate, so it reflects the network at
		// launch.
		if (UserLogin.isNetworkAvailable && ParseUser.getCurrentUser() != null)
			sync();
	}

	/**
	 * Runs in a fixed order: unsent rows go up, modified rows are pushed, queued deletions are
	 * sent, accounts are deleted, server changes are downloaded, and deleted rows are removed.
	 * Deleted transaction ids wait in the "DeletedTransactions" preferences as one comma-joined
	 * string, and "empty" marks an empty queue.
	 */
	private void sync() {
		GlobalData sync = new GlobalData(this);
		sync.uploadDatanotUploaded();
		sync.updateModifiedData();
		SharedPreferences deleted = getSharedPreferences("DeletedTransactions", MODE_PRIVATE);
		String objectIds = deleted.getString("objectIds", "empty");
		if (!objectIds.equals("empty"))
			sync.updateDeletedData(new ArrayList<String>(Arrays.asList(objectIds.split(","))));
		// The queue is reset right after it is handed over. EditTransactionTest shows that a
		// failed server lookup puts the id back into the queue.
		deleted.edit().putString("objectIds", "empty").commit();
		sync.deleteAccounts();
		sync.downloadModifiedData();
		sync.deleteDeletedData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before the rebuild, so a single resume consumes it.
		if (refreshList) {
			refreshList = false;
			mPagerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Marks sort button n selected and the others not.
	 */
	public void setSortBGs(int n) {
		for (int i = 0; i < sortButtons.length; i++)
			findViewById(sortButtons[i]).setSelected(i == n);
	}

	/**
	 * Stores the choice, moves the button highlight and rebuilds both pages, in that order, so the
	 * new pages read the new choice.
	 */
	private void sortBy(int n) {
		Timeline_DataSource.choice = n;
		setSortBGs(n);
		mPagerAdapter.notifyDataSetChanged();
	}

	// all at once, search after typed text, month, year and day after a picked date
	private void chooseSort(final int n) {
		// Choice 0 applies at once. Choice 4 waits for OK in the text dialog, and choices 1 to 3
		// wait for a picked date. Cancelling a dialog leaves the previous choice in force.
		if (n == 0) {
			sortBy(0);
		} else if (n == 4) {
			final EditText query = new EditText(this);
			new AlertDialog.Builder(this).setTitle(R.string.sort_search).setView(query)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The query is stored before sortBy, so the rebuilt pages already see
							// it.
							Timeline_DataSource.searchQuery = query.getText().toString();
							sortBy(4);
						}
					}).show();
		} else {
			// The date picker opens on today's date.
			Calendar c = Calendar.getInstance();
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// All three date fields are set for the month, year and day choices alike. The
					// month becomes an English short name and the day two digits: monthOfYear 2
					// gives "Mar", and day 7 gives "07".
					Timeline_DataSource.year = year + "";
					Timeline_DataSource.month = new DateFormatSymbols(Locale.ENGLISH).getShortMonths()[monthOfYear];
					Timeline_DataSource.date = new DecimalFormat("00").format(dayOfMonth);
					sortBy(n);
				}
			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// This is the only entry, so onOptionsItemSelected does not check which item was chosen.
		menu.add(R.string.accounts);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Accounts are read fresh each time the menu is opened. The dialog has no click listener,
		// because each account row handles its own buttons, such as delete in AccountsTest.
		Accounts_Helper helper = new Accounts_Helper(this);
		helper.open();
		ArrayList<String> accounts = helper.getAccounts();
		helper.close();
		new AlertDialog.Builder(this).setTitle(R.string.accounts)
				.setAdapter(new AccountsAdapter(this, accounts), null).show();
		return true;
	}
}
