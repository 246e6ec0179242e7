/*
 * Checks how MainActivity narrows the current account's timeline, first through each sort button
 * and then through a tapped hashtag. Each test seeds the same rows into the accounts Cash and
 * Bank, opens MainActivity and drives it the way a user would: date pickers, the search dialog, or
 * a hashtag span in the first row. assertShown checks three things after every step: the
 * MainPagerAdapter.burns_indicator label, the timeline descriptions in order, and that only the
 * expected sort button is selected.
 */
package com.brabetix.trackash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brabetix.trackash.pager.MainPagerAdapter;
import com.brabetix.trackash.timeline.TimelineListAdapter.ClickableURLSpan;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class FilterTest extends AppTestBase {

	/**
	 * Only e is in Bank, so it never shows while Cash is current. Row d carries a sixth field,
	 * "shop", which the search finds even though its description does not contain that word.
	 */
	static final String[][] ROWS = {
			{ "Cash", "a 1 #x", "2026/12/17 08:00", "1", "expense" },
			{ "Cash", "b 2 #y", "2026/12/05 09:00", "2", "expense" },
			{ "Cash", "c 3 #x", "2026/11/05 10:00", "3", "expense" },
			{ "Cash", "d 4", "2025/12/17 11:00", "4", "expense", "shop" },
			{ "Bank", "e 5 #x", "2026/12/05 10:00", "5", "expense" } };

	MainActivity main;

	/**
	 * DatePickerDialog months count from zero, so sortByDate(…, 2026, 11, 5) sets 5 December 2026.
	 * Nothing changes until the positive button confirms the chosen date.
	 */
	void sortByDate(int button, int year, int month, int day) {
		click(main.findViewById(button));
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(year, month, day);
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	/**
	 * rows is the '|'-joined output of MainActivityTest.descriptions. The loop requires every
	 * other button in the list to be unselected.
	 */
	void assertShown(String label, String rows, int button) {
		assertEquals(label, MainPagerAdapter.burns_indicator);
		assertEquals(rows, MainActivityTest.descriptions(main));
		int[] buttons = { R.id.sort_all, R.id.sort_month, R.id.sort_year, R.id.sort_day, R.id.sort_search };
		for (int b : buttons)
			assertEquals(b == button, main.findViewById(b).isSelected());
	}

	@Test
	public void eachSortButtonShowsItsRowsAndLabel() {
		MainActivityTest.seed(ROWS);
		main = Robolectric.setupActivity(MainActivity.class);
		// Newest first: a (2026/12/17), b (12/05), c (11/05), d (2025/12/17).
		assertShown("所有条目", "a 1 #x|b 2 #y|c 3 #x|d 4|", R.id.sort_all);

		// December 2026 keeps a and b; c falls in November and e belongs to Bank.
		sortByDate(R.id.sort_month, 2026, 11, 5);
		assertShown("Month 12,2026", "a 1 #x|b 2 #y|", R.id.sort_month);
		sortByDate(R.id.sort_year, 2025, 0, 1);
		assertShown("Year 2025", "d 4|", R.id.sort_year);
		sortByDate(R.id.sort_day, 2026, 11, 5);
		// On the same day, 05-12-2026, only b remains, because e is a Bank row.
		assertShown("05-12-2026", "b 2 #y|", R.id.sort_day);

		click(main.findViewById(R.id.sort_search));
		AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(search).getView()).setText("shop");
		click(search.getButton(DialogInterface.BUTTON_POSITIVE));
		assertShown("Searched by shop", "d 4|", R.id.sort_search);

		click(main.findViewById(R.id.sort_all));
		assertShown("所有条目", "a 1 #x|b 2 #y|c 3 #x|d 4|", R.id.sort_all);
	}

	@Test
	public void hashtagTapFiltersUntilTheActionModeEnds() {
		MainActivityTest.seed(ROWS);
		main = Robolectric.setupActivity(MainActivity.class);
		click(main.findViewById(R.id.sort_year)); // a dialog left open changes nothing
		ListView lv = MainActivityTest.timeline(main);
		TextView description = (TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.timeline_row_description);
		ClickableURLSpan[] spans = ((Spanned) description.getText()).getSpans(0, description.length(), ClickableURLSpan.class);
		assertEquals(1, spans.length);
		// The click is handled through posted work, so the main looper has to run idle before
		// mActionMode and the list can be checked.
		spans[0].onClick(description);
		shadowOf(android.os.Looper.getMainLooper()).idle();

		assertNotNull(MainActivity.mActionMode);
		assertEquals("#x", MainActivity.mActionMode.getTitle().toString());
		// While the tag filter is on, sort_all stays the selected button and the label shows the
		// tag itself.
		assertShown("#x", "a 1 #x|c 3 #x|", R.id.sort_all);

		MainActivity.mActionMode.finish();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(MainActivity.mActionMode);
		assertShown("所有条目", "a 1 #x|b 2 #y|c 3 #x|d 4|", R.id.sort_all);
		assertTrue(main.findViewById(R.id.sort_all).isSelected());
	}
}
