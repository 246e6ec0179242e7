/*
 * Supplies two pages that both read from one Timeline_DataSource, which is opened in the
 * constructor and stays open for the adapter's life. Because getItemPosition always returns
 * POSITION_NONE, each notifyDataSetChanged destroys and re-inflates both pages, and that re-query
 * applies the current static filter. The static helpers pull hashtags out of a description and
 * lowercase them.
 */
package com.brabetix.trackash.pager;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brabetix.trackash.R;
import com.brabetix.trackash.database.Timeline_DataSource;
import com.brabetix.trackash.database.Timeline_DataSource.BurnsData;
import com.brabetix.trackash.timeline.BurnsAdapter;
import com.brabetix.trackash.timeline.TimelineListAdapter;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Page 0 is the timeline of the current filter, page 1 its sums per hashtag. Both pages are built
 * anew on every notifyDataSetChanged.
 */
public class MainPagerAdapter extends PagerAdapter {

	/**
	 * Label of the current filter, set by Timeline_DataSource.getAllTransactions.
	 */
	public static String burns_indicator = "";

	private Activity activity;
	private Timeline_DataSource dataSource;

	public MainPagerAdapter(Activity activity) {
		this.activity = activity;
		dataSource = new Timeline_DataSource(activity);
		dataSource.open();
	}

	@Override
	public int getCount() {
		// There are always two pages, and MainActivity builds one tab for each.
		return 2;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page;
		if (position == 0) {
			page = activity.getLayoutInflater().inflate(R.layout.page_timeline, container, false);
			ListView lv = (ListView) page.findViewById(R.id.timeline_list);
			// The scroll position comes back from TimelineListAdapter's static index and top, so a
			// rebuild does not jump to the top.
			lv.setAdapter(new TimelineListAdapter(activity, dataSource.getAllTransactions(), lv));
			lv.setSelectionFromTop(TimelineListAdapter.index, TimelineListAdapter.top);
		} else {
			page = activity.getLayoutInflater().inflate(R.layout.page_burns, container, false);
			// The result is discarded; the call runs before getBurns, and by burns_indicator's
			// comment it is the call that sets the label shown just below.
			dataSource.getAllTransactions();
			BurnsData data = dataSource.getBurns();
			((TextView) page.findViewById(R.id.burns_indicator)).setText(burns_indicator);
			((TextView) page.findViewById(R.id.burns_totals)).setText(
					activity.getString(R.string.totals, data.totalExpense, data.totalIncome));
			((ListView) page.findViewById(R.id.expense_list)).setAdapter(new BurnsAdapter(activity, data, true));
			((ListView) page.findViewById(R.id.income_list)).setAdapter(new BurnsAdapter(activity, data, false));
		}
		// The adapter adds the page itself, and the returned view is the key that isViewFromObject
		// compares.
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		// Treating every page as gone forces a full rebuild on each notifyDataSetChanged.
		return POSITION_NONE;
	}

	/**
	 * The hashtags of a description as TimelineListAdapter links them, '#' included.
	 */
	public static ArrayList<String> findHashTags(String description) {
		// A tag is '#' followed by every character up to the next whitespace. "snack #food #fun"
		// gives ["#food", "#fun"], and punctuation stays attached, so "#food," keeps its comma.
		ArrayList<String> tags = new ArrayList<String>();
		Matcher matcher = Pattern.compile("#(\\S+)").matcher(description);
		while (matcher.find())
			tags.add(matcher.group());
		return tags;
	}

	/**
	 * Lowercases only the tags, leaving other text alone: "dinner 20.5 #Food" becomes "dinner 20.5
	 * #food".
	 */
	public static String replaceHashTagsWithLowerCase(String description) {
		StringBuffer lowered = new StringBuffer();
		Matcher matcher = Pattern.compile("#(\\S+)").matcher(description);
		while (matcher.find())
			matcher.appendReplacement(lowered, Matcher.quoteReplacement(matcher.group().toLowerCase()));
		matcher.appendTail(lowered);
		return lowered.toString();
	}
}
