/*
 * Declares callbacks to select, deselect or clear editor clips, with setSelected also taking an
 * animation flag.
 */
package com.pribelio.function.editor;

import com.pribelio.function.editor.track.EditBean;

/**
 * Editor Events
 */
public interface ClipSelectionListener {
    void setSelected(EditBean clip, boolean select, boolean animation);

    void clearSelection();

    void selectClip(EditBean clip);

    void deselectClip(EditBean clip);
}
