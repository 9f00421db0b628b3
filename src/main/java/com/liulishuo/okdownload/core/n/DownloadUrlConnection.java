/*
 * Adapts java.net.URLConnection to DownloadConnection; one object is both the request and its
 * Connected result. The constructor opens the connection, through a proxy and with timeouts when
 * Configuration gives them. Headers and the method must be set before execute() calls connect(),
 * and the response getters then read the same URLConnection. The Factory opens a new connection
 * for each URL with its shared Configuration.
 */
package com.liulishuo.okdownload.core.n;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class DownloadUrlConnection implements DownloadConnection, DownloadConnection.Connected {
    protected URLConnection connection;

    public DownloadUrlConnection(String originUrl, Configuration config)
            throws IOException {
        this(new URL(originUrl), config);
    }

    public DownloadUrlConnection(URL url, Configuration config)
            throws IOException {
        if (config != null && config.proxy != null) {
            connection = url.openConnection(config.proxy);
        } else {
            connection = url.openConnection();
        }
        if (config != null) {
            // A null timeout leaves the URLConnection default in place.
            if (config.readTimeout != null)
                connection.setReadTimeout(config.readTimeout);
            if (config.connectTimeout != null)
                connection.setConnectTimeout(config.connectTimeout);
        }
    }

    @Override
    public void addHeader(String name, String value) {
        // URLConnection throws IllegalStateException once connected, so headers must be added
        // before execute().
        connection.addRequestProperty(name, value);
    }

    @Override
    public DownloadConnection.Connected execute() throws IOException {
        connection.connect();
        return this;
    }

    @Override
    public int getResponseCode() throws IOException {
        // A non-HTTP connection, such as one for a file: URL, has no status code and reports 0.
        return connection instanceof HttpURLConnection ? ((HttpURLConnection) connection).getResponseCode() : 0;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    @Override
    public boolean setRequestMethod(String method) throws ProtocolException {
        boolean result = false;
        if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).setRequestMethod(method);
            result = true;
        }
        return result;
    }

    @Override
    public Map<String, List<String>> getResponseHeaderFields() {
        // For HTTP, the status line appears under the null key of this map.
        return connection.getHeaderFields();
    }

    @Override
    public String getResponseHeaderField(String name) {
        return connection.getHeaderField(name);
    }

    @Override
    public void release() {
        try {
            // An IOException from opening or closing the stream is ignored, including the one
            // HttpURLConnection throws for an error status.
            connection.getInputStream().close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return connection.getRequestProperties();
    }

    public static class Factory implements DownloadConnection.Factory {

        private final Configuration configuration;

        public Factory() {
            // With no configuration there is no proxy and the default timeouts apply.
            this(null);
        }

        public Factory(Configuration config) {
            this.configuration = config;
        }

        @Override
        public DownloadConnection create(String url) throws IOException {
            return new DownloadUrlConnection(url, configuration);
        }
    }

    /**
     * Both timeouts are in milliseconds.
     */
    public static class Configuration {
        private Integer readTimeout;
        private Integer connectTimeout;
        private Proxy proxy;

    }
}
