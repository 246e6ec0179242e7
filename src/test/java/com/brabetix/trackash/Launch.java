package com.brabetix.trackash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, as a device would: UserLogin, the sign-in for the user
 * name and password given, then MainActivity; prints the texts that each screen shows.
 * Run: mvn -q test-compile exec:exec@launch -Dlaunch.user=NAME -Dlaunch.password=PASSWORD
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(Launch.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// the device's id, which a device has and Robolectric leaves unset
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "launch-device");
		UserLogin login = Robolectric.setupActivity(UserLogin.class);
		Intent main = shadowOf(login).getNextStartedActivity();
		String user = System.getProperty("user"), password = System.getProperty("password");
		if (main == null)
			main = AppTestBase.signIn(login, user, password, R.id.login);
		if (main == null)
			main = AppTestBase.signIn(login, user, password, R.id.signup);
		print("UserLogin", login);
		if (main == null)
			return;
		Activity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		// let the sync's server answers arrive
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		print("MainActivity", activity);
	}

	static void print(String name, Activity activity) {
		System.out.println("== " + name);
		print(activity.getWindow().getDecorView());
	}

	static void print(View view) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).length() > 0
				&& !(((TextView) view).getTransformationMethod() instanceof PasswordTransformationMethod))
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
