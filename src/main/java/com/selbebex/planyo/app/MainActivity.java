/*
 * Hosts a WebView that shows pages of the booking site, with a navigation drawer and an action bar
 * menu choosing which page to load. onCreate sets up the WebView and drawer, sends the user to
 * WelcomeActivity when login, password or active site is missing, and starts push-token
 * registration. A drawer selection creates a PlaceholderFragment whose onAttach calls
 * onSectionAttached, which maps the section number to a title and a relative page; navigateTo then
 * appends the stored calendar, screen size, language and credentials to form the full URL.
 * m_current_url holds the page to go back to and m_loaded_url the page last loaded; the back menu
 * item is hidden while they match.
 */
package com.selbebex.planyo.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SearchView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.net.URLEncoder;

public class MainActivity extends Activity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks {

	/**
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * Push token read in onCreate; empty when none is stored or when it was saved under a
	 * different app version code.
	 */
	String regid;
	
	/**
	 * Full URL of the last page loaded with reset_current true (a drawer section, a pushed
	 * reservation or the dashboard); the back menu item reloads it.
	 */
	private String m_current_url;
	/**
	 * Full URL of the last page requested, through navigateTo or through a link followed in the
	 * WebView; compared with m_current_url to decide whether back is shown.
	 */
	private String m_loaded_url;
	/**
	 * Set each time the options menu is built with the drawer closed; null until then.
	 */
	@Nullable
	private MenuItem searchMenuItem;
	
	/**
	 * Used to store the last screen title. For use in
	 * {@link #restoreActionBar()}.
	 */
	private CharSequence mTitle;

