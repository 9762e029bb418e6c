/*
 * Reports that a task has started, and its failure or completion for a given uri.
 */
package com.ixberia.client.image.display;

/**
 * task callback listener
 */
public interface ThreadListener {
    void threadStart();

    void onError(String uri);

    void onComplete(String uri);
}
