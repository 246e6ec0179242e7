/*
 * Adapter for the transaction timeline. Each row shows the transaction's description with
 * #hashtags made clickable, its amount coloured by type and formatted in the user's currency, its
 * location, and a relative age such as minutes or days ago. The constructor builds a section index
 * from each date to its first position in the list for SectionIndexer fast scrolling. The row's
 * menu button saves the list's scroll position in static fields and opens EditTransaction with the
 * transaction as an extra. A hashtag click writes static state on MainActivity and
 * Timeline_DataSource so that the pager is filtered by that tag.
 */
package com.brabetix.trackash.timeline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.brabetix.trackash.EditTransaction;
import com.brabetix.trackash.GlobalData;
import com.brabetix.trackash.MainActivity;
import com.brabetix.trackash.R;
import com.brabetix.trackash.database.Timeline;
import com.brabetix.trackash.database.Timeline_DataSource;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimelineListAdapter extends BaseAdapter implements SectionIndexer {
	protected transient Context mContext;

	private List<Timeline> mtimelineItems = new ArrayList<Timeline>();
	LinkedHashMap<String,Integer> dateIndexer;
	String[] sections;

	/**
	 * These static fields are shared with other screens. hashtag holds the last clicked tag and
	 * keeps its default label until a tag is clicked. index and top store the list's first visible
	 * position and its pixel offset, saved just before the edit screen opens.
	 */
	public static String hashtag = "所有条目";
	public static int top = 0, index = 0;
	ListView lv;

	public static class ViewHolder {
		public TextView textView_description;
		public TextView textView_amount;
		public TextView timeline_time;
		public TextView timeline_location;
		public LinearLayout descriptionHolder;
		public RelativeLayout amountWrapper;
		public ImageView transaction_type_indicator;
		public ImageButton timeline_openmenu;
		public ImageView location_icon_image;
	}

	public TimelineListAdapter(Activity context, List<Timeline> timelineItems,
			ListView lv) {
		mContext = context;
		this.mtimelineItems = timelineItems;
		dateIndexer = new LinkedHashMap<String,Integer>();
		int transNum = mtimelineItems.size();
		String prDate=" ";
		String shortDate;
		int x=0;
		// remember the first list position of each date
		for(Timeline each:mtimelineItems){
			String time =each.getTime();
			shortDate=GlobalData.decodeDate(time).get(2);
			// Only a change from the previous item's date starts a section, so the index assumes
			// items are grouped by date. If a date appears again later, put overwrites its
			// position with the later one; dates A, A, B give {A=0, B=2}.
			if(!shortDate.equals(prDate)){
				
				dateIndexer.put(shortDate, x);
				prDate=shortDate;
			}
			x++;
			
		}
		// LinkedHashMap keeps first-insertion order, so the sections follow the order of the list.
		Set<String> sectionDates = dateIndexer.keySet();
		ArrayList<String> sectionList = new ArrayList<String>(sectionDates);
		sections = new String[sectionList.size()];
		sectionList.toArray(sections);
		this.lv = lv;
	}

	@Override
	public int getCount() {
		return mtimelineItems.size();
	}

	@Override
	public Timeline getItem(int position) {
		return mtimelineItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder viewHolder = new ViewHolder();

		// A recycled view is reused only if it carries a ViewHolder; otherwise a row is inflated
		// and its holder is stored as the tag.
		if (rowView != null && rowView.getTag() instanceof ViewHolder) {
			viewHolder = (ViewHolder) rowView.getTag();
		} else {
			LayoutInflater mInflater = LayoutInflater.from(mContext);
			rowView = mInflater.inflate(R.layout.layout_timeline_row, null,
					false);
			
			viewHolder.textView_description = (TextView) rowView
					.findViewById(R.id.timeline_row_description);
			viewHolder.textView_amount = (TextView) rowView
					.findViewById(R.id.timeline_row_amount);
			viewHolder.timeline_time = (TextView) rowView
					.findViewById(R.id.timeline_row_time);
			viewHolder.timeline_location = (TextView) rowView
					.findViewById(R.id.timeline_row_location);
			viewHolder.descriptionHolder = (LinearLayout) rowView
					.findViewById(R.id.timeline_row_wrapper);
			viewHolder.amountWrapper = (RelativeLayout) rowView
					.findViewById(R.id.amount_wrapper);
			viewHolder.transaction_type_indicator = (ImageView) rowView
					.findViewById(R.id.transaction_type_indicator);
			viewHolder.timeline_openmenu = (ImageButton) rowView
					.findViewById(R.id.btn_open_menu);
			viewHolder.location_icon_image = (ImageView) rowView
					.findViewById(R.id.location_icon_image);

			Typeface timelineFont = Typeface.createFromAsset(
					mContext.getAssets(), "fonts/Aller_Lt.ttf");
			viewHolder.textView_description.setTypeface(timelineFont);
			viewHolder.textView_amount.setTypeface(timelineFont);
			viewHolder.timeline_time.setTypeface(timelineFont);
			viewHolder.timeline_location.setTypeface(timelineFont);

			// enable hyperlink
			viewHolder.textView_description
					.setMovementMethod(LinkMovementMethod.getInstance());
			
			rowView.setTag(viewHolder);
		}

		// change colours and icon color according to transaction type
		String type = mtimelineItems.get(position).getType();

		// Any type other than "expense" gets the income colour and icon. Both branches set both
		// values because recycled rows keep their previous settings.
		if (type.equals("expense")) {
			viewHolder.textView_amount.setTextColor(0xffe3553f);
			viewHolder.transaction_type_indicator
					.setImageResource(R.drawable.exp_indicator);
		} else {
			viewHolder.textView_amount.setTextColor(0xff61a92c);
			viewHolder.transaction_type_indicator
					.setImageResource(R.drawable.inc_indicator);
		}

		// get the description text and tag
		final String description = mtimelineItems.get(position)
				.getDescription();


		// open the edit screen
		viewHolder.timeline_openmenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// saving the scroll position of list view
				index = lv.getFirstVisiblePosition();
				View v1 = lv.getChildAt(0);
				// With no visible child, the saved offset falls back to 0.
				top = (v1 == null) ? 0 : v1.getTop();
				// starting the edit activity
				Intent editTrans = new Intent(mContext, EditTransaction.class);
				// The listener is replaced on each bind, so it opens the item at the position this
				// row was last bound to.
				editTrans.putExtra("TimeLine", (Parcelable) mtimelineItems.get(position));
				mContext.startActivity(editTrans);
			}
		});

		SpannableStringBuilder builder = new SpannableStringBuilder(description);

		// find word bounded by '#' ... '\s'
		Pattern pattern = Pattern.compile("#(\\S+)");
		Matcher matcher = pattern.matcher(description);

		// make each hashtag a clickable span
		while (matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();
			String text = description.subSequence(start, end).toString();
			// The span's URL is the tag text itself, which ClickableURLSpan.onClick reads back as
			// the filter value.
			ClickableURLSpan url = new ClickableURLSpan(
					text);
			builder.setSpan(url, start, end, 0);
		}

		StringBuffer time = new StringBuffer();
		ArrayList<String> rowTime = GlobalData.decodeDate(mtimelineItems.get(
				position).getTime());
		// Splitting this format on ':' gives year, month, day, 24-hour hour, minute and AM/PM, so
		// 14:05 yields hour "14" and minute "05". getDiffString reads the first five of these.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd:HH:mm:a");
		String currentDateandTime = sdf.format(new Date());
		String[] currTime = currentDateandTime.split(":");

		// set time difference
		viewHolder.timeline_time.setText(getDiffString(rowTime, currTime));

		viewHolder.timeline_location.setText(mtimelineItems.get(position).getLocation());


		// An empty location hides the pin icon. Visibility is set both ways because rows are
		// recycled.
		if(mtimelineItems.get(position).getLocation().equals("")){
			viewHolder.location_icon_image.setVisibility(View.GONE);
		}else{
			viewHolder.location_icon_image.setVisibility(View.VISIBLE);
		}

		// amount and description text mapping
		
		//locale setting
		String currpref=getCurrpref();//get user currency preference
		Locale locale=new Locale("en",currpref);
		
		viewHolder.textView_amount.setText(NumberFormat
				.getCurrencyInstance(locale).format(
						mtimelineItems.get(position).getAmount()));
		viewHolder.textView_description.setText(builder);



		return rowView;
	}
	/**
	 * URLSpan that draws its text without an underline. Its click does not open a URL; it switches
	 * the main screen to a filter on the clicked hashtag.
	 */
	public static class ClickableURLSpan extends URLSpan{
		 
	    public ClickableURLSpan(String url) {
	        super(url);
	    }
	    @Override
	    public void updateDrawState(TextPaint ds) {
	        super.updateDrawState(ds);
	        ds.setUnderlineText(false);
	    }
	 
	    @Override
	    public void onClick(final View widget) {
	        String clickedText = this.getURL();
	        // set the current hashtag
	        hashtag = clickedText;
	 
	        // open contextual action method
	        MainActivity.mActionMode = MainActivity.mainActivityContext.startActionMode(MainActivity.mActionModeCallback);
	        MainActivity.mainActivityContext.setSortBGs(0);
	        // prevent view pager reload from changing choice
	        MainActivity.doNotChangeChoice = true;
	        Timeline_DataSource.choice = 5;
	        // filter by the clicked hashtag
	        Timeline_DataSource.category = clickedText;
	        // update pager
	        MainActivity.mPagerAdapter.notifyDataSetChanged();
	    }
	}
	
	// Difference between time string
	private String getDiffString(ArrayList<String> values, String[] currTime) {

		// values comes from GlobalData.decodeDate, and indices 0 to 4 are read as year, month,
		// day, hour and minute. If index 5 is "1", 12 is added to the hour, so a stored 3 with
		// that flag is compared as 15 against the current 24-hour value.
		int[] years = new int[2], months = new int[2], days = new int[2], hours = new int[2], mins = new int[2];

		if (values.get(5).equals("1")) {
			hours[0] = Integer.parseInt(values.get(3)) + 12;
		} else {
			hours[0] = Integer.parseInt(values.get(3));
		}
		years[0] = Integer.parseInt(values.get(0));
		years[1] = Integer.parseInt(currTime[0]);
		months[0] = Integer.parseInt(values.get(1));
		months[1] = Integer.parseInt(currTime[1]);
		days[0] = Integer.parseInt(values.get(2));
		days[1] = Integer.parseInt(currTime[2]);

		hours[1] = Integer.parseInt(currTime[3]);

		mins[0] = Integer.parseInt(values.get(4));
		mins[1] = Integer.parseInt(currTime[4]);

		Calendar cal = Calendar.getInstance();


		// showing days, hours or minutes ago if within the same month
		if (years[0] == years[1] && months[0] == months[1]) {

			// The checks are staged: hours are compared only when no whole day has passed, and
			// minutes only when no hour has. Fields are subtracted one by one, not whole times. So
			// 23:50 on the previous day shows the yesterday text at 00:05, and 10:50 shows the
			// one-hour text at 11:05 on the same day.
			if (days[1] - days[0] > 0) {
				if (days[1] - days[0] == 1) {
					return "昨天";
				} else if (days[1] - days[0] < 7) {
					return (days[1] - days[0]) + " 天前";
				} else {

					// Seven or more days back within the same month shows the date as
					// day/month/year.
					return days[0] + "/" + months[0] + "/" + years[0];
				}
			} else if (hours[1] - hours[0] > 0) {
				if (hours[1] - hours[0] == 1) {
					return "1 小时前";
				} else {
					return "大约 " + (hours[1] - hours[0]) + " 小时前";
				}
			} else if (mins[1] - mins[0] > 0) {
				if (mins[1] - mins[0] == 1) {
					return "大约1分钟前";
				} else {
					return (mins[1] - mins[0]) + " 分钟前";
				}
			} else {
				return "几秒前";
			}
		} else {
			// Rows from another month or year show day-month-year separated by dashes.
			return days[0] + "-" + months[0] + "-" + years[0];
		}
	}
	
	/**
	 * Same logic as makePref in AccountsAdapter: it appends the objId to the comma-separated
	 * "objectIds" list in "DeletedTransactions". The "empty" default means the first id is stored
	 * without a leading comma.
	 */
	public void makePref(String addObjectId){
		Log.d("Making", "Delete preference");
		SharedPreferences myPrefs= mContext.getSharedPreferences("DeletedTransactions",Context.MODE_PRIVATE);
		String currentList=myPrefs.getString("objectIds", "empty");
		if(currentList.equals("empty")){
			currentList=addObjectId;
		}else{
			currentList+=","+addObjectId;
		}
		SharedPreferences.Editor prefsEditor=myPrefs.edit();
		prefsEditor.putString("objectIds", currentList);
		prefsEditor.commit();
		
	}
	
	/**
	 * Returns the stored "currency" country code, or the upper-cased SIM country code if none is
	 * stored; getView uses it as the locale's country for currency formatting.
	 */
	public String getCurrpref(){
		SharedPreferences myPrefs= mContext.getSharedPreferences("currency",Context.MODE_PRIVATE);
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String countryCode = tm.getSimCountryIso();
		//locale setting
		Locale locale = new Locale(Locale.getDefault().getLanguage(), countryCode);
		String countryPref=myPrefs.getString("currency", locale.getCountry());
		
		return countryPref;
	}

	@Override
	public int getPositionForSection(int section) {
		// Looks up the first list position of the date behind a section index; a section outside
		// the array throws.
		return dateIndexer.get(sections[section]);
	}

	@Override
	public int getSectionForPosition(int position) {
		// Every position is reported as belonging to section 0.
		return 0;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	
	
}
