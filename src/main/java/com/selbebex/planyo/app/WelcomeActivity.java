/*
 * Collects a login and password, sends them in a user-info request and, on success, stores the
 * credentials and the returned user data and closes itself. Input flows from the two edit fields
 * into the login and password fields. Then checkLogin starts an HttpRequestTask, whose
 * onPostExecute decides between saving and showing an error. The spinner is shown before the
 * request and hidden when the result arrives. The forgot-password and signup links are set up as
 * HTML anchors that open through LinkMovementMethod.
 */
package com.selbebex.planyo.app;

import android.app.Activity;
import android.os.Bundle;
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

import org.json.JSONObject;

public class WelcomeActivity extends Activity {

	/**
	 * Hold the last submitted credentials so the asynchronous result handler can still save them
	 * after the request completes.
	 */
	private String login;
	private String password;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_welcome);

        final TextView forgotLink = (TextView) findViewById(R.id.welcomeForgotLink);
        String lang = getString(R.string.lang);
        if (forgotLink != null) {
	        // When the language string is "EN" the link text is 18sp; any other value gets 15sp.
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
				// Only the keyboard's Done action hides the keyboard and submits; other actions
				// return false so the default handling still applies.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager)getSystemService(
							  INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(findViewById(R.id.welcomePasswordEdit).getWindowToken(), 0); 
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

	/**
	 * Both fields are read at call time, so whatever is currently typed is what gets checked, and
	 * empty strings are passed on unchanged.
	 */
	protected void authenticationEntered() {
		final EditText loginEdit = (EditText) findViewById(R.id.welcomeLoginEdit);
		final EditText passwordEdit = (EditText) findViewById(R.id.welcomePasswordEdit);
		
		login = loginEdit.getText().toString();
		password = passwordEdit.getText().toString();

		checkLogin();
	}
	
	protected void checkLogin() {
		try {
			ProgressBar spinner = (ProgressBar)findViewById(R.id.welcomeSpinner);
			spinner.setVisibility(View.VISIBLE);
		
			new HttpRequestTask().execute(PlanyoUtils.userInfoUrl(login, password, this));
		} catch (Exception ex) {
			Toast.makeText(this, "EXC"+ex.toString(), Toast.LENGTH_LONG).show();
		}
	}	
	
	private class HttpRequestTask extends PlanyoUtils.UserInfoTask {
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
	        ProgressBar spinner = (ProgressBar)findViewById(R.id.welcomeSpinner);
			spinner.setVisibility(View.INVISIBLE);
			
			// Success is decided by the response code alone: a null or empty message means the
			// login is accepted.
			String errorMessage = PlanyoUtils.loginErrorMessage(responseCode, WelcomeActivity.this);
			
			if (errorMessage == null || errorMessage.isEmpty()) {
				try {
					// The body is parsed first, so credentials are saved only when it is valid
					// JSON; a parse failure reports a connection error instead.
					JSONObject json = new JSONObject(result);
					PlanyoUtils.saveLogin(login, password, WelcomeActivity.this);
					PlanyoUtils.saveUserInfo(json, WelcomeActivity.this);
					finish();
				} catch (Exception ex) {
					PlanyoUtils.showLoginError(getString(R.string.err_couldnt_connect), WelcomeActivity.this);
				}
			} else {
				PlanyoUtils.showLoginError(errorMessage, WelcomeActivity.this);
			}
		}
		
	
	}	
	
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	
}
