/*
 * Runs one recording session on this thread. run opens the microphone, reads blocks until a byte
 * limit derived from mDuration is reached or a stop is requested, then stops and releases it.
 * Every listener call goes through post, so events reach the main thread in queued order, and none
 * run after reqCancel.
 */
package com.ixberia.client.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

/**
 * Records the microphone as PCM (8 kHz, mono, 16-bit) on its own thread and hands each block to the
 * listener on the main thread. Stops by itself once the set duration is recorded, or on reqStop;
 * reqCancel stops without reporting the end.
 */
public class DoresoRecord extends Thread {
    public static final int SAMPLE_RATE = 8000;
    /**
     * Bytes of PCM per millisecond: 8000 samples a second, two bytes each.
     */
    private static final int BYTES_PER_MS = SAMPLE_RATE * 2 / 1000;

    private final DoresoRecordListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mDuration = 10 * 1000;
    /**
     * These are volatile because the caller's thread writes them while the recording loop and the
     * posted events on the main thread read them.
     */
    private volatile boolean mStop, mCancel;

    public DoresoRecord(DoresoRecordListener listener) {
        mListener = listener;
    }

    /**
     * Longest recording, in milliseconds.
     */
    public void setDuration(int duration) {
        mDuration = duration;
    }

    public void reqStop() {
        mStop = true;
    }

    public void reqCancel() {
        mCancel = true;
        mStop = true;
    }

    @Override
    public void run() {
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = null;
        try {
            if (bufferSize <= 0) {
                throw new IllegalStateException("no audio input (" + bufferSize + ")");
            }
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("microphone not available");
            }
            audioRecord.startRecording();
            post(new Runnable() {
                public void run() {
                    mListener.onRecordStart();
                }
            });
            // The default of 10000 ms gives 10000 × 16 = 160000 bytes; long keeps large durations
            // from overflowing int.
            long max = (long) mDuration * BYTES_PER_MS;
            long total = 0;
            while (!mStop && total < max) {
                // The last block is cut to what remains. With a 1000-byte buffer and 159500 bytes
                // already read, it asks for only 500, so the total never passes the limit.
                byte[] buffer = new byte[(int) Math.min(bufferSize, max - total)];
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read < 0) {
                    throw new IllegalStateException("read failed (" + read + ")");
                }
                if (read > 0) {
                    total += read;
                    // A short read is copied to its exact length. A new buffer on each pass keeps
                    // a block that is still queued from being overwritten.
                    final byte[] samples = read == buffer.length ? buffer : java.util.Arrays.copyOf(buffer, read);
                    post(new Runnable() {
                        public void run() {
                            mListener.onRecording(samples);
                        }
                    });
                }
            }
            audioRecord.stop();
            post(new Runnable() {
                public void run() {
                    mListener.onRecordEnd();
                }
            });
        } catch (final Exception e) {
            post(new Runnable() {
                public void run() {
                    mListener.onRecordError(-1, String.valueOf(e.getMessage()));
                }
            });
        } finally {
            if (audioRecord != null) {
                audioRecord.release();
            }
        }
    }

    /**
     * Hands an event to the main thread unless the recording was cancelled.
     */
    private void post(final Runnable event) {
        mHandler.post(new Runnable() {
            public void run() {
                // This is checked when the event runs, not when it is posted, so events already
                // queued before reqCancel are dropped as well.
                if (!mCancel) {
                    event.run();
                }
            }
        });
    }
}
