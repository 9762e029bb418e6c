/*
 * Singleton that carries player events to one registered listener on a single thread. Each notify
 * method packs an event code and its track, error, buffer or position into a Message and posts it
 * to a Handler. handleMessage then calls the matching listener method, so events from any thread
 * arrive in posting order on the handler's thread. It also owns the shared Playlist that
 * PlayerService pushes into the engine, and a helper that hashes text to MD5 hex.
 */
package com.ixberia.client.player;

import android.os.Handler;
import android.os.Message;

import java.security.MessageDigest;

public class PlayerManager {

    /**
     * Shared playlist; PlayerService copies this reference into the engine before playing.
     */
    private Playlist mPlaylist;
    private static PlayerManager mInstance = null;
    /**
     * Checked when each message is handled, not when it is posted; events handled while it is null
     * are dropped.
     */
    private PlayerEngineListener mListener;
    private boolean isSend;
    /**
     * These values go in Message.what, and each maps to one listener method in handleMessage.
     */
    private final int ON_TRACK_START          = 0;
    private final int ON_TRACK_PAUSE          = 1;
    private final int ON_TRACK_STOP           = 2;
    private final int ON_TRACK_RESUME         = 3;
    private final int ON_TRACK_ERROR          = 4;
    private final int ON_TRACK_CACHE          = 5;
    private final int ON_TRACK_PREPARE        = 6;
    private final int ON_TRACK_PREPARING      = 7;
    private final int ON_TRACK_BUFFERING      = 8;
    private final int ON_TRACK_PROGRESS       = 9;

    private PlayerManager() {

    }

