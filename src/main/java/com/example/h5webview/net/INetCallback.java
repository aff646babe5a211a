/*
 * Receives either a fetched response body or the cause of the failure.
 */
package com.example.h5webview.net;

public interface INetCallback {
    void onSuccess(String body);

    void onFailed(Throwable throwable);
}
