/*
 * Renders a settings entry as one underlined, blue, clickable line of text. Tapping it asks the
 * hosting SettingsActivity to run its authentication step again. The view is built in code on each
 * onCreateView call instead of coming from the default preference layout.
 */
package com.selbebex.planyo.app;

import android.content.Context;
import android.preference.Preference;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ReloadSitesPreference extends Preference {

	private TextView mReloadView; 
	/**
	 * Kept from construction so the click handler can cast it to SettingsActivity, which means
	 * hosting this preference in any other context makes a tap throw ClassCastException.
	 */
	private Context mContext;  
    
    public ReloadSitesPreference(Context context, AttributeSet attrs,
    		int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }
    
    public ReloadSitesPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }
 
    public ReloadSitesPreference(Context context) {
        super(context);
        mContext = context;
    }    
    
	@Override
    protected View onCreateView(ViewGroup parent) {
        // toplevel view for the preference
		super.onCreateView(parent);
        
        LinearLayout layout = new LinearLayout(mContext);

        mReloadView = new TextView(mContext);
        mReloadView.setMovementMethod(LinkMovementMethod.getInstance());

        String text = mContext.getResources().getString(R.string.reload_sites);

        SpannableString spannableString = new SpannableString(text);
        // The underline spans the whole string, from index 0 to its length, so the entire label
        // reads as a link.
        spannableString.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        
    	mReloadView.setText(spannableString);
        mReloadView.setTextColor(mContext.getResources().getColor(R.color.blue));
    	mReloadView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    	mReloadView.setClickable(true);
    	
        // Left, top, right and bottom padding of 5, 10, 0 and 15 are each passed through
        // PlanyoUtils.dpToPx with the current context.
        mReloadView.setPadding(PlanyoUtils.dpToPx(5,getContext()), PlanyoUtils.dpToPx(10,getContext()),
                             PlanyoUtils.dpToPx(0,getContext()), PlanyoUtils.dpToPx(15,getContext()));
      
        mReloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	((SettingsActivity)mContext).authenticationEntered();
            }
        });
        
        layout.addView(mReloadView);

        return layout;
    }    
	
}
