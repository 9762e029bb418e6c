package com.ixberia.client.utils;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Voice notes: where each one is kept as an AMR file, and turning recorded PCM into AMR.
 */
public class Pcm2Amr {
    private static final String TAG = "Pcm2Amr";
    /**
     * One AMR-NB frame: 20 ms of 8 kHz 16-bit mono PCM.
     */
    private static final int FRAME_BYTES = 320;
    private static final long TIMEOUT_US = 10000;

    /**
     * The AMR file of a voice note, named by its key in the record folder.
     */
    public static String getHumPath(String key) {
        return Community.SDPATH_DORESO_RECORD + key + ".amr";
    }

    /**
     * Encodes 8 kHz mono 16-bit PCM with the platform's AMR-NB encoder into an AMR file ("#!AMR\n"
     * and the frames). Gives an empty array when the device has no such encoder or encoding fails.
     */
    public static byte[] pcm2amr(byte[] pcm) {
        MediaCodec codec = null;
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AMR_NB);
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AMR_NB, 8000, 1);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 12200);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write("#!AMR\n".getBytes("US-ASCII"));
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int offset = 0;
            boolean inputDone = false, outputDone = false;
            while (!outputDone) {
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(in);
                        buffer.clear();
                        int len = Math.min(Math.min(FRAME_BYTES, buffer.remaining()), pcm.length - offset);
                        buffer.put(pcm, offset, len);
                        long timeUs = offset / 2 * 1000000L / 8000;
                        offset += len;
                        inputDone = offset >= pcm.length;
                        codec.queueInputBuffer(in, 0, len, timeUs, inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex >= 0) {
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        ByteBuffer buffer = codec.getOutputBuffer(outIndex);
                        byte[] frame = new byte[info.size];
                        buffer.position(info.offset);
                        buffer.get(frame);
                        out.write(frame);
                    }
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    codec.releaseOutputBuffer(outIndex, false);
                }
            }
            return out.toByteArray();
        } catch (Exception e) {
            Logger.e(TAG, "pcm2amr:" + e);
            return new byte[0];
        } finally {
            if (codec != null) {
                codec.release();
            }
        }
    }
}
