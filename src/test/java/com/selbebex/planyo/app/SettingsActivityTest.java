/*
 * Opens SettingsActivity from drawer entry 10 of a logged-in app and checks reloading the sites,
 * the login error, how picked preferences reach the next page MainActivity loads, and the backend
 * link. The helpers work the preference screen as a user would: shown gets the view a preference
 * draws, pick taps a list preference and one entry of its dialog, and close finishes settings and
 * delivers RESULT_CANCELED to MainActivity, after which the tests check the URL it loads.
 */
package com.selbebex.planyo.app;

import static com.selbebex.planyo.app.UserSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.preference.ListPreference;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private static SettingsActivity openSettings(MainActivity main) {
		// Drawer entry 10 must start SettingsActivity with request code 1.
		return openFromDrawer(main, 10, SettingsActivity.class, 1);
	}

	/** The text view that a preference of the screen shows. */
	private static TextView shown(SettingsActivity settings, String key) {
		// With no view to reuse, getView builds the preference's row; its first child is taken as
		// the text view that the tests read or click.
		ViewGroup view = (ViewGroup) settings.findPreference(key).getView(null, settings.getListView());
		return (TextView) view.getChildAt(0);
	}

	/** Taps the list preference and picks the entry at this index in its dialog. */
	private static void pick(SettingsActivity settings, String key, int index) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Finds the row whose adapter item is this very preference and clicks it, which opens
			// the list dialog.
			if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
				list.performItemClick(null, i, 0);
			}
		}
		// Idling the main looper lets the dialog show before its entry is clicked, and again
		// afterwards so that the change listener's effects take hold.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, index, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The address that the backend link preference shows. */
	private static String backendUrl(SettingsActivity settings) {
		Spanned link = (Spanned) shown(settings, "backend").getText();
		// The link sits in the first URLSpan of the preference's text.
		return link.getSpans(0, link.length(), URLSpan.class)[0].getURL();
	}

	private static void close(MainActivity main, SettingsActivity settings) {
		settings.finish();
		shadowOf(main).receiveResult(settings.getIntent(), Activity.RESULT_CANCELED, null);
	}

	@Test
	public void reloadSitesStoresAndListsTheUsersSites() throws Exception {
		Context context = loggedIn();
		// A site-count of 0 makes showSites build an empty list, so only the reload can add the
		// two sites.
		PlanyoUtils.saveIntKey("site-count", 0, context);
		SettingsActivity settings = openSettings(startApp());
		ListPreference sites = (ListPreference) settings.findPreference("active-site");
		assertEquals(0, sites.getEntries().length);

		shown(settings, "reload_sites").performClick();
		// The reload runs UserInfoTask against BookingService, so the test polls until both sites
		// are listed.
		waitFor(() -> sites.getEntries().length == 2);
		assertArrayEquals(new CharSequence[] { "Boat rental", "Bike rental" }, sites.getEntries());
		assertArrayEquals(new CharSequence[] { "101", "102" }, sites.getEntryValues());
		assertEquals(102, PlanyoUtils.loadIntKey("siteid2", context));
	}

	@Test
	public void reloadWithAWrongPasswordShowsTheLoginError() throws Exception {
		PlanyoUtils.saveKey("password", "wrong", loggedIn());
		SettingsActivity settings = openSettings(startApp());
		shown(settings, "reload_sites").performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(settings.getString(R.string.err_invalid_login),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// After the login error the list still holds the two sites saved by loggedIn.
		assertEquals(2, ((ListPreference) settings.findPreference("active-site")).getEntries().length);
	}

	@Test
	public void pickedSiteIsTheNextPagesCalendar() throws Exception {
		loggedIn();
		MainActivity main = startApp();
		SettingsActivity settings = openSettings(main);
		// Index 1 picks the second site, id 102, which the dashboard URL must then carry.
		pick(settings, "active-site", 1);
		close(main, settings);
		assertTrue(loadedUrl(main).startsWith(page("app/content.php?mode=dashboard") + "102&"));
	}

	@Test
	public void pickedCalendarStyleAndLanguageShowInTheNextPages() throws Exception {
		loggedIn();
		MainActivity main = startApp();
		SettingsActivity settings = openSettings(main);
		pick(settings, "calendar_style", 1);
		pick(settings, "language", 1);
		close(main, settings);
		assertTrue(loadedUrl(main).contains("&custom-language=DE&"));
		pickSection(main, 4);
		assertTrue(loadedUrl(main).startsWith(page("availability-preview.php?style=upcoming")));
	}

	@Test
	public void backendLinkHoldsTheSiteLoginAndPassword() throws Exception {
		loggedIn();
		SettingsActivity settings = openSettings(startApp());
		assertEquals(settings.getString(R.string.open_backend_url, 101, LOGIN, PASSWORD), backendUrl(settings));

		// A password holding & and # must show in the link as %26 and %23, while the apostrophe
		// stays as it is.
		PlanyoUtils.saveLogin(LOGIN, "ab&c'd#e", settings);
		assertEquals(settings.getString(R.string.open_backend_url, 101, LOGIN, "ab%26c'd%23e"), backendUrl(settings));
	}
}
