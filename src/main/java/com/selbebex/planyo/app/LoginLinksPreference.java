/*
 * Shows a preference row with two links side by side: the forgot-password page first, then the
 * sign-up page, with both URLs and labels taken from string resources. onCreateView ignores the
 * superclass view and returns a LinearLayout holding the two TextViews.
 */
package com.selbebex.planyo.app;

import android.content.Context;
import android.preference.Preference;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LoginLinksPreference extends Preference {

	private Context mContext;
	private TextView mSignupView;
	private TextView mForgotView;

	public LoginLinksPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public LoginLinksPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public LoginLinksPreference(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		String lang;

		super.onCreateView(parent);

		LinearLayout li = new LinearLayout(mContext);

		mForgotView = new TextView(mContext);
		mForgotView.setLinksClickable(true);
		mForgotView.setMovementMethod(LinkMovementMethod.getInstance());
		// The URL resource goes into the single-quoted href without HTML escaping, so it must not
		// contain a single quote.
		mForgotView.setText(Html.fromHtml("<a href='"+mContext.getString(R.string.login_forgot_url)+"'>"+mContext.getString(R.string.login_forgot)+"</a>"));

		// The lang resource picks the text size for both links: 18sp when it is exactly "EN", 15sp
		// for any other value.
		lang = mContext.getString(R.string.lang);
		mForgotView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
				lang.equals("EN")?18:15);
		mForgotView.setClickable(true);
		// Padding is 5 dp left, 10 top, 5 right and 15 bottom; the right 5 dp keeps a gap between
		// this link and the sign-up link beside it.
		mForgotView.setPadding(PlanyoUtils.dpToPx(5,getContext()),
				PlanyoUtils.dpToPx(10,getContext()), 
				PlanyoUtils.dpToPx(5,getContext()), 
				PlanyoUtils.dpToPx(15,getContext()));
		li.addView(mForgotView);

		mSignupView = new TextView(mContext);
		mSignupView.setLinksClickable(true);
		mSignupView.setMovementMethod(LinkMovementMethod.getInstance());
		mSignupView.setText(Html.fromHtml("<a href='"+mContext.getString(R.string.login_signup_url)+"'>"+mContext.getString(R.string.login_signup)+"</a>"));
		mSignupView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
				lang.equals("EN")?18:15);
		mSignupView.setClickable(true);
		// Same padding as the forgot link but with no right padding, since this is the last view
		// in the row.
		mSignupView.setPadding(PlanyoUtils.dpToPx(5,getContext()),
				PlanyoUtils.dpToPx(10,getContext()), 
				PlanyoUtils.dpToPx(0,getContext()), 
				PlanyoUtils.dpToPx(15,getContext()));
		li.addView(mSignupView);

		return li;
	}
	
}
