/*
 * Shows a share sheet for one market post, passed in as a parcelable extra. The panel slides in
 * whenever the window gains focus. It slides out on cancel, on back, on a tap above it, or right
 * after a share is sent, and the activity finishes only when that slide-out animation ends. Each
 * platform button logs an analytics event, builds platform-specific ShareSDK parameters from the
 * post's title, content, first image and a per-channel share URL, and shares with this activity as
 * listener. The listener callbacks show a toast on completion and log errors.
 */
package com.ixberia.client.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;

import com.umeng.analytics.MobclickAgent;
import com.ixberia.client.R;
import com.ixberia.client.image.FinalBitmap;
import com.ixberia.client.ormlite.market.OrmMarket;
import com.ixberia.client.utils.ImgUtils;
import com.ixberia.client.utils.InfoCacheUtils;
import com.ixberia.client.utils.Logger;
import com.ixberia.client.utils.Utils;

import java.util.HashMap;
import java.util.List;

/**
 * 分享界面
 * 
 */
public class ShareActivity extends BaseActivity implements OnClickListener, PlatformActionListener {

	/**
	 * Because anim_out's listener calls finish, every close path runs this animation rather than
	 * calling finish directly.
	 */
	private Animation anim_in, anim_out;

	private LinearLayout mLinearLayout, mLinearLayout_top;

	/**
	 * Image URLs parsed from the post. Only the first one is used, and each use checks size first
	 * because the list can be empty.
	 */
	private List<String> mList_imgs;

	private OrmMarket mOrmMarket;

	public static void toActivity(Context context, OrmMarket ormMarket) {
		Intent intent = new Intent(context, ShareActivity.class);
		intent.putExtra("ormmarket", ormMarket);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		initView();
	}

	@Override
	protected void initView() {
		super.initView();
		// The post is dereferenced on the next line, so toActivity must always supply a non-null
		// "ormmarket" extra.
		mOrmMarket = (OrmMarket) getIntent().getParcelableExtra("ormmarket");
		mList_imgs = OrmMarket.getImageUrl(mOrmMarket.getList_imgs());
		mLinearLayout = (LinearLayout) findViewById(R.id.linear);
		mLinearLayout_top = (LinearLayout) findViewById(R.id.linear_top);
		mLinearLayout_top.setOnClickListener(this);
		findViewById(R.id.iv_wechat).setOnClickListener(this);
		findViewById(R.id.iv_wechat_friends).setOnClickListener(this);
		findViewById(R.id.iv_sina).setOnClickListener(this);
		findViewById(R.id.iv_qq).setOnClickListener(this);
		findViewById(R.id.iv_qzon).setOnClickListener(this);
		findViewById(R.id.tv_cancel).setOnClickListener(this);
		anim_in = AnimationUtils.loadAnimation(this, R.anim.move_up_in);
		anim_out = AnimationUtils.loadAnimation(this, R.anim.move_down_out);
		// Keeps the panel at its slid-out position until finish runs, instead of letting it snap
		// back.
		anim_out.setFillAfter(true);
		anim_out.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				finish();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
	}

