/*
 * Callbacks for playback events of a track; PlayerService relays each one to PlayerManager, which
 * redelivers it on its handler's thread.
 */
package com.ixberia.client.player;

public interface PlayerEngineListener {
    void onTrackStart(MusicTrack track);

    void onTrackResume(MusicTrack track);

    void onTrackPause(MusicTrack track);

    void onTrackStop(MusicTrack track);

    boolean onTrackError(int error, MusicTrack track);

    void onTrackProgress(long position);

    void onTrackPreparing(MusicTrack track);

    void onTrackBuffering(int percent);

    void onTrackPrepared(MusicTrack track);

    void onTrackCached(MusicTrack track);
}
