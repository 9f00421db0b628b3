/*
 * Adapts an OkHttp client to DownloadConnection; one object is both the request and, after
 * execute(), its Connected result. Headers and the method collect in a Request.Builder. execute()
 * turns them into a Request and runs the call synchronously, and keeps the Response until
 * release() closes it. The nested Factory gives every connection the same lazily built
 * OkHttpClient.
 */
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

public class DownloadOkHttp3Connection implements DownloadConnection, DownloadConnection.Connected {

    final OkHttpClient client;
    Response response;
    private final Request.Builder requestBuilder;
    /**
     * Set by execute() and cleared by release(). While it is null, getRequestProperties reads the
     * builder instead.
     */
    private Request request;

    DownloadOkHttp3Connection(OkHttpClient client, String url) {
        this(client, new Request.Builder().url(url));
    }

    DownloadOkHttp3Connection(OkHttpClient client, Request.Builder requestBuilder) {
        this.client = client;
        this.requestBuilder = requestBuilder;
    }

    @Override
    public void addHeader(String name, String value) {
        requestBuilder.addHeader(name, value);
    }

    @Override
    public DownloadConnection.Connected execute() throws IOException {
        request = requestBuilder.build();
        // Blocks until the response headers arrive, or throws IOException when the call fails.
        response = client.newCall(request).execute();
        return this;
    }

    @Override
    public void release() {
        // After this, getResponseCode() and getInputStream() throw until execute() runs again.
        request = null;
        // Closing the response frees its body and its underlying connection.
        if (response != null) response.close();
        response = null;
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        // Before execute(), a throwaway Request is built so that the headers added so far are
        // visible.
        return request != null ? request.headers().toMultimap() :
                requestBuilder.build().headers().toMultimap();
    }

    @Override
    public int getResponseCode() throws IOException {
        // Read once into a local so a concurrent release() cannot null it between the check and the use.
        final Response response = this.response;
        if (response == null) throw new IOException("Please invoke execute first!");
        return response.code();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        final Response response = this.response;
        if (response == null) throw new IOException("Please invoke execute first!");
        final ResponseBody body = response.body();
        if (body == null) throw new IOException("no body found on response!");
        return body.byteStream();
    }

    @Override
    public boolean setRequestMethod(String method) throws ProtocolException {
        // to submit method before executing.
        requestBuilder.method(method, null);
        // Always true; the builder stores the method with no request body.
        return true;
    }

    @Override
    public Map<String, List<String>> getResponseHeaderFields() {
        // Null, not an empty map, before execution or after release().
        return response == null ? null : response.headers().toMultimap();
    }

    @Override
    public String getResponseHeaderField(String name) {
        return response == null ? null : response.header(name);
    }

    public static class Factory implements DownloadConnection.Factory {

        private OkHttpClient.Builder clientBuilder;

        private volatile OkHttpClient client;

        @Override
        public DownloadConnection create(String url) throws IOException {
            // The volatile read skips the lock once a client exists. The second check inside the
            // lock stops two threads from both building one. The lock is the Factory class, so
            // every Factory instance shares it.
            if (client == null) {
                synchronized (Factory.class) {
                    if (client == null) {
                        client = clientBuilder != null
                                ? clientBuilder.build()
                                : new OkHttpClient();
                        // The builder is dropped, and later calls reuse the one client.
                        clientBuilder = null;
                    }
                }
            }
            return new DownloadOkHttp3Connection(client, url);
        }
    }
}
