/*
 * Calls Timeline_DataSource and Accounts_Helper directly against the app database. The tests cover
 * queries by hashtag, account, category and year, the hashtag and place suggestions, the server id
 * and dirty-bit markers that sync relies on, which recurring rows are due on a given day, the
 * string helpers, and the rules for accounts. @Before opens a fresh data source for each test.
 */
package com.brabetix.trackash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brabetix.trackash.database.Accounts_Helper;
import com.brabetix.trackash.database.Timeline;
import com.brabetix.trackash.database.Timeline_DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DataSourceTest extends AppTestBase {

	Timeline_DataSource data;

	@Before
	public void open() {
		data = new Timeline_DataSource(RuntimeEnvironment.getApplication());
		data.open();
	}

	long add(String description, String category, String loc, String account, String time, String recurring) {
		// Only description, category, location, account, time and recurring vary. The other
		// arguments are fixed, with amount "5" and type "expense", and the returned id is the new
		// row's.
		return data.freshTransaction(description, category, "5", loc, "90,0", "2", recurring, account, time, "expense", "no", "0");
	}

	static String descriptions(List<Timeline> rows) {
		StringBuilder s = new StringBuilder();
		for (Timeline t : rows)
			s.append(t.getDescription()).append('|');
		return s.toString();
	}

	static <T extends Comparable<T>> List<T> sorted(List<T> list) {
		Collections.sort(list);
		return list;
	}

	@Test
	public void queriesMatchTheirRows() {
		assertTrue(data.isEmpty());
		add("lunch 5 #food", "#food", "Noodle Bar", "Cash", "2025/03/02 12:00", "0");
		add("taxi 5 #travel", "#travel", "", "Bank", "2026/01/02 12:00", "0");
		add("snack 5 #food #fun", "#food,#fun", "Noodle Bar", "Cash", "2026/02/02 12:00", "0");
		assertFalse(data.isEmpty());

		// A row matches when any of its tags does, and results come newest first.
		assertEquals("snack 5 #food #fun|lunch 5 #food|", descriptions(data.getTransactionsFor("#food")));
		assertEquals("taxi 5 #travel|", descriptions(data.getTransactionsForAccount("Bank")));
		// Category lookup finds "#fun" inside the comma-joined "#food,#fun".
		assertEquals("snack 5 #food #fun|", descriptions(data.getBurnsForCategory("#fun")));
		assertEquals(Arrays.asList("2025", "2026"), sorted(data.getYears()));
		ArrayList<ArrayList<String>> suggestions = data.getAllCategories();
		// Index 0 holds the tags without '#', and index 1 holds the places. The empty location is
		// left out, and the place used twice appears once.
		assertEquals(Arrays.asList("food", "fun", "travel"), sorted(suggestions.get(0)));
		assertEquals(Arrays.asList("Noodle Bar"), suggestions.get(1));
	}

	@Test
	public void syncMarksFollowTheRow() {
		long id = add("a 5", "", "", "Cash", "2026/01/02 12:00", "0");
		assertEquals(1, data.getUnUploadedData().getCount());
		// A null server id still counts as not uploaded; only a real id clears it.
		data.modifyObjectId(null, id + "");
		assertEquals(1, data.getUnUploadedData().getCount());
		data.modifyObjectId("srv", id + "");
		assertEquals(0, data.getUnUploadedData().getCount());
		assertEquals("srv", data.getTransactionsForAccount("Cash").get(0).objId);

		assertEquals(0, data.getModifiedData().getCount());
		// A dirty bit of "1" makes the row show as modified, and clearing it removes the row from
		// that list again.
		data.setDirtyBit(id + "", "1");
		assertEquals(1, data.getModifiedData().getCount());
		data.clearDirtyBit(id + "");
		assertEquals(0, data.getModifiedData().getCount());
	}

	@Test
	public void recurringRowsDueOnADate() {
		add("daily", "", "", "Cash", "2026/01/05 08:00", "1");
		add("weekly", "", "", "Cash", "2026/12/10 08:00", "7");
		add("weekly other", "", "", "Cash", "2026/12/11 08:00", "7");
		add("weekly 3 weeks", "", "", "Cash", "2026/11/26 08:00", "7");
		add("monthly", "", "", "Cash", "2026/11/17 08:00", "30");
		add("yearly", "", "", "Cash", "2025/12/17 08:00", "360");
		add("yearly other month", "", "", "Cash", "2025/11/17 08:00", "360");
		add("once", "", "", "Cash", "2026/12/17 08:00", "0");
		// Calendar months start at 0, so 11 is December. Due on the day are the daily row, the
		// weekly rows seven and twenty-one days earlier, the monthly row with the same day of
		// month, and the yearly row with the same month and day. Not due are the weekly row six
		// days off, the yearly row from another month, and the non-recurring row, even though it
		// falls on that very day.
		List<Timeline> due = data.getRecurringTransactionsForToday(new GregorianCalendar(2026, 11, 17).getTime());
		assertEquals(Arrays.asList("daily", "monthly", "weekly", "weekly 3 weeks", "yearly"), sorted(new ArrayList<String>(
				Arrays.asList(descriptions(due).split("\\|")))));
	}

	@Test
	public void datesAndListsConvert() {
		// Day 7 is padded to "07". Hour 14 gives "02" with a final "1", while 12:30 gives "12"
		// with "0".
		assertEquals(Arrays.asList("2026", "12", "07", "02", "05", "1"), GlobalData.decodeDate("2026/12/7 14:05"));
		assertEquals(Arrays.asList("2026", "01", "02", "12", "30", "0"), GlobalData.decodeDate("2026/01/02 12:30"));
		assertEquals("1#Food,2#Rent", Timeline_DataSource.convertArrayToString(new ArrayList<String>(Arrays.asList("1#Food", "2#Rent"))));
		assertEquals("", Timeline_DataSource.convertArrayToString(new ArrayList<String>()));
		// Each item yields the text between its first and second '#', and an item without '#'
		// yields "". So "a#b#c" gives "b".
		assertEquals(Arrays.asList("Food", "b", ""), Timeline_DataSource.convertStringToArrayWithoutHash("1#Food,a#b#c,plain"));
		assertEquals(Arrays.asList("#a", "#b"), Timeline_DataSource.convertStringToArrayWithHash("#a,#b"));
		// Maps an English short month name to two digits, and an unknown name falls back to "01".
		assertEquals("03", data.getMonth("Mar"));
		assertEquals("01", data.getMonth("nope"));
	}

	@Test
	public void accountsKeepTheirTypeAndTakeNewCurrency() {
		Accounts_Helper helper = new Accounts_Helper(RuntimeEnvironment.getApplication());
		helper.open();
		helper.addAccount("Cash", "cash", "US", "US");
		// A single account can't be deleted.
		assertFalse(helper.delAccPossible());
		helper.addAccount("Bank", "bank", "DE", "DE");
		// Adding an existing name keeps its place and its type "cash" but takes the new currency
		// pair.
		helper.addAccount("Cash", "card", "GB", "JP");
		assertTrue(helper.delAccPossible());
		assertEquals(Arrays.asList("Cash", "Bank"), helper.getAccounts());
		assertEquals("cash", helper.getType("Cash"));
		assertEquals(Arrays.asList("GB", "JP"), helper.getCurreny("Cash"));
		// False for a name that is already present.
		assertFalse(helper.isAvailable("Bank"));
		helper.close();
	}
}
