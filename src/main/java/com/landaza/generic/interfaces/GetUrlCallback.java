/*
 * Receives one lookup outcome: the URL, or a message and code.
 */
package com.landaza.generic.interfaces;

public interface GetUrlCallback {
    void onUrlFound(String url);

    void onError(String message, int code);
}