	@Override
	public void onBackPressed() {
		// Does not call super, so back only starts the slide-out, and the animation's end closes
		// the screen.
		mLinearLayout.startAnimation(anim_out);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs on every regain of window focus, not just the first display, so the panel can slide
		// in again.
		if (hasFocus) {
			mLinearLayout.startAnimation(anim_in);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// A tap on the area above the panel closes the sheet, the same as cancel.
			case R.id.linear_top:
			case R.id.tv_cancel:
				mLinearLayout.startAnimation(anim_out);
				break;
			case R.id.iv_wechat:
				MobclickAgent.onEvent(this, "share_wechat");
				cn.sharesdk.wechat.friends.Wechat.ShareParams ps = new cn.sharesdk.wechat.friends.Wechat.ShareParams();
				ps.title = mOrmMarket.getTitle();
				ps.text = mOrmMarket.getContent();
				ps.shareType = cn.sharesdk.framework.Platform.SHARE_WEBPAGE;
				// WeChat receives the cached bitmap of the first image as data, while QQ and QZone
				// below receive its URL.
				if (mList_imgs.size() > 0) {
					ps.imageData = FinalBitmap.getIntance().getBitmapFromCache(mList_imgs.get(0));
				}
				// The share URL comes from InfoCacheUtils using the channel key "weixin" and the
				// post id.
				ps.url = InfoCacheUtils.getShareUrl(this, "weixin", mOrmMarket.getPostId());
				cn.sharesdk.framework.Platform wechat = ShareSDK.getPlatform(cn.sharesdk.wechat.friends.Wechat.NAME);
				wechat.setPlatformActionListener(this);
				wechat.share(ps);
				// The sheet closes right after share is called, whatever the share's outcome.
				mLinearLayout.startAnimation(anim_out);
				break;
			case R.id.iv_wechat_friends:
				MobclickAgent.onEvent(this, "share_wechat_friends");
				// Built the same way as the WeChat case, except for the channel key
				// "weixin_friends" and the WechatMoments platform.
				cn.sharesdk.wechat.friends.Wechat.ShareParams ps_friends = new cn.sharesdk.wechat.friends.Wechat.ShareParams();
				ps_friends.title = mOrmMarket.getTitle();
				ps_friends.text = mOrmMarket.getContent();
				ps_friends.shareType = cn.sharesdk.framework.Platform.SHARE_WEBPAGE;
				if (mList_imgs.size() > 0) {
					ps_friends.imageData = FinalBitmap.getIntance().getBitmapFromCache(mList_imgs.get(0));
				}
				ps_friends.url = InfoCacheUtils.getShareUrl(this, "weixin_friends", mOrmMarket.getPostId());
				cn.sharesdk.framework.Platform wechat_friends = ShareSDK.getPlatform(cn.sharesdk.wechat.moments.WechatMoments.NAME);
				wechat_friends.setPlatformActionListener(this);
				wechat_friends.share(ps_friends);
				mLinearLayout.startAnimation(anim_out);
				break;
			case R.id.iv_sina:
				MobclickAgent.onEvent(this, "share_sina");
				Platform.ShareParams sp = new Platform.ShareParams();
				// Weibo gets fixed text and the launcher icon, saved to a file by
				// ImgUtils.savaBmp, instead of the post's own content.
				sp.setText("幼吾幼以及人之幼。幼吾幼-专业化的母婴物品闲置平台!");
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
				sp.imagePath = ImgUtils.savaBmp(bmp);
				cn.sharesdk.framework.Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
				weibo.setPlatformActionListener(this);
				weibo.share(sp);
				mLinearLayout.startAnimation(anim_out);
				break;
			case R.id.iv_qzon:
				MobclickAgent.onEvent(this, "share_qq");
				Platform.ShareParams sp_qzon = new Platform.ShareParams();
				sp_qzon.setTitle(mOrmMarket.getTitle());
				// The title URL uses the "qq" key and the site URL below uses "qzon".
				sp_qzon.setTitleUrl(InfoCacheUtils.getShareUrl(this, "qq", mOrmMarket.getPostId()));
				sp_qzon.setText(mOrmMarket.getContent());
				sp_qzon.setSite("幼吾幼");
				if (mList_imgs.size() > 0) {
					sp_qzon.setImageUrl(mList_imgs.get(0));
				}
				sp_qzon.setSiteUrl(InfoCacheUtils.getShareUrl(this, "qzon", mOrmMarket.getPostId()));
				cn.sharesdk.framework.Platform qzon = ShareSDK.getPlatform(QZone.NAME);
				qzon.setPlatformActionListener(this);
				qzon.share(sp_qzon);
				mLinearLayout.startAnimation(anim_out);
				break;
			case R.id.iv_qq:
				MobclickAgent.onEvent(this, "share_q");
				Platform.ShareParams sp_qq = new Platform.ShareParams();
				sp_qq.setTitle(mOrmMarket.getTitle());
				// For QQ, both the title URL and the site URL use the "qq" key.
				sp_qq.setTitleUrl(InfoCacheUtils.getShareUrl(this, "qq", mOrmMarket.getPostId()));
				sp_qq.setText(mOrmMarket.getContent());
				sp_qq.setSite("幼吾幼");
				if (mList_imgs.size() > 0) {
					sp_qq.setImageUrl(mList_imgs.get(0));
				}
				sp_qq.setSiteUrl(InfoCacheUtils.getShareUrl(this, "qq", mOrmMarket.getPostId()));
				cn.sharesdk.framework.Platform qq = ShareSDK.getPlatform(QQ.NAME);
				qq.setPlatformActionListener(this);
				qq.share(sp_qq);
				mLinearLayout.startAnimation(anim_out);
				break;
		}
	}

	@Override
	public void onComplete(cn.sharesdk.framework.Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
		// Any platform's completion shows the same success toast.
		Utils.toast(R.string.dosuccess);
	}

	@Override
	public void onError(cn.sharesdk.framework.Platform platform, int i, Throwable throwable) {
		// Errors are only logged with their code and message, and the user sees no toast.
		Logger.e(TAG, "errorcode:" + i + "////message:" + throwable.getMessage());
	}

	/**
	 * A cancelled share is ignored, and the sheet has already started closing.
	 */
	@Override
	public void onCancel(cn.sharesdk.framework.Platform platform, int i) {

	}
}
