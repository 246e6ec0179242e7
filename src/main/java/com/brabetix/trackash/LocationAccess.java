/*
 * Stores the Context given at construction and declares no methods.
 */
package com.brabetix.trackash;

import android.content.Context;

public class LocationAccess {
	
	Context context;

	public LocationAccess(Context context) {
		this.context = context;
	}
	
}
