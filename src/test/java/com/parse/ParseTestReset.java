package com.parse;

/**
 * Robolectric makes a new Application for each test but Parse keeps its static state: this
 * undoes Parse.initialize, so the next one can run and no user is signed in.
 */
public class ParseTestReset {

	public static void reset() {
		if (Parse.eventuallyQueue != null)
			Parse.eventuallyQueue.pause();
		if (ParsePlugins.get() != null)
			Parse.destroy();
	}
}
