package com.pribelio.ui.widget;

/** Reports the drags of a {@link CustomNumSeekBar}. */
public interface NumSeekBarListener {
    /**
     * fromUser tells a drag apart from a value set in code.
     */
    void onProgressChanged(CustomNumSeekBar seekBar, int progress, boolean fromUser);

    void onStartTrackingTouch(CustomNumSeekBar seekBar);

    void onStopTrackingTouch(CustomNumSeekBar seekBar);
}
