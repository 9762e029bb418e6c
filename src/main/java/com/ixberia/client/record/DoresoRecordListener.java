/*
 * Callbacks for one recording: start, each chunk of sample bytes, end, and errors with an id and
 * message.
 */
package com.ixberia.client.record;

public interface DoresoRecordListener {
	public void onRecordStart();

	public void onRecording(byte[] samples);

	public void onRecordEnd();

	public void onRecordError(int errorId, String errorMsg);
}
