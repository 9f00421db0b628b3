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

public class m implements com.liulishuo.okdownload.core.n.c, com.liulishuo.okdownload.core.n.c.c_2 {
    protected URLConnection c_5;

    /**
     * Throws MalformedURLException, an IOException, when originUrl does not parse.
     */
    public m(String originUrl, c config)
            throws IOException {
        this(new URL(originUrl), config);
    }

    public m(URL url, c config)
            throws IOException {
        // A proxy is used only when a config supplies one; otherwise the system default routing
        // applies.
        if (config != null && config.c != null) {
            c_5 = url.openConnection(config.c);
        } else {
            c_5 = url.openConnection();
        }
        // Null timeouts leave the URLConnection defaults untouched.
        if (config != null) {
            if (config.n != null)
                c_5.setReadTimeout(config.n);
            if (config.m != null)
                c_5.setConnectTimeout(config.m);
        }
    }

    @Override
    public void c(String name, String value) {
        c_5.addRequestProperty(name, value);
    }

    @Override
    public com.liulishuo.okdownload.core.n.c.c_2 c() throws IOException {
        c_5.connect();
        return this;
    }

    @Override
    public int F() throws IOException {
        // Non-HTTP connections have no status line, so 0 is returned instead.
        return c_5 instanceof HttpURLConnection ? ((HttpURLConnection) c_5).getResponseCode() : 0;
    }

    @Override
    public InputStream S() throws IOException {
        return c_5.getInputStream();
    }

    @Override
    public boolean c(String method) throws ProtocolException {
        // Only HTTP connections accept a method; for others nothing changes and false is returned.
        boolean result = false;
        if (c_5 instanceof HttpURLConnection) {
            ((HttpURLConnection) c_5).setRequestMethod(method);
            result = true;
        }
        return result;
    }

    @Override
    public Map<String, List<String>> g() {
        return c_5.getHeaderFields();
    }

    @Override
    public String n(String name) {
        return c_5.getHeaderField(name);
    }

    @Override
    public void n() {
        // Close failures are ignored so releasing never throws.
        try {
            c_5.getInputStream().close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public Map<String, List<String>> m() {
        return c_5.getRequestProperties();
    }

    public static class n implements com.liulishuo.okdownload.core.n.c.n {

        private final c c;

        public n() {
            this(null);
        }

        public n(c config) {
            this.c = config;
        }

        @Override
        public com.liulishuo.okdownload.core.n.c c(String url) throws IOException {
            return new m(url, c);
        }
    }

    /**
     * n is the read timeout and m the connect timeout, both in milliseconds; c is the proxy.
     */
    public static class c {
        private Integer n;
        private Integer m;
        private Proxy c;

    }
}
