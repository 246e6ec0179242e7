/*
 * Launcher screen that reads the device id and checks for a network once, into static fields that
 * MainActivity and the sync read. A user who is already signed in with Parse is forwarded to
 * MainActivity before the form is shown. Otherwise the login and sign-up buttons run the Parse
 * calls in the background, and both callbacks go through signedIn, which either opens MainActivity
 * or shows the server's message.
 */
package com.brabetix.trackash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

/**
 * The launcher: logs a Parse user in or signs one up, then opens MainActivity. A user who is
 * already signed in goes straight on.
 */
public class UserLogin extends Activity {

	/**
	 * This device's id, kept in the server rows' devices and dirtybit lists.
	 */
	public static String android_id;
	/**
	 * Taken once in onCreate and true whenever there is active network info. Nothing here updates
	 * it later.
	 */
	public static boolean isNetworkAvailable = false;

	EditText username;
	EditText password;
	TextView error;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before the early forward, so the id is set even for users who skip the form.
		android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		isNetworkAvailable = connectivityManager.getActiveNetworkInfo() != null;

		// Returning before setContentView means the form is never inflated, so username and the
		// other view fields stay null on this path.
		if (ParseUser.getCurrentUser() != null) {
			openMain();
			return;
		}
		setContentView(R.layout.user_login);
		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		error = (TextView) findViewById(R.id.login_error);

		findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ParseUser.logInInBackground(username.getText().toString(), password.getText().toString(), new LogInCallback() {
					public void done(ParseUser user, ParseException e) {
						signedIn(e);
					}
				});
			}
		});
		findViewById(R.id.signup).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ParseUser user = new ParseUser();
				user.setUsername(username.getText().toString());
				user.setPassword(password.getText().toString());
				user.signUpInBackground(new SignUpCallback() {
					public void done(ParseException e) {
						// Set to true only by a successful sign-up; a login leaves the flag as it
						// was.
						GlobalData.signedUp = e == null;
						signedIn(e);
					}
				});
			}
		});
	}

	/**
	 * A null exception is Parse's way of reporting success.
	 */
	private void signedIn(ParseException e) {
		if (e == null)
			openMain();
		else
			error.setText(e.getMessage());
	}

	private void openMain() {
		startActivity(new Intent(this, MainActivity.class));
		// Finishing the login screen keeps Back in MainActivity from returning to it.
		finish();
	}
}
