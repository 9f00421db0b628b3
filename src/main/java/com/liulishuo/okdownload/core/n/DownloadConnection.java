package com.liulishuo.okdownload.core.n;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.util.List;
import java.util.Map;

/**
 * Request side of one connection: add headers and set the method before execute() runs, then read the
 * result through the returned Connected.
 */
public interface DownloadConnection {

    /**
     * Call before execute(); the request is fixed once it runs.
     */
    void addHeader(String name, String value);

    Connected execute() throws IOException;

    boolean setRequestMethod(String method) throws ProtocolException;

    void release();

    Map<String, List<String>> getRequestProperties();

    interface Connected {
        InputStream getInputStream() throws IOException;

        Map<String, List<String>> getResponseHeaderFields();

        String getResponseHeaderField(String name);

        int getResponseCode() throws IOException;
    }

    interface Factory {

        /**
         * Throws IOException when the implementation cannot open the URL.
         */
        DownloadConnection create(String url) throws IOException;
    }
}
