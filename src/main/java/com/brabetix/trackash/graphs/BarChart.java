/*
 * Activity that only removes the window title bar when created and sets no content view of its
 * own.
 */
package com.brabetix.trackash.graphs;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class BarChart extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	
}
