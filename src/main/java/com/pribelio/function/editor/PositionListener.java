/*
 * Callbacks for playback starting, stopping, and seeking to a time.
 */
package com.pribelio.function.editor;

/**
 * Position(Время) Listener
 */
public interface PositionListener {
    void onPlayStart();

    void onPlayStop();

    void seekTo(long time);
}
