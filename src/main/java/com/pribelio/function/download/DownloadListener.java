/*
 * Receives a download's start, connection length, byte progress, and its cancel, error or
 * completion.
 */
package com.pribelio.function.download;

public interface DownloadListener {

    void onStart();

    void onConnected(long length);

    void onProgress(long currentBytes, long totalBytes);

    void onCanceled(DownloadInfo info);

    void onError(Exception e);

    void onCompleted(DownloadInfo info);

}
