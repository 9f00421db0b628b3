/*
 * Defines a download that is started, cancelled and identified by URL, with integer status
 * constants for its lifecycle.
 */
package com.pribelio.function.download;

public interface Download {

    void start();

    void setCallback(DownloadListener callback);

    String getUrl();

    void cancel();

    class DownloadStatus {

        public static int ERROR = -1;
        public static int IDLE = 0;
        public static int RUNNING = 1;
        public static int CANCELED = 2;
        public static int COMPLETED = 3;
        public static int PAUSED = 4;
    }
}
