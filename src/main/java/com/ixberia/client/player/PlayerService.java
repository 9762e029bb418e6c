/*
 * Keeps a started background service alive for music playback and exposes playback control through
 * IPlayerService. Control calls forward to the PlayerEngine singleton, and the play paths first
 * ask for audio focus and copy PlayerManager's playlist into the engine. Engine events come back
 * through mLocalEngineListener, which holds a Wi-Fi lock from track start until stop or error. It
 * forwards every event to PlayerManager for delivery to that class's registered listener.
 */
package com.ixberia.client.player;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.ixberia.client.base.App;
import com.ixberia.client.utils.Logger;
import com.ixberia.client.utils.Utils;

public class PlayerService extends Service {

    public static final String TAG = "PlayerService";
    public static final int PLAYING_NOTIFY_ID = 667667;
    /**
     * Tag given to the Wi-Fi lock created in onCreate.
     */
    public static final String TAG_WIFI_LOCK = "MusicRadar";
    private NotificationManager mNotificationManager;
    /**
     * Client facade: building one starts the service, and every method then calls the engine
     * singleton directly rather than through a binder.
     */
    public static class IPlayerService {

        public IPlayerService(Context context) {
            Intent intent = new Intent(context, PlayerService.class);
            context.startService(intent);
        }

        public void stop() throws Exception {
            PlayerEngine.getInstance().stop();
        }

        /**
         * Same as select; skip is passed on unchanged.
         */
        public boolean skipTo(int skip) throws Exception {
            return PlayerEngine.getInstance().select(skip);
        }

        public boolean select(int id) throws Exception {
            return PlayerEngine.getInstance().select(id);
        }

        public void seekTo(long miliSenconds) throws Exception {
            PlayerEngine.getInstance().seekTo(miliSenconds);
        }

        public void prev() throws Exception {
            Logger.e(TAG, "prev()");
            updatePlaylist();
            PlayerEngine.getInstance().prev(true);
        }

        public void play() throws Exception {
            play(false);
        }

        /**
         * Asks for lasting music audio focus and syncs the playlist only if focus is granted, so a
         * refused request leaves both playlist and playback unchanged.
         */
        private boolean isPlay() {
            int ret = App
                    .getInstance()
                    .getAudioManager()
                    .requestAudioFocus(
                            App.getInstance().getOnAudioFocusChangeListener(),
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);
            if (ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                //播放
                updatePlaylist();
                return true;
            }
            return false;
        }

        /**
         * force goes to the engine untouched; without audio focus nothing happens.
         */
        public void play(boolean force) throws Exception {

            if (isPlay()) {
                PlayerEngine.getInstance().play(force);
            }
        }

        public void pause() throws Exception {
            Logger.e(TAG, "pause()");

            PlayerEngine.getInstance().pause();
        }

        public boolean isPlaying() throws Exception {
            return PlayerEngine.getInstance().isPlaying();
        }

        public int getRepeatMode() throws Exception {
            Logger.e(TAG, "getRepeatMode");

            return PlayerEngine.getInstance().getRepeatMode();
        }

        public void setRepeatMode(int mode) throws Exception {
            Logger.e(TAG, "setRepeatMode");

            PlayerEngine.getInstance().setRepeatMode(mode);
        }

        public long getPosition() throws Exception {
            return PlayerEngine.getInstance().getPosition();
        }

        public Playlist getPlaylist() throws Exception {
            return PlayerEngine.getInstance().getPlaylist();
        }

        public long getDuration() throws Exception {
            return PlayerEngine.getInstance().getDuration();
        }

        public void playFromPosition(int position) throws Exception {
            Logger.e(TAG, "playFromPosition()");

            if (isPlay()) {
                // isPlay has already synced the playlist, so the references match here and this
                // call does nothing.
                updatePlaylist();

                PlayerEngine.getInstance().playFromPosition(position);
            }
        }


        public void next() throws Exception {
            Logger.e(TAG, "next()");
            updatePlaylist();

            PlayerEngine.getInstance().next(true);
        }


        /**
         * Returns null when the engine has no playlist.
         */
        public MusicTrack getCurTrack() throws Exception {
            return PlayerEngine.getInstance().getPlaylist() == null ? null : PlayerEngine.getInstance().getPlaylist().getSelectedTrack();
        }
    }

    /**
     * Compares references, not contents: the engine switches only when PlayerManager holds a
     * different Playlist object, such as after getPlaylist_En or setPlaylist.
     */
    private static void updatePlaylist() {
        if (PlayerManager.getInstance().getPlaylist() != PlayerEngine.getInstance().getPlaylist()) {
            PlayerEngine.getInstance().setPlaylist(PlayerManager.getInstance().getPlaylist());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to restart the service if it is killed while started.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; clients control playback through IPlayerService instead.
        return null;
    }

    @Override
    public void onCreate() {
        App.getInstance().addService(this);
        // Registered here so that engine events reach PlayerManager through mLocalEngineListener.
        PlayerEngine.getInstance().setPlayerEngineListener(mLocalEngineListener);
        mWifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(TAG_WIFI_LOCK);
        // Not reference counted, so one release undoes any number of acquires; an acquire at each
        // track start followed by a single stop still frees the lock.
        mWifiLock.setReferenceCounted(false);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Playback does not outlive the service, because the engine is stopped and cleared here.
        PlayerEngine.getInstance().stop();
        PlayerEngine.getInstance().clear();
        App.getInstance().removeService(this);
        Logger.e("ondestory", "ondestory");


    }

    private WifiManager.WifiLock mWifiLock;
    /**
     * Relays engine callbacks to PlayerManager, which delivers them on its handler thread; only
     * start, stop and error touch the Wi-Fi lock.
     */
    private PlayerEngineListener mLocalEngineListener = new PlayerEngineListener() {
        @Override
        public void onTrackStart(MusicTrack track) {
            mWifiLock.acquire();
            PlayerManager.getInstance().notifyTrackStart(track);
        }

        @Override
        public void onTrackResume(MusicTrack track) {
            PlayerManager.getInstance().notifyTrackResume(track);
        }

        @Override
        public void onTrackPause(MusicTrack track) {
            PlayerManager.getInstance().notifyTrackPause(track);
        }

        @Override
        public void onTrackStop(MusicTrack track) {
            mWifiLock.release();
            PlayerManager.getInstance().notifyTrackStop(track);
        }

        @Override
        public boolean onTrackError(int error, MusicTrack track) {
            mWifiLock.release();
            // Without a network connection, the engine's error code is replaced by 2 before it is
            // passed on.
            if (!Utils.isNetworkEnable(getApplicationContext())) {
                // no network connection
                error = 2;
            }
            // Always false, since notifyTrackError returns false without waiting for the listener.
            return PlayerManager.getInstance().notifyTrackError(error, track);
        }

        @Override
        public void onTrackProgress(long progress) {
            PlayerManager.getInstance().notifyTrackProgress(progress);
        }

        @Override
        public void onTrackPreparing(MusicTrack track) {
            PlayerManager.getInstance().notifyTrackPreparing(track);
        }

        @Override
        public void onTrackBuffering(int buffer) {
            PlayerManager.getInstance().notifyTrackBuffering(buffer);
        }

        @Override
        public void onTrackPrepared(MusicTrack track) {
            PlayerManager.getInstance().notifyTrackPrepared(track);
        }

        @Override
        public void onTrackCached(MusicTrack track) {
            PlayerManager.getInstance().notifyTrackCached(track);
        }
    };

}