    /**
     * Synchronized so all threads share one instance; the first call also builds the Handler,
     * which binds to that thread's Looper.
     */
    public synchronized static PlayerManager getInstance() {
        if (mInstance == null) {
            mInstance = new PlayerManager();
        }
        return mInstance;
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes of val, or null if hashing
     * fails; a null val throws inside the try and also yields null.
     */
    public static String getMD5(String val) {
        String md5str = null;
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            // 获得MD5摘要算法的 MessageDigest 对象
            // 将密文转换成16进制字符串
            byte[] btInput = val.getBytes("UTF-8");
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            // 使用指定的字节更新摘要
            mdInst.update(btInput);
            // 获得密文
            byte[] md = mdInst.digest();
            // 把密文转换成十六进制的字符串形式
            char[] str = new char[32];
            int k = 0;
            // Each of the 16 digest bytes gives two characters, high nibble first: byte 0xA3 is
            // -93, and >>> 4 after sign extension then & 0xf gives 10, written as 'a', while & 0xf
            // alone gives 3, so the pair is "a3".
            for (int i = 0; i < 16; i++) {
                byte byte0 = md[i];
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];

                str[k++] = hexDigits[byte0 & 0xf];
            }
            md5str = new String(str);
        } catch (Exception e) {
            e.printStackTrace();

        }
        return md5str;
    }

    /**
     * Creates an empty playlist on first use, so this never returns null.
     */
    public Playlist getPlaylist() {
        if (mPlaylist == null) {
            mPlaylist = new Playlist();
        }
        return mPlaylist;
    }

    public void setPlaylist(Playlist mPlaylist) {
        this.mPlaylist = mPlaylist;
    }

    /**
     * Always discards the current playlist and returns a new empty one, which becomes the shared
     * playlist.
     */
    public Playlist getPlaylist_En() {
        mPlaylist = new Playlist();
        return mPlaylist;
    }

    public void setPlayEngineListener(PlayerEngineListener listener) {
        mListener = listener;
    }

    /**
     * The position is boxed into obj and parsed back from its text in handleMessage.
     */
    public void notifyTrackProgress(long trackProgress) {
        Message msg = new Message();
        msg.obj = trackProgress;
        msg.what = ON_TRACK_PROGRESS;
        handler.sendMessage(msg);
    }

    public void notifyTrackStart(MusicTrack track) {
        Message msg = new Message();
        msg.obj = track;
        msg.what = ON_TRACK_START;
        handler.sendMessage(msg);
    }

    public void notifyTrackStop(MusicTrack track) {
        Message msg = new Message();
        msg.obj = track;
        msg.what = ON_TRACK_STOP;
        handler.sendMessage(msg);
    }

    public void notifyTrackResume(MusicTrack track) {
        Message msg = new Message();
        msg.obj = track;
        msg.what = ON_TRACK_RESUME;
        handler.sendMessage(msg);
    }

    public void notifyTrackPause(MusicTrack track) {
        Message msg = new Message();
        msg.obj = track;
        msg.what = ON_TRACK_PAUSE;
        handler.sendMessage(msg);
    }

    /**
     * The buffer value travels in arg1, so nothing is boxed.
     */
    public void notifyTrackBuffering(int buffer) {
        Message msg = new Message();
        msg.arg1 = buffer;
        msg.what = ON_TRACK_BUFFERING;
        handler.sendMessage(msg);
    }

    public void notifyTrackPreparing(MusicTrack track) {
        Message msg = new Message();
        msg.obj = track;
        msg.what = ON_TRACK_PREPARING;
        handler.sendMessage(msg);
    }

    public void notifyTrackPrepared(MusicTrack track) {
        Message msg = new Message();
        msg.obj = track;
        msg.what = ON_TRACK_PREPARE;
        handler.sendMessage(msg);
    }

    /**
     * Always returns false at once, because the listener runs later when the message is handled
     * and its return value is not passed back.
     */
    public boolean notifyTrackError(int error, MusicTrack track) {
        Message msg = new Message();
        msg.obj = track;
        msg.arg1 = error;
        msg.what = ON_TRACK_ERROR;
        handler.sendMessage(msg);
        return false;
    }

    public void notifyTrackCached(MusicTrack track) {
        Message msg = new Message();
        msg.obj = track;
        msg.what = ON_TRACK_CACHE;
        handler.sendMessage(msg);
    }

    /**
     * Built with the no-argument constructor, so it uses the Looper of the thread that first
     * called getInstance; that thread must have a Looper, or the constructor throws.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mListener != null) {
                switch (msg.what) {

                    case ON_TRACK_START:
                        isSend = false;
                        MusicTrack track = (MusicTrack) msg.obj;

                        mListener.onTrackStart(track);
                        break;
                    case ON_TRACK_PAUSE:
                        MusicTrack tpause = (MusicTrack) msg.obj;

                        mListener.onTrackPause(tpause);
                        break;
                    case ON_TRACK_STOP:
                        MusicTrack tstop = (MusicTrack) msg.obj;
                        mListener.onTrackStop(tstop);
                        break;
                    case ON_TRACK_RESUME:
                        mListener.onTrackResume((MusicTrack) msg.obj);
                        break;
                    case ON_TRACK_ERROR:
                        MusicTrack terror = (MusicTrack) msg.obj;
                        int error = msg.arg1;
                        mListener.onTrackError(error, terror);
                        break;
                    case ON_TRACK_CACHE:
                        MusicTrack tcache = (MusicTrack) msg.obj;
                        mListener.onTrackCached(tcache);
                        break;
                    case ON_TRACK_PREPARE:
                        MusicTrack tprepare = (MusicTrack) msg.obj;

                        mListener.onTrackPrepared(tprepare);
                        break;
                    case ON_TRACK_PREPARING:
                        mListener.onTrackPreparing((MusicTrack) msg.obj);
                        break;
                    case ON_TRACK_BUFFERING:
                        int buffer = msg.arg1;
                        mListener.onTrackBuffering(buffer);
                        break;
                    case ON_TRACK_PROGRESS:
                        // obj holds a boxed Long whose text, such as "15300", parses back to the
                        // same value.
                        long progress = Long.parseLong(msg.obj.toString());
                        getPlaylist().getSelectedTrack();
                        mListener.onTrackProgress(progress);
                        break;

                }
            }
        }
    };

}
