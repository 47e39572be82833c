package com.selbebex.planyo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class WelcomeActivity extends Activity {

	private String login;
	private String password;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_welcome);

        findViewById(R.id.fullscreen_content);
        
        final TextView forgotLink = (TextView) findViewById(R.id.welcomeForgotLink);
        String lang = getString(R.string.lang);
        if (forgotLink != null) {
	        forgotLink.setTextSize(TypedValue.COMPLEX_UNIT_SP, lang.equals("EN") ? 18 : 15);
	        forgotLink.setLinksClickable(true);
	        forgotLink.setMovementMethod(LinkMovementMethod.getInstance());
	        forgotLink.setText(Html.fromHtml("<a href='" + getString(R.string.login_forgot_url) + "'>"
					  + getString(R.string.login_forgot) + "</a>"));
	        forgotLink.setClickable(true);
	     
        }
        
        final TextView signupLink = (TextView) findViewById(R.id.welcomeSignupLink);
        if (signupLink != null) {
	        signupLink.setTextSize(TypedValue.COMPLEX_UNIT_SP, lang.equals("EN") ? 18 : 15);
	        signupLink.setLinksClickable(true);
	        signupLink.setMovementMethod(LinkMovementMethod.getInstance());
	        signupLink.setText(Html.fromHtml("<a href='" + getString(R.string.login_signup_url) + "'>"
					  + getString(R.string.login_signup) + "</a>"));
	        signupLink.setClickable(true);
        }
        
        final EditText passwordEdit = (EditText) findViewById(R.id.welcomePasswordEdit);		
        passwordEdit.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager)getSystemService(
							  INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(((EditText)findViewById(R.id.welcomePasswordEdit)).getWindowToken(), 0); 
					authenticationEntered();
					handled = true;
				}
				return handled;
			}
		});
	}
	
	public void doLogin(View view) {
		authenticationEntered();
	}

	protected void authenticationEntered() {
		final EditText loginEdit = (EditText) findViewById(R.id.welcomeLoginEdit);
		final EditText passwordEdit = (EditText) findViewById(R.id.welcomePasswordEdit);
		
		login = loginEdit.getText().toString();
		password = passwordEdit.getText().toString();

		checkLogin();
	}
	
	protected void checkLogin() {
		PreferenceManager.getDefaultSharedPreferences(this);
		
		try {
			ProgressBar spinner = (ProgressBar)findViewById(R.id.welcomeSpinner);
			spinner.setVisibility(View.VISIBLE);
		
			String pushToken = PlanyoUtils.getPushToken(this);
		
			new HttpRequestTask().execute(String.format("https://www.booking-app.example/login/user-info.php?login=%s&pass=%s&token=%s&device=android&device-id=%s", Uri.encode(login), Uri.encode(password), Uri.encode(pushToken),
                    Uri.encode(Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID))));
		} catch (Exception ex) {
			Toast.makeText(this, "EXC"+ex.toString(), Toast.LENGTH_LONG).show();
		}
	}	
	
	private class HttpRequestTask extends AsyncTask<String, String, String> {
		
		private int responseCode;
		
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
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
	        ProgressBar spinner = (ProgressBar)findViewById(R.id.welcomeSpinner);
			spinner.setVisibility(View.INVISIBLE);
			
			String errorMessage = getString(R.string.err_couldnt_connect);
			
			if (responseCode == 445)
				errorMessage = getString(R.string.err_user_with);
			else if (responseCode == 444)
				errorMessage = getString(R.string.err_invalid_login);
			else if (responseCode == 200)
				errorMessage = "";
			
			if (errorMessage == null || errorMessage.isEmpty()) {
				PlanyoUtils.saveLogin(login, password, WelcomeActivity.this);
				
				try {
					PlanyoUtils.saveUserInfo(new JSONObject(result), WelcomeActivity.this);
				} catch (Exception ex) {}
				
				finish();
			} else {
		        new AlertDialog.Builder(WelcomeActivity.this)
		        .setTitle(getString(R.string.login_error))
		        .setMessage(errorMessage)
		        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int whichButton) { 
		            }
		        })
		        .setIcon(android.R.drawable.ic_dialog_alert).show();
			}
		}
		
	
	}	
	
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	
}
