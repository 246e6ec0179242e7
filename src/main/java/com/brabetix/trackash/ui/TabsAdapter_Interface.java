/*
 * Contract for anything that builds the view for a tab position.
 */
package com.brabetix.trackash.ui;

import android.view.View;

public interface TabsAdapter_Interface
{
	public View getView( int position );
}
