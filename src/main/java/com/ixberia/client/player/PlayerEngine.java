/*
 * Plays the tracks of a Playlist one at a time through a single shared engine. Each track gets its
 * own MediaPlayer subclass, which tracks its state in mState and turns MediaPlayer callbacks into
 * PlayerEngineListener events. A track with an existing local file is played directly. Otherwise
 * it is either streamed from its URL, or downloaded by a background thread into a cache file that
 * playback starts from once enough bytes arrive. Public calls, media callbacks and the download
 * thread coordinate through mLock and the mReleased flag, and a Handler drives 200 ms progress
 * updates and the deferred moves to another track after completion or an error.
 */
package com.ixberia.client.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.Handler;
import android.text.TextUtils;

import com.ixberia.client.utils.Community;
import com.ixberia.client.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.LinkedList;

public class PlayerEngine {

	public static final String TAG = "PlayerEngine";
	
	/**
	 * Codes handed to PlayerEngineListener.onTrackError through handleError.
	 */
	public static final int ERROR_NONET = 0x0000;  // 网络不可用
	public static final int ERROR_INVALID_URL = 0x0001;//无效的Url
	public static final int ERROR_DATASOURCE = 0x0002;//非法数据源
	public static final int ERROR_IO = 0x0003;//网络异常
	public static final int ERROR_UNKNOWN = 0x0004;//未知错误
	public static final int ERROR_NOSONG = 0x0006;//歌已不存在
	
	/**
	 * Read by next() and prev() to choose the following track.
	 */
	public static final int REPEAT_ALL = 0x0000; //所有循环
	public static final int REPEAT_RANDOM = 0x0001; // 随机循环
	public static final int REPEAT_CURRENT = 0x0002;// 当前循环

	/**
	 * Chosen once per track by getPlayTrackType: a local file, a direct stream from the play URL,
	 * or a download into the cache file that playback reads from.
	 */
	private static final int TYPE_NATIVE = 1; // native
	private static final int TYPE_ONLINE_ONLY = 2;
	private static final int TYPE_ONLINE_CACHE = 3;

	private Playlist mCurPlayList; // 播放列表

	private InternalMediaPlayer mCurrentMediaPlayer;

	private int mCurRepeatMode = REPEAT_ALL; // 循环方式

	private static PlayerEngine mPlayerEngine; // 播放引擎

	private PlayerEngineListener mPlayerEngineListener; // 播放器状态监听器
	
	/**
	 * Requested play state, set by play and playFromPosition and cleared by pause, stop,
	 * completion and handleError; it gates progress reports and is what isPlaying returns, not the
	 * MediaPlayer's own state.
	 */
	private boolean mIsPlaying;

