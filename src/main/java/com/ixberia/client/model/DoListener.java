/*
 * Callback contract for asynchronous loads: success, failure, and an end signal reporting whether
 * data exists.
 */
package com.ixberia.client.model;

public interface DoListener {
    void onSuccess();

    void onFailed();

    void onEnd(boolean isHasData);

}
