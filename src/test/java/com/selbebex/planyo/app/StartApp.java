package com.selbebex.planyo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app (not a test: the plain test run leaves it out), with the booking
 * service's stand-in, and prints what the user sees. With -Dlogin and -Dpassword it
 * logs in on the screen that opens: mvn test -Dtest=StartApp -Dlogin=anna -Dpassword=secret
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	private static void show(Activity screen, MainActivity main) {
		System.out.println("Screen: " + screen.getLocalClassName()
				+ "\nTitle: " + (screen.getActionBar() == null ? screen.getTitle() : screen.getActionBar().getTitle())
				+ "\nWebView loads: " + UserSteps.loadedUrl(main));
	}

	@Test
	public void start() throws Exception {
		MainActivity main = UserSteps.startApp();
		Intent next = shadowOf(main).getNextStartedActivity();
		if (next == null) {
			show(main, main);
			return;
		}
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
		show(welcome, main);
		if (System.getProperty("login") != null) {
			((EditText) welcome.findViewById(R.id.welcomeLoginEdit)).setText(System.getProperty("login"));
			((EditText) welcome.findViewById(R.id.welcomePasswordEdit)).setText(System.getProperty("password"));
			welcome.doLogin(null);
			UserSteps.waitFor(() -> welcome.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
			if (!welcome.isFinishing()) {
				System.out.println("Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
				return;
			}
			shadowOf(main).receiveResult(next, Activity.RESULT_CANCELED, null);
			UserSteps.optionsMenu(main);
			show(main, main);
		}
	}
}
