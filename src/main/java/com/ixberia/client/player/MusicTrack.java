/*
 * Holds one track's ID, local file path and stream URL; only the path has a setter here, while the
 * ID and URL can only be read through this class.
 */
package com.ixberia.client.player;

/**
 * One track of the playlist. A track plays from mMusicPath when that file exists; otherwise it is
 * streamed from mPlayurl and cached under a path made from mMusicID.
 */
public class MusicTrack {

    private String mMusicID;
    private String mMusicPath;
    private String mPlayurl;

    public String getMusicID() {
        return mMusicID;
    }

    public String getMusicPath() {
        return mMusicPath;
    }

    public void setMusicPath(String musicPath) {
        this.mMusicPath = musicPath;
    }

    public String getPlayurl() {
        return mPlayurl;
    }
}
