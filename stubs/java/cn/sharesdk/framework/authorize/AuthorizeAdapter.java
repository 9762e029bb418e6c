/*
 * Stand-in for ShareSDK's AuthorizeAdapter, the hook an app subclasses to dress the sign-in page.
 * This stand-in signs in without a page, so nothing calls onCreate; the adapter only keeps the
 * choices a subclass makes.
 */
package cn.sharesdk.framework.authorize;

import android.view.View;
import android.widget.LinearLayout;

import cn.sharesdk.framework.ShareSDK;

public class AuthorizeAdapter {

    private boolean mLogoHidden;
    private boolean mPopUpAnimationDisabled;
    private View mTitleLayout;

    /** Called when the sign-in page is built; subclasses adjust it here. */
    public void onCreate() {
    }

    public void hideShareSDKLogo() {
        mLogoHidden = true;
    }

    public void disablePopUpAnimation() {
        mPopUpAnimationDisabled = true;
    }

    /** The page's title bar. */
    public View getTitleLayout() {
        if (mTitleLayout == null) {
            mTitleLayout = new LinearLayout(ShareSDK.getContext());
        }
        return mTitleLayout;
    }
}
