/*
 * Checks how loginErrorMessage maps response codes to messages: 200 gives an empty string, which
 * callers treat as success, 444 and 445 give their own login errors, and 0 gives the
 * could-not-connect error.
 */
package com.selbebex.planyo.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlanyoUtilsTest {

	@Test
	public void loginErrorFollowsTheResponseCode() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("", PlanyoUtils.loginErrorMessage(200, context));
		assertEquals(context.getString(R.string.err_invalid_login), PlanyoUtils.loginErrorMessage(444, context));
		assertEquals(context.getString(R.string.err_user_with), PlanyoUtils.loginErrorMessage(445, context));
		assertEquals(context.getString(R.string.err_couldnt_connect), PlanyoUtils.loginErrorMessage(0, context));
	}
}
