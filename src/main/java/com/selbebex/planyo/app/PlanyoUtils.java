/*
 * Static helpers shared by the activities and the messaging service. They read and write values in
 * the default SharedPreferences, build and send the user-info request that carries the login and
 * the push token, turn its response code into a login error message, store the returned user and
 * site list, hold a pending push reservation id in a static field, and convert dp to pixels. The
 * same preference keys, such as login, password, active-site and the push token, are read across
 * these helpers and the other classes.
 */
package com.selbebex.planyo.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class PlanyoUtils {

	/**
	 * apply writes to disk asynchronously, but the in-memory preferences change at once, so later
	 * loadKey calls in the same process see the new values.
	 */
	public static void saveLogin (String login, String password, Context context) 
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = settings.edit();
		editor.putString("login", login);
		editor.putString("password", password);
		editor.apply();
	}
	
	/**
	 * Absent keys give "" here and 0 in loadIntKey, which callers treat as not set.
	 */
	public static String loadKey (String key, Context context) 
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String result = pref.getString(key, "");
		return result;
	}

	public static int loadIntKey (String key, Context context) 
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		int result = pref.getInt(key, 0);
		return result;
	}

	/**
	 * saveKey uses commit, which writes to disk synchronously, while saveLogin and saveIntKey use
	 * apply.
	 */
	public static void saveKey (String key, String value, Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public static void saveIntKey (String key, int value, Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = settings.edit();
		editor.putInt(key, value);
		editor.apply();
	}

	/**
	 * Sends the stored login, password, push token and device id as a GET to user-info.php and
	 * returns true only for status 200. Any exception leaves errorCode at 0, so the result is
	 * false. The request blocks, so it must run off the main thread.
	 */
	public static boolean sendRegistrationIdToBackend(Context context) 
	{
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet request;
		boolean success = true;
		String url = "";
		int errorCode = 0;
		
		try
		{
			url = String.format("https://www.bookwise.example/login/user-info.php?"
					+ "login=%s&pass=%s"
					+ "&token=%s&device=android"
					+ "&device-id=%s", 
				  Uri.encode(PlanyoUtils.loadKey("login", context)),
				  Uri.encode(PlanyoUtils.loadKey("password", context)),
				  Uri.encode(getPushToken(context)),
				  Uri.encode(Settings.Secure.getString(context.getContentResolver(),Secure.ANDROID_ID))
				  );
			request = new HttpGet(url);
			HttpResponse response = httpclient.execute(request);
			errorCode = response.getStatusLine().getStatusCode();
			
		}
		catch(Exception e)
		{
		}	
		
		if (errorCode != 200)
		{
			success = false;
		}

		return success;
	}

	/**
	 * Builds the same kind of user-info query as sendRegistrationIdToBackend, but from the given
	 * credentials instead of the stored ones.
	 */
	public static String userInfoUrl(String login, String password, Context context)
	{
		return String.format("https://www.booking-app.example/login/user-info.php?login=%s&pass=%s&token=%s&device=android&device-id=%s", Uri.encode(login), Uri.encode(password), Uri.encode(getPushToken(context)),
				Uri.encode(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
	}

	/** Requests the user info URL; onPostExecute gets the answer's text and responseCode. */
	public static abstract class UserInfoTask extends AsyncTask<String, String, String> {
		
		protected int responseCode;
		
		@Override
		protected String doInBackground(String... params) {
			HttpClient httpClient = new DefaultHttpClient();
			String text = null;
			responseCode = 0;
			
			try {
		      HttpGet httpGet = new HttpGet(params[0]);
		      HttpResponse response = httpClient.execute(httpGet);
		     
		      responseCode = response.getStatusLine().getStatusCode();
		      
		      ByteArrayOutputStream out = new ByteArrayOutputStream();
		      response.getEntity().writeTo(out);
		      out.close();
		      text = out.toString();
		    } catch (Exception e) { 
		    }
		      
		    return text;
	    }
	}

	/** @return the login error for a user info response code, or "" for 200. */
	public static String loginErrorMessage(int responseCode, Context context)
	{
		// 444 gives the invalid-login message, 445 the err_user_with message, 200 gives "", and
		// any other code, 0 included, gives the couldn't-connect message.
		String errorMessage = context.getString(R.string.err_couldnt_connect);
		
		if (responseCode == 445)
			errorMessage = context.getString(R.string.err_user_with);
		else if (responseCode == 444)
			errorMessage = context.getString(R.string.err_invalid_login);
		else if (responseCode == 200)
			errorMessage = "";
		return errorMessage;
	}

	public static void showLoginError(String errorMessage, Context context)
	{
		new AlertDialog.Builder(context)
			.setTitle(context.getString(R.string.login_error))
			.setMessage(errorMessage)
			.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) { 
				}
			})
			.setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	/**
	 * Reads id and the sites array. Site i is stored as site<i+1> for its name and siteid<i+1> for
	 * its id, and the first site becomes active-site; two sites, for example, give site1, siteid1,
	 * site2, siteid2 and site-count 2. A JSON error such as a missing id throws before apply, so
	 * none of the edits are saved.
	 */
	public static void saveUserInfo(JSONObject json, Context context)
	{
		
		try 
		{
			int user_id = json.getInt("id");
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			Editor editor = settings.edit();
			editor.putInt("user_id", user_id);
			JSONArray sites = json.getJSONArray("sites");
			if (sites != null)
			{
				for (int i = 0; i < sites.length(); i++) 
				{
					JSONObject site = sites.getJSONObject(i);
					if (site != null) {
						int site_id = site.getInt("id");
						String site_name = site.getString("name");
						editor.putString(String.format("site%d", i + 1), site_name);
						editor.putInt(String.format("siteid%d", i + 1), site_id);
						
						if (i == 0) {
							// default
							editor.putInt("active-site", site_id);
						}
						
					}
				}
			
				editor.putInt("site-count", sites.length());
				
			}
			editor.apply();

		}
		catch(Exception e)
		{
			
		}
		
	}
	
	/**
	 * Reservation id from the latest push message, 0 when none is pending; being static, it lasts
	 * only as long as the process.
	 */
	public static int pushNotificationReservationId = 0;
	public static void registerPushNotification(int reservation_id) 
	{
		pushNotificationReservationId = reservation_id;
	}
	
	public static int getPushNotificationReservationId()
	{
		return pushNotificationReservationId;
	}
	
	public static void resetPushNotification()
	{
		pushNotificationReservationId = 0;
	}

	/**
	 * The float result is truncated toward zero; 10 dp on a screen of density 2.0 gives 20 px.
	 */
	public static int dpToPx(int dp, Context mContext) {
		Resources r = mContext.getResources();
		int px = (int) TypedValue.applyDimension(
	     TypedValue.COMPLEX_UNIT_DIP, 
	     dp,
	     r.getDisplayMetrics()
	  );
	  return px;
	}
	
    /**
     * Joins the stored token and the notifications string set with a slash. Brackets and spaces
     * from Set.toString are stripped, so token t with set {a, b} gives t/a,b (the set order is not
     * fixed), and with no token and an empty set the result is "/".
     */
    static public String getPushToken(Context context)
    {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> notifications = pref.getStringSet("notifications", new HashSet<String>());
		String notif_tokens = notifications.toString();
		notif_tokens = notif_tokens.replace("[", "");
		notif_tokens = notif_tokens.replace("]", "");
		notif_tokens = notif_tokens.replace(" ", "");
		String res_string = String.format("%s/%s",
				pref.getString(MainActivity.PROPERTY_REG_ID, ""),
				notif_tokens);
		return res_string;
    }
}