	public final static String EXTRA_MESSAGE = "message";
	/**
	 * Preference key of the push token, also used by PlanyoFirebaseMessagingService and
	 * PlanyoUtils.getPushToken.
	 */
	public static final String PROPERTY_REG_ID = "token";
	/**
	 * Preference key of the app version code the token belongs to; getRegistrationId compares it
	 * with the installed version.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	GoogleCloudMessaging gcm;
	String SENDER_ID = "YOUR_SENDER_ID";
	static final String TAG = "bookwise";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView, which would otherwise throw; it
		// enables the title-bar spinner used as the page-loading indicator.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		mTitle = getTitle();		

		WebView mWebView = (WebView) findViewById(R.id.web);
		PlanyoWebClient mWebClient = new PlanyoWebClient();
		mWebView.setWebViewClient(mWebClient);
		mWebView.getSettings().setJavaScriptEnabled(true);
		setProgressBarIndeterminateVisibility(false);

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer,	(DrawerLayout) findViewById(R.id.drawer_layout));

		String login, pass;
		login = PlanyoUtils.loadKey("login", MainActivity.this);
		pass = PlanyoUtils.loadKey("password", MainActivity.this);
		int calendar = PlanyoUtils.loadIntKey("active-site", MainActivity.this);

		// A missing login or password, or an active site of 0 (the loadIntKey default), opens
		// WelcomeActivity; its return reaches onActivityResult with request code 0, which loads
		// the dashboard.
		if (login == null || login.isEmpty() || 
			pass == null || pass.isEmpty() ||
			calendar == 0) {
			Intent intent = new Intent(MainActivity.this, WelcomeActivity.class);
			startActivityForResult(intent, 0);
		}

		// An empty token, from no stored token or a changed app version, starts a new registration
		// in the background.
		regid = getRegistrationId(getApplicationContext());
		if (regid.isEmpty()) {
			registerInBackground();
		}

		PlanyoUtils.getPushToken(this);
	}
	
	/**
	 * Fetches the Firebase instance id token, stores it under PROPERTY_REG_ID and sends it to the
	 * back end. The completion listener runs on the main thread, so the blocking HTTP call in
	 * sendRegistrationIdToBackend is moved to a new thread. doInBackground only starts the request
	 * and returns before the token arrives; a failed task leaves the stored token as it was.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {

					final Context context = getApplicationContext();
					FirebaseInstanceId.getInstance().getInstanceId()
							.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
								@Override
								public void onComplete(@NonNull Task<InstanceIdResult> task) {
									if (!task.isSuccessful()) {
										return;
									}

									// Get new Instance ID token
									String token = task.getResult().getToken();
									PlanyoUtils.saveKey(PROPERTY_REG_ID, token, context);
									new Thread(new Runnable() {
										public void run() {
											try {
												PlanyoUtils.sendRegistrationIdToBackend(context);
											} catch(Exception e) {
											}
										}
									}).start();
								}
							});

				} catch (Exception e) {
					msg = "Error :" + e.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
			}

		}.execute();
	}

	/**
	 * Gets the stored push registration token for the application.
	 * <p>
	 * If result is empty, the registration has failed.
	 * 
	 * @return registration id, or empty string if the registration is not
	 *         complete.
	 */
	private String getRegistrationId(Context context) {
		// An empty token and a version mismatch both return "", which onCreate treats as
		// unregistered. For example, a token stored with appVersion 3 while the installed version
		// code is 4 returns "" and triggers a new registration.
		String token = PlanyoUtils.loadKey(PROPERTY_REG_ID, context);
		if (token.isEmpty()) {
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = PlanyoUtils.loadIntKey(PROPERTY_APP_VERSION, context);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			return "";
		}
		return token;
	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Request code 111 carries a barcode scan. On success the Barcode extra's value is UTF-8
		// URL-encoded, so it stays a single query parameter of qr-go.php. Exceptions, such as a
		// null Barcode, are caught and the page stays as it is.
		if (requestCode == 111) {
			if (resultCode == CommonStatusCodes.SUCCESS) {
				if (data != null) {
					try {
						Barcode barcode = data.getParcelableExtra("Barcode");
						String qr_value = barcode.displayValue;
						if (qr_value != null) {
							navigateTo("qr-go.php?url="+URLEncoder.encode(qr_value,"UTF-8"), true, true);
						}
					}
					catch(Exception e)
					{
						
					}
				}
			} 
		}
		else {
			// Any other request code, including 0 from WelcomeActivity, loads the dashboard and
			// makes it the back target.
			navigateTo("app/content.php?mode=dashboard", true, true);
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		// Returns the installed package's versionCode; a NameNotFoundException for the app's own
		// package is rethrown as a RuntimeException.
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	
	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// update the main content by replacing fragments
		FragmentManager fragmentManager = getFragmentManager();
        // Drawer positions start at 0 and section numbers at 1, so position 0 becomes section 1;
        // the new fragment's onAttach then calls onSectionAttached with that number.
        fragmentManager.beginTransaction()
				.replace(R.id.container,
						PlaceholderFragment.newInstance(position + 1))
				.commit();

	}

	public void onSectionAttached(int number) {
		// Sections 1 to 11 take their title from string resources; section 9 uses
		// title_section8new and 10 uses title_section9new.
		switch (number) {
		case 1:
			mTitle = getString(R.string.title_section1);
			break;
		case 2:
			mTitle = getString(R.string.title_section2);
			break;
		case 3:
			mTitle = getString(R.string.title_section3);
			break;
		case 4:
			mTitle = getString(R.string.title_section4);
			break;
		case 5:
			mTitle = getString(R.string.title_section5);
			break;
		case 6:
			mTitle = getString(R.string.title_section6);
			break;
		case 7:
			mTitle = getString(R.string.title_section7);
			break;
		case 8:
			mTitle = getString(R.string.title_section8);
			break;
		case 9:
			mTitle = getString(R.string.title_section8new);
			break;
		case 10:
			mTitle = getString(R.string.title_section9new);
			break;
		case 11:
			mTitle = getString(R.string.title_section9);
			break;
		}
		
		// A number outside 1..11 opens the reservation id stored from a push message. Id 42, for
		// example, sets the title R42 and loads rental.php?id=42, then the id is cleared so it
		// opens only once. With no pending id, nothing is loaded and the title is unchanged.
		if (number < 1 || number > 11) {
			int reservation_to_display = PlanyoUtils.getPushNotificationReservationId();
			if (reservation_to_display > 0) 
			{				
				mTitle = String.format("R%d", reservation_to_display);
				String url = String.format("rental.php?id=%d", reservation_to_display);
				navigateTo(url, true, true);
				
				// reset the reservation to display
				PlanyoUtils.resetPushNotification();
			}					
			return;
		}
		
		// A calendar_style of "1" switches section 5 to the upcoming style; an unset style reads
		// as "" and gives multi-month.
		boolean use_upcoming = PlanyoUtils.loadKey("calendar_style", 
				MainActivity.this).equals("1");
		
		String url = "";
		// Sections 10 and 11 have titles but no page here, so url stays "" and navigateTo returns
		// without loading.
		switch (number) {
		case 1:
			url = "rentals.php?filter=latest";
			break;
		case 2:
			url = "rentals.php?filter=upcoming";
			break;
		case 3:
			url = "rentals.php?filter=pending";
			break;
		case 4:
			url = "rentals.php?filter=inprogress";
			break;
		case 5:
			url = use_upcoming?"availability-preview.php?style=upcoming":"availability-preview.php?style=multi-month";
			break;
		case 6:
			url = "availability-schedule.php?";
			break;
		case 7:
			url = "rentals.php?filter=notcompleted";
			break;
		case 8:
			url = "rentals.php?filter=conflicts";
			break;
		case 9:
			url = "view-users.php?mode=2";
			break;
		}

		navigateTo(url, true, true);
	}

	/**
	 * Loads a page in the WebView. With use_params the relative suburl follows the site root and
	 * is followed by calendar, device info, language and credentials; since these start with '&',
	 * suburl must already contain a '?'. Without use_params suburl is loaded as a full URL.
	 * reset_current makes the resulting URL the new back target.
	 */
	public void navigateTo(String suburl, boolean reset_current, boolean use_params)
	{
		WebView mWebView = (WebView) findViewById(R.id.web);

		if (mWebView == null)
		{
			return;
		}

		
		if (suburl == null || suburl.isEmpty())
		{
			return;
		}
		
		int calendar = PlanyoUtils.loadIntKey("active-site", MainActivity.this);
		
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Device info is the device string resource, a colon, then the screen size in pixels, for
		// example ":1080x1920" after the resource text on a 1080x1920 display.
		String device_info = String.format("%s:%dx%d", getString(R.string.device), size.x, size.y);

		String lang = PlanyoUtils.loadKey ("language", this);
		String login = PlanyoUtils.loadKey ("login", this);
		String pass = PlanyoUtils.loadKey ("password", this);

		String url;
		
		if (use_params) {
			// With no stored login, url is null: m_loaded_url, and m_current_url too when
			// reset_current is set, become null and nothing loads.
			if (login.isEmpty()) {
				url = null;
			} else {
				// Only login and password are Uri-encoded; suburl, device info and language are
				// inserted as they are.
				url = String.format("https://www.bookwise.example/%s&" +
			    		"calendar=%d&" +
			    		"planyoapp=%s&" +
						"custom-language=%s&" +
						"applogin=%s&" +
						"pass=%s&" +
						"appheader=hidden",
						suburl,
						calendar,
						device_info,
			    		lang,
			    		Uri.encode(login),
			    		Uri.encode(pass));
			}
		} else {
			url = suburl;
		}

		if (reset_current){
			m_current_url = url;
		}

		m_loaded_url = url;

		// The spinner shows only when a load starts; PlanyoWebClient.onPageFinished hides it
		// again.
		setProgressBarIndeterminateVisibility(url != null); 
		if (url != null) {
			mWebView.loadUrl(url);
		}

	}	

	/**
	 * Shows mTitle, as set by onSectionAttached, in the action bar; called each time the menu is
	 * built with the drawer closed.
	 */
	public void restoreActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}

