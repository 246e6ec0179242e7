/*
 * Gives the other tests shared helpers for seeding accounts and rows and for reading the timeline
 * back. It also checks the timeline rows and the statistics tab of MainActivity. seed writes
 * straight through Accounts_Helper and Timeline_DataSource before the activity starts. timeline
 * and descriptions read the ListView inside the pager, and sums does the same for the statistics
 * lists.
 */
package com.brabetix.trackash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brabetix.trackash.database.Accounts_Helper;
import com.brabetix.trackash.database.Timeline;
import com.brabetix.trackash.database.Timeline_DataSource;
import com.brabetix.trackash.graphs.BarChart;
import com.brabetix.trackash.timeline.TimelineListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTestBase {

	/** Adds the accounts Cash (current, the first) and Bank, and rows in both. */
	static void seed(String[][] rows) {
		// Cash is added first, and timelineShowsCurrentAccountNewestFirst expects MainActivity to
		// pick it as the current account.
		Accounts_Helper helper = new Accounts_Helper(RuntimeEnvironment.getApplication());
		helper.open();
		helper.addAccount("Cash", "cash", "US", "US");
		helper.addAccount("Bank", "bank", "US", "US");
		helper.close();
		Timeline_DataSource data = new Timeline_DataSource(RuntimeEnvironment.getApplication());
		data.open();
		// account, description, time, amount, type
		for (String[] r : rows)
			data.freshTransaction(r[1], Timeline_DataSource.convertArrayToString(
					com.brabetix.trackash.pager.MainPagerAdapter.findHashTags(r[1])), r[3], r.length > 5 ? r[5] : "",
					r.length > 6 ? r[6] : "90,0", "2", "0", r[0], r[2], r[4], "no", "0");
		data.close();
	}

	/**
	 * Coffee is the only row with a sixth field, "Cafe". Rent is the only Bank row.
	 */
	static final String[][] ROWS = {
			{ "Cash", "coffee 3.5 #food", "2025/11/20 08:15", "3.5", "expense", "Cafe" },
			{ "Cash", "lunch 12 #food #work", "2026/12/01 12:00", "12", "expense" },
			{ "Cash", "salary 100 #work", "2026/12/03 09:00", "100", "income" },
			{ "Bank", "rent 500 #home", "2026/12/02 10:00", "500", "expense" } };

	static ListView timeline(MainActivity main) {
		return (ListView) main.findViewById(R.id.pager).findViewById(R.id.timeline_list);
	}

	/**
	 * A '|' follows every description, including the last one, so an empty timeline gives "".
	 */
	static String descriptions(MainActivity main) {
		ListView lv = timeline(main);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			s.append(((Timeline) lv.getAdapter().getItem(i)).getDescription()).append('|');
		return s.toString();
	}

	@Test
	public void timelineShowsCurrentAccountNewestFirst() {
		seed(ROWS);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		assertEquals("Cash", MainActivity.currentAccount);
		// Cash rows, newest first: salary (2026/12/03), lunch (12/01), coffee (2025/11/20). Rent,
		// in Bank, is left out.
		assertEquals("salary 100 #work|lunch 12 #food #work|coffee 3.5 #food|", descriptions(main));

		TimelineListAdapter adapter = (TimelineListAdapter) timeline(main).getAdapter();
		// the row view of one without a location, recycled
		View row = adapter.getView(2, adapter.getView(0, null, timeline(main)), timeline(main));
		// Stored as 2025/11/20, the time is shown day first as 20-11-2025. The amount 3.5 is shown
		// with two decimals.
		assertEquals("20-11-2025", ((TextView) row.findViewById(R.id.timeline_row_time)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.location_icon_image).getVisibility());
		assertTrue(((TextView) row.findViewById(R.id.timeline_row_amount)).getText().toString().endsWith("3.50"));
		assertEquals(0xffe3553f, ((TextView) row.findViewById(R.id.timeline_row_amount)).getCurrentTextColor());
		assertEquals(0xff61a92c, ((TextView) adapter.getView(0, null, timeline(main))
				.findViewById(R.id.timeline_row_amount)).getCurrentTextColor());
		// fast-scroll sections: one per day, at its first row
		assertArrayEquals(new String[] { "03", "01", "20" }, adapter.getSections());
		assertEquals(2, adapter.getPositionForSection(2));
	}

	@Test
	public void statisticsTabSumsPerHashtag() {
		seed(ROWS);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		LinearLayout tabs = (LinearLayout) main.findViewById(R.id.tabs);
		assertEquals("时间轴", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals("统计", ((TextView) tabs.getChildAt(1)).getText().toString());
		click(tabs.getChildAt(1));
		assertEquals(1, pager.getCurrentItem());
		assertTrue(tabs.getChildAt(1).isSelected());

		assertEquals("所有条目", ((TextView) pager.findViewById(R.id.burns_indicator)).getText().toString());
		// Only Cash rows count here: expenses are 3.5 + 12 = 15.5 and income is 100. Bank's rent
		// of 500 is not included.
		assertEquals("支出 15.5 · 收入 100", ((TextView) pager.findViewById(R.id.burns_totals)).getText().toString());
		ListView expense = (ListView) pager.findViewById(R.id.expense_list);
		ListView income = (ListView) pager.findViewById(R.id.income_list);
		// Lunch counts under both of its tags, so #work gets 12 and #food gets 3.5 + 12 = 15.50.
		assertEquals("#work=12.00 #food=15.50 ", sums(expense));
		assertEquals("#work=100.00 ", sums(income));
		View recycled = expense.getAdapter().getView(1, expense.getAdapter().getView(0, null, expense), expense);
		assertEquals("#food", ((TextView) recycled.findViewById(R.id.category)).getText().toString());
	}

	// category=amount of each shown row; a zero sum shows no row
	static String sums(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView category = (TextView) row.findViewById(R.id.category);
			if (category == null)
				continue;
			String amount = ((TextView) row.findViewById(R.id.numb_transaction)).getText().toString();
			// Any character other than a digit or '.' is stripped, so a currency prefix or
			// separator around "12.00" does not change the result.
			s.append(category.getText()).append('=').append(amount.replaceAll("[^0-9.]", "")).append(' ');
		}
		return s.toString();
	}

	@Test
	public void barChartOpens() {
		assertNotNull(Robolectric.setupActivity(BarChart.class));
	}
}
