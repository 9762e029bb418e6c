/*
 * Fetches the resource at a uri, of a given type, as raw bytes.
 */
package com.ixberia.client.image.download;

public interface Downloader {
    byte[] download(String uri, String type);
}
