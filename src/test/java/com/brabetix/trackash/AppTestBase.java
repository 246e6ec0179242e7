package com.brabetix.trackash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brabetix.trackash.database.Timeline_DataSource;
import com.brabetix.trackash.timeline.TimelineListAdapter;
import com.parse.ParseUser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Resets the app's static state, which outlives a test, and signs users up through UserLogin
 * against the parse-server of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Before
	public void resetStatics() {
		MainActivity.currentAccount = null;
		MainActivity.refreshList = false;
		MainActivity.mActionMode = null;
		Timeline_DataSource.choice = 0;
		TimelineListAdapter.index = TimelineListAdapter.top = 0;
		UserLogin.isNetworkAvailable = false;
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "device-" + System.nanoTime());
	}

	/** Runs the main looper, where Parse calls back, until the condition holds (20 s at most). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** Fills UserLogin's form, taps the button and waits for MainActivity or an error. */
	static Intent signIn(final UserLogin login, String name, String password, int button) throws Exception {
		((EditText) login.findViewById(R.id.username)).setText(name);
		((EditText) login.findViewById(R.id.password)).setText(password);
		final TextView error = (TextView) login.findViewById(R.id.login_error);
		error.setText("");
		login.findViewById(button).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || error.length() > 0);
		return shadowOf(login).getNextStartedActivity();
	}

	/** Signs a new user up, as the app's start does, and returns the user name. */
	static String signUp() throws Exception {
		String name = "user" + System.nanoTime();
		Intent main = signIn(Robolectric.setupActivity(UserLogin.class), name, "secret", R.id.signup);
		assertTrue(main != null && main.getComponent().getClassName().equals(MainActivity.class.getName()));
		return name;
	}

	/** The server ends the session that the app still holds, so the app's queries fail. */
	static void revokeSession() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		HttpURLConnection logout = (HttpURLConnection) new URL(app.getString(R.string.parse_server_url) + "logout").openConnection();
		logout.setRequestMethod("POST");
		logout.setRequestProperty("X-Parse-Application-Id", app.getString(R.string.parse_app_id));
		logout.setRequestProperty("X-Parse-Client-Key", app.getString(R.string.parse_client_key));
		logout.setRequestProperty("X-Parse-Session-Token", ParseUser.getCurrentUser().getSessionToken());
		assertEquals(200, logout.getResponseCode());
	}

	static void click(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