	@Nullable
	public MenuItem getSearchMenuItem() {
		return searchMenuItem;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			getMenuInflater().inflate(R.menu.main, menu);
			
			// Back is hidden only when a non-empty loaded URL equals the current one, ignoring
			// case; following a link, searching or starting a new reservation makes them differ
			// and shows it.
			if (m_loaded_url != null && !m_loaded_url.isEmpty()
				&& m_loaded_url.equalsIgnoreCase(m_current_url))
			{
				menu.findItem(R.id.action_back).setVisible(false);
			}
			else
			{
				menu.findItem(R.id.action_back).setVisible(true);
			}
			
			// The advanced search item starts hidden and shows only while the search view is
			// expanded, through the expand listener below.
			menu.findItem(R.id.action_search_adv).setVisible(false);

			searchMenuItem = menu.findItem(R.id.action_search);
	        SearchView searchView = (SearchView)searchMenuItem.getActionView();
	        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
	            @Override
	            public boolean onMenuItemActionCollapse(MenuItem item) {
	    			menu.findItem(R.id.action_search_adv).setVisible(false);

	                return true;
	            }

	            @Override
	            public boolean onMenuItemActionExpand(MenuItem item) {
	    			menu.findItem(R.id.action_search_adv).setVisible(true);

	                return true;
	            }
	        });
	        
	        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
	        	   public boolean onQueryTextChange(String newText) {
	        	      return true;
	        	   }

	        	   // A submitted query collapses the search view and loads the admin.php search
	        	   // results without changing the back target; returning false lets the SearchView
	        	   // also run its default submit handling.
	        	   public boolean onQueryTextSubmit(String query) {
	        		  
	        		  MenuItem searchMenuItem = getSearchMenuItem();
	        		  if (searchMenuItem != null) {
	        			  searchMenuItem.collapseActionView();
	        		  }
	        		  
	                  String search_url = String.format("admin.php?tab=2&search=%s", Uri.encode(query));
	                  navigateTo(search_url, false, true);
	                  return false;
	        	   }
	        	});
	        
			restoreActionBar();
			return true;
		}
		// While the drawer is open, none of this activity's menu items are inflated.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// New reservation and back call invalidateOptionsMenu so that the back item's visibility
		// follows the new m_loaded_url.
		switch(item.getItemId())
		{
		case R.id.action_search_adv:
			MenuItem searchMenuItem = getSearchMenuItem();
			if (searchMenuItem != null) {
				searchMenuItem.collapseActionView();
			}
			navigateTo("admin.php?tab=2", false, true);
			break;
		case R.id.action_new_res:
			navigateTo("reserve.php?", false, true);
			invalidateOptionsMenu();
			break;
		case R.id.action_back:
			// m_current_url is already a full URL, so use_params is false; when it is null,
			// navigateTo returns without loading.
			navigateTo(m_current_url, false, false);
			invalidateOptionsMenu();
			break;
		default:
			break;

		}
	
		// Every item, handled here or not, is still passed to the superclass, and its result is
		// returned.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment 
	{
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */

		public static PlaceholderFragment newInstance(int sectionNumber) {
			// The section number is kept in the arguments bundle, so it is still there when the
			// fragment is re-created and onAttach reads it.
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) 
		{
			View rootView = inflater.inflate(R.layout.fragment_main, container,
					false);
			return rootView;
		}

		@Override
		public void onAttach(Activity activity) {
			// The host is cast to MainActivity, so this fragment works only inside it; the number
			// passed is the drawer position plus 1.
			super.onAttach(activity);
			((MainActivity) activity).onSectionAttached(getArguments().getInt(
					ARG_SECTION_NUMBER));
		}
	}

	public class PlanyoWebClient extends WebViewClient {
		/**
		 * Every link followed in a page loads in this same WebView, is recorded as m_loaded_url
		 * and rebuilds the menu so back appears; returning true tells the WebView the load is
		 * handled here.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

	    	MainActivity.this.setProgressBarIndeterminateVisibility(true);
	    	view.loadUrl(url);
	    	m_loaded_url = url;	    	
	    	MainActivity.this.invalidateOptionsMenu();
	    	
			return true;
		}
		
		@Override 
		public void onPageFinished(WebView view, String url) 
		{
	    	// Hides the spinner after any page finishes, whether it was started by navigateTo or
	    	// by a followed link.
	    	MainActivity.this.setProgressBarIndeterminateVisibility(false);
		}
	}

	
}
