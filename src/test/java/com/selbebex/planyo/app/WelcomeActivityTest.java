/*
 * Covers the first start. With nothing saved, MainActivity opens WelcomeActivity, and logging in
 * there saves the user's sites and lets MainActivity load the dashboard. typeLogin builds
 * WelcomeActivity from the intent that MainActivity started and fills in the login and the
 * password. The tests then submit the form by button or keyboard and wait for the answer from
 * BookingService.
 */
package com.selbebex.planyo.app;

import static com.selbebex.planyo.app.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	private static WelcomeActivity typeLogin(Intent welcome, String login, String password) {
		// Built from the intent MainActivity started, so the activity receives whatever
		// MainActivity passed it.
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
		((EditText) activity.findViewById(R.id.welcomeLoginEdit)).setText(login);
		((EditText) activity.findViewById(R.id.welcomePasswordEdit)).setText(password);
		return activity;
	}

	@Test
	public void startWithNothingSavedOpensWelcome() throws Exception {
		MainActivity main = startApp();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void loginSavesTheSitesAndMainLoadsTheDashboard() throws Exception {
		MainActivity main = startApp();
		Intent welcome = shadowOf(main).getNextStartedActivity();
		WelcomeActivity activity = typeLogin(welcome, LOGIN, PASSWORD);
		ViewGroup form = activity.findViewById(R.id.fullscreen_content);
		// Clicks every Button child of the form, which submits the login.
		for (int i = 0; i < form.getChildCount(); i++) {
			View child = form.getChildAt(i);
			if (child instanceof Button) {
				child.performClick();
			}
		}
		// A successful login finishes the activity, so the test waits for that.
		waitFor(activity::isFinishing);

		assertEquals(LOGIN, PlanyoUtils.loadKey("login", activity));
		assertEquals(2, PlanyoUtils.loadIntKey("site-count", activity));
		assertEquals("Bike rental", PlanyoUtils.loadKey("site2", activity));
		assertEquals(102, PlanyoUtils.loadIntKey("siteid2", activity));
		// With two sites saved, the first one, 101, becomes the active site.
		assertEquals(101, PlanyoUtils.loadIntKey("active-site", activity));

		// Delivering RESULT_CANCELED returns MainActivity from the welcome screen; the dashboard
		// URL must then carry site 101 and the credentials.
		shadowOf(main).receiveResult(welcome, Activity.RESULT_CANCELED, null);
		String url = loadedUrl(main);
		assertTrue(url, url.startsWith(page("app/content.php?mode=dashboard") + "101&"));
		assertTrue(url, url.contains("&applogin=anna&pass=secret&"));
	}

	@Test
	public void wrongPasswordShowsTheLoginErrorAndSavesNothing() throws Exception {
		MainActivity main = startApp();
		WelcomeActivity activity = typeLogin(shadowOf(main).getNextStartedActivity(), LOGIN, "wrong");
		((EditText) activity.findViewById(R.id.welcomePasswordEdit)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals(activity.getString(R.string.login_error), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.err_invalid_login), shadowOf(dialog).getMessage().toString());
		// A failed login leaves the login key empty and keeps the welcome screen open.
		assertEquals("", PlanyoUtils.loadKey("login", activity));
		assertFalse(activity.isFinishing());
	}
}
