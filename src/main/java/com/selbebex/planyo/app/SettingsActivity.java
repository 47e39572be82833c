/*
 * Shows the preferences screen and keeps its "active-site" list in step with the saved site keys.
 * onCreate loads the preference XML, hooks the list so that a pick is stored as an int, then fills
 * the list. authenticationEntered fetches user info with the saved login and password and, on
 * success, saves it and refills the list through showSites.
 */
package com.selbebex.planyo.app;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import org.json.JSONObject;

public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// the active site is kept as an int, so the list itself persists nothing
		findPreference("active-site").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The entry values are site ids as strings, so parseInt turns a pick such as "102"
				// back into the int that loadIntKey reads in showSites.
				PlanyoUtils.saveIntKey("active-site", Integer.parseInt((String) newValue), SettingsActivity.this);
				return true;
			}
		});
		showSites();
	}

	/** Sends the saved login and password to the booking service and shows the sites it answers with. */
	public void authenticationEntered() {
		new PlanyoUtils.UserInfoTask() {
			@Override
			protected void onPostExecute(String result) {
				String errorMessage = PlanyoUtils.loginErrorMessage(responseCode, SettingsActivity.this);
				// An empty message means the response code was accepted (200 gives "" in
				// PlanyoUtilsTest); otherwise the error dialog shows and the list keeps its old
				// entries.
				if (errorMessage.isEmpty()) {
					try {
						PlanyoUtils.saveUserInfo(new JSONObject(result), SettingsActivity.this);
					} catch (Exception ex) {}
					showSites();
				} else {
					PlanyoUtils.showLoginError(errorMessage, SettingsActivity.this);
				}
			}
		}.execute(PlanyoUtils.userInfoUrl(PlanyoUtils.loadKey("login", this),
				PlanyoUtils.loadKey("password", this), this));
	}

	private void showSites() {
		int count = PlanyoUtils.loadIntKey("site-count", this);
		String[] names = new String[count];
		String[] ids = new String[count];
		// Site keys are numbered from 1, so with site-count 2 the loop reads site1/siteid1 and
		// site2/siteid2 into indices 0 and 1; a count of 0 leaves the list empty.
		for (int i = 0; i < count; i++) {
			names[i] = PlanyoUtils.loadKey(String.format("site%d", i + 1), this);
			ids[i] = String.valueOf(PlanyoUtils.loadIntKey(String.format("siteid%d", i + 1), this));
		}
		ListPreference sites = (ListPreference) findPreference("active-site");
		sites.setEntries(names);
		sites.setEntryValues(ids);
		// Setting the saved id as a string marks the matching entry as checked.
		sites.setValue(String.valueOf(PlanyoUtils.loadIntKey("active-site", this)));
	}
}
