/*
 * Supplies tab views: each getView call inflates a fresh tab from the tab_fixed layout and, for
 * positions 0 and 1, labels and styles it with the matching title and an asset font.
 */
package com.brabetix.trackash.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;

import com.brabetix.trackash.R;

public class TabsAdapter_Implementor implements TabsAdapter_Interface {
	private String[] mTitles = { "时间轴", "统计" };
	private Activity mContext;
	private TabButton tab;

	public TabsAdapter_Implementor(Activity ctx) {
		mContext = ctx;
	}

	@Override
	public View getView(int position) {
		// The layout's root must be a TabButton, or this cast throws.
		tab = (TabButton) mContext.getLayoutInflater().inflate(
				R.layout.tab_fixed, null);
		
		// Positions past the titles return an unlabeled, unstyled tab.
		if (position < mTitles.length) {
			tab.setText(mTitles[position]);
			tab.setTextAppearance(mContext, R.style.TabTextAppearance);
			final Typeface tabFont = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Regular.ttf");
			tab.setTypeface(tabFont);
		}
		return tab;
	}
}
