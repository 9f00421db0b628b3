/*
 * Holds the URL, target directory and file name of one download; exists checks whether
 * directory/fileName is already on disk.
 */
package com.pribelio.function.download;

import java.io.File;

public class DownloadInfo {

    private String url;
    private String fileName;
    private String directory;

    /**
     * Arguments come in the order file name, directory, URL.
     */
    public DownloadInfo(String fileName, String directory, String url) {
        this.url = url;
        this.fileName = fileName;
        this.directory = directory;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDirectory() {
        return directory;
    }

    public boolean exists() {
        File file = new File(directory, fileName);
        return file.exists();
    }

}
