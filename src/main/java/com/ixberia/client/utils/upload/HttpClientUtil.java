package com.ixberia.client.utils.upload;

/**
 * Helpers of the upload requests.
 */
public class HttpClientUtil {

    /**
     * Told how far an upload is: bytes sent so far and the percentage of the whole body.
     */
    public interface ProgressListener {
        void cumulative(long count);

        void progress(int count);
    }
}
