package com.pribelio.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The app's own background task: {@link #doInBackground} on an executor, then
 * {@link #onPostExecute} on the main thread.
 */
public abstract class AsyncTask<Params, Progress, Result> {
    public static final Executor DEFAULT_EXECUTOR = Executors.newCachedThreadPool();
    public static final Executor executor = DEFAULT_EXECUTOR;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private volatile boolean cancelled;

    /** After this, onPostExecute is not called. */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // Only a flag is set: doInBackground still runs to its end, mayInterruptIfRunning is
        // ignored, and the result is dropped on delivery. The return is always true.
        cancelled = true;
        return true;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(DEFAULT_EXECUTOR, params);
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, final Params... params) {
        // onPreExecute runs on the calling thread, before the work is queued.
        onPreExecute();
        exec.execute(() -> {
            final Result result = doInBackground(params);
            MAIN.post(() -> {
                // The flag is read when the post runs on the main thread, so a cancel made after
                // the work ends but before delivery still drops the result.
                if (!cancelled) onPostExecute(result);
            });
        });
        return this;
    }
}
