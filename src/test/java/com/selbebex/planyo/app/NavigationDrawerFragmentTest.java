/*
 * Drives the main screen through its drawer and options menu for a logged-in user, checking the
 * URL the WebView loads and the action bar title. Each test saves a login with loggedIn, starts
 * MainActivity as the launcher would, then uses UserSteps to pick drawer sections or menu actions.
 */
package com.selbebex.planyo.app;

import static com.selbebex.planyo.app.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerFragmentTest {

	@Test
	public void eachSectionLoadsItsPageAndSetsItsTitle() throws Exception {
		loggedIn();
		MainActivity main = startApp();
		String[] pages = { "rentals.php?filter=latest", "rentals.php?filter=upcoming",
				"rentals.php?filter=pending", "rentals.php?filter=inprogress",
				"availability-preview.php?style=multi-month", "availability-schedule.php?",
				"rentals.php?filter=notcompleted", "rentals.php?filter=conflicts", "view-users.php?mode=2" };
		int[] titles = { R.string.title_section1, R.string.title_section2, R.string.title_section3,
				R.string.title_section4, R.string.title_section5, R.string.title_section6,
				R.string.title_section7, R.string.title_section8, R.string.title_section8new };
		// The first screen shows section 0 for the first saved site, id 101.
		assertTrue(loadedUrl(main).startsWith(page(pages[0]) + "101&"));

		// Walking backwards from the last listed section means every pick differs from the page
		// already loaded, so a section that failed to load would be caught.
		for (int position = pages.length - 1; position >= 0; position--) {
			pickSection(main, position);
			String url = loadedUrl(main);
			assertTrue(url, url.startsWith(page(pages[position]) + "101&"));
			// Every section URL ends with the saved login "anna", the password "secret" and
			// appheader=hidden.
			assertTrue(url, url.endsWith("&applogin=anna&pass=secret&appheader=hidden"));
			assertEquals(main.getString(titles[position]), main.getActionBar().getTitle());
		}
	}

	@Test
	public void calendarStyleOneShowsUpcoming() throws Exception {
		// A saved calendar_style of "1" switches section 4 from the multi-month preview to the
		// upcoming style.
		PlanyoUtils.saveKey("calendar_style", "1", loggedIn());
		MainActivity main = startApp();
		pickSection(main, 4);
		assertTrue(loadedUrl(main).startsWith(page("availability-preview.php?style=upcoming")));
	}

	@Test
	public void searchAdvancedSearchNewReservationAndBack() throws Exception {
		loggedIn();
		MainActivity main = startApp();
		String section = loadedUrl(main);
		Menu menu = optionsMenu(main);
		assertFalse(menu.findItem(R.id.action_back).isVisible());

		menu.findItem(R.id.action_search).expandActionView();
		((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("Smith & Co", true);
		assertTrue(loadedUrl(main).startsWith(page("admin.php?tab=2&search=Smith%20%26%20Co")));

		menu.performIdentifierAction(R.id.action_search_adv, 0);
		assertTrue(loadedUrl(main).startsWith(page("admin.php?tab=2")));

		menu.performIdentifierAction(R.id.action_new_res, 0);
		assertTrue(loadedUrl(main).startsWith(page("reserve.php?")));
		// The menu is fetched again because the back item becomes visible only after the new
		// reservation page opens.
		menu = optionsMenu(main);
		assertTrue(menu.findItem(R.id.action_back).isVisible());

		menu.performIdentifierAction(R.id.action_back, 0);
		// Back returns to the exact URL of the section shown at start and hides the back item
		// again.
		assertEquals(section, loadedUrl(main));
		assertFalse(optionsMenu(main).findItem(R.id.action_back).isVisible());
	}
}
