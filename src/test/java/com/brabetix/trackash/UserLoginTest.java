/*
 * Covers UserLogin end to end against Parse. A user who is already signed in is forwarded straight
 * to MainActivity. After logging out, a wrong password starts nothing and shows the error text,
 * while the right password starts MainActivity and sets that user as current.
 */
package com.brabetix.trackash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UserLoginTest extends AppTestBase {

	@Test
	public void signUpLogInAndWrongPassword() throws Exception {
		String name = signUp();
		// a signed-in user goes straight on
		Intent next = org.robolectric.Shadows.shadowOf(Robolectric.setupActivity(UserLogin.class)).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		ParseUser.logOut();
		UserLogin login = Robolectric.setupActivity(UserLogin.class);
		// signIn returns the next started Intent, so null means the login did not move on.
		assertNull(signIn(login, name, "wrong", R.id.login));
		assertEquals("Invalid username/password.", ((TextView) login.findViewById(R.id.login_error)).getText().toString());

		next = signIn(login, name, "secret", R.id.login);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(name, ParseUser.getCurrentUser().getUsername());
	}
}
