/*
 * Customises the ShareSDK authorisation page when it is created: hides its logo, turns off the
 * pop-up animation and hides the title bar.
 */
package com.ixberia.client.ui.activity;

import android.view.View;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;

public class ActivityAuth extends AuthorizeAdapter {
	public void onCreate() {
		hideShareSDKLogo();
		disablePopUpAnimation();
		getTitleLayout().setVisibility(View.GONE);
	}
}