	/**
	 * One instance per track, acting as its own listener for each MediaPlayer callback; mState
	 * mirrors the MediaPlayer state machine so the do* methods only call MediaPlayer methods in
	 * states where they are legal, since calls outside them throw IllegalStateException.
	 */
	private class InternalMediaPlayer extends MediaPlayer implements
			OnPreparedListener, OnBufferingUpdateListener, OnCompletionListener,
			OnErrorListener, OnSeekCompleteListener {
		public static final int STATE_IDLE = 0;
		public static final int STATE_INITIALIZED = 1;
		public static final int STATE_PREPARING = 2;
		public static final int STATE_PREPARED = 3;
		public static final int STATE_STARTED = 4;
		public static final int STATE_PAUSED = 5;
		public static final int STATE_STOPPED = 6;
		public static final int STATE_COMPLETED = 7;
		/**
		 * Set by doRelease before release(); callbacks and the download thread check it so a
		 * replaced player stops reporting and stops downloading.
		 */
		public boolean mReleased = false;
		/**
		 * Read in onSeekComplete after preparation to choose between starting and pausing.
		 */
		public boolean mPlayAfterPrepare;
		/**
		 * Set by the download thread only when every byte of the track was written to the cache
		 * file.
		 */
		public boolean mFullyCached = false;
		public MusicTrack mTrack;
		public int mType;
		public int mState;
		/**
		 * Start position in ms used by the seek in onPrepared (0 unless playFromPosition sets it),
		 * then the last seek target or landed position.
		 */
		public int mPosition;
		/**
		 * True while a seekTo is in flight; cleared in onSeekComplete.
		 */
		public boolean mSeeking;
		/**
		 * Created on the first doPlay of an online track; while it is non-null doPlay never starts
		 * a second thread.
		 */
		public OnLinePlayTask mTask;
		/**
		 * Window start and count for consecutive what == -1 errors in onError.
		 */
		private long mLastFailTime;
		private long mTimesFailed;

		public InternalMediaPlayer(MusicTrack track) {
			mTrack = track;
			// The source type is fixed here, so a later setDoDownloadWhilePlay change only affects
			// the next player created.
			mType = getPlayTrackType(track);
			setAudioStreamType(AudioManager.STREAM_MUSIC);
			setOnPreparedListener(this);
			setOnBufferingUpdateListener(this);
			setOnCompletionListener(this);
			setOnErrorListener(this);
			setOnSeekCompleteListener(this);

			mState = STATE_IDLE;
		}

		/**
		 * mPlayAfterPrepare is set even while preparing, so a later play() still starts once the
		 * seek completes. A completed track starts again. Other states are left unchanged, as is
		 * an online track whose download has started.
		 */
		public void doPlay() {
			mPlayAfterPrepare = true;
			Logger.e("doPlay", "mState:"+mState);
			switch (mType) {
			case TYPE_NATIVE:
				try {
					if (mState == STATE_IDLE) {
						setDataSource(mTrack.getMusicPath());
						mState = STATE_INITIALIZED;
						if (!mReleased && mPlayerEngineListener != null) {
							mPlayerEngineListener.onTrackPreparing(mTrack);
						}
						// prepareAsync returns at once; onPrepared then seeks to mPosition and
						// onSeekComplete starts playback.
						prepareAsync();
						mState = STATE_PREPARING;
					} else if (mState == STATE_PAUSED || mState == STATE_COMPLETED) {
						start();
						mState = STATE_STARTED;
					}
				} catch (Exception e) {
					e.printStackTrace();
					handleError(ERROR_DATASOURCE, mTrack, "TYPE_NATIVE " + e.toString());
				}
				break;
			case TYPE_ONLINE_ONLY:
			case TYPE_ONLINE_CACHE:
				// Online types hand setDataSource and prepareAsync to OnLinePlayTask, which runs
				// them on its own thread.
				if (mState == STATE_IDLE && mTask == null) {
					mTask = new OnLinePlayTask(this, mTrack, mType);
					mTask.start();
				} else if (mState == STATE_PAUSED || mState == STATE_COMPLETED) {
					start();
					mState = STATE_STARTED;
				}
				break;
			}
		}

		public void doRelease() {
			// The flag is set before reset and release so any callback or download step racing
			// with this call stops acting on the player.
			mReleased = true;
			mState = STATE_IDLE;
			reset();
			release();
			if (mFullyCached) {
				File file = new File(Utils.getCachePath(mTrack));// 已经复制完毕的文件
				if (file.exists()) {
					File cacheFile = new File(Utils.getCachePath(mTrack));
					if (!cacheFile.exists()) {
						boolean result = file.renameTo(cacheFile);
						if (result && mPlayerEngineListener != null) {
							mPlayerEngineListener.onTrackCached(mTrack);
						}
					}
				}
			}
		}

		public void doPause() {
			// Clearing this also covers a pause during preparation: onSeekComplete then moves to
			// STATE_PAUSED instead of starting.
			mPlayAfterPrepare = false;
			if (mState == STATE_STARTED) {
				try {
					pause();
					mState = STATE_PAUSED;
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}

		public void doStop() {
			// As in doPause, a preparation still in flight will end paused rather than started.
			mPlayAfterPrepare = false;
			if (mState == STATE_STARTED || mState == STATE_PAUSED) {
				try {
					stop();
					mState = STATE_STOPPED;
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}

		public void doSeekTo(int msec) {
			// A seek requested while another is in flight is dropped, not queued.
			if (!mSeeking
					&& (mState == STATE_PREPARED || mState == STATE_STARTED || mState == STATE_PAUSED)) {
				try {
					mSeeking = true;
					seekTo(msec);
					mPosition = msec;
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Returns 0 in states where MediaPlayer may reject the query, such as idle or preparing,
		 * and when the call throws.
		 */
		public int doGetDuration() {
			int duration = 0;
			if (mState == STATE_PREPARED || mState == STATE_STARTED
					|| mState == STATE_PAUSED) {
				try {
					duration = getDuration();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return duration;
		}

		public int doGetPosition() {
			int position = 0;
			if (mState == STATE_PREPARED || mState == STATE_STARTED
					|| mState == STATE_PAUSED) {
				try {
					position = getCurrentPosition();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return position;
		}

		public void onPrepared(MediaPlayer mp) {
			synchronized (mLock) {
				if (!mReleased) {
					mState = STATE_PREPARED;
					if (mPlayerEngineListener != null) {
						mPlayerEngineListener.onTrackPrepared(mTrack);
					}
					// Playback is not started here: the seek to mPosition comes first, and
					// onSeekComplete starts or pauses according to mPlayAfterPrepare.
					mSeeking = true;
					mp.seekTo(mPosition);
				}
			}

		}

		/**
		 * Also called directly by OnLinePlayTask with its download percentage, so the listener
		 * sees how far the cache file has filled.
		 */
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			/**
			 * 流媒体内容缓冲百分比
			 */
			if (!mReleased && mPlayerEngineListener != null) {
				mPlayerEngineListener.onTrackBuffering(percent);
			}

		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			synchronized (mLock) {
				if (!mReleased) {
					Logger.e(TAG, "onCompletion");
					mState = STATE_COMPLETED;
					// Progress polling stops here and is restarted by onSeekComplete when a new
					// player starts.
					mUpdateTimeHandler.removeCallbacks(mUpdateTimeTask);
					Logger.e(TAG, "onCompletion22222222");
					if (mPlayerEngineListener != null) {
						mPlayerEngineListener.onTrackStop(mTrack);
					}
					mIsPlaying = false;
					// next(false) is posted rather than called, so releasing this player inside
					// play() happens after this callback returns; in REPEAT_CURRENT it replays the
					// same track, and a single-track playlist stops here.
					mUpdateTimeHandler.post(new Runnable() {
						public void run() {
							next(false);
						}
					});
				}
			}
		}

		@Override
		public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
			synchronized (mLock) {
				if (!mReleased) {
					// MEDIA_ERROR_UNKNOWN is reported at once with its extra code.
					if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
						handleError(ERROR_UNKNOWN, mTrack,
								"extra " + extra);
					}else{
						// Errors with what == -1 are counted per FAIL_TIME_FRAME window of 1000
						// ms: the first in a window sets the count to 1, and the third within that
						// window exceeds ACCEPTABLE_FAIL_NUMBER (2), reports and returns early.
						if (what == -1){   //统计短时间内的连续失败次数
							long current = System.currentTimeMillis();
							if (current - mLastFailTime > FAIL_TIME_FRAME){
								mTimesFailed = 1;
								mLastFailTime = current;
							}else{
								mTimesFailed ++;
								if (mTimesFailed > ACCEPTABLE_FAIL_NUMBER){
									handleError(ERROR_UNKNOWN, mTrack,
											"MediaPlayer Error " + what + " extra " + extra);
									return true;
								}
							}
						}
						handleError(ERROR_UNKNOWN, mTrack,
								"MediaPlayer Error " + what + " extra " + extra);
						
					}
				}
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// onCompletion.
				return true;
			}
		}

		@Override
		public void onSeekComplete(MediaPlayer mp) {
			mPosition = mp.getCurrentPosition();
			mSeeking = false;
			// Only the seek issued by onPrepared ends preparation; user seeks made in
			// STATE_STARTED or STATE_PAUSED just update mPosition and clear mSeeking.
			if (mState == STATE_PREPARED) {
				if (mPlayAfterPrepare) {
					mp.start();
					mState = STATE_STARTED;
					mUpdateTimeHandler.removeCallbacks(mUpdateTimeTask);
					// Any pending run is removed first so a single chain of 200 ms updates exists.
					mUpdateTimeHandler.postDelayed(mUpdateTimeTask, 200);
				} else {
					mState = STATE_PAUSED;
					mUpdateTimeHandler.removeCallbacks(mUpdateTimeTask);
				}
			}
		}

	}

	/**
	 * Guards player creation, release and state changes shared by public calls, MediaPlayer
	 * callbacks and OnLinePlayTask.
	 */
	private final Object mLock = new Object();

	// 更新进度
	private Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {
			// Reposts itself every 200 ms while a player exists; once stop() clears
			// mCurrentMediaPlayer the chain ends at its next run.
			if (mCurrentMediaPlayer != null) {
				if (mPlayerEngineListener != null && isPlaying()) {
					int position = mCurrentMediaPlayer.doGetPosition();
					mPlayerEngineListener.onTrackProgress(position);
				}
				mUpdateTimeHandler.postDelayed(this, 200);
			}
		}
	};
	private boolean mDoDownloadWhilePlay = true;
	/**
	 * Timestamps of errors the listener did not handle; handleError keeps at most the five most
	 * recent.
	 */
	private LinkedList<Long> mErrorTime = new LinkedList<Long>();
	private static final int ACCEPTABLE_FAIL_NUMBER = 2;
	private static final long FAIL_TIME_FRAME = 1000;
	
	private Handler mUpdateTimeHandler = new Handler();
	/**
	 * Used by CheckBufferSizeTask for its 2000 ms re-checks.
	 */
	private Handler mCheckHandler = new Handler();

	private PlayerEngine() {
	}

	/**
	 * Lazily creates the shared engine; its Handlers are created with it and bind to the Looper of
	 * the thread making the first call.
	 */
	public static PlayerEngine getInstance() {
		if (mPlayerEngine == null) {
			mPlayerEngine = new PlayerEngine();
		}
		return mPlayerEngine;
	}
	
	/**
	 * 清除静态变量置空
	 */
	public void clear() {
		// The next getInstance() call then builds a new engine with no playlist, no listener and
		// REPEAT_ALL.
		mPlayerEngine = null;
	}

	public Playlist getPlaylist() {
		return mCurPlayList;
	}

	public void setPlaylist(Playlist playlist) {
		mCurPlayList = playlist;
	}

	public void setDoDownloadWhilePlay(boolean doDownload) {
		mDoDownloadWhilePlay = doDownload;
	}

	/**
	 * Reuses the current player only when force is false and the selected track equals the
	 * player's track, in which case doPlay resumes from pause or completion. Otherwise the old
	 * player is released before a new one is built, so at most one MediaPlayer is held. An empty
	 * playlist changes nothing.
	 */
	public void play(boolean force) {
		synchronized (mLock) {
			if (!mCurPlayList.isEmpty()) {// 播放列表不为空
				mIsPlaying = true;
				// With no selection yet, the first track is played.
				if (mCurPlayList.getSelectedIndex() == -1) {
					mCurPlayList.select(0);
				}
				MusicTrack track = mCurPlayList.getSelectedTrack();// 选中要播放的歌曲

				// 强制重播、播放器没有被初始化或者歌曲改变了，重新创建播放器
				if (force || mCurrentMediaPlayer == null
						|| !track.equals(mCurrentMediaPlayer.mTrack)) {
					if (mCurrentMediaPlayer != null) {
						mCurrentMediaPlayer.doRelease();
						mCurrentMediaPlayer = null;
					}
					if (mPlayerEngineListener != null) {
						mPlayerEngineListener.onTrackStart(track);
					}
					mCurrentMediaPlayer = new InternalMediaPlayer(track);
					mCurrentMediaPlayer.doPlay();
				} else {
					// 同一首歌，继续播放
					if (mPlayerEngineListener != null){
						mPlayerEngineListener.onTrackResume(track);
					}
					mCurrentMediaPlayer.doPlay();
						
				}
			}
		}
	}

	public void pause() {
		synchronized (mLock) {
			if (mCurrentMediaPlayer != null) {
				mIsPlaying = false;
				mCurrentMediaPlayer.doPause();
				if (mPlayerEngineListener != null) {
					mPlayerEngineListener
							.onTrackPause(mCurrentMediaPlayer.mTrack);
				}
			}
		}
	}

	/**
	 * Unlike pause, this releases the player, so the next play() builds a new one and starts the
	 * track from 0.
	 */
	public void stop() {
		synchronized (mLock) {
			if (mCurrentMediaPlayer != null) {
				mIsPlaying = false;
				mCurrentMediaPlayer.doStop();
				mCurrentMediaPlayer.doRelease();
				mCurrentMediaPlayer = null;
				if (mPlayerEngineListener != null) {
					mPlayerEngineListener.onTrackStop(getPlaylist().getSelectedTrack());
				}
			}
		}
	}

	/**
	 * Moves on as prev does, by the repeat mode. A one-track playlist (a voice note) ends here
	 * instead of replaying for ever.
	 */
	public void next(boolean force) {
		if (mCurPlayList.size() > 1) {
			switch (mCurRepeatMode) {
			case REPEAT_ALL:
				mCurPlayList.next();
				break;
			case REPEAT_RANDOM:
				mCurPlayList.random();
				break;
			case REPEAT_CURRENT:
				if (force)
					mCurPlayList.next();
				break;
			}
			play(true);
		}
	}

	/**
	 * Unlike next, this acts on any non-empty playlist, including a single track; in
	 * REPEAT_CURRENT without force the selection stays and play(true) restarts the same track.
	 */
	public void prev(boolean force) {
		if (!mCurPlayList.isEmpty()) {
			switch (mCurRepeatMode) {
			case REPEAT_ALL:
				mCurPlayList.prev();
				break;
			case REPEAT_RANDOM:
				mCurPlayList.random();
				break;
			case REPEAT_CURRENT:
				if (force)
					mCurPlayList.prev();
				break;

			}
			play(true);
		}
		
	}

	public void setPlayerEngineListener(
			PlayerEngineListener playerEngineListener) {
		mPlayerEngineListener = playerEngineListener;
	}

	public int getRepeatMode() {
		return mCurRepeatMode;
	}

	public void setRepeatMode(int mode) {
		mCurRepeatMode = mode;
	}

	/**
	 * Only moves the selection; nothing plays until play() is called.
	 */
	public boolean select(int position) {
		return !mCurPlayList.isEmpty() && mCurPlayList.select(position);
	}

	/**
	 * doSeekTo ignores the request unless the player is prepared, started or paused and no seek is
	 * pending.
	 */
	public void seekTo(long position) {
		synchronized (mLock) {
			if (mCurrentMediaPlayer != null) {
				mCurrentMediaPlayer.doSeekTo((int) position);
			}
		}
	}

	public long getDuration() {
		return mCurrentMediaPlayer == null ? 0 : mCurrentMediaPlayer
				.doGetDuration();
	}

	public long getPosition() {
		return mCurrentMediaPlayer == null ? 0 : mCurrentMediaPlayer
				.doGetPosition();
	}

	public boolean isPreparing() {
		return false;
	}

	public boolean isPlaying() {
		return mIsPlaying;
	}

	/**
	 * Decides the source once per track: an existing file at the music path means TYPE_NATIVE,
	 * otherwise the download setting picks between caching and plain streaming.
	 */
	private int getPlayTrackType(MusicTrack track) {
		if (TextUtils.isEmpty(track.getMusicPath())){//SD卡中有没有
			String path = Utils.isHasCache(track);
			// The path from Utils.isHasCache is written back into the track, so the file check
			// below and later lookups use it.
			track.setMusicPath(path);
		}
		
		String path = track.getMusicPath();
		if (!TextUtils.isEmpty(path)){
			File file = new File(path);	
			if (file.exists())
				return TYPE_NATIVE;
		}
		
		if (mDoDownloadWhilePlay){
			return TYPE_ONLINE_CACHE;
		}else{
			return TYPE_ONLINE_ONLY;
		}
	}
	
	/**
	 * When the listener does not handle the error, the engine may skip to the next track. The
	 * first five unhandled errors skip when the playlist has more than one track. After that, a
	 * skip needs the last five errors to span over 15000 ms. Errors at 0, 1, 2, 3 and 4 s each
	 * skip; a sixth at 5 s leaves 1 to 5 s, a 4000 ms span, so no skip. A sixth at 20 s leaves 1
	 * to 20 s, a 19000 ms span, so it skips.
	 */
	public void handleError(int errorCode, MusicTrack track, String error){
		mIsPlaying = false;
		boolean handled = false;
		if (mPlayerEngineListener != null) {
			handled = mPlayerEngineListener.onTrackError(errorCode, track);
		}
		if (!handled){
			int size = mErrorTime.size();
			if (size >= 5){
				mErrorTime.remove();
			}
			mErrorTime.add(System.currentTimeMillis());
			if (size < 5 && mCurPlayList.size() > 1 || mErrorTime.getLast() - mErrorTime.getFirst() > 15000){
				// Posted so next(true) runs later on the handler's thread, not inside the caller,
				// which may be a media callback holding mLock or the download thread.
				mUpdateTimeHandler.post(new Runnable() {
					public void run() {
						next(true);
					}
				});
			}
		}
	}

	/**
	 * Worker thread started once per online player: it either points the player at the play URL,
	 * or downloads the track into the cache file and prepares the player from that file partway
	 * through.
	 */
	private class OnLinePlayTask extends Thread {
		private InternalMediaPlayer mMediaPlayer;
		private File mCacheFile;
		private int mType;
		private int mTotalSize;
		private int mBufferSize;
		private MusicTrack mTrack;
		private int mBreakSize;
		private int MIN_BUFFERSIZE;

		public OnLinePlayTask(InternalMediaPlayer mediaPlayer,
				MusicTrack track, int type) {
			mMediaPlayer = mediaPlayer;
			mTrack = track;
			mType = type;
			MIN_BUFFERSIZE = 1024 * 200;
		}

		public boolean checkPrepare() {
			// True once more than 102400 bytes (half of MIN_BUFFERSIZE) lie past mBreakSize, or
			// the whole file has arrived.
			return mBufferSize - mBreakSize > MIN_BUFFERSIZE / 2
					|| mBufferSize == mTotalSize;
		}

		/**
		 * Resets the player to idle, which makes setDataSource legal again, and prepares it anew
		 * from the cache file; nothing happens once the player is released.
		 */
		public void prepareAgain() {
			synchronized (mLock) {
				if (!mMediaPlayer.mReleased) {
					try {
						mMediaPlayer.reset();
						mMediaPlayer.mState = InternalMediaPlayer.STATE_IDLE;
						mMediaPlayer.setDataSource(mCacheFile.getAbsolutePath());
						mMediaPlayer.mState = InternalMediaPlayer.STATE_INITIALIZED;
						if (!mMediaPlayer.mReleased && mPlayerEngineListener != null) {
							mPlayerEngineListener.onTrackPreparing(mTrack);
						}
						mMediaPlayer.prepareAsync();
						mMediaPlayer.mState = InternalMediaPlayer.STATE_PREPARING;
					} catch (Exception e) {
						e.printStackTrace();
						if (!mMediaPlayer.mReleased){
							handleError(ERROR_DATASOURCE, mTrack, "prepareAgain"+e.toString());
						}
					}
				}
			}
		}

		public void run() {
			if (!mMediaPlayer.mReleased) {
				if (mType == TYPE_ONLINE_ONLY) {
					try {
						mMediaPlayer.setDataSource(mTrack.getPlayurl());
						mMediaPlayer.mState = InternalMediaPlayer.STATE_INITIALIZED;
						if (!mMediaPlayer.mReleased
								&& mPlayerEngineListener != null) {
							mPlayerEngineListener.onTrackPreparing(mTrack);
						}
						mMediaPlayer.prepareAsync();
						mMediaPlayer.mState = InternalMediaPlayer.STATE_PREPARING;
					} catch (Exception e) {
						e.printStackTrace();
						if (!mMediaPlayer.mReleased){
							handleError(ERROR_DATASOURCE, mTrack, "TYPE_ONLINE_ONLY "+e.toString());
						}
					}
				
				}else {
					// The cache directory must exist before the RandomAccessFile below can create
					// the file.
					File record = new File(Community.SDPATH_DORESO_RECORD);// 复制歌曲缓存
					if (!record.exists()) {
						record.mkdirs();
					}

					String path = Utils.getCachePath(mTrack);
					mCacheFile = new File(path);
					InputStream is = null;
					RandomAccessFile raf = null;
					try {
						URL url = new URL(mTrack.getPlayurl());
						URLConnection conn = url.openConnection();
						conn.setConnectTimeout(5000);
						conn.connect();
						mTotalSize = conn.getContentLength();
						byte[] buffer = new byte[1024 * 2];
						int len;
						is = conn.getInputStream();
						raf = new RandomAccessFile(mCacheFile, "rw");
						// A negative content length means the size is unknown, so the file cannot
						// be preallocated and no percentage can be computed; it is reported as
						// ERROR_INVALID_URL, and the finally block still closes both streams.
						if (mTotalSize < 0) {
							if (!mMediaPlayer.mReleased) {
								handleError(ERROR_INVALID_URL,
										mTrack, "ERROR_INVALID_URL");
							}
							return;
						}

						// The file gets its final length up front and is then filled in order from
						// the start.
						raf.setLength(mTotalSize);
						boolean prepared = false;
						// The loop also stops as soon as the player is released, leaving a partial
						// cache file.
						while ((len = is.read(buffer)) != -1
								&& !mMediaPlayer.mReleased) {
							raf.write(buffer, 0, len);
							mBufferSize = mBufferSize + len;
							// 100L keeps the product in long, since 30,000,000 bytes times 100
							// would overflow int; 300,000 of 3,000,000 bytes gives 10.
							int bufferedPercent = (int) (mBufferSize * 100L / mTotalSize);
							mMediaPlayer.onBufferingUpdate(mMediaPlayer,
									bufferedPercent);
							// Preparation starts once, after more than MIN_BUFFERSIZE (204,800
							// bytes) is written, and the download keeps filling the file under the
							// playing player.
							if (!prepared && mBufferSize > MIN_BUFFERSIZE) {
								prepared = true;
								try {
									mMediaPlayer.setDataSource(mCacheFile
											.getAbsolutePath());
									mMediaPlayer.mState = InternalMediaPlayer.STATE_INITIALIZED;
									if (!mMediaPlayer.mReleased
											&& mPlayerEngineListener != null) {
										mPlayerEngineListener
												.onTrackPreparing(mTrack);
									}
									mMediaPlayer.prepareAsync();
									mMediaPlayer.mState = InternalMediaPlayer.STATE_PREPARING;
								} catch (Exception e) {
									e.printStackTrace();
									if (!mMediaPlayer.mReleased){
										handleError(ERROR_DATASOURCE, mTrack, "TYPE_NATIVE_ONLY "+e.toString());
									}
									return;
								}
							}
						}
						// Stays false when the loop ended because the player was released before
						// all bytes arrived.
						if (mBufferSize == mTotalSize) {
							mMediaPlayer.mFullyCached = true;
						}
					} catch (UnknownHostException e) {
						e.printStackTrace();
						if (!mMediaPlayer.mReleased){
							handleError(ERROR_INVALID_URL, mTrack, "");
						}
					} catch (IOException e) {
						e.printStackTrace();
						if (!mMediaPlayer.mReleased){
							handleError(ERROR_IO, mTrack, e.toString());
						}
					}finally {
						if (is != null){
							try {
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if (raf != null){
							try {
								raf.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Checks the given task every 2000 ms on mCheckHandler until checkPrepare() holds, then
	 * re-prepares the player from the cache file once.
	 */
	private class CheckBufferSizeTask implements Runnable{
		public OnLinePlayTask mTask;
		public CheckBufferSizeTask(OnLinePlayTask task){
			mTask = task;
		}
		@Override
		public void run() {
			if (mTask.checkPrepare()){
				mTask.prepareAgain();
			}else{
				mCheckHandler.postDelayed(this, 2000);
			}			
		}
		
	}

	/**
	 * Always builds a new player, even for the same track, and sets mPosition before doPlay so the
	 * seek in onPrepared makes playback begin at pos milliseconds.
	 */
	public void playFromPosition(int pos) {
		synchronized (mLock) {
			if (!mCurPlayList.isEmpty()) {// 播放列表不为空
				mIsPlaying = true;
				if (mCurPlayList.getSelectedIndex() == -1) {
					mCurPlayList.select(0);
				}
				MusicTrack track = mCurPlayList.getSelectedTrack();// 选中要播放的歌曲

					if (mCurrentMediaPlayer != null) {
						mCurrentMediaPlayer.doRelease();
						mCurrentMediaPlayer = null;
					}
					if (mPlayerEngineListener != null) {
						mPlayerEngineListener.onTrackStart(track);
					}
					mCurrentMediaPlayer = new InternalMediaPlayer(track);
					mCurrentMediaPlayer.mPosition = pos;
					mCurrentMediaPlayer.doPlay();

			}
		}
	}
}
