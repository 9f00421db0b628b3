// Stand-in for display.io's video player (see ../../SdkCore.kt): a plain view that "plays" its ad
// (it never ends); the options the app's ads set change nothing in it.
package io.display.sdk.ads.components;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

public class VideoPlayer {
    public interface PlayerListener {
        default void onCompletion() {}

        default void onComplete() {}
    }

    public interface OnSkipListener { void onSkip(); }

    public interface OnErrorListener { void onError(); }

    public interface OnStartListener { void onStart(); }

    private final FrameLayout view;
    private boolean playing;
    private OnStartListener startListener;

    public VideoPlayer(Context context) {
        view = new FrameLayout(context);
        view.setBackgroundColor(Color.DKGRAY);
    }

    public void setOption(String name, boolean value) {}

    public void setFeature(String name, boolean value) {}

    public void setInterstitial(boolean interstitial) {}

    public void setInView(boolean inView) {}

    public void setSkipDelay(int seconds) {}

    public void setPlayerListener(PlayerListener listener) {}

    public void setOnSkipListener(OnSkipListener listener) {}

    public void setOnErrorListener(OnErrorListener listener) {}

    public void setOnStartListener(OnStartListener listener) { startListener = listener; }

    public void play() {
        if (!playing && startListener != null) startListener.onStart();
        playing = true;
    }

    public void resume() { playing = true; }

    public void pause() { playing = false; }

    public boolean isPlaying() { return playing; }

    public void release() { playing = false; }

    public void hideView() { view.setVisibility(View.GONE); }

    public View getView() { return view; }
}
