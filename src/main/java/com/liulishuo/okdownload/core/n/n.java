package com.liulishuo.okdownload.core.n;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class n implements com.liulishuo.okdownload.core.n.c, com.liulishuo.okdownload.core.n.c.c_2 {

    final OkHttpClient c;
    Response n;
    private final Request.Builder m;
    private Request F;

    n(OkHttpClient client, String url) {
        this(client, new Request.Builder().url(url));
    }

    n(OkHttpClient client, Request.Builder requestBuilder) {
        this.c = client;
        this.m = requestBuilder;
    }

    @Override
    public void c(String name, String value) {
        m.addHeader(name, value);
    }

    @Override
    public com.liulishuo.okdownload.core.n.c.c_2 c() throws IOException {
        F = m.build();
        n = c.newCall(F).execute();
        return this;
    }

    @Override
    public void n() {
        // After this, F() and S() throw until c() runs again.
        F = null;
        if (n != null) n.close();
        n = null;
    }

    @Override
    public Map<String, List<String>> m() {
        // Before execution there is no built request, so one is built from the builder just to
        // read its headers.
        return F != null ? F.headers().toMultimap() :
                m.build().headers().toMultimap();
    }

    @Override
    public int F() throws IOException {
        // Read once into a local so a concurrent n() cannot null it between the check and the use.
        final Response response = this.n;
        if (response == null) throw new IOException("Please invoke execute first!");
        return response.code();
    }

    @Override
    public InputStream S() throws IOException {
        final Response response = this.n;
        if (response == null) throw new IOException("Please invoke execute first!");
        final ResponseBody body = response.body();
        if (body == null) throw new IOException("no body found on response!");
        return body.byteStream();
    }

    @Override
    public boolean c(String method) throws ProtocolException {
        // to submit method before executing.
        m.method(method, null);
        return true;
    }

    @Override
    public Map<String, List<String>> g() {
        // Null, not an empty map, before execution or after n().
        return n == null ? null : n.headers().toMultimap();
    }

    @Override
    public String n(String name) {
        return n == null ? null : n.header(name);
    }

    public static class c implements com.liulishuo.okdownload.core.n.c.n {

        private OkHttpClient.Builder c;

        private volatile OkHttpClient n;

        @Override
        public com.liulishuo.okdownload.core.n.c c(String url) throws IOException {
            // Double-checked creation: the client is built at most once and shared by every
            // connection.
            if (n == null) {
                // Locks on the class, so all factory instances share this one lock.
                synchronized (c.class) {
                    if (n == null) {
                        n = c != null
                                ? c.build()
                                : new OkHttpClient();
                        // The builder is dropped after first use, so later changes to it have no
                        // effect.
                        c = null;
                    }
                }
            }
            return new com.liulishuo.okdownload.core.n.n(n, url);
        }
    }
}
