/*
 * Adapts an okdownload task to the Download interface, translating okdownload's DownloadListener1
 * events into this package's DownloadListener callbacks. The okdownload task and its listener are
 * built on the first start, saving url into directory under fileName, and start enqueues the task
 * unless status is RUNNING. taskEnd maps the COMPLETED, ERROR and CANCELED causes to onCompleted,
 * onError and onCanceled and records the matching status.
 */
package com.pribelio.function.download;

import android.util.Log;

import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.listener.DownloadListener1;
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist;

public class DownloadTask implements Download {

    private static final String TAG = DownloadTask.class.getSimpleName();

    private com.liulishuo.okdownload.DownloadTask task;
    private com.liulishuo.okdownload.DownloadListener listener;

    /**
     * Starts IDLE, becomes RUNNING on enqueue, and takes an end status from taskEnd or cancel.
     */
    private int status = Download.DownloadStatus.IDLE;

    private String url;
    private String fileName;
    private String directory;

    /**
     * Passed back unchanged through onCompleted and onCanceled.
     */
    private DownloadInfo info;

    private DownloadListener callback;

    public DownloadTask(DownloadInfo info, DownloadListener callback) {
        this.info = info;
        this.fileName = info.getFileName();
        this.directory = info.getDirectory();
        this.url = info.getUrl();
        this.callback = callback;
    }

    public DownloadTask(String fileName, String directory, String url, DownloadListener callback) {
        this.fileName = fileName;
        this.directory = directory;
        this.url = url;
        this.callback = callback;
        this.info = new DownloadInfo(fileName, directory, url);
    }


    private void buildTask() {

        listener = new DownloadListener1() {

            @Override
            public void connected(com.liulishuo.okdownload.DownloadTask task, int blockIndex, long currentOffset,
                    long totalLength) {
                if (callback != null) {
                    // Only the total length is passed on; the block index and current offset are
                    // dropped.
                    callback.onConnected(totalLength);
                }
            }

            @Override
            public void taskEnd(com.liulishuo.okdownload.DownloadTask task, EndCause cause, Exception realCause,
                    Listener1Assist.Listener1Model model) {
                // Any other end cause gives no callback and leaves status RUNNING; with a null
                // callback, no status is recorded for any cause.
                if (callback != null && cause == EndCause.COMPLETED) {
                    callback.onCompleted(info);
                    setStatus(Download.DownloadStatus.COMPLETED);
                }
                if (callback != null && cause == EndCause.ERROR) {
                    callback.onError(realCause);
                    setStatus(Download.DownloadStatus.ERROR);
                }
                if (callback != null && cause == EndCause.CANCELED) {
                    // Unlike completion and error, status is set before the callback, so a
                    // listener reacting to the cancel already sees CANCELED.
                    setStatus(Download.DownloadStatus.CANCELED);
                    callback.onCanceled(info);
                }
            }

            @Override
            public void progress(com.liulishuo.okdownload.DownloadTask task, long currentOffset, long totalLength) {
                if (callback != null) {
                    callback.onProgress(currentOffset, totalLength);
                }
            }

            @Override
            public void retry(com.liulishuo.okdownload.DownloadTask task, ResumeFailedCause cause) {
            }

            @Override
            public void taskStart(com.liulishuo.okdownload.DownloadTask task, Listener1Assist.Listener1Model model) {
                if (callback != null) {
                    callback.onStart();
                }
            }

        };
        // Progress callbacks are spaced at least 100 ms apart, and an already completed file is
        // downloaded again rather than passed at once.
        task = new com.liulishuo.okdownload.DownloadTask.Builder(url, directory, fileName)
                .setFilename(fileName)
                .setMinIntervalMillisCallbackProcess(100)
                .setPassIfAlreadyCompleted(false)
                .build();
    }

    @Override
    public void start() {
        if (task == null) {
            buildTask();
        }
        // A second start while running does nothing; after completion, error or cancel, the same
        // built task is enqueued again.
        if (status != Download.DownloadStatus.RUNNING) {
            task.enqueue(listener);
            setStatus(Download.DownloadStatus.RUNNING);
        }
    }

    @Override
    public void setCallback(DownloadListener callback) {
        // The callback given at construction is kept.
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void cancel() {
        // Before the first start no task exists, so cancel does nothing and the status is
        // unchanged.
        if (task != null) {
            task.cancel();
            setStatus(Download.DownloadStatus.CANCELED);
        }
    }

    /**
     * Each status change is written to the debug log with its integer value, e.g. "setStatus:
     * status = 3" on completion.
     */
    private void setStatus(int status) {
        Log.d(TAG, "setStatus: status = " + status);
        this.status = status;
    }
}
