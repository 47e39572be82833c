/*
 * Shows a preference row made of one clickable link to the web back end, built from the stored
 * active site, login and password each time the row's view is created. The constructors only keep
 * the context. onCreateView drops the default preference layout and returns a LinearLayout holding
 * a single TextView, whose HTML anchor points at the URL made from the open_backend_url format
 * string.
 */
package com.selbebex.planyo.app;

import android.content.Context;
import android.net.Uri;
import android.preference.Preference;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BackendLinkPreference extends Preference {

	private Context mContext;
	private TextView mOpenView;

	public BackendLinkPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public BackendLinkPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public BackendLinkPreference(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// The view built by the superclass is not used; the LinearLayout below is returned in its
		// place.
		super.onCreateView(parent);

		LinearLayout li = new LinearLayout(mContext);

		mOpenView = new TextView(mContext);
		mOpenView.setLinksClickable(true);
		// LinkMovementMethod makes the anchor span react to taps; without it the link would show
		// but not open.
		mOpenView.setMovementMethod(LinkMovementMethod.getInstance());
		// loadIntKey gives 0 when no site is stored, and the link is still built, with calendar 0.
		int calendar = PlanyoUtils.loadIntKey("active-site", mContext);
		String login = PlanyoUtils.loadKey("login", mContext);
		String pass = PlanyoUtils.loadKey("password", mContext);
		String url_open = String.format(mContext.getString(R.string.open_backend_url), calendar, Uri.encode(login), Uri.encode(pass));
		// The URL is HTML-escaped before going into the href attribute, so characters such as & or
		// ' in it can't break the markup that Html.fromHtml parses.
		mOpenView.setText(Html.fromHtml("<a href='"+TextUtils.htmlEncode(url_open)+"'>"+mContext.getString(R.string.open_backend)+"</a>"));

		mOpenView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mOpenView.setClickable(true);
		mOpenView.setPadding(PlanyoUtils.dpToPx(5,getContext()),
				PlanyoUtils.dpToPx(10,getContext()), 
				PlanyoUtils.dpToPx(0,getContext()), 
				PlanyoUtils.dpToPx(15,getContext()));
		li.addView(mOpenView);

		return li;
	}
	
}
