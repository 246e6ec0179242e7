/*
 * Adapter that lists the categories of a BurnsData snapshot. Each row shows the category as a
 * hashtag, its amount in the user's currency, and a progress bar with that category's share of the
 * total. The type flag picks the data: true uses expense amounts with the red bar, and false uses
 * income amounts with the green bar. A category whose selected amount is zero gets a zero-height
 * placeholder instead of a row. Rows are recycled through a ViewHolder stored as the view's tag.
 */
package com.brabetix.trackash.timeline;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brabetix.trackash.R;
import com.brabetix.trackash.database.Timeline_DataSource.BurnsData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

public class BurnsAdapter extends BaseAdapter {

	Context context;
	BurnsData data;
	boolean type;
	
	/**
	 * getView fills and reads the category, numb_transaction and transStatus_progress fields of
	 * this holder.
	 */
	public static class ViewHolder {
		public TextView category;
		public TextView expense;
		public TextView income;
		public TextView numb_transaction;
		public ProgressBar transStatus_progress;
	}

	public BurnsAdapter(Context context,
			BurnsData data, boolean type) {
		this.context = context;
		this.data = data;
		this.type = type;
	}

	@Override
	public int getCount() {
		// The count follows categories, while expense and income are read at the same index, so
		// both lists must be at least as long as categories.
		return data.categories.size();
	}

	@Override
	public Object getItem(int position) {
		return data.categories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder viewHolder = new ViewHolder();

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		// A recycled view is reused only when it carries a ViewHolder. The zero-height placeholder
		// never gets a tag, so a new row is inflated in its place.
		if (rowView != null && rowView.getTag() instanceof ViewHolder) {
			viewHolder = (ViewHolder) rowView.getTag();
		} else {
			rowView = inflater.inflate(R.layout.layout_burns_row,
					parent, false);
			// The font is loaded from assets each time a new row is inflated, not once per
			// adapter.
			Typeface allerFont = Typeface.createFromAsset(
					context.getAssets(), "fonts/Aller_Lt.ttf");

			viewHolder.transStatus_progress = (ProgressBar) rowView
					.findViewById(R.id.transaction_progress);
			
			viewHolder.category = (TextView) rowView
					.findViewById(R.id.category);
			viewHolder.numb_transaction = (TextView) rowView
					.findViewById(R.id.numb_transaction);
			viewHolder.category.setTypeface(allerFont);
			viewHolder.numb_transaction.setTypeface(allerFont);
		}

		// Whole-number share of the total. divide(total, CEILING) rounds up at the dividend's
		// scale, and intValue then truncates. For example, 25 of 200 gives
		// 2500/200 = 12.5, which becomes 13 at scale 0. A total of zero throws
		// ArithmeticException.
		int percent = 0;

		if(type){
			// if expense is 0, return
			if (data.expense.get(position).equals(new BigDecimal(0))) {
				return inflater.inflate(R.layout.zero_height_view,
						parent, false);
			}

			// progress bar percentage calculation
			percent = data.expense.get(position)
					.multiply(new BigDecimal(100))
					.divide(data.totalExpense, RoundingMode.CEILING).intValue();
			viewHolder.transStatus_progress.setProgressDrawable(rowView.getResources().
					getDrawable(R.drawable.burns_progressbar_red));
		}
		else{
			// if income is 0, return
			if (data.income.get(position).equals(new BigDecimal(0))) {
				return inflater.inflate(R.layout.zero_height_view,
						parent, false);
			}

			// progress bar percentage calculation
			percent = data.income.get(position)
					.multiply(new BigDecimal(100))
					.divide(data.totalIncome, RoundingMode.CEILING).intValue();
			viewHolder.transStatus_progress.setProgressDrawable(rowView.getResources().
					getDrawable(R.drawable.burns_progressbar_green));
		}

		

		viewHolder.transStatus_progress.setProgress(percent);

		String currpref = getCurrpref(); // get users currency preference
		// The preference is used as the country of an English locale, so NumberFormat picks that
		// country's currency; a preference of "US", for example, gives dollar formatting.
		Locale locale = new Locale("en", currpref);

		if(type){
			viewHolder.category.setText("#"+data.categories.get(position));
			viewHolder.numb_transaction.setText(NumberFormat
					.getCurrencyInstance(locale).format(
							data.expense.get(position)));
		}
		else{
			viewHolder.category.setText("#"
					+ data.categories.get(position));
			viewHolder.numb_transaction.setText(NumberFormat
					.getCurrencyInstance(locale).format(
							data.income.get(position)));
		}

		// The tag is set after every bind, so a later call that receives this view finds its
		// holder.
		rowView.setTag(viewHolder);
		return rowView;
	}
	
	/**
	 * Returns the country code stored under "currency", or the SIM's country ISO code if none is
	 * stored. Passing the SIM code through Locale upper-cases it, so "us" becomes "US". Both
	 * adapters read this same preference.
	 */
	public String getCurrpref() {
		SharedPreferences myPrefs = context.getSharedPreferences("currency",
				Context.MODE_PRIVATE);

		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String countryCode = tm.getSimCountryIso();

		// locale setting
		Locale locale = new Locale(Locale.getDefault().getLanguage(), countryCode);
		String countryPref = myPrefs.getString("currency", locale.getCountry());

		return countryPref;
	}
}
