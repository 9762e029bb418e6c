/*
 * Builds the cache path for a track from Pcm2Amr.getHumPath on its music ID, creating the record
 * directory first, and reports whether that file already exists.
 */
package com.ixberia.client.player;

import com.ixberia.client.utils.Community;
import com.ixberia.client.utils.Pcm2Amr;

import java.io.File;

public class Utils {

	/**
	 * Returns the path only when the file exists, otherwise an empty string rather than null.
	 */
	public static String isHasCache(MusicTrack musicTrack) {
		File file = new File(getCachePath(musicTrack));
		if (file.exists()) {
			return getCachePath(musicTrack);
		}
		return "";
	}

	public static String getCachePath(MusicTrack musicTrack) {
		File fileDir = new File(Community.SDPATH_DORESO_RECORD);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		return Pcm2Amr.getHumPath(musicTrack.getMusicID());
	}
}
