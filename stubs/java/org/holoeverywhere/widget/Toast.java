package org.holoeverywhere.widget;

import android.content.Context;

/**
 * Stand-in for HoloEverywhere's Toast, which is served only as an apklib: makeText gives the
 * platform's toast, which shows.
 */
public class Toast {

	public static android.widget.Toast makeText(Context context, CharSequence text, int duration) {
		return android.widget.Toast.makeText(context, text, duration);
	}
}
