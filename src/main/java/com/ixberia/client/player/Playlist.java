/*
 * Keeps an ordered list of music tracks plus a cursor, the selected index, that select, prev, next
 * and random move and that removals shift so it stays on the same track where it can. The cursor
 * is -1 when nothing is selected. Prev and next wrap around the ends, and getSelectedIndex repairs
 * an out-of-range cursor before returning it.
 */
package com.ixberia.client.player;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Random;

public class Playlist {

	private ArrayList<MusicTrack> mPlaylist;

	/**
	 * -1 means no selection; clear sets it back, and getSelectedIndex does too when the list is
	 * empty.
	 */
	private int selected = -1;

	public Playlist() {
		mPlaylist = new ArrayList<MusicTrack>();
	}

	public boolean isEmpty() {
		return mPlaylist.size() == 0;
	}

	public void clear() {
		mPlaylist.clear();
		selected = -1;
	}

	/**
	 * Returns false and leaves the cursor unchanged for an empty list or an index outside
	 * 0..size-1.
	 */
	public boolean select(int index) {
		boolean result = false;
		if (!isEmpty() && index >= 0 && index <= mPlaylist.size() - 1) {
			selected = index;
			result = true;
		}
		return result;
	}

	/**
	 * Wraps from the first track to the last; from -1 it also lands on the last.
	 */
	public void prev() {
		if (!isEmpty()) {
			selected--;
			if (selected < 0) {
				selected = mPlaylist.size() - 1;
			}
		}
	}

	/**
	 * Wraps from the last track to 0; from -1 it lands on 0.
	 */
	public void next() {
		if (!isEmpty()) {
			selected++;
			if (selected > mPlaylist.size() - 1) {
				selected = 0;
			}
		}
	}

	public void random() {
		if (!isEmpty()) {
			selected = new Random().nextInt(mPlaylist.size());
		}
	}

	/**
	 * Writes the clamped value back: with 3 tracks and a cursor of 5 it becomes and returns 2.
	 */
	public int getSelectedIndex() {
		if (isEmpty()) {
			selected = -1;
		}
		if (selected > mPlaylist.size() - 1) {
			selected = mPlaylist.size() - 1;
		}
		return selected;
	}

	public MusicTrack getSelectedTrack() {
		MusicTrack track = null;
		if (!isEmpty() && getSelectedIndex() >= 0) {
			track = mPlaylist.get(getSelectedIndex());
		}
		return track;
	}

	/**
	 * Returns the new track's index, which is always the last position, or -1 if adding throws.
	 */
	public int addTrack(MusicTrack track) {
		try {
			mPlaylist.add(track);
		} catch (Exception e) {
			return -1;
		}
		return mPlaylist.size() - 1;
	}

	public int size() {
		return mPlaylist == null ? 0 : mPlaylist.size();
	}

	public MusicTrack getTrack(int index) {
		return mPlaylist.get(index);
	}

	/**
	 * Linear search returning the first track whose music ID matches; a null or empty ID gives -1
	 * without searching.
	 */
	public int getTrackIndex(String musicID) {
		if (!TextUtils.isEmpty(musicID)) {
			int size = mPlaylist.size();
			for (int i = 0; i < size; i++) {
				if (mPlaylist.get(i).getMusicID().equals(musicID)) {
					return i;
				}
			}
			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * Removing at or before the cursor moves it back one: with cursor 2, removing 1 gives 1.
	 * Removing the selected track selects the one before it, or -1 if it was first.
	 */
	public void remove(int position) {
		if (mPlaylist != null && position < mPlaylist.size() && position >= 0) {
			if (selected >= position) {
				selected--;
			}
			mPlaylist.remove(position);
		}
	}

	public void remove(MusicTrack track) {
		if (mPlaylist != null) {
			int position = mPlaylist.indexOf(track);
			mPlaylist.remove(track);
			// As in remove(int), a track removed before the selected one shifts the selection.
			if (selected >= mPlaylist.size() || (position >= 0 && position < selected)) {
				selected--;
			}
		}
	}
}
