package com.pribelio.function.download;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide registry of downloads, keyed by URL, with at most one task per URL.
 */
public class DownloadManager {


    private static Map<String, Download> tasks = new HashMap<>();

    /**
     * Holder idiom: INSTANCE is created on first getInstance() when the holder class loads.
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
        // For a URL that already has a task, only setCallback is called, and DownloadTask ignores
        // it, so the first caller's callback keeps receiving events.
        Download task = tasks.get(info.getUrl());
        if (task == null) {
            // Without overwrite, an existing file skips the download entirely and the callback is
            // never called.
            if (!overwrite && info.exists2()) {
                return;
            }
            task = new DownloadTask(info, new DownloadListener() {
                @Override
                public void onStart() {
                    // callback is used without a null check, so it must be non-null for a new
                    // download.
                    callback.onStart();
                }

                @Override
                public void onConnected(long length) {
                    callback.onConnected(length);
                }

                @Override
                public void onProgress(long currentBytes, long totalBytes) {
                    callback.onProgress(currentBytes, totalBytes);
                }

                @Override
                public void onCanceled(DownloadInfo info) {
                    // A cancelled download keeps its entry, so a later startDownload for this URL
                    // takes the existing-task branch and does not restart it.
                    callback.onCanceled(info);
                }

                @Override
                public void onError(Exception e) {
                    callback.onError(e);
                    // Removing the entry lets the same URL be downloaded again later.
                    tasks.remove(info.getUrl());
                }

                @Override
                public void onCompleted(DownloadInfo info) {
                    callback.onCompleted(info);
                    tasks.remove(info.getUrl());
                }
            });
            // Registered before start() so that an early completion or error finds the entry to
            // remove.
            tasks.put(info.getUrl(), task);
            task.start();
        } else {
            if (callback != null) {
                task.setCallback(callback);
            }
        }

    }

    public void addTask(Download task) {
        if (task != null && tasks != null) {
            // Replaces any task already registered for this URL without cancelling it.
            tasks.put(task.getUrl(), task);
            task.start();
        }
    }

    /**
     * Cancels every task but keeps the entries in the map.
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
     * Only forgets the tasks; running downloads are not cancelled.
     */
    public void removeTasks(List<String> urls) {
        if (urls != null && tasks != null) {
            for (String url : urls) {
                tasks.remove(url);
            }
        }
    }
}
