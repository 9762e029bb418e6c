/*
 * Application singleton whose instance, set in onCreate, is what App.getInstance returns
 * throughout the program. onCreate runs init, which calls the setup routines of the libraries and
 * helpers it uses, starts the IM client and creates the player service holder. It also keeps lists
 * of added activities and services and clears the bitmap memory cache on low memory. Audio focus
 * changes are handled by a listener that pauses or stops playback through the player service
 * holder and resumes it afterwards.
 */
package com.ixberia.client.base;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.media.AudioManager;

import cn.sharesdk.framework.ShareSDK;

import com.avos.avoscloud.AVOSCloud;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.push.FeedbackPush;
import com.ixberia.client.chat.IM;
import com.ixberia.client.chat.LoginInfo;
import com.ixberia.client.image.FinalBitmap;
import com.ixberia.client.model.CityData;
import com.ixberia.client.model.DataWD;
import com.ixberia.client.ormlite.location.LocationeHelper;
import com.ixberia.client.player.PlayerService;
import com.ixberia.client.utils.InfoCacheUtils;
import com.ixberia.client.utils.LocationUtil;
import com.ixberia.client.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class App extends Application {
	private static App app;
	private List<Activity> mAllActivity = new ArrayList<Activity>();
	private List<Service> mAllService = new ArrayList<Service>();
	private PlayerService.IPlayerService mPlayerService;

	public static App getInstance() {
		return app;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before init because IM's field initializer passes App.getInstance() to
		// SalesHelperAware when IM.getInstance first builds the singleton.
		app = this;
		init();
	}

	public void init() {
		MobclickAgent.setDebugMode(true);
		MobclickAgent.updateOnlineConfig(this);
		InfoCacheUtils.refreshShareUrl();
		LocationUtil.getInstance(this).getLocation(false);
		// Runs before IM init, which reads LoginInfo.UID to build its helper and skips opening the
		// client when that UID is empty.
		LoginInfo.refreshLoginInfo();
		// bindFocus only builds the listener here; nothing in this class registers it with
		// AudioManager.
		bindFocus();
		ShareSDK.initSDK(this);
		// The cloud SDK is initialised before IM.init, which registers message handlers and opens
		// an AVIMClient.
		AVOSCloud.initialize(App.getInstance(),
				"YOUR_AVOS_APP_ID",
				"YOUR_AVOS_APP_KEY");

		IM.getInstance().init();

		// Created after bindFocus; the listener reads mPlayerService only when a focus change
		// arrives.
		mPlayerService = new PlayerService.IPlayerService(App.this);

		FeedbackPush.getInstance(App.this).init(false);

		LocationeHelper.getHelper();

		CityData.init(this);
		DataWD.refresh();
	}
	 

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		FinalBitmap.getIntance().clearMemoryCache();
	}

	/**
	 * The lists allow duplicates, and removeActivity and removeService drop only the first equal
	 * entry.
	 */
	public void addActivity(Activity oActivity) {
		mAllActivity.add(oActivity);
	}

	public void addService(Service oService) {
		mAllService.add(oService);
	}

	public void removeActivity(Activity oActivity) {
		mAllActivity.remove(oActivity);
	}

	public void removeService(Service oService) {
		mAllService.remove(oService);
	}

	public PlayerService.IPlayerService getIPlayerService() {
		return mPlayerService;
	}

	private boolean mPlayStatus;
	private AudioManager mManager;
	private AudioManager.OnAudioFocusChangeListener mFocusChangeListener;

	/**
	 * mPlayStatus records whether playback was paused by a transient loss, so AUDIOFOCUS_GAIN
	 * resumes only in that case, once. AUDIOFOCUS_LOSS pauses without touching the flag.
	 */
	private void bindFocus() {
		mManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		mFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

			@Override
			public void onAudioFocusChange(int focusChange) {
				if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {

					try {
						// If isPlaying throws, the flag keeps its previous value.
						if (mPlayerService.isPlaying()) {
							mPlayerService.pause();
							mPlayStatus = true;
						} else {
							mPlayStatus = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					Logger.e("focusChanged pause",
							"" + (mPlayStatus));
				} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {

					Logger.e("focusChanged play",
							"" + (mPlayStatus));
					if (mPlayStatus) {
						mPlayStatus = false;
						try {
							getInstance().getIPlayerService().play();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
					Logger.e("focusChanged stop", "AUDIOFOCUS_LOSS_TRANSIENT");

					try {
						getInstance().getIPlayerService().pause();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
	}

	public AudioManager getAudioManager() {
		// Lazily fetched so callers get a manager even if bindFocus has not run.
		if(mManager==null){
			mManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		}
		return mManager;
	}

	public AudioManager.OnAudioFocusChangeListener getOnAudioFocusChangeListener() {
		// After onCreate, bindFocus has already assigned mFocusChangeListener, so this branch
		// builds its own listener only if init has not run.
		if(mFocusChangeListener==null){
			mFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

				@Override
				public void onAudioFocusChange(int focusChange) {
					if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
	
						try {
							if (app.getIPlayerService().isPlaying()) {
								// This listener stops playback rather than pausing it on a
								// transient loss.
								app.getIPlayerService().stop();
								mPlayStatus = true;
							} else {
								mPlayStatus = false;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
	
						Logger.e("focusChanged pause",
								"" + (mPlayStatus));
					} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
	
						Logger.e("focusChanged play",
								"" + (mPlayStatus));
						// Unlike the listener from bindFocus, gain leaves mPlayStatus set after
						// resuming.
						if (mPlayStatus) {
							try {
								app.getIPlayerService().play();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
	
					} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
						Logger.e("focusChanged stop", "AUDIOFOCUS_LOSS_TRANSIENT");
	
						try {
							// A full loss also stops playback and leaves mPlayStatus unchanged.
							app.getIPlayerService().stop();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
		}
		return mFocusChangeListener; 
	}
}
