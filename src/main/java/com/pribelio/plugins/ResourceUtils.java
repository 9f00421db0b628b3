/*
 * Static helpers for image sources. They split a source string into a scheme code and remaining
 * path, decode a bitmap from the app's assets, join path segments, and convert dp to pixels. They
 * also resolve a chain of relative and absolute uris into one string, using joinPath for each
 * step.
 */
package com.pribelio.plugins;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceUtils {

    // Scheme codes: 0 plain path, 1 res://, 2 assets://, 3 http:// or https://
    public static ParsedUri parseUri(String source) {
        if (source.startsWith("res://")) {
            return new ParsedUri(1, source.substring("res://".length()));
        } else if (source.startsWith("assets://")) {
            return new ParsedUri(2, source.substring("assets://".length()));
        } else if (source.startsWith("http://")) {
            return new ParsedUri(3, source.substring("http://".length()));
        } else if (source.startsWith("https://")) {
            return new ParsedUri(3, source.substring("https://".length()));
        } else {
            return new ParsedUri(0, source);
        }
    }

    public static Bitmap loadBitmap(Resources resources, String path) {
        Bitmap rv = null;

        if (resources != null) {
            if (path.startsWith("assets://"))
                path = path.substring("assets://".length());

            InputStream inputStream = null;
            try {
                inputStream = resources.getAssets().open(path);
                rv = BitmapFactory.decodeStream(inputStream);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing happens in finally, so the stream is released whether decoding succeeds
                // or an IOException is thrown.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        return rv;
    }

    // Joins the parts with exactly one separator between them and drops a trailing separator.
    public static String joinPath(String... paths) {
        StringBuilder rv = new StringBuilder();

        boolean shouldRemove = true;
        for (int i = 0; i < paths.length; i += 1) {
            String path = paths[i];

            if (i != 0) {
                if (shouldRemove) {
                    if (path.startsWith(File.separator))
                        path = path.substring(1);
                } else {
                    if (!path.startsWith(File.separator))
                        rv.append(File.separator);
                }
            }

            rv.append(path);
            // This flag drives both the join at the next segment and the final trim after the
            // loop.
            shouldRemove = path.endsWith(File.separator);
        }

        if (shouldRemove)
            rv.deleteCharAt(rv.length() - 1);

        return rv.toString();
    }

    public static float toPixels(Resources resources, float dp) {
        // Adding 0.5 rounds to nearest when the caller truncates to int. For example, 3dp at
        // density 1.5 gives 5.0, which casts to 5 rather than the 4 that 4.5 would give.
        return dp * resources.getDisplayMetrics().density + 0.5f;
    }

    // Joins the uris from the last one backwards and stops as soon as the result starts with a known scheme.
    public static String resolveFirstUri(String... uris) {
        String rv = "";
        int size = uris.length;

        if (size == 0)
            return rv;

        for (int i = 0; i < size; i += 1) {
            if (i == 0) {
                rv = uris[size - 1 - i];
            } else {
                rv = joinPath(uris[size - 1 - i], rv);
            }

            // These are the same prefixes that parseUri maps to a non-zero scheme.
            if (rv.startsWith("res://") || rv.startsWith("assets://") || rv.startsWith("http://") || rv.startsWith("https://"))
                break;
        }

        return rv;
    }

    /**
     * scheme holds the parseUri code; it has no getter, so only code in this package can read it.
     */
    public static class ParsedUri {
        String path;
        int scheme;

        public ParsedUri(int scheme, String path) {
            this.scheme = scheme;
            this.path = path;
        }

        public String getPath() {
            return this.path;
        }
    }
}
