package com.brabetix.trackash;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.parse.ParseTestReset;

/**
 * Robolectric's stand-in for GlobalData in tests: it does the host's part (the manifest's
 * permissions, a fresh Parse) before the app's own onCreate.
 */
public class TestGlobalData extends GlobalData {

	@Override
	public void onCreate() {
		shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		ParseTestReset.reset();
		super.onCreate();
	}
}
