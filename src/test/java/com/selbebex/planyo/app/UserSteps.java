package com.selbebex.planyo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;

import com.selbebex.planyo.stubs.BookingService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** What a user does in the app, step by step, for the tests. */
public class UserSteps {

	public static final String LOGIN = "anna";
	public static final String PASSWORD = "secret";

	/** Saves the login and the sites that the booking service's stand-in holds for it. */
	public static Context loggedIn() throws Exception {
		BookingService.start();
		Context context = RuntimeEnvironment.getApplication();
		PlanyoUtils.saveLogin(LOGIN, PASSWORD, context);
		PlanyoUtils.saveUserInfo(new JSONObject(
				"{id:7,sites:[{id:101,name:'Boat rental'},{id:102,name:'Bike rental'}]}"), context);
		return context;
	}

	/** MainActivity as the launcher starts it. */
	public static MainActivity startApp() throws Exception {
		BookingService.start();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	public static String loadedUrl(MainActivity main) {
		return shadowOf((WebView) main.findViewById(R.id.web)).getLastLoadedUrl();
	}

	public static String page(String suburl) {
		return "https://www.bookwise.example/" + suburl + "&calendar=";
	}

	/** Runs the main looper, while the booking service answers, until the condition holds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Robolectric draws no frames: scroll the drawer as frames would until it settles. */
	public static void frames(DrawerLayout drawer) {
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawer.computeScroll();
		}
	}

	/** The options menu that the action bar shows, once its frames have run. */
	public static Menu optionsMenu(MainActivity main) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Object panel = ReflectionHelpers.callInstanceMethod(main.getWindow(), "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
		return ReflectionHelpers.getField(panel, "menu");
	}

	/** Opens the drawer from the action bar's home button and picks the entry at this position. */
	public static void pickSection(MainActivity main, int position) {
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		shadowOf(main).clickMenuItem(android.R.id.home);
		frames(drawer);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		ListView sections = main.findViewById(R.id.navigation_drawer);
		sections.performItemClick(null, position, 0);
		frames(drawer);
	}

	/** Picks the drawer entry and starts the screen that it asked for, checking the request code. */
	public static <T extends Activity> T openFromDrawer(MainActivity main, int position, Class<T> screen, int requestCode) {
		pickSection(main, position);
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		return Robolectric.buildActivity(screen, started.intent).setup().get();
	}
}
