/*
 * Keeps one download per URL and passes each task's events to every caller that asked for that
 * URL. startDownload creates a DownloadTask whose listener forwards each event to a copy-on-write
 * list that is also stored in callbacks, and a later call for a URL already in tasks only appends
 * its listener to that list. Tasks that complete, fail or are cancelled leave tasks through that
 * same listener. Both maps are static, so all callers of getInstance share them.
 */
package com.pribelio.function.download;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadManager {


    /**
     * Downloads keyed by URL; a present key makes startDownload join the existing task instead of
     * starting a new one.
     */
    private static Map<String, Download> tasks = new HashMap<>();

    /**
     * The callbacks of each running task's callers, so a later caller for the same URL is told too.
     */
    private static Map<String, List<DownloadListener>> callbacks = new HashMap<>();

    /**
     * The holder class delays creating the singleton until getInstance first runs, relying on
     * Java's lazy, thread-safe class initialization.
     */
    private static class DownloadManagerHolder {

        private static final DownloadManager INSTANCE = new DownloadManager();
    }

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        return DownloadManagerHolder.INSTANCE;
    }

    public void startDownload(DownloadInfo info, final DownloadListener callback, boolean overwrite) {
        // For a URL that already has a task, the callback joins the callers of that task.
        Download task = tasks.get(info.getUrl());
        if (task == null) {
            // Without overwrite, an existing file skips the download and completes at once.
            if (!overwrite && info.exists()) {
                // The callback is invoked directly here, so on this path it must be non-null,
                // while the join path skips a null callback.
                callback.onCompleted(info);
                return;
            }
            // Copy-on-write lets a caller join while a forwarding loop is iterating, without a
            // concurrent-modification error.
            final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
            listeners.add(callback);
            callbacks.put(info.getUrl(), listeners);
            task = new DownloadTask(info, new DownloadListener() {
                @Override
                public void onStart() {
                    for (DownloadListener l : listeners) l.onStart();
                }

                @Override
                public void onConnected(long length) {
                    for (DownloadListener l : listeners) l.onConnected(length);
                }

                @Override
                public void onProgress(long currentBytes, long totalBytes) {
                    for (DownloadListener l : listeners) l.onProgress(currentBytes, totalBytes);
                }

                @Override
                public void onCanceled(DownloadInfo info) {
                    // Removing the entry lets a cancelled URL be downloaded again later.
                    for (DownloadListener l : listeners) l.onCanceled(info);
                    tasks.remove(info.getUrl());
                }

                @Override
                public void onError(Exception e) {
                    for (DownloadListener l : listeners) l.onError(e);
                    tasks.remove(info.getUrl());
                }

                @Override
                public void onCompleted(DownloadInfo info) {
                    for (DownloadListener l : listeners) l.onCompleted(info);
                    // Listeners are told before the entry is removed, so a startDownload for the
                    // same URL made inside onCompleted still finds the old task and only joins its
                    // list.
                    tasks.remove(info.getUrl());
                }
            });
            // Registered before start, so an end event fired during start removes this entry
            // rather than preceding its insertion.
            tasks.put(info.getUrl(), task);
            task.start();
        } else {
            // A task added through addTask has no list here, so a callback for its URL is not
            // registered.
            List<DownloadListener> listeners = callbacks.get(info.getUrl());
            if (callback != null && listeners != null) {
                listeners.add(callback);
            }
        }

    }

    /**
     * Registers and starts a caller-built task without a forwarding listener, so its entry stays
     * in tasks after it ends until removeTasks drops it.
     */
    public void addTask(Download task) {
        if (task != null && tasks != null) {
            tasks.put(task.getUrl(), task);
            task.start();
        }
    }

    /**
     * Entries are not removed here; tasks created by startDownload leave the map when their
     * onCanceled forwarding runs.
     */
    public void cancelAll() {
        if (tasks != null) {
            for (Download task : tasks.values()) {
                if (task != null) {
                    task.cancel();
                }
            }
        }
    }

    public void removeTasks(String... urls) {
        removeTasks(Arrays.asList(urls));
    }

    /**
     * Only the map entries go; no download is cancelled, and the callback lists stay in callbacks.
     */
    public void removeTasks(List<String> urls) {
        if (urls != null && tasks != null) {
            for (String url : urls) {
                tasks.remove(url);
            }
        }
    }
}
